/*
 * Lens effect that tints each lens with a fixed RGBA color through a plain color shader.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ColorGlassesLensEffect extends GlassesLensEffect {

    public ColorGlassesLensEffect() {
    }

    ColorGlassesLensEffect(float c[]) {
	color = c;
    }

    /**
     * Needs four floats; the no-arg constructor leaves it null.
     */
    float color[];

    @Override
    void loadAttribsForLens(Lens lens) {
	super.loadAttribsForLens(lens);
	int colorAttrib = shader.uniformWithName("color");
	GLES20.glUniform4f(colorAttrib, color[0], color[1], color[2], color[3]);
    }

    @Override
    void setup() {
	if (wasSetup)
	    return;
	super.setup();
	shader = plainColorShader();
    }
}
