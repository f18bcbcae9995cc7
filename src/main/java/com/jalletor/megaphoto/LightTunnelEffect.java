/*
 * Draws the image as a tunnel of ring-shaped triangle strips around a movable center. Each ring
 * keeps fixed screen geometry, while its texture coordinates come from a radius scaled by tradmult
 * and an angle twisted by spin. multiEffectList builds twelve presets that differ only in those
 * fields and the animation flags. draw rebuilds the arrays ring by ring and issues one draw call
 * per ring, and rotateBy and tapAtPoint change spin, radius and center for the next draw.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class LightTunnelEffect extends PlainEffect {

	CGPoint center;
	float radius, tradmult, spin;
	final int COUNTR = 40;
	final int COUNTTH = 100;
	boolean quantizeSpin, wavySpin, animateRadius, animateSpin, animateTradmult;
	
	int uniform_tunnelCenter, uniform_tunnelSpin, uniform_tunnelRadius;

	public static int multiEffectsFreeCount() {
		return 3;
	}
	
	/**
	 * Index 0 keeps the constructor defaults (spin 0, tradmult 0), so every ring samples the same
	 * circle of the image at the inner radius.
	 */
	public static StandardEffect[] multiEffectList() {
		LightTunnelEffect eff[] = {
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
				new LightTunnelEffect(),
		};
		eff[1].spin = 1;
		eff[2].tradmult = .1f;
		eff[3].tradmult = -.2f;
		eff[4].animateTradmult = true;
		
		eff[5].animateSpin = true;
		eff[6].animateSpin = true;
		eff[6].tradmult = -.4f;


		eff[7].wavySpin = true;

		eff[8].wavySpin = true;
		eff[8].tradmult = .4f;

		eff[9].quantizeSpin = true;
		eff[9].spin = 1;

		eff[10].quantizeSpin = true;
		eff[10].spin = 1;
		eff[10].tradmult = .4f;

		eff[11].wavySpin = true;
		eff[11].animateRadius = true;

		StandardEffect effects[] = new StandardEffect[eff.length];
		for (int i = 0; i != eff.length; i++)
			effects[i] = eff[i];
		return effects;
	}
	
	public LightTunnelEffect() {
		center = CGPoint.Zero();
		radius = .6f;
	}
	
	void draw() {
		super.draw();
		
		// Sized for the full-screen maximum of COUNTTH steps, each holding an inner and an outer
		// point of two floats; smaller step counts fill only a prefix.
		float vertices[] = new float[(COUNTTH+1)*4];
		float tcoords[] = new float[(COUNTTH+1)*4];

		float tcoordMultX = .5f/maxX, tcoordMultY = .5f/maxY;
		CGPoint cent = center;

		// In preview there are 20 rings and 40 steps, and below width 60 both are halved again,
		// for example to 10 and 20.
		int cr = fullScreen ? COUNTR : COUNTR/2;
		int cth = fullScreen ? COUNTTH : 40;

		if (size.width < 60)  {
			cr /= 2;
			cth /= 2;
		}

		// Filled through i == cth, so the last entry repeats angle 2π and closes the strip.
		float cosTable[] = new float[COUNTTH+1];
		float sinTable[] = new float[COUNTTH+1];
		
		for (int i = 0; i <= cth; i++) {
			cosTable[i] = (float) Math.cos(i*6.2831855f/cth);
			sinTable[i] = (float) Math.sin(i*6.2831855f/cth);
		}

		// The full view diagonal, so the outermost ring reaches the corners from any center inside
		// the view.
		float maxlen = (float) Math.hypot(maxX*2, maxY*2);

		if (animateSpin)
			spin = 3*(float) Math.sin(t);
		if (animateRadius)
			radius = .7f + .6f*(float) Math.sin(t);

		// draw the tunnel as a series of concentric rings
		for (int ri = 0; ri != cr; ri++) {
			// Inner and outer screen radius of ring ri, spaced linearly from radius to maxlen;
			// with radius .6, maxlen 3 and cr 40, ring 0 spans .6 to .66.
			float r = radius + (maxlen-radius)*ri/cr;
			float gr = radius + (maxlen-radius)*(ri+1)/cr;
			if (animateTradmult)
				tradmult = (float) Math.sin(t);
			// Texture radius of the same ring: at tradmult 0 every ring samples the circle at
			// radius, and negative values sample inside it.
			float ttr = radius + (maxlen-radius)*tradmult*ri/cr;
			float tgr = radius + (maxlen-radius)*tradmult*(ri+1)/cr;

			float spn = spin, gspin = spin;
			// Replaces the constant spin with a per-ring twist that oscillates within ±0.2 as the
			// radius grows.
			if (wavySpin) {
				spn = .2f*(float) Math.sin(8*(r-radius));
				gspin = .2f*(float) Math.sin(8*(gr-radius));
			}
			
			for (int i = 0; i <= cth; i++) {
				float th = i*6.2831855f/cth;
				float xang = th + spn*(r-radius);
				float xgang = th + gspin*(gr-radius);
				// Gives both edges of a ring the inner edge's angle, so each ring's texture turns
				// as a block and does not twist across its width.
				if (quantizeSpin)
					xgang = xang;
				vertices[i*4] = r*cosTable[i]+cent.x;
				vertices[i*4+1] = r*sinTable[i]+cent.y;
				vertices[i*4+2] = gr*cosTable[i]+cent.x;
				vertices[i*4+3] = gr*sinTable[i]+cent.y;
				
				// Maps view coordinates in -maxX..maxX onto 0..1 texture space through
				// (x+maxX)*.5/maxX.
				tcoords[i*4] = tcoordMultX*(cent.x+maxX+ttr*(float) Math.cos(xang));
				tcoords[i*4+1] = tcoordMultY*(cent.y+maxY+ttr*(float) Math.sin(xang));
				tcoords[i*4+2] = tcoordMultX*(cent.x+maxX+tgr*(float) Math.cos(xgang));
				tcoords[i*4+3] = tcoordMultY*(cent.y+maxY+tgr*(float) Math.sin(xgang));
			}
			
			// Issued once per ring because the same arrays are overwritten for the next ring.
			loadPositionAndTcoord(vertices, tcoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (cth+1)*2);
		}
	}

	@Override
	void rotateBy(float dx, float dy) {
		// A horizontal drag changes the twist, and a vertical drag changes the inner radius, which
		// has a floor of .01.
		spin += 1.5f*dx;
		radius += .5f*dy;
		if (radius < .01f)
			radius = .01f;
	}

	@Override
	void tapAtPoint(CGPoint pt) {
		center = pt;
	}
	
}
