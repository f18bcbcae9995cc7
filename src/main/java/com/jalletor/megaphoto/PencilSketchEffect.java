/*
 * Gives camera frames a pencil-sketch look by comparing each pixel of the camera texture with the
 * same pixel of a blurred texture in a fragment shader. The two flags pick the formula:
 * summed-gray subtraction, summed-gray division, or per-channel color division.
 * loadAttribsForShader first runs the inherited setup and then passes both flags to the render
 * shader as int uniforms. multiEffectList builds one instance of each of the three combinations
 * used.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PencilSketchEffect extends UnsharpMaskEffect {
    PencilSketchEffect(boolean color, boolean division) {
        useColor = color;
        useDivision = division;
    }
    
    /**
     * When true, the shader divides color per channel and ignores useDivision.
     */
    boolean useColor;
    boolean useDivision; // after converting to black/white, do division
                         // instead of substraction

    public static StandardEffect[] multiEffectList() {
        // A color effect without division is never offered; that combination would render the same
        // as color with division.
        return new StandardEffect[] {
            new PencilSketchEffect(false, false), new PencilSketchEffect(false, true),
            new PencilSketchEffect(true, true)
        };
    }
    
    @Override boolean zoomable() { return true; }
    
    @Override
    void createRenderShader() {
        // The camera sample uses coordinates passed through the base and effect matrices, while
        // the blur sample uses the raw tcoord. In gray mode each color is summed to a 0 to 3
        // value, so with equal samples c1 = c2 = 1.5 the division gives 1 (white) and subtraction
        // gives 4*1.5 - 3*1.5 = 1.5, clamped to white. A darker edge such as c1 = 1.2 gives 4.8 -
        // 4.5 = 0.3, a dark stroke.
        renderShader = Shader.createShader("MotionBlur", "PencilSketch", 
            "\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 tcoord;\n" +
            "uniform mat3 textureBaseMatrix;\n" +
            "uniform mat3 textureEffectMatrix;\n" +
            "uniform mat4 matrix;\n\n" +
            "varying vec2 tcoordVarying;\n" +
            "varying vec2 positionVarying;\n" +
            "varying vec2 blurTcoordVarying;\n\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = matrix * position;\n" +
            "    positionVarying = position.xy;\n" +
            "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
            "    blurTcoordVarying = tcoord;\n" +
            "}\n\n",
            
            "    varying mediump vec2 tcoordVarying;\n" +
            "    varying mediump vec2 blurTcoordVarying;\n" +
            "    uniform samplerExternalOES s_texture;\n" +
            "    uniform sampler2D s_blurTexture;\n" +
            "    uniform int useColor;\n" +
            "    uniform int useDivision;\n" +
            "   \n" +
            "    void main()\n" +
            "    {\n" +
            "        mediump vec4 col1 = texture2D(s_texture,     tcoordVarying);\n" +
            "        mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n" +
            "        //        gl_FragColor = 4.*(col1-col2*.8);\n" +
            "        //    gl_FragColor = 10.*(col1-col2) + .333*(col1.r+col1.g+col1.b)*vec4(1.,1.,1.,1.);\n" +
            "        //    mediump vec4 x = col1/col2;\n" +
            "        //    gl_FragColor = col1/col2;\n" +
            "        //      gl_FragColor = 4.*(col1-col2*.8);\n" +
            "        //    gl_FragColor = col2;\n" +
            "        //    gl_FragColor = col1 - col2;\n" +
            "        if (useColor == 1) {\n" +
            "            gl_FragColor = col1/col2;\n" +
            "        } else {\n" +
            "            mediump float c1 = col1.r+col1.g+col1.b;\n" +
            "            mediump float c2 = col2.r+col2.g+col2.b;\n" +
            "            gl_FragColor = useDivision == 1 ? vec4(c1/c2) : vec4(1.,1.,1.,1.)*(4.*c1-3.*c2);\n" +
            "        }\n" +
            "    }\n" +
            "                                                                                                           \n"
            );
    }

    @Override
    void loadAttribsForShader(Shader s) {
        super.loadAttribsForShader(s);
        // Only renderShader's fragment program declares useColor and useDivision, so the uniforms
        // are set only when that shader is the one being prepared.
        if (s == renderShader) {
            GLES20.glUniform1i(s.uniformWithName("useDivision"), useDivision ? 1 : 0);
            GLES20.glUniform1i(s.uniformWithName("useColor"), useColor ? 1 : 0);
        }
    }

}
