/*
 * Draws nested shapes around the center that grow or shrink with time t, with seven shape choices
 * (0–6), some of them rotating. Entries 100 and 101 step the shared ring count and direction
 * instead of choosing a shape. The static curShape, curCount and curDir are read by every instance
 * when it draws.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class GrowShrinkEffect extends PlainEffect {
    static int curShape;
    static int curCount = 3;
    static int curDir = 1;
    
    int shape;
    
    GrowShrinkEffect(int s) { shape = s; }
    
    public static StandardEffect[] multiEffectList() {
        StandardEffect[] efs  = {
            new GrowShrinkEffect(0),
            new GrowShrinkEffect(1),
            new GrowShrinkEffect(2),
            new GrowShrinkEffect(3),
            new GrowShrinkEffect(4),
            new GrowShrinkEffect(5),
            new GrowShrinkEffect(6),
            new GrowShrinkEffect(100),
            new GrowShrinkEffect(101),
        };
        return efs;
    }
    
    public static boolean multiEffectSelected(StandardEffect ef, int cmd, MultiEffect me) {
        int shape = ((GrowShrinkEffect) ef).shape;
        if (shape == 100) {
            // Cycles the count 3 → 7 → 5 → 3.
            curCount -= 2;
            if (curCount < 3)
                curCount = 7;
            return false;
        }
        if (shape == 101) {
            // Cycles the direction 1 → -1 → 0 → 1, wrapping 2 to -1.
            curDir++;
            if (curDir == 2)
                curDir = -1;
            return false;
        }
        curShape = shape;
        return true;
    }

    
    void draw() {
        loadAttribs();

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LESS);
        
        int shape = this.shape;
        // Entries 100 and 101 draw with the current shape and show the next count or direction.
        int cs = shape >= 100 ? curShape : shape;
        int cnt = GrowShrinkEffect.curCount;
        int dir = GrowShrinkEffect.curDir;
        if (shape == 100) {
            if (cnt == 3)
                cnt = 7;
            else
                cnt -= 2;
        }
        if (shape == 101) {
            if (dir == 1)
                dir = -1;
            else
                dir++;
        }
        
        for (int i=0; i<=cnt; i++) {
            float t2 = dir==1 ? fmodf(t, 1) : dir==-1 ? 1-fmodf(t, 1) : 0;
            // Direction -1 runs the fraction from 1 down to 0, so the rings shrink toward the
            // center; 0 freezes them at i/cnt.
            float scale = (i+t2)/cnt;
            // Each ring's angle leads time by twice its scale, so at scale 0.5 it is 1 radian
            // ahead and the rings turn out of step.
            float rot = fmodf(t+scale*2, (float)Math.PI*2);
            
            // Cases 2, 4 and 6 pass rot and the others pass 0; circles and stars scale by
            // hypot(maxX, maxY), and squares by twice the larger of maxX and maxY.
            switch (cs) {
            case 0:
                drawRectangleAt(CGPoint.Zero(), scale);
                break;
            case 1:
                drawSquareAt(CGPoint.Zero(), scale*Math.max(maxX, maxY)*2, 0);
                break;
            case 2:
                drawSquareAt(CGPoint.Zero(), scale*Math.max(maxX, maxY)*2, rot);
                break;
            case 3:
                drawCircleAt(CGPoint.Zero(), scale*(float)Math.hypot(maxX, maxY), 0);
                break;
            case 4:
                drawCircleAt(CGPoint.Zero(), scale*(float)Math.hypot(maxX, maxY), rot);
                break;
            case 5:
                drawStarAt(CGPoint.Zero(), scale*(float)Math.hypot(maxX, maxY)*.525731f/.2008f, 0);
                break;
            case 6:
                drawStarAt(CGPoint.Zero(), scale*(float)Math.hypot(maxX, maxY)*.525731f/.2008f, rot);
                break;
            }
            
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
    
    boolean needInterFrames() { return true; }
}
