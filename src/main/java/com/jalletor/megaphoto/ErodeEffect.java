/*
 * Replaces the inherited shader with one that sets each pixel to the per-channel maximum of itself
 * and its four direct neighbours, which are found at the downPixel and rightPixel offsets in both
 * directions. The vertex stage is the usual textured pass. Taking the maximum spreads bright areas
 * by one pixel and shrinks dark ones, with each colour channel handled independently.
 */
package com.jalletor.megaphoto;

public class ErodeEffect extends DilateEffect {
    public ErodeEffect() {}

    void createShader() {
    	shader = Shader.createShader("SimpleTexture",
                "Erode",
                "\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform mat4 matrix;\n" +
                "\n" +
                "varying vec2 tcoordVarying;\n" +
                "varying vec2 baseTcoordVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    baseTcoordVarying = tcoord;\n" +
                "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "}\n\n", 
    	        
                "\n" +
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump vec2 downPixel;\n" +
                "uniform mediump vec2 rightPixel;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_FragColor = max(texture2D(s_texture, tcoordVarying),\n" +
                "                   max(texture2D(s_texture, tcoordVarying-downPixel),\n" +
                "                   max(texture2D(s_texture, tcoordVarying+downPixel),\n" +
                "                   max(texture2D(s_texture, tcoordVarying-rightPixel),\n" +
                "                       texture2D(s_texture, tcoordVarying+rightPixel)))));\n" +
                "}\n" +
                "\n"
        	);
        // Assigned after the shader is built, so this value replaces whatever clearCol held
        // before.
        clearCol = 0;
    }
}
