/*
 * Draws concentric shapes centered at the origin, each tinted through one of eight color matrices.
 * The assignment of tints to rings rotates as time t advances, and the shapes creep outward, creep
 * inward or stay put. The shape, ring count and direction are kept in static fields shared by all
 * instances: multiEffectSelected updates them when an entry from multiEffectList is picked, and
 * draw reads them. Entries with a shape code of 100 or more control settings rather than choosing
 * a shape, and they draw with the currently selected shape.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.lang.reflect.Array;

// multi-colored rectangles, circles or stars that grow or shrink.

public class GrowShrinkColorEffect extends StandardEffect {
    /**
     * Shared by all instances and refilled with the same eight tints, with zero offset, by every
     * constructor.
     */
    static float colorMatrices[][] = new float[8][16];
    int shape;

    GrowShrinkColorEffect(int shape) {
        this.shape = shape;
        float offs[] = {0, 0, 0};
        SingleColorEffect.loadColorForMatrix(colorMatrices[0], offs, new float[]
                {1.f, .7f, .7f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[1], offs, new float[]
                {1.f, .647058824f, 0.f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[2], offs, new float[]
                {1.f, 1.f, 0.f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[3], offs, new float[]
                {.6f, 1.f, .6f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[4], offs, new float[]
                {0.f, 1.f, 1.f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[5], offs, new float[]
                {.7f, .7f, 1.f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[6], offs, new float[]
                {1.f, .5f, 1.f});
        SingleColorEffect.loadColorForMatrix(colorMatrices[7], offs, new float[]
                {1.f, 1.f, 1.f});
    }

    public static StandardEffect [] multiEffectList() {
        // Four shape entries plus the ring-count control 100; code 101 is understood by
        // multiEffectSelected and draw but is not listed here.
        return new StandardEffect[] {
                new GrowShrinkColorEffect(2),
                new GrowShrinkColorEffect(0),
                new GrowShrinkColorEffect(1),
                new GrowShrinkColorEffect(3),
                new GrowShrinkColorEffect(100)
        };
    }

    /**
     * curCount cycles 3, 7, 5, 3; curDir cycles 1, -1, 0, 1; curShape starts at 0, the rectangle
     * case.
     */
    static int curCount = 3;
    static int curDir = 1;
    static int curShape;

    public static boolean multiEffectSelected(StandardEffect eff, int clickCount, MultiEffect multi) {
        int n = ((GrowShrinkColorEffect) eff).shape;
        // From 3 the decrement gives 1, which is below 3, so the count wraps to 7; from 7 it goes
        // to 5, then 3. Returning false marks the click as a setting change rather than a shape
        // selection.
        if (n == 100) {   // change number
            curCount -= 2;
            if (curCount < 3)
                curCount = 7;
            return false;
        }
        if (n == 101) {  // change direction
            curDir++;
            if (curDir == 2)
                curDir = -1;
            return false;
        }
        curShape = n;
        return true;
    }

    @Override
    void createShader() {
        shader = Shader.getSwapColorsShader();
    }

    @Override
    void draw() {
        loadAttribs();
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        int curShape = this.shape;
        if (curShape >= 100)
            curShape = this.curShape;
        int curCount = this.curCount;
        int curDir = this.curDir;
        // The count and direction controls preview the value their next click would set, computed
        // the same way as in multiEffectSelected.
        if (shape == 100) {
            if (curCount == 3)
                curCount = 7;
            else
                curCount -= 2;
        }
        if (shape == 101) {
            if (curDir == 1)
                curDir = -1;
            else
                curDir++;
        }
        // For t = 2.3, off = 5, so ring 0 gets matrix 7-5 = 2 and ring 1 gets matrix 1; each whole
        // unit of t moves every ring to the next matrix.
        int off = 7-(int) fmodf(t, 8);
        // The loop draws curCount + 1 rings. With curCount 3, direction 1 and t = 0.5 the sizes
        // are 0.167, 0.5, 0.833 and 1.167; direction -1 uses 1 - frac(t), so the rings shrink
        // instead.
        for (int i = 0; i <= curCount; i++) {
            float radFactor = 0;
            if (curDir == 1)
                radFactor = fmodf(t, 1)+i;
            else if (curDir == -1)
                radFactor = (1-fmodf(t, 1))+i;
            else
                radFactor = i;
            radFactor /= curCount;
            // Wrapped to 0..2π and passed only to the case 3 star, so it varies with time and with
            // ring.
            float radFactor2 = fmodf(t+2*radFactor, (float) (2*Math.PI));
            int col = (i+off)%8;
            col = 7-col;
            GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrices[col], 0);
            // Codes other than 0 to 3 draw nothing.
            switch (curShape) {
                case 0:
                    drawRectangleAt(CGPoint.Zero(), radFactor, radFactor);
                    break;
                case 1:
                    // Scaling by the half-diagonal hypot(maxX, maxY) makes a radFactor of 1 reach
                    // the corners.
                    drawCircleAt(CGPoint.Zero(), radFactor * (float) Math.hypot(maxX, maxY),
                            radFactor * (float) Math.hypot(maxX, maxY), 0);
                    break;
                case 2:
                    drawStarAt(CGPoint.Zero(), radFactor * (float) Math.hypot(maxX, maxY) * .525731f / .2008f,
                            radFactor * (float) Math.hypot(maxX, maxY) * .525731f / .2008f, 0);
                    break;
                case 3:
                    drawStarAt(CGPoint.Zero(), radFactor * (float) Math.hypot(maxX, maxY) * .525731f / .2008f,
                            radFactor * (float) Math.hypot(maxX, maxY) * .525731f / .2008f, radFactor2);
                    break;
            }
        }
        // Depth testing is turned back off so it does not carry into later drawing.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
    
    @Override
    boolean needInterFrames() { return true; }
}
