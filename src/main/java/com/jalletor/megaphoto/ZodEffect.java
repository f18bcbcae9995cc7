/*
 * Draws a textured shape chosen by an index, and multiEffectList offers one instance for each
 * index from 0 to 3. Each draw sets a bit on the parent's flags, loads attributes, draws, and then
 * calls update.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ZodEffect extends Rotating3DEffect {

    int shape;
    
    public ZodEffect(int s) {
        shape = s;
    }
    
    public static StandardEffect[] multiEffectList() {
        StandardEffect[] ret = new StandardEffect[] {
                new ZodEffect(0), new ZodEffect(1), new ZodEffect(2), new ZodEffect(3)
        };
        return ret;
    }
    
    @Override void draw() {
        ((StandardEffect) parentEffect).flags |= 0x100000;
        float[] textureCoords = { 0, 0, 0, 1, 1, 0, 1, 1 };

        loadAttribs();
        if (shape == 0) {
            float dx = maxX, dy = maxY;
            // Corner order matches the textureCoords pairs, so two strip triangles cover the maxX
            // by maxY rectangle.
            float[] pos = {-dx, -dy, 0,  -dx, dy, 0,  dx, -dy, 0,  dx, dy, 0};
            loadPositionAndTcoord(pos, textureCoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            // The shape helpers take x,y pairs. A shape above 3 draws nothing but still calls
            // update.
            posDimension = 2;
            switch (shape) {
            case 1: drawCircleAt(CGPoint.Zero(), 1, 1, 0); break;
            case 2: drawSquareAt(CGPoint.Zero(), 1, 0); break;
            case 3: drawStarAt(CGPoint.Zero(), 1, 1, 0); break;
            }
        }
        update();
    }

    @Override boolean canSelectEmbeddedEffects() { return true; }
    @Override boolean needInterFrames() { return true; }
}
