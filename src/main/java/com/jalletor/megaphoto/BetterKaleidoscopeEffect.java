/*
 * Tiles the screen with parallelogram cells, each drawn as two triangles textured from the same
 * small patch of the source image near origin. Which patch corner goes to which cell corner varies
 * with row and column parity to give the symmetry that type selects. Cells are squares for KT_P4,
 * are slanted for KT_P1 and KT_P2 (60-degree rhombi when both scales are equal), and are
 * rectangles otherwise. A tap moves origin, and zoomByXY resizes the cells and with them the
 * sampled patch.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class BetterKaleidoscopeEffect extends StandardEffect {

	float scaleX, scaleY;
	float spin;
	CGPoint origin;
	float kMaxX, kMaxY;
	int type;
	
	static final int KT_P1  = 1; // translation
	static final int KT_P2  = 2;
	static final int KT_PM  = 3; // reflect along top
	static final int KT_PG  = 4; // reflect along left
	static final int KT_PMM = 5; // 180 rotation, reflect along left or top
	static final int KT_PMG = 6; // 180 rotation, reflect along left or top
	static final int KT_P4  = 7;
	
	/**
	 * Each table lists, for cell corners A, B, C, D in order, which ct pair to use: pair 0 is the
	 * patch's base corner, pair 1 is offset by (dx, dy), pair 2 by scaleX, and pair 3 by both.
	 * tmap180 reverses the corners, tmapX swaps base and right corners, tmapY swaps base and
	 * slanted corners, and tmap90 and tmap270 turn them a quarter turn each way.
	 */
	static final int tmap0  [] = { 0, 1, 2, 3, 4, 5, 6, 7 };
	static final int tmap180[] = { 6, 7, 4, 5, 2, 3, 0, 1 };
	static final int tmapX  [] = { 4, 5, 6, 7, 0, 1, 2, 3 };
	static final int tmapY  [] = { 2, 3, 0, 1, 6, 7, 4, 5 };
	static final int tmap90 [] = { 2, 3, 6, 7, 0, 1, 4, 5 };
	static final int tmap270[] = { 4, 5, 0, 1, 6, 7, 2, 3 };
	
	BetterKaleidoscopeEffect(int tt) {
		type = tt;
	}
	
	/**
	 * Makes one instance for each symmetry type.
	 */
	static public StandardEffect [] multiEffectList() {
		StandardEffect [] el = { 
			new BetterKaleidoscopeEffect(KT_PMG),
			new BetterKaleidoscopeEffect(KT_P1),
			new BetterKaleidoscopeEffect(KT_PM),
			new BetterKaleidoscopeEffect(KT_P2),
			new BetterKaleidoscopeEffect(KT_PG),
			new BetterKaleidoscopeEffect(KT_PMM),
			new BetterKaleidoscopeEffect(KT_P4)
		};
		return el;
	}
	
	@Override
	void draw() {
		loadAttribs();
		kMaxX = 2*maxX;
		kMaxY = 2*maxY;

		// Example: at the default scale 0.3456, KT_P1 uses dx 0.1728 and dy about 0.2993, since
		// 0.8660254 is the sine of 60 degrees.
		float dy = scaleY;
		float dx = .5f*scaleX;
		if (type == KT_P4) {
			dy = scaleX;
			dx = 0;
		} else if (type == KT_P1 || type == KT_P2) {
			dy = .8660254f*scaleY;
		} else {
			dx = 0;
		}
		
		float ay[] = new float[6000];
		float at[] = new float[6000];
		float ct[] = new float[8];
		CGPoint pt = CGPoint.Make(origin.x + maxX - scaleX/3 - dx/3,
				origin.y + maxY - dy/3);
		int i;
		
		// texture coordinates
		float ks = 1;
		// Below a cell size of 1 the patch is magnified by 1/min(scale); at the default 0.3456, ks
		// is about 2.89, so the patch is about 1 unit wide instead of 0.35. The loop below then
		// maps the patch corners into 0-to-1 texture space.
		if (Math.min(scaleX, scaleY) < 1)
			ks = 1/Math.min(scaleX, scaleY);
		ct[0] = origin.x + maxX - ks*(scaleX + dy)/3;
		ct[1] = origin.y + maxY - ks*(dy + 0)/3;
		ct[2] = ct[0] + ks*(dx);
		ct[3] = ct[1] + ks*(dy);
		ct[4] = ct[0] + ks*(scaleX);
		ct[5] = ct[1];
		ct[6] = ct[0] + ks*(scaleX + dx);
		ct[7] = ct[1] + ks*(dy + 0);
		
		for (i = 0; i != 8; i += 2) {
			ct[i] /= kMaxX;
			ct[i+1] /= kMaxY;
		}
		
		int count = 0;
		// Rows start near the top edge, because row is (pt.y-kMaxY)/dy truncated. Each increment
		// moves down by dy and left by dx until the row lies wholly below the screen.
		int row = (int) ((pt.y-kMaxY)/dy);
		while (true) {
			float x = pt.x - dx*row;
			float y = pt.y - dy*row;
			if (y < -dy) {
				break;
			}
			// The first column starts about two cells left of x 0, so the slanted left edge is
			// covered.
			int col = (int) (-(x+dx)/scaleX - 2);
			while (true) {
				x = pt.x - dx*row + scaleX*col;
				y = pt.y - dy*row;
				float x0 = x+dx, y0 = y+dy;
				// A row ends once both its upper slanted corner and its lower right corner are
				// past the right edge.
				if (x0 > kMaxX && x + scaleX > kMaxX) {
					row++;
					break;
				}
				// The buffers hold 500 cells of 12 floats; when they are full they are drawn and
				// reused, and whatever remains is drawn after the loop.
				if (count+12 > ay.length) {
					loadPositionAndTcoord(ay, at, count/2);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count/2);
					count = 0;
				}
				// Corner A is (x, y), B is (x0, y0), C is (x+scaleX, y) and D is (x+scaleX+dx,
				// y+dy); A, B, C form the first triangle and B, C, D the second.
				ay[count  ] = x;
				ay[count+1] = y;
				ay[count+2] = x0;
				ay[count+3] = y0;
				ay[count+4] = x + scaleX;
				ay[count+5] = y;
				ay[count+6] = x0;
				ay[count+7] = y0;
				ay[count+8] = x + scaleX;
				ay[count+9] = y;
				ay[count+10] = x + scaleX + dx;
				ay[count+11] = y + dy;
				
				int []tmap = tmap0;
				if (type == KT_P2) {
					// In Java, row % 2 is -1 for odd negative rows, so the tests use != 0 to catch
					// those as well.
					if (row % 2 != 0)
						tmap = tmap180;
				} else if (type == KT_PMM) {
					if (row % 2 != 0)
						tmap = ((col % 2 != 0) ? tmap180 : tmapY);
					else
						tmap = ((col % 2 != 0) ? tmapX  : tmap0);
				} else if (type == KT_PMG) {
					if (row % 2 != 0)
						tmap = ((col % 2 != 0) ? tmapX : tmapY);
					else
						tmap = ((col % 2 != 0) ? tmap180 : tmap0);
				} else if (type == KT_PG) {
					if (col % 2 != 0)
						tmap = tmapY;
				} else if (type == KT_PM) {
					if (row % 2 != 0)
						tmap = tmapY;
				} else if (type == KT_P4) {
					if (row % 2 != 0)
						tmap = ((col % 2 != 0) ? tmap180 : tmap270);
					else
						tmap = ((col % 2 != 0) ? tmap90 : tmap0);
				}
				at[count  ] = ct[tmap[0]];
				at[count+1] = ct[tmap[1]];
				at[count+2] = ct[tmap[2]];
				at[count+3] = ct[tmap[3]];
				at[count+4] = ct[tmap[4]];
				at[count+5] = ct[tmap[5]];

				at[count+6] = ct[tmap[2]];
				at[count+7] = ct[tmap[3]];
				at[count+8] = ct[tmap[4]];
				at[count+9] = ct[tmap[5]];
				at[count+10] = ct[tmap[6]];
				at[count+11] = ct[tmap[7]];
				count += 12;
				col++;
			}
		}
		if (count > 0) {
			loadPositionAndTcoord(ay, at, count/2);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count/2);
		}
	}
	
	@Override
	void loadMvpMatrix() {
		// The projection range matches kMaxX and kMaxY, so cell coordinates need no further
		// scaling.
		Mat4f.LoadOrtho(0, maxX*2, 0, maxY*2, -1, 1, mvpMatrix);
		flipYMatrix();	}
	
	@Override
	void rotateBy(float x, float y) {
		spin += x*5;
	}
	
	@Override
	void setup() {
		super.setup();
    	scaleY = .3456f;
    	scaleX = .3456f;
    	origin = CGPoint.Zero();
		spin = 0;
	}
	
	@Override
	void tapAtPoint(CGPoint pt) {
		// origin keeps the tap point object itself.
		origin = pt;
	}
	
	void zoomByXY(float x, float y) {
		// Gesture deltas are halved and each scale is floored at 0.11, so a delta of -1 takes the
		// default 0.3456 to 0.11 rather than below zero.
		scaleX += x*.5f;
		if (scaleX < .11f)
			scaleX = .11f;
		scaleY += y*.5f;
		if (scaleY < .11f)
			scaleY = .11f;
	}
}
