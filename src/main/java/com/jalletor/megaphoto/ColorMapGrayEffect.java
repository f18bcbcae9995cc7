/*
 * Replaces the color-map shader with one that turns each pixel into a brightness value and uses it
 * as the horizontal position in a one-row map texture.
 */
package com.jalletor.megaphoto;

public class ColorMapGrayEffect extends ColorMapEffect {
    ColorMapGrayEffect(String s) {
	super(s);
    }
    
    void createShader() {
	// Brightness r+g+b runs from 0 to 3, is scaled by 15/48 and offset by 1/32, so black reads x =
	// 1/32, white 31/32, and mid gray (sum 1.5) exactly 0.5.
	shader = Shader.createShader("ColorMap", "ColorMapGray",
"\n" +
"attribute vec4 position;\n" +
"attribute vec2 tcoord;\n" +
"uniform mat3 textureBaseMatrix;\n" +
"uniform mat3 textureEffectMatrix;\n" +
"uniform mat4 matrix;\n" +
"\n" +
"varying vec2 tcoordVarying;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    gl_Position = matrix * position;\n" +
"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
"}\n" +
"\n" +
"\n" +
"",
                   "                         \n" +
"varying mediump vec2 tcoordVarying;\n" +
"uniform samplerExternalOES s_texture;\n" +
"uniform sampler2D s_mapTexture;\n" +
"                         \n" +
"void main()\n" +
"{\n" +
"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
"    mediump float mapx = (col.r+col.g+col.b)*(15./(16.*3.)) + (.5/16.);\n" +
"    gl_FragColor = texture2D(s_mapTexture, vec2(mapx, .5));\n" +
"}\n" +
"                         \n" +
""
	    );
	
	// A height of 1 matches the shader, which reads a single row at v = .5.
	textureWidth = 40;
	textureHeight = 1;
    }
}
