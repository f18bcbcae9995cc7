/*
 * Draws a thin black line inside a white border: first a black border 0.1 wide on all four edges,
 * then a white border two thirds as wide over its outer part.
 */
package com.jalletor.megaphoto;

public class CleanFrame extends WhiteFrame {

	@Override
	void drawFrame() {
        float white[] = { 1,1,1 };
        float black[] = { 0,0,0 };

        float frameWidth = .1f;
        float w = frameWidth;

        drawRect(CGRect.Make(-maxX, -maxY, w, maxY*2), black);
        drawRect(CGRect.Make(maxX-w, -maxY, w, maxY*2), black);
        drawRect(CGRect.Make(-maxX, -maxY, maxX*2, w), black);
        drawRect(CGRect.Make(-maxX, maxY-w, maxX*2, w), black);
        
        // The white pass must come after the black one; the inner third, about 0.033, stays black.
        float f2 = (float) (frameWidth * .6666666666666666);
        w = f2;

        drawRect(CGRect.Make(-maxX, -maxY, w, maxY*2), white);
        drawRect(CGRect.Make(maxX-w, -maxY, w, maxY*2), white);
        drawRect(CGRect.Make(-maxX, -maxY, maxX*2, w), white);
        drawRect(CGRect.Make(-maxX, maxY-w, maxX*2, w), white);
	}

}
