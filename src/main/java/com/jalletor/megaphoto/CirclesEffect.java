/*
 * Fills the view with a hexagonal grid of circles, and each circle shows the same central patch of
 * the camera image. draw first builds one circle as a triangle-strip fan from angle 0 to pi. It
 * then copies that circle across every grid position into one vertex array and draws it all as a
 * single strip. Dragging sets an offset, and releasing it lets the grid keep drifting at the
 * release velocity, wrapping every cell. Rotate gestures resize the circles.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class CirclesEffect extends PlainEffect {

	float vx, vy;
	CGPoint offset;
	float scale;
	boolean dragging;
    static final String TAG = "CirclesEffect";
	
	@Override
	boolean needInterFrames() { return true; }

	
	@Override
	void setup() {
		super.setup();
		scale = .3f;
		offset = CGPoint.Zero();
	}
	
	/**
	 * Keeps the release velocity only if a drag was started by tapAtPoint; otherwise motion is not
	 * changed.
	 */
	@Override
	void dragDone(float vx, float vy) {
		if (dragging) {
			this.vx = vx;
			this.vy = vy;
		}
		dragging = false;
	}

	@Override
	void tapAtPoint(CGPoint off) {
		// Starts a drag by stopping any drift and placing the grid offset at the touch point.
		this.offset = off;
		vx = vy = 0;
		dragging = true;
	}
	
	@Override
	void rotateBy(float xs, float ys) {
		// The circle radius grows with vertical rotation and is held at 0.11 or more.
		scale += ys*.5f;
		if (scale < .11f)
			scale = .11f;
	}
	
	@Override
	void draw() {
		// Moves the grid by velocity × frame time, so it keeps drifting after a drag is released.
		offset.x += vx*dt;
		offset.y += vy*dt;
		loadAttribs();
		if (shader == null)
			return;
		
		int i;
		float scale = this.scale;
		// Uses finer circles at larger radii. For example, scale 0.3 gives 8 segments and 9
		// top/bottom vertex pairs, so 18 vertices per circle.
		int segs = (scale > .3f) ? 16 : 8;
		int wx = segs+1;
		
		// Four floats per angle step hold one point above the axis and its mirror below it, stored
		// in strip order.
		float position[] = new float[wx*2*2];
		float tcoord[] = new float[wx*2*2];
		VertArray varray = new VertArray(2);
		VertArray varray2 = new VertArray(2);
		int nv = wx*2;
		
		float tcoeff = .5f, tadd = .5f;

		// circles are placed slightly further apart than their radius
		float scaleFactor = 1.1f;
		float spacing = scale*scaleFactor;
		
		for (i = 1; i != segs; i++) {
			double angle = i*(float) Math.PI/segs;
			float xa = (float) Math.cos(angle);
			float ya = (float) Math.sin(angle);
			position[i*4  ] = xa*scale;
			position[i*4+1] = ya*scale;
			position[i*4+2] = xa*scale;
			position[i*4+3] = -ya*scale;
			// Texture coordinates do not depend on scale, so every circle samples the same patch
			// of radius 0.5/maxX around the image centre, whatever its size.
			tcoord[i*4  ] = xa*tcoeff/maxX+tadd;
			tcoord[i*4+1] = ya*tcoeff/maxY+tadd;
			tcoord[i*4+2] = xa*tcoeff/maxX+tadd;
			tcoord[i*4+3] = -ya*tcoeff/maxY+tadd;
		}
		
		// points of the circle at angles 0 and pi
		position[0] = scale;
		position[1] = 0;
		position[2] = scale;
		position[3] = 0;
		position[i*4  ] = -scale;
		position[i*4+1] = 0;
		position[i*4+2] = -scale;
		position[i*4+3] = 0;
		tcoord[0] = tcoeff/maxX+tadd;
		tcoord[1] = .5f;
		tcoord[2] = tcoeff/maxX+tadd;
		tcoord[3] = .5f;
		tcoord[i*4  ] = tadd-tcoeff/maxX;
		tcoord[i*4+1] = .5f;
		tcoord[i*4+2] = tadd-tcoeff/maxX;
		tcoord[i*4+3] = .5f;

		float sqrt3 = (float) Math.sqrt(3);
		// Rows are sqrt(3) × spacing apart, and alternate rows are shifted by spacing, which gives
		// hexagonal packing. For example, scale 0.3 gives spacing 0.33 and rows about 0.572 apart.
		float rowHeight = sqrt3*spacing;
		// Wrapping the offset by one cell (two spacings across, two rows down) makes the drifting
		// pattern repeat seamlessly; the extra margins start the grid just off screen.
		float sx = -spacing-maxX+fmodf(offset.x, spacing*2);
		float sy = -spacing-maxY+fmodf(offset.y, rowHeight*2)-rowHeight*2;
		int count = 0;
		for (float x = sx, y = sy; ; ) {
			for (i = 0; i != nv; i++) {
				int l = i*2;
				varray.addVert(position[l]+x, position[l+1]+y);
				varray2.addVert(tcoord[l], tcoord[l+1]);
			}
			// Caps the vertex count so very small circles cannot make the array grow without
			// limit.
			if (varray2.count > 10000)
				break;
			x += spacing*2;
			if (x > maxX+spacing) {
				y += rowHeight;
				count++;
				// alternate rows are shifted by half a circle
				if ((count % 2) == 1) {
					x = sx-spacing;
				} else {
					x = sx; 
				}
				if (y > maxY+spacing)
					break;
			}
		}
		loadPositionAndTcoord(varray.verts, varray2.verts);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, varray.count);
	}

}
