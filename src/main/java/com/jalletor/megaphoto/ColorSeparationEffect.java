/*
 * Splits the channels sideways: red is sampled some distance to one side, blue the same distance
 * to the other, and green in place. In color mode each sample gives one channel; in gray mode each
 * sample is averaged into one output channel.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ColorSeparationEffect extends StandardEffect {

    float sep;
    int color;
    static ColorSeparationEffect theColorSeparationEffect;
    
    /**
     * The two variants differ only in color: 1 keeps separated RGB, 0 uses averaged samples. sep
     * is set later, in createShader.
     */
    public static StandardEffect [] multiEffectList() {
	ColorSeparationEffect rgb = new ColorSeparationEffect();
	ColorSeparationEffect gray = new ColorSeparationEffect();
	rgb.color = 1;
	gray.color = 0;
	return new StandardEffect[] { rgb, gray };
    }

    void createShader() {
	shader = Shader.createShader("SimpleTexture", "ColorSeparation",
// vertex shader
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
"}\n" +
"\n",
// fragment shader
"\n" +
"varying mediump vec2 tcoordVarying;\n" +
"uniform samplerExternalOES s_texture;\n" +
"uniform mediump vec2 rightPixel;\n" +
"uniform mediump float sep;\n" +
"uniform int color;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    mediump vec4 colr = texture2D(s_texture, fract(tcoordVarying-sep*rightPixel));\n" +
"    mediump vec4 colg = texture2D(s_texture, tcoordVarying);\n" +
"    mediump vec4 colb = texture2D(s_texture, fract(tcoordVarying+sep*rightPixel));\n" +
"    gl_FragColor = (color == 1) ? vec4(colr.r, colg.g, colb.b, 1.) :\n" +
"                   vec4(.333*(colr.r+colr.g+colr.b), .333*(colg.r+colg.g+colg.b),\n" +
"                        .333*(colb.r+colb.g+colb.b), 1.);\n" +
"}\n" +
"\n"
);
	sep = .1f;
	// The static field holds whichever instance built its shader most recently.
	theColorSeparationEffect = this;
    }

    void loadAttribs() {
	super.loadAttribs();
	loadDownAndRightPixel();
	// The shader gets sep times the image width as the multiplier of rightPixel, so sep .1 at
	// width 640 sends 64; fract then wraps shifted coordinates around the texture.
	GLES20.glUniform1f(shader.uniformWithName("sep"), sep*size.width);
	GLES20.glUniform1i(shader.uniformWithName("color"), color);
    }
    
    void tapAtPoint(CGPoint p) {
	// The tap's x coordinate replaces sep directly and reaches the shader on the next loadAttribs.
	sep = p.x;
    }

    boolean embeddable() { return true; }
}
