/*
 * A lens effect that gives each lens a scale-and-offset texture transform. It covers
 * lens.textureRect scaled by scaleX and scaleY and centered on lens.textureCenter. setup runs once
 * and then uses textureShader.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MagnifyGlassesLensEffect extends GlassesLensEffect {

	float scaleX, scaleY;
	
	MagnifyGlassesLensEffect(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	void loadAttribsForLens(Lens lens) {
		super.loadAttribsForLens(lens);
		
		// Replaces the inherited base matrix with the one stored on glasses.
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, glasses.textureBaseMatrix, 0);

		float xform[] = new float[9];
		Mat3f.LoadIdentity(xform);
		// Column-major 3×3 matrix: entries 0 and 4 scale, and entries 6 and 7 translate. Width .4
		// with scaleX .5 gives a region .2 wide, starting .1 left of the center.
		xform[6] = lens.textureCenter.x-lens.textureRect.size.width*scaleX*.5f;
		xform[7] = lens.textureCenter.y-lens.textureRect.size.height*scaleY*.5f;
		xform[0] = lens.textureRect.size.width*scaleX;
		xform[4] = lens.textureRect.size.height*scaleY;
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, xform, 0);
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), glasses.sourceTextureUnit);
	}
	
	void setup() {
		if (wasSetup)
			return;
		super.setup();
		shader = textureShader();
	}

}
