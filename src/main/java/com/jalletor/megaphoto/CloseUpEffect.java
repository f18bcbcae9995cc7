/*
 * Magnifies the image around a tapped centre by scaling the texture matrix and shifting the
 * texture offset before the parent uploads them. The type chosen at construction picks how the
 * magnification changes over time. Type 0 keeps the value set by setup and rotate gestures, types
 * 1 and 2 pulse, and type 3 zooms in stepwise near the end of each two-second cycle.
 */
package com.jalletor.megaphoto;

public class CloseUpEffect extends PlainEffect {

	float magsize;
	CGPoint center;
	int type;
	
	CloseUpEffect(int t) {
		type = t;
	}

	public static StandardEffect[] multiEffectList() {
		return new StandardEffect[] {
				new CloseUpEffect(1), 
				new CloseUpEffect(0),
				new CloseUpEffect(2),
				new CloseUpEffect(3), 
				};
	}

	/**
	 * Reports 2 as the free count of this effect's multi-effect list.
	 */
	public static int multiEffectsFreeCount() {
		return 2;
	}

	@Override
	void setup() {
		super.setup();
		center = CGPoint.Make(0, 0);
		magsize = .2f;
	}
	
	@Override
	void tapAtPoint(CGPoint pt) {
		center = pt;
	}
	
	@Override
	void loadAttribs() {
		switch (type) {
		case 0:
			break;
		case 1:
			// Oscillates between 0.1 and 1.0, with a period of about 3.14 seconds.
			magsize = (float) Math.sin(t*2)*.45f + .55f;
			break;
		case 2:
			// Switches between no zoom and 0.4 every 0.3 seconds.
			magsize = (t % .6f > .3f) ? 1 : .4f;
			break;
		case 3:
			// Stays at 1 for the first 1.7 s of each 2 s cycle, then steps to 0.7, 0.4 and 0.23 in
			// 0.1 s steps.
			float sd = t % 2;
			magsize = 1.0f;
			if (sd > 1.7f)
				magsize = .7f;
			if (sd > 1.8f)
				magsize = .4f;
			if (sd > 1.9f)
				magsize = .23f;
			break;
		}
		// Indices 0 and 4 are the diagonal of the 3×3 matrix, so both axes are scaled by the same
		// amount.
		textureEffectMatrix[0] = magsize;
		textureEffectMatrix[4] = magsize;
		
		// Guards against dividing by zero before the view size is known.
		if (maxX == 0) {
			maxX = maxY = 1;
		}
		float cx = (center.x/maxX+1)*.5f, cy = (center.y/maxY+1)*.5f;
		
		// Shifts so that the tapped centre stays fixed under magnification. For example, a tap at
		// the right edge (cx = 1) with magsize 0.5 gives an offset of 1.
		float tx = cx*(1-magsize)/magsize, ty = cy*(1-magsize)/magsize;
		
		tOffsetX = tx;
		tOffsetY = ty;

		super.loadAttribs();
	}
	
	@Override
	void rotateBy(float xs, float ys) {
		// Kept within 0.01..1. Types 1 to 3 overwrite this value on the next loadAttribs, so the
		// gesture only lasts in type 0.
		magsize += ys*.5f;
		if (magsize < .01f)
			magsize = .01f;
		if (magsize > 1)
			magsize = 1;
	}
}
