package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Splits the view along the diagonal from top left to bottom right. The lower triangle shows the
 * image; the upper one shows the same half turned half a turn, so the view is symmetric about
 * its center.
 */
public class DiagonalSplitEffect extends StandardEffect {

	@Override
	void draw() {
		loadAttribs();
		float[] tc = new float[8];
		// strip order: bottom left, bottom right, top left, top right
		getTextureCoords(tc, size.height/size.width, 1);
		// Both triangles share the diagonal from (-maxX, maxY) to (maxX, -maxY). The first
		// triangle gives each corner its own coordinates.
		float[] v = {
				-maxX, maxY, -maxX, -maxY, maxX, -maxY,
				-maxX, maxY, maxX, maxY, maxX, -maxY };
		// The upper triangle takes the coordinates of the corners opposite through the center.
		float[] tcoord = {
				tc[4], tc[5], tc[0], tc[1], tc[2], tc[3],
				tc[2], tc[3], tc[0], tc[1], tc[4], tc[5] };
		loadPositionAndTcoord(v, tcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
	}
}
