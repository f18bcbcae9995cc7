/*
 * Mosaic effect that passes its blue field to the shader's blue uniform; the multi-effect list
 * holds two instances, blue 1 and 0, and the parent gets a stable full size.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MotionDetectorEffect extends MosaicEffect {
	int blue;

	public MotionDetectorEffect() {
		super();
	}

	public static StandardEffect[] multiEffectList() {
		MotionDetectorEffect e1 = new MotionDetectorEffect();
		MotionDetectorEffect e2 = new MotionDetectorEffect();
		e1.blue = 1;
		return new StandardEffect[] { e1, e2 };
	}

	public static void multiEffectSetupWithParent(MultiEffect eff) {
		eff.stableFullSize = true;
	}
	
	void createShader() {
		super.createShader();
	}

	void setup() {
		super.setup();
	}

	@Override
	void loadAttribsForShader(Shader shader, boolean res) {
		// Passes true whatever res is.
		super.loadAttribsForShader(shader, true);
		GLES20.glUniform1i(shader.uniformWithName("blue"), blue);
	}

}
