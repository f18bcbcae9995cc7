/*
 * Uses a 32-by-32 map of random red and green values with scrolling off. It replaces the base
 * displacement matrix each frame so the strength of the offset swings with cos t horizontally and
 * sin 1.5t vertically.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

public class TiledNoiseEffect extends TiledDisplacementEffect {
	@Override
	void loadAttribs() {
		moving = false;
		super.loadAttribs();
		float dispScaleX = maxX*divisions;
		float cost = (float) Math.cos(t), sint = (float) Math.sin(t*1.5f);
		// Uses the same (2c-1)/scale form as the base matrix, multiplied by the oscillating
		// factor, so the offsets pass through zero and reverse direction.
		float[] displacementMatrix = { cost*2/dispScaleX, 0, 0, 0, sint*2/dispScaleX, 0, -cost/dispScaleX, -sint/dispScaleX, 1 };
		glUniformMatrix3fv(shader.uniformWithName("displacementMatrix"), 1, false, displacementMatrix, 0);
	}
	
	@Override
	void loadDisplacementTexture() {
		if (displacementTexture.nameCheck()>0)
			return;
		int[] buf = new int[32*32];
		for (int i = 0; i != 32; i++)
			for (int j = 0; j != 32; j++)
		    	buf[i+j*32] = 0xff000000 | (random() & 0xffff);
		displacementTexture.loadWithPixels(buf, 32, 32);
	}
}
