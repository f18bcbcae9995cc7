/*
 * Draws four short-lived white four-pointed sparkles over the frame. Each sparkle sits on a bright
 * texture pixel near the screen centre or, after a tap, near the tap point. Each draw respawns at
 * most one expired sparkle, scoring twenty random candidate points by brightness and closeness,
 * then renders every live sparkle as a triangle fan. A pinch through rotateBy scales all sparkles,
 * and the tap point stays in use until returnToMenu clears tapping.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class SparkleEffect extends StandardEffect {
    /**
     * Fixed pool sized by SPARKLE_COUNT and filled in createShader, so draw relies on createShader
     * having run first.
     */
    sparkle sparkles[];
    final int SPARKLE_COUNT = 4;
    boolean tapping;
    CGPoint tapPoint;
    Shader plainShader;
    float scale;
    /**
     * Time of the most recent respawn; draw uses it to keep respawns at least .125 s apart.
     */
    float lastSparkle;

    class sparkle {
        /**
         * Time this sparkle was placed; it is drawn for .5 s after that.
         */
        float start;
        CGPoint pt;

        sparkle() {
            pt = CGPoint.Make(0, 0);
        }
    }

    void createShader() {
        super.createShader();
        plainShader = Shader.plainColorShader();
        scale = 1;
        sparkles = new sparkle[SPARKLE_COUNT];
        for (int i = 0; i != SPARKLE_COUNT; i++)
            sparkles[i] = new sparkle();
    }

    public SparkleEffect() {
    }

    @Override
    void draw() {
        super.draw();

        source();

        // find a place for the next sparkle
        float tx = .5f, ty = .5f;
        // Maps the tap from the -maxX..maxX, -maxY..maxY space into 0..1 texture space, e.g. x =
        // maxX gives tx = 1 and x = 0 gives .5.
        if (tapping && tapPoint != null) {
            tx = tapPoint.x / (2 * maxX) + .5f;
            ty = tapPoint.y / (2 * maxY) + .5f;
        }
        int i;
        for (i = 0; i != SPARKLE_COUNT; i++) {
            float p1 = t;
            // Once one sparkle respawns, lastSparkle equals t, so every later index in the same
            // frame skips here: at most one respawn per frame.
            if (p1 < lastSparkle + .125f)
                continue;
            sparkle s = sparkles[i];
            if (p1 < s.start + .5f)
                continue;
            // this one has expired, find a place for it to go
            lastSparkle = t;
            s.start = t;
            float maxval = -1;
            float bestx = 0, besty = 0;
            int j;
            for (j = 0; j != 20; j++) {
                float[] tpoint = new float[3];
                tpoint[0] = randomFloat();
                tpoint[1] = randomFloat();
                tpoint[2] = 1;
                if (tapping) {
                    // While tapping, the candidate is pulled into a .2-wide box around the tap
                    // point instead of the whole picture.
                    tpoint[0] = tx + (tpoint[0] - .5f) * .2f;
                    tpoint[1] = ty + (tpoint[1] - .5f) * .2f;
                }
                float dist = (float) Math.hypot(tpoint[0] - tx, tpoint[1] - ty);
                byte bytes[] = readTextureRect(tpoint[0], tpoint[1], tpoint[0], tpoint[1]);
                // The score is the RGB byte sum weighted by (2 - dist), e.g. a sum of 600 at
                // distance .1 scores 1140 and beats a sum of 700 at distance .6, which scores 980.
                float val = ((bytes[0] & 255) + (bytes[1] & 255) + (bytes[2] & 255)) * (2 - dist);
                if (val > maxval) {
                    maxval = val;
                    bestx = tpoint[0];
                    besty = tpoint[1];
                }
            }
            sparkle ss = sparkles[i];
            // Inverse of the tap mapping, taking texture 0..1 back to -maxX..maxX and -maxY..maxY.
            ss.pt = CGPoint.Make(-maxX + maxX * 2 * bestx, -maxY
                    + maxY * 2 * besty);
        }

        loadAttribsForShader(plainShader);
        int colorAttr = plainShader.attributeWithName("color");
        pfDisableVertexAttribArray(colorAttr);
        // The colour attribute array is off, so this constant white applies to every vertex.
        GLES20.glVertexAttrib3f(colorAttr, 1, 1, 1);

        for (i = 0; i != SPARKLE_COUNT; i++) {
            sparkle s = sparkles[i];
            float vertices[] = new float[260];
            CGPoint origin = s.pt;
            vertices[0] = origin.x;
            vertices[1] = origin.y;
            float evelapsed = t - s.start;
            float pp = evelapsed / .5f;
            if (pp < 0 || pp > 1)
                continue;
            // brightness is 1 at birth, 0 at the midpoint and 1 again at .5 s, so the star shrinks
            // to nothing and then grows back.
            float brightness = Math.abs(pp - .5f) / .5f;
            float size = brightness * .5f * scale;
            int j;
            // 128 segments, fan center plus closing vertex
            for (j = 0; j <= 128; j++) {
                double ang = j * 6.2831855f / 128;
                float cos = (float) Math.cos(ang);
                float sin = (float) Math.sin(ang);
                // Raising cos and sin to the fifth power while keeping the sign pinches the circle
                // into four thin points along the axes.
                if (cos < 0)
                    cos = (float) -Math.pow(-cos, 5);
                else
                    cos = (float) Math.pow(cos, 5);
                if (sin < 0)
                    sin = (float) -Math.pow(-sin, 5);
                else
                    sin = (float) Math.pow(sin, 5);
                vertices[2 + j * 2] = origin.x + cos * size;
                vertices[3 + j * 2] = origin.y + sin * size;
            }
            loadPositionAndTcoord(vertices, null);
            // 130 vertices (260 floats): the centre plus 129 rim points, the last equal to the
            // first so the fan closes.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 130);
        }
    }

    @Override
    void returnToMenu() {
        tapping = false;
    }

    @Override
    void dragDone(float dx, float dy) {
    }

    @Override
    void rotateBy(float ds, float dt) {
        // A pinch multiplies scale by e^dt, clamped to .01..400.
        scale *= (float) Math.exp(dt);
        if (scale < .01f)
            scale = .01f;
        if (scale > 400)
            scale = 400;
    }

    @Override
    void tapAtPoint(CGPoint pt) {
        tapping = true;
        tapPoint = pt;
    }

    @Override
    boolean needInterFrames() {
        return true;
    }
}
