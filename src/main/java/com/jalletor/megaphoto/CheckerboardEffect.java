/*
 * Draws the textured quad as a two-by-two checkerboard in which only the bottom-left and top-right
 * cells are filled, and each filled cell shows the whole texture. draw covers the full view, and
 * drawWithPoints splits any four corners at their midpoints.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class CheckerboardEffect extends StandardEffect {

	@Override
	void draw() {
		float[] tcoord = { 0, 0, 0, 1, 1, 0, 1, 1 };

		loadAttribs();

		drawWithPoints(CGPoint.Make(-maxX, maxY), CGPoint.Make(maxX, maxY),
				CGPoint.Make(-maxX, -maxY), CGPoint.Make(maxX, -maxY), tcoord,
				mvpMatrix);
	}

	void drawWithPoints(CGPoint topleft, CGPoint topright, CGPoint bottomleft,
			CGPoint bottomright, float[] tcoord, float[] mvpMatrix) {
		// Points the shared matrix reference at the caller's matrix so loadAttribs uploads it; the
		// last line points it back to the effect's own matrix.
		this.mvpMatrixRef = mvpMatrix;
		loadAttribs();

		CGPoint midleft = PopArtEffect.midpoint(topleft, bottomleft);
		CGPoint midright = PopArtEffect.midpoint(topright, bottomright);
		CGPoint midtop = PopArtEffect.midpoint(topleft, topright);
		CGPoint midbot = PopArtEffect.midpoint(bottomleft, bottomright);
		CGPoint mid = PopArtEffect.midpoint(midtop, midbot);

		// Bottom-left cell, ordered for a four-vertex triangle strip so it matches the tcoord
		// order (0,0), (0,1), (1,0), (1,1).
		float v[] = {
				 bottomleft.x, bottomleft.y, midleft.x, midleft.y, midbot.x, midbot.y, mid.x, mid.y,};
		loadPositionAndTcoord(v, tcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Top-right cell, reusing the same tcoord, so both cells repeat the full image.
		float t[] = { mid.x, mid.y, midtop.x, midtop.y, midright.x, midright.y,
				topright.x, topright.y, };
		loadPositionAndTcoord(t, tcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// restore the effect's own matrix
		this.mvpMatrixRef = this.mvpMatrix;
	}
}
