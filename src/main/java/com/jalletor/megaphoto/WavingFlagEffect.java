/*
 * Draws the source image as a waving flag on a mesh with depth testing. The mesh has meshSz rows,
 * each drawn as one triangle strip of 2*meshSz vertices (this row's y and the next). doFlag
 * displaces each vertex with sines of x+y and time. Every displacement is scaled by the vertex's x
 * fraction, so the left edge stays fixed like a pole.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class WavingFlagEffect extends Rotating3DEffect {
    boolean canSelectEmbeddedEffects() { return true; }
    /**
     * The override ignores rotation requests, so the flag's orientation cannot be changed.
     */
    void rotate(float x, float y) { }
    boolean needInterFrames() { return true; }
    float sintt1, sintt2;
    
    void doFlag(float p[], int sp, float xf, float xlf) {
	float xf0 = p[sp]+p[sp+1];
	float ttt = -6.f*t;
	float vv1 = (float) Math.sin(xf0+ttt*(2.f*.725f))*sintt1;
	float vv2 = (float) Math.sin(xf0+ttt*(2*1.56f))*sintt2;
	float vv3 = (float) Math.sin(xf0+ttt*(2.2f))*1.f;
	p[sp  ] += vv1*xf*.5f;
	// The droop term is weighted by xlf, which grows toward the right edge and toward lower rows.
	p[sp+1] += vv2*xf*.5f-.9f*xlf;
	p[sp+2] = vv3*xf*.5f;
	// In portrait on tall phones, the flag is pushed back by 1 in z.
	if (isTallPhone() && size.width < size.height)
	    p[sp+2] -= 1;
    }

    void draw() {
	super.loadAttribs();
	update();

	float pCoord[], tCoord[];
	int meshSz = (fullScreen) ? 20 : 8;
	// Each column uses two texture coordinates (2 floats each) and two xyz positions (3 floats
	// each), one vertex for this row and one for the next.
	tCoord = new float[meshSz*4];
	pCoord = new float[meshSz*6];

	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	float ttt = -6.f*t;
	// These amplitudes change slowly over time and are computed once per frame for doFlag to
	// share.
	sintt1 = (float) Math.sin(.12f*ttt);
	sintt2 = (float) Math.sin(.15f*ttt);
	
	// one triangle strip per row of the mesh
	for (int y = 0; y != meshSz; y++) {
	    for (int x = 0; x != meshSz; x++) {
		tCoord[x*4  ] = x/(float) (meshSz-1);
		tCoord[x*4+1] = y/(float) meshSz;
		tCoord[x*4+2] = tCoord[x*4  ];
		tCoord[x*4+3] = (y+1)/(float) meshSz;
		float f = x/(float) meshSz;
		pCoord[x*6  ] = -maxX+maxX*2.f*x/(float) meshSz;
		pCoord[x*6+1] = -maxY+maxY*2.f*y/(float) meshSz;
		pCoord[x*6+3] = -maxX+maxX*2.f*x/(float) meshSz;
		pCoord[x*6+4] = -maxY+maxY*2.f*(y+1)/(float) meshSz;
		float xf = x/(float) meshSz;
		float yf = y/(float) meshSz;
		doFlag(pCoord, x*6, f, (1-yf)*xf);
		doFlag(pCoord, x*6+3, f, (1-(y+1)/(float)meshSz)*f);
	    }
            loadPositionAndTcoord(pCoord, tCoord);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 2*meshSz);
	}
	
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
}
