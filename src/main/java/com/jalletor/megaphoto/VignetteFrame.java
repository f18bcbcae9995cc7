/*
 * Draws one quad over the whole view and blends it with source alpha; the fragment shader takes
 * alpha from each point's radius, raised to exponent, times strength and clamped to 0..1, in black
 * or white.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Radial darkening towards the corners. The argument is the fall-off exponent; the strength comes
 * from the vignette slider, and a negative strength lightens instead.
 */
public class VignetteFrame extends Frame {
    float strength = 1, exponent = 2;

    @Override
    void createShader() {
	// r = length(p/maxXY)*.7071 is 0 at the centre and 1 at a corner, since length(1,1) is 1.414;
	// e.g. with exponent 2 and strength 1, the middle of an edge (r .707) gets alpha .5.
	shader = Shader.createShader("VignetteFrame",
				     "VignetteFrame",
				     "\n"+
				     "attribute vec4 position;\n"+
				     "uniform mat4 matrix;\n"+
				     "\n"+
				     "varying vec2 positionVarying;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    gl_Position = matrix * position;\n"+
				     "    positionVarying = position.xy;\n"+
				     "}\n"+
				     "\n",

				     "varying mediump vec2 positionVarying;\n"+
				     "uniform mediump vec2 maxXY;\n"+
				     "uniform mediump float strength;\n"+
				     "uniform mediump float exponent;\n"+
				     "uniform mediump vec3 color;\n"+
				     "\n"+
				     "void main()\n"+
				     "{\n"+
				     "    mediump float r = length(positionVarying/maxXY)*.7071;\n"+
				     "    gl_FragColor = vec4(color, clamp(strength*pow(r, exponent), 0., 1.));\n"+
				     "}\n"+
				     "\n"
	    );
    }

    @Override
    void setupWithArg(String arg) {
	setup();
	// Setup runs first, so an arg that is not an integer throws NumberFormatException after setup
	// is done.
	exponent = Integer.parseInt(arg);
    }

    void setVignette(float v) {
	strength = v;
    }

    @Override
    void draw() {
	loadAttribsForShader(shader, false);
	// A negative strength paints white at its absolute size; a positive one paints black.
	float c = (strength < 0) ? 1 : 0;
	GLES20.glUniform2f(shader.uniformWithName("maxXY"), maxX, maxY);
	GLES20.glUniform1f(shader.uniformWithName("strength"), Math.abs(strength));
	GLES20.glUniform1f(shader.uniformWithName("exponent"), exponent);
	GLES20.glUniform3f(shader.uniformWithName("color"), c, c, c);
	float pos[] = { -maxX, -maxY, -maxX, maxY, maxX, -maxY, maxX, maxY };
	loadPositionAndTcoord(pos, null);
	GLES20.glEnable(GLES20.GL_BLEND);
	GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	GLES20.glDisable(GLES20.GL_BLEND);
    }
}
