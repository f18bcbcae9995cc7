/*
 * Warps the picture with standing-wave patterns over a 32 by 32 grid drawn as 31 triangle strips.
 * Nine presets choose the mode. phase advances by phaseVel·dt each frame. A tap sets phase from
 * the touch height and freezes it, and releasing a drag sets phaseVel from the vertical release
 * speed.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class FundamentalModeEffect extends PlainEffect {
    float phase;
    float phaseVel;
    int select;
    /**
     * Per row: entries 0–1 weight the first wave in x and y displacement and 2–3 the second.
     * Entries 4–5 and 6–7 are the two waves' spatial frequencies in multiples of π along x and y.
     * Entry 8 is the second wave's phase offset and 9 its phase-rate multiplier.
     */
    float[][] selections = {
	{0, 1, 0, 0, 1, 1, 0, 0, 0, 1},
	{1, 0, 0, 0, 1, 1, 0, 0, 0, 1},
	{0, 1, 1, 0, 2, 1, 1, 2, M_PI_2, 1},
	{0, .5f, .5f, 0, 3, 1, 1, 1, 0, 1.1f},
	{0, .5f, 0, 0, 1, 2, 0, 0, 0, 1},
	{.5f, 0, 0, 0, 2, 1, 0, 0, 0, 1},
	{.5f, 0, 0, 0, 1, 2, 0, 0, 0, 1},
	{0, .5f, 0, 0, 2, 1, 0, 0, 0, 1},
	{.5f, 0, 0, 0, 2, 2, 0, 0, 0, 1},
    };
    boolean dragging;
    /**
     * One effect per row of selections, in row order.
     */
    public static StandardEffect[] multiEffectList() {
	StandardEffect[] efflist = {
	    new FundamentalModeEffect(0),
	    new FundamentalModeEffect(1),
	    new FundamentalModeEffect(2),
	    new FundamentalModeEffect(3),
	    new FundamentalModeEffect(4),
	    new FundamentalModeEffect(5),
	    new FundamentalModeEffect(6),
	    new FundamentalModeEffect(7),
	    new FundamentalModeEffect(8)
	};
	return efflist;
    }
    FundamentalModeEffect(int n) {
	select = n;
	phase = 0;
	phaseVel = 1;
    }

    void tapAtPoint(CGPoint p) {
	// Skips taps before maxY is set, which would divide by zero.
	if (maxY == 0)
	    return;
	dragging = true;
	// Touch height maps linearly onto phase: y = maxY gives -π/2.
	phase = -p.y*M_PI_2/maxY;
	phaseVel = 0;
    }
    
    void dragDone(float vx, float vy) {
	if (dragging)
	    phaseVel = -vy;
	dragging = false;
    }
    
    void draw() {
	loadAttribs();
	float[] verts = new float[32*2*2];
	float[] tcoords = new float[32*2*2];
	float[] tmpc = new float[8];
	getTextureCoords(tmpc, size.height/size.width, 1);
	int nPoints = 32;
	float ax = tmpc[0];
	float ay = tmpc[1];
	float bx = tmpc[6]-ax;
	float by = tmpc[7]-ay;
	phase += dt*phaseVel;
	float[] vals = selections[select];
	// Row 2's offset of π/2 turns its second wave into a cosine of the same phase.
	float yphase = phase*vals[9]+vals[8];
	float xval = 0.25f*(float) Math.sin(phase);
	float yval = 0.25f*(float) Math.sin(yphase);
	float[] xpos = { vals[0]*xval, vals[1]*xval };
	float[] ypos = { vals[2]*yval, vals[3]*yval };
	float[] amp1 = { vals[4]*M_PI, vals[5]*M_PI };
	float[] amp2 = { vals[6]*M_PI, vals[7]*M_PI };
	float[] ampa = new float[nPoints];
	float[] ampb = new float[nPoints];
	float[] ampc = new float[nPoints];
	float[] ampd = new float[nPoints];
	int i, j;
	for (i = 0; i != nPoints; i++) {
	    float fx = i/(nPoints-1f)*bx+ax;
	    float fy = i/(nPoints-1f)*by+ay;
	    ampa[i] = (float) Math.sin(amp1[0]*fx);
	    ampb[i] = (float) Math.sin(amp1[1]*fy);
	    ampc[i] = (float) Math.sin(amp2[0]*fx);
	    ampd[i] = (float) Math.sin(amp2[1]*fy);
	}
	// Each strip pairs row j with row j+1 across all 32 columns, giving nPoints*2 vertices.
	for (j = 0; j != nPoints-1; j++) {
	    for (i = 0; i != nPoints; i++) {
		int off = i*4;
		float cx = i/(nPoints-1f)*bx+ax;
		float cy = j/(nPoints-1f)*by+ay;
		float val1 = ampa[i]*ampb[j];
		float val2 = ampc[i]*ampd[j];
		verts[off  ] = cx + xpos[0]*val1 + ypos[0]*val2;
		verts[off+1] = cy + xpos[1]*val1 + ypos[1]*val2;
		val1 = ampa[i]*ampb[j+1];
		val2 = ampc[i]*ampd[j+1];
		verts[off+2] = cx + xpos[0]*val1 + ypos[0]*val2;
		verts[off+3] = cy + xpos[1]*val1 + ypos[1]*val2;
		tcoords[off]   = -maxX + maxX*2*i/(nPoints-1);
		tcoords[off+1] = -maxY + maxY*2*j/(nPoints-1);
		tcoords[off+2] = tcoords[off];
		tcoords[off+3] = -maxY + maxY*2*(j+1)/(nPoints-1);
	    }
	    // The regular ±maxX by ±maxY grid goes in as positions and the displaced values as texture
	    // coordinates, so the picture ripples inside a fixed rectangle.
	    loadPositionAndTcoord(tcoords, verts);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, nPoints*2);
	}
    }
    boolean needInterFrames() { return true; }
}
