/*
 * Draws the image as a strip of 21 rows or columns whose positions follow a power curve while
 * their texture coordinates stay evenly spaced, stretching the picture along one axis. A power
 * above 1 squeezes the middle and enlarges the outer parts, and a power below 1 does the opposite.
 * The animated variant swings the power between 0.6 and 1.4, and a tap on a still variant sets it
 * from the tap's distance from the centre.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class StretchDimensionEffect extends PlainEffect {

    final int STEPS = 20;
    boolean animated;
    int dim;
    float power;
    
    // dim = 0 for vert, 1 for horiz
    StretchDimensionEffect(int d, float p, int a) {
	dim = d;
	power = p;
        animated = (a != 0);
    }

    public static StandardEffect[] multiEffectList() {
	StandardEffect list[] = new StandardEffect[] {
	    new StretchDimensionEffect(0, 1.4f, 0),
	    new StretchDimensionEffect(0, 0.6f, 0),
	    new StretchDimensionEffect(1, 1.4f, 0),
	    new StretchDimensionEffect(1, 0.6f, 0),
            new StretchDimensionEffect(0, 1.4f, 1),
            new StretchDimensionEffect(1, 1.4f, 1),
	};
	return list;
    }
    
    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.allChildrenGetTouches = false;
    }

    @Override
    void draw() {
	loadAttribs();
	
	float vcoord[] = new float[] {
	    -maxX, -maxY, maxX, maxY };
        float tcoord[] = new float[8];
        CGSize size = this.size;
        float aspect = size.height / size.width;

        getTextureCoords(tcoord, aspect, 1);
	
	int i, i2;
	// Two 2D vertices per row: 21 rows, 84 floats, drawn as 42 strip vertices.
	float vbuf[] = new float[(STEPS+1)*4];
	float tbuf[] = new float[(STEPS+1)*4];
	int dim2 = 1-dim;
	float pow = power;
        if (animated)
            pow = 1+0.4f*(float)Math.sin(t);
	for (i = 0; i <= STEPS; i++) {
	    i2 = i*4;
	    // map -1..1 through a sign-preserving power curve
	    float pos = (2*i/(float)STEPS)-1;
	    // At pos = 0.5 and power 1.4 the vertex sits at 0.379 of the half-extent, while its
	    // texture coordinate stays halfway.
	    float curved = (float) (pos > 0 ? Math.pow(pos, pow) : -Math.pow(-pos, pow));
	    // For dim 0 each pair is a row from -maxX to maxX at height maxY times curved; for dim 1
	    // it is a column at maxX times curved, spanning -maxY to maxY.
	    vbuf[i2+dim]   = vcoord[dim];
	    vbuf[i2+dim2]  = vcoord[3-dim] * curved;
	    vbuf[i2+dim+2] = vcoord[dim+2];
	    vbuf[i2+dim2+2] = vcoord[3-dim] * curved;

	    tbuf[i2+dim] = tcoord[dim];
	    tbuf[i2+dim2] = tcoord[dim2] + (tcoord[7-dim]-tcoord[dim2])*i/(float)STEPS;
	    tbuf[i2+dim2+2] = tcoord[dim2] + (tcoord[7-dim]-tcoord[dim2])*i/(float)STEPS;
	    if (dim == 0)
		tbuf[i2+dim+2] = tcoord[2];
	    else
		tbuf[i2+dim+2] = tcoord[7];
	}
	
	loadPositionAndTcoord(vbuf, tbuf);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (STEPS+1)*2);
    }
    
    @Override
    void tapAtPoint(CGPoint p) {
        if (animated)
            return;
	float x = dim == 0 ? p.y : p.x;
	// Tap distance sets the power: 0 gives about 1.82, 0.3 gives 1, and 0.5 about 0.67.
	power = (float) Math.exp(0.6f - (float) Math.abs(x)*2);
    }

}
