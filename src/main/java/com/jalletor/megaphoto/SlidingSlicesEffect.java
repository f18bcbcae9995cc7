/*
 * Cuts the image into eight horizontal bands, each drawn as its own quad whose texture is shifted
 * sideways by a per-band offset. Offsets start small and random and then drift in random bursts.
 * Dragging a band by touch moves it and stops the drift until returnToMenu.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SlidingSlicesEffect extends PlainEffect {
	float slices[];
	int dragSlice;
	CGPoint tapPoint;
	final int SLICE_COUNT = 8;
	boolean autoMove;
    int autoMoveSlice, autoMoveDir;
    float autoMoveStart;

	boolean needInterFrames() { return true; }
	
    String directions() {
    	return NSLocalizedString("Tap and drag to move slices.", AppResources.string.tap_and_drag_to_move_slices_);
    }

    void loadMvpMatrix() {
        maxY = 1;
        super.loadMvpMatrix();
    }

    // set up array of vertices
    void draw() {
        float pt[] = new float[8], tt[] = new float[8];
        loadAttribs();
        // Every 0.5 time units a random band and direction are chosen, and that band then drifts
        // at 0.2 per unit time.
        if (autoMove) {
            if (t > autoMoveStart+.5) {
                autoMoveStart = t;
                autoMoveDir = (randomFloat() > .5) ? 1 : -1;
                autoMoveSlice = random() %SLICE_COUNT;
            }
            slices[autoMoveSlice] += autoMoveDir*dt*.2;
        }
        for (int i = 0; i != SLICE_COUNT; i++) {
        	float sl = slices[i];
        	// Band i spans y from i*0.25-1 to (i+1)*0.25-1. Its texture x runs from -sl to 1-sl,
        	// so a positive offset moves the image right.
        	pt[0] = -maxX;
        	pt[1] =  i*(2/(float) SLICE_COUNT)-1;
        	pt[2] = -maxX;
        	pt[3] = (i+1)*(2/(float) SLICE_COUNT)-1;
        	pt[4] = maxX;
        	pt[5] =  pt[1];
        	pt[6] = maxX;
        	pt[7] = pt[3];
        	tt[0] = -sl;
        	tt[1] = (float) i/SLICE_COUNT;
        	tt[2] = tt[0];
        	tt[3] = (i+1)/(float) SLICE_COUNT;
        	tt[4] = 1-sl;
        	tt[5] = tt[1];
        	tt[6] = tt[4];
        	tt[7] = tt[3];
	        loadPositionAndTcoord(pt,tt);
	        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
   
    // stop automatic movement and pick the slice under the tap for dragging
    void tapAtPoint(CGPoint p) {
        autoMove = false;
        tapPoint = p;
        for (int i = 0; i != SLICE_COUNT; i++) {
        	// The bounds are inclusive, so a point on a boundary matches two bands and the higher
        	// index wins; y=0 picks band 4. A y outside -1..1 leaves the previous dragSlice.
        	if (p.y >= -1. + 2.*i/SLICE_COUNT && p.y <= -1. + 2.*(i+1.)/SLICE_COUNT)
        		dragSlice = i;
        }
	}
	
    void dragToPoint(CGPoint p) {
    	float dx = p.x-tapPoint.x;
    	// A drag across the full width 2*maxX shifts the texture by 1, so the image follows the
    	// finger.
    	dx /= maxX;
    	slices[dragSlice] += dx/2;
        tapPoint = p;
   }

    void returnToMenu() {
        autoMove = true;
    }

    void setup() {
    	super.setup();
    	slices = new float[SLICE_COUNT];
    	for (int i = 0; i != SLICE_COUNT; i++)
    		slices[i] = .2f*randomFloat()-.1f;
        autoMove = true;
        tapPoint = new CGPoint(0,0);
    }
}
