/*
 * A swirl whose spin swings sinusoidally between -4.5 and 4.5 at a fixed radius of 2, with
 * horizontal drags ignored.
 */
package com.jalletor.megaphoto;

public class RotatingSwirlEffect extends SwirlEffect
{
    void loadAttribs()
    {
        super.loadAttribs();
        spin = (float) Math.sin(t * 1.5f) * 9.0f / 2;
         radius = 2;
    }
    
    void rotateBy(float dx, float dy) {
	super.rotateBy(0, dy);
    }
    
    boolean needInterFrames() {
        return true;
    }
    
}
