/*
 * Fills the background with a color that cycles with time t, each channel following a
 * phase-shifted triangle wave scaled to .75.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ColorChangeBackground extends Background {

    @Override
    protected void createShader() {
	shader = Shader.plainColorShader();
    }

    @Override
    protected void loadAttribs() {
	super.loadAttribs();
	float ct = .7f*t;
	int colorAttrib = shader.attributeWithName("color");
	GLES20.glVertexAttrib4f(colorAttrib, .75f*triangle((ct+0)%3), .75f*triangle((ct+1)%3),
		.75f*triangle((ct+2)%3), 0);
	GLES20.glDisableVertexAttribArray(colorAttrib);
    }

    /**
     * Rises 0 to 1 on [0,1), falls back on [1,2), and is 0 otherwise.
     */
    static private float triangle(float f) {
	if (f < 0)
	    return 0;
	if (f < 1)
	    return f;
	if (f < 2)
	    return 2-f;
	return 0;
    }
}
