/*
 * Bends the camera texture with concentric sine ripples moving out from a centre point.
 * createShader builds the shader and resets the centre to the texture middle. loadAttribs uploads
 * that centre and a time-based phase on each load. tapAtPoint moves the centre to where the user
 * touches.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class RippleEffect extends StandardEffect {

    CGPoint center;
    
    @Override
    void createShader() {
	// In the fragment stage, r is clamped to at least 0.01 so the division cannot blow up at the
	// centre. The offset is the direction from the centre times sin(50r − phase)·0.015/r, so its
	// length is about 0.015·|sin| at any distance outside that clamp.
	shader = Shader.createShader("GlassTile",
				     "Ripple",
				     "\n"+
				     "attribute vec4 position;\n"+
				     "attribute vec2 tcoord;\n"+
				     "uniform mat4 matrix;\n"+
				     "\n"+
				     "varying vec2 tcoordVarying;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    gl_Position = matrix * position;\n"+
				     "    tcoordVarying = tcoord;\n"+
				     "}\n"+
				     "\n",
				     
				     "\n"+
				     "varying mediump vec2 tcoordVarying;\n"+
				     "uniform samplerExternalOES s_texture;\n"+
				     "\n"+
				     "uniform highp mat3 textureBaseMatrix;\n"+
				     "uniform highp mat3 textureEffectMatrix;\n"+
				     "\n"+
				     "\n"+
				     "uniform mediump float phase;\n"+
				     "\n"+
				     "uniform mediump vec2 center;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    mediump vec2 xx = center;\n" +
				     "    mediump float r = clamp(distance(tcoordVarying, xx), 1e-2, 1e8);\n"+
				     "    mediump float wave = sin(r*50.-phase);\n"+
				     "    mediump float waver = wave*.015/r; // was .05\n"+
				     "    mediump vec2 wxy = (tcoordVarying-xx)*waver;\n"+
				     "    mediump vec4 col = texture2D(s_texture,\n"+
				     "                                 fract((textureBaseMatrix *\n"+
				     "                                        vec3(tcoordVarying+wxy, 1.)).xy));\n"+
				     "    gl_FragColor = col;\n" +
				     "}\n"+
				     "\n");
	center = new CGPoint(.5f, .5f);
    }

    void loadAttribs() {
	super.loadAttribs();
	int u = shader.uniformWithName("center");
	GLES20.glUniform2f(u, center.x, center.y);
	u = shader.uniformWithName("phase");
	// Java evaluates this as ((4t) mod π)·2, giving a phase in [0, 2π). For t = 1 that is (4 −
	// π)·2 ≈ 1.717.
	GLES20.glUniform1f(u, (float)(4*t % Math.PI*2));
    }
    
    @Override
    void tapAtPoint(CGPoint p) {
	// Maps a tap in −1…1 to texture space 0…1, so −1 becomes 0, 0 becomes 0.5 and 1 becomes 1.
	center.x = (p.x+1)*.5f;
	center.y = (p.y+1)*.5f;
    }
}
