package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * A rubber sheet: every finger drags the mesh points near it, and once all fingers are lifted
 * the sheet springs back. A double tap smooths it out at once.
 */
public class DeformEffect extends StandardEffect {
	int gridX, gridY;
	float disp[], vel[];
	/**
	 * Last known position of each finger, by pointer id.
	 */
	HashMap<Integer, CGPoint> fingers = new HashMap<>();
	float pokeTimer;

	public DeformEffect() {
	}

	@Override
	void setup() {
		super.setup();
		// A zero grid size makes the next draw allocate new, flat arrays.
		gridX = gridY = 0;
		fingers.clear();
	}

	@Override
	String directions() {
		return NSLocalizedString("Tap and drag with one or more fingers to deform image.",
				AppResources.string.tap_and_drag_with_one_or_more_fingers_to_deform_image_);
	}

	/**
	 * Moves the points near p by (dx, dy), each weighted by a Gaussian of its distance from p.
	 */
	void pull(CGPoint p, float dx, float dy, float radius) {
		for (int j = 0; j != gridY; j++)
			for (int i = 0; i != gridX; i++) {
				int k = (j*gridX+i)*2;
				float x = -maxX+2*maxX*i/(gridX-1)+disp[k];
				float y = -maxY+2*maxY*j/(gridY-1)+disp[k+1];
				// Squared distance in units of radius. Beyond 3 radii (d2 > 9) the weight is below
				// exp(-9), so the point is skipped.
				float d2 = ((x-p.x)*(x-p.x)+(y-p.y)*(y-p.y))/(radius*radius);
				if (d2 > 9)
					continue;
				float w = (float) Math.exp(-d2);
				disp[k] += w*dx;
				disp[k+1] += w*dy;
				// The spring restarts from rest at the point's new place.
				vel[k] = vel[k+1] = 0;
			}
	}

	@Override
	void touch(UITouch touch, CGPoint p) {
		synchronized (this) {
			fingers.put(touch.pointerId, p);
		}
	}

	@Override
	void touchMoved(UITouch touch, CGPoint p) {
		synchronized (this) {
			CGPoint last = fingers.get(touch.pointerId);
			fingers.put(touch.pointerId, p);
			// The first event of a finger only records its position. Later ones pull by the step
			// since the last event, over a radius of .3.
			if (last != null && disp != null)
				pull(last, p.x-last.x, p.y-last.y, .3f);
		}
	}

	@Override
	void touchDone(UITouch touch) {
		synchronized (this) {
			fingers.remove(touch.pointerId);
		}
	}

	@Override
	void tapAtPoint(CGPoint p) {
		if (tapCount == 2)
			returnToMenu();
	}

	@Override
	void dragToPoint(CGPoint p) {
	}

	@Override
	void returnToMenu() {
		synchronized (this) {
			// Clearing the grid size makes draw allocate zeroed arrays, which flattens the sheet
			// at once.
			gridX = gridY = 0;
			fingers.clear();
		}
	}

	@Override
	void draw() {
		loadAttribs();
		synchronized (this) {
			// 20x30 points full screen and 8x12 otherwise, swapped in landscape so the longer side
			// gets more points.
			int gx = fullScreen ? 20 : 8;
			int gy = fullScreen ? 30 : 12;
			if (size.width > size.height) {
				int g = gx; gx = gy; gy = g;
			}
			if (gx != gridX || gy != gridY) {
				gridX = gx;
				gridY = gy;
				disp = new float[gx*gy*2];
				vel = new float[gx*gy*2];
			}
			// in the menu the sheet pokes itself so that it moves
			if (!canInteract() && t > pokeTimer) {
				pokeTimer = t+2;
				CGPoint p = CGPoint.Make((randomFloat()*2-1)*maxX*.6f, (randomFloat()*2-1)*maxY*.6f);
				pull(p, (randomFloat()-.5f)*maxX*.6f, (randomFloat()-.5f)*maxY*.6f, .5f);
			}
			// damped springs pull every point back to rest while no finger is down
			if (fingers.isEmpty()) {
				// Step capped at .05 s. Stiffness 40 with damping 4 gives about 6.3 rad/s at a
				// damping ratio of about .32, so the sheet overshoots a few times before it
				// settles.
				float step = Math.min(dt, .05f);
				for (int k = 0; k != disp.length; k++) {
					vel[k] += (-40*disp[k]-4*vel[k])*step;
					disp[k] += vel[k]*step;
				}
			}
			float tc[] = new float[8];
			getTextureCoords(tc, size.height/size.width, 1);
			// Holds one strip: gridX columns by 2 rows, 2 floats per vertex.
			float pos[] = new float[gridX*4], tcoords[] = new float[gridX*4];
			// one triangle strip per row, with positions moved and texture coordinates at rest
			for (int j = 0; j != gridY-1; j++) {
				for (int i = 0; i != gridX; i++) {
					for (int r = 0; r != 2; r++) {
						int k = ((j+r)*gridX+i)*2;
						float fx = i/(gridX-1f), fy = (j+r)/(gridY-1f);
						pos[i*4+r*2] = -maxX+2*maxX*fx+disp[k];
						pos[i*4+r*2+1] = -maxY+2*maxY*fy+disp[k+1];
						tcoords[i*4+r*2] = tc[0]+(tc[6]-tc[0])*fx;
						tcoords[i*4+r*2+1] = tc[1]+(tc[7]-tc[1])*fy;
					}
				}
				loadPositionAndTcoord(pos, tcoords);
				// Each row strip has gridX*2 vertices.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, gridX*2);
			}
		}
	}

	@Override
	boolean wantMultiTouch() {
		return true;
	}

	@Override
	boolean needInterFrames() {
		return true;
	}
}
