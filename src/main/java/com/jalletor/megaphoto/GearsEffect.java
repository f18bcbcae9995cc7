package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * The image cut into four meshing gears that turn, each carrying the part of the picture behind
 * it. Dragging turns the whole set in 3D.
 */
public class GearsEffect extends Rotating3DEffect {
	// centre x, centre y and tooth count of each gear; each gear after the first meshes with the
	// gear named in PARENTS
	static final float GEARS[][] = { { -.64f, .71f, 12 }, { .80f, -.12f, 8 }, { 1.55f, 1.18f, 10 }, { -1.56f, -.88f, 10 } };
	/**
	 * The drive gear has parent -1. Every other parent index must be lower than its child's,
	 * because phases are filled in index order and gearAngle recurses to gear 0.
	 */
	static final int PARENTS[] = { -1, 0, 1, 0 };
	/**
	 * The pitch radius is MODULE*teeth/2, so 12 teeth give 1. Centre distances equal the sum of
	 * the pitch radii: for gears 0 and 1 that is 1 + .667 ≈ 1.66.
	 */
	static final float MODULE = 1/6f, THICKNESS = .15f, EXTENT = 2.6f;
	float phases[] = new float[GEARS.length];
	float turn;

	public GearsEffect() {
		// offset each gear so that its teeth fall in the gaps of the gear it meshes with
		for (int g = 1; g != GEARS.length; g++) {
			float p[] = GEARS[PARENTS[g]], q[] = GEARS[g];
			float contact = (float) Math.atan2(q[1]-p[1], q[0]-p[0]);
			float pstep = (float) (2*Math.PI/p[2]), qstep = (float) (2*Math.PI/q[2]);
			// f is the fraction of the parent's tooth period at the contact angle, in 0..1.
			float f = (contact-phases[PARENTS[g]])/pstep;
			f -= (float) Math.floor(f);
			// A tooth is centred at .35 of its period (root 0, tip .2 to .5, root .7), and a gap
			// at .85. Since f + fq = 1.2 (mod 1), a parent tooth centre meets a child gap centre;
			// the child's angle runs the other way at the contact point.
			float fq = 1.2f-f;
			fq -= (float) Math.floor(fq);
			phases[g] = contact+(float) Math.PI-fq*qstep;
		}
	}

	@Override
	void setup() {
		super.setup();
		xRotationSpeed = 0;
		farZ = 30;
		rotate(.3f, -.4f);
	}

	@Override
	float eyePositionForPortrait(boolean portrait) {
		return portrait ? -11 : -7;
	}

	/**
	 * Angle of gear g: the first turns with the drive, each other one the opposite way to the
	 * gear it meshes with, slower by the ratio of their teeth.
	 */
	float gearAngle(int g) {
		if (g == 0)
			return turn;
		int p = PARENTS[g];
		// At turn 0 every gear sits at its phase. Gear 1 (8 teeth) turns 12/8 = 1.5 times as fast
		// as gear 0, in the opposite direction.
		return phases[g]-(gearAngle(p)-phases[p])*GEARS[p][2]/GEARS[g][2];
	}

	@Override
	void draw() {
		loadAttribs();
		posDimension = 3;
		// The drive turns half a radian per time unit. It advances after loadAttribs and before
		// the gears are built.
		turn += dt*.5f;
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// Hidden faces rely on the depth test, so the parent must provide a depth buffer.
		parentEffect.needsDepth = true;
		float tc[] = new float[8];
		getTextureCoords(tc, 1, 1);
		for (int g = 0; g != GEARS.length; g++) {
			float cx = GEARS[g][0], cy = GEARS[g][1];
			int teeth = (int) GEARS[g][2];
			float r = MODULE*teeth/2;
			// Four outline points per tooth. The face fan holds the centre plus n+1 points, the
			// last repeating the first to close the outline.
			int n = teeth*4;
			// outline: root, tip, tip, root for each tooth; the picture stays fixed to the gear
			float face[] = new float[(n+2)*3], faceTc[] = new float[(n+2)*2];
			float side[] = new float[(n+1)*6], sideTc[] = new float[(n+1)*4];
			float a0 = gearAngle(g);
			face[0] = cx; face[1] = cy; face[2] = THICKNESS;
			// Positions from -EXTENT to EXTENT map linearly onto tc[0]..tc[6] and tc[1]..tc[7].
			faceTc[0] = tc[0]+(tc[6]-tc[0])*(cx+EXTENT)/(2*EXTENT);
			faceTc[1] = tc[1]+(tc[7]-tc[1])*(cy+EXTENT)/(2*EXTENT);
			for (int i = 0; i <= n; i++) {
				int k = i%4;
				float rad = (k == 1 || k == 2) ? r+MODULE*.6f : r-MODULE*.6f;
				float a = (float) (2*Math.PI*((i/4)+(k == 0 ? 0 : k == 1 ? .2f : k == 2 ? .5f : .7f))/teeth);
				float x = (float) Math.cos(a+a0)*rad, y = (float) Math.sin(a+a0)*rad;
				float u = tc[0]+(tc[6]-tc[0])*(cx+(float) Math.cos(a)*rad+EXTENT)/(2*EXTENT);
				float v = tc[1]+(tc[7]-tc[1])*(cy+(float) Math.sin(a)*rad+EXTENT)/(2*EXTENT);
				face[i*3+3] = cx+x; face[i*3+4] = cy+y; face[i*3+5] = THICKNESS;
				faceTc[i*2+2] = u; faceTc[i*2+3] = v;
				side[i*6] = side[i*6+3] = cx+x;
				side[i*6+1] = side[i*6+4] = cy+y;
				side[i*6+2] = THICKNESS; side[i*6+5] = -THICKNESS;
				sideTc[i*4] = sideTc[i*4+2] = u;
				sideTc[i*4+1] = sideTc[i*4+3] = v;
			}
			// front face, back face, then the rim between them
			for (int f = 0; f != 2; f++) {
				// Only z differs between the front and back faces; the outline and texture
				// coordinates are reused.
				for (int i = 0; i != n+2; i++)
					face[i*3+2] = f == 0 ? THICKNESS : -THICKNESS;
				loadPositionAndTcoord(face, faceTc);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, n+2);
			}
			loadPositionAndTcoord(side, sideTc);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (n+1)*2);
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		update();
	}

	@Override
	boolean needInterFrames() {
		return true;
	}
}
