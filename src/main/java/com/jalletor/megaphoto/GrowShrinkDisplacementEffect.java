/*
 * Draws nested shapes around the center that grow or shrink with time t, and each ring samples the
 * texture with a small horizontal shift. Entries below 100 choose the shape kept in curShape, and
 * entry 100 steps curCount. Because curShape, curCount and curDir are static, all instances share
 * these settings.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class GrowShrinkDisplacementEffect extends StandardEffect {
    static int curShape;
    static int curCount = 3;
    static int curDir = 1;
    
    int shape;
    
    GrowShrinkDisplacementEffect(int s) { shape = s; }
    
    public static StandardEffect[] multiEffectList() {
        StandardEffect[] efs  = {
                new GrowShrinkDisplacementEffect(2),
                new GrowShrinkDisplacementEffect(0),
                new GrowShrinkDisplacementEffect(1),
                new GrowShrinkDisplacementEffect(3),
                new GrowShrinkDisplacementEffect(100),
        };
        return efs;
    }
    
    public static boolean multiEffectSelected(StandardEffect ef, int cmd, MultiEffect me) {
        int shape = ((GrowShrinkDisplacementEffect) ef).shape;
        if (shape == 100) {
            // Steps the count 3 → 7 → 5 → 3: subtracting 2 from 3 gives 1, which wraps to 7.
            curCount -= 2;
            if (curCount < 3)
                curCount = 7;
            return false;
        }
        if (shape == 101) {
            // Cycles the direction 1 → -1 → 0 → 1; 2 is never kept.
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
        int cs = shape >= 100 ? curShape : shape;
        int cnt = GrowShrinkDisplacementEffect.curCount;
        int dir = GrowShrinkDisplacementEffect.curDir;
        // Count and direction entries draw with the chosen shape, using the value that selecting
        // them would set next, e.g. count 7 when curCount is 3.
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
        // Changes which ring gets which texture shift as the whole part of t advances, stepping
        // off through 3, 2, 1, 0.
        int off=3-(int)fmodf(t, 4);

        // Draws cnt+1 rings: with cnt 3 and a time fraction of 0.5 going forward, the scales are
        // 0.17, 0.5, 0.83 and 1.17, so each ring nears the next one's size as the fraction nears
        // 1.
        for (int i=0; i<=cnt; i++) {
            // Direction 1 grows the rings with the fraction of t, -1 shrinks them, and 0 holds
            // them at i/cnt.
            float t2 = dir==1 ? fmodf(t, 1) : dir==-1 ? 1-fmodf(t, 1) : 0;
            float scale = (i+t2)/cnt;
            float rot = fmodf(t+scale*2, (float)Math.PI*2);
            
            int posn = (i+off) % 4;
            // offset the texture 
            float moff=posn==1 ? .05f : posn==3 ? -.05f : 0;
            // Column-major with transpose false, so moff lands in the translation column and moves
            // x of a homogeneous (x, y, 1) texture coordinate.
            float matrix[] = new float[] {
                    1, 0, 0,
                    0, 1, 0,
                    moff, 0, 1 };
            GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureEffectMatrix"), 1, false, matrix, 0);
            
            switch (cs) {
            case 0:
                drawRectangleAt(CGPoint.Zero(), scale, scale);
                break;
            case 1:
                drawCircleAt(CGPoint.Zero(),
                        (float)Math.hypot(maxX, maxY)*scale, scale*(float)Math.hypot(maxX, maxY), 0);
                break;
            case 2:
                drawStarAt(CGPoint.Zero(),
                        (float)Math.hypot(maxX, maxY)*scale*.525731f/.2008f, scale*(float)Math.hypot(maxX, maxY)*.525731f/.2008f, 0);
                break;
            case 3:
                drawStarAt(CGPoint.Zero(),
                        (float)Math.hypot(maxX, maxY)*scale*.525731f/.2008f, scale*(float)Math.hypot(maxX, maxY)*.525731f/.2008f, rot);
                break;
            }
            
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
    
    boolean needInterFrames() { return true; }

}
