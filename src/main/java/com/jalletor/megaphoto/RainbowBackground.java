/*
 * Fills the screen with horizontal rainbow bands that drift over time, drawn as one triangle strip
 * of STEPS rows with a colour at every vertex.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class RainbowBackground extends Background {
    @Override
    void createShader() {
        shader = Shader.plainColorShader();
    }

    final int STEPS = 40;

    @Override
    void draw() {
        loadAttribs();
        float points[] = new float[STEPS * 4];
        float colorv[] = new float[STEPS * 8];
        // The hue offset falls from 360 to 0 every 5 time units, so a given hue sits at ever
        // higher row indices and the bands move down the screen.
        float off = (1f - fmodf(t * 0.2f, 1f)) * 360f;
        float rgb[] = new float[3];
        for (int i = 0; i != STEPS; i++) {
            points[i * 4] = -maxX;
            // Rows run from y = maxY at i = 0 to -maxY at i = STEPS - 1; both vertices of a row
            // share a colour, so the strip blends only vertically.
            points[i * 4 + 1] = maxY - 2 * maxY * i / (STEPS - 1);
            points[i * 4 + 2] = maxX;
            points[i * 4 + 3] = maxY - 2 * maxY * i / (STEPS - 1);
            // i * 360 / STEPS is integer maths, giving 9 degrees per row, so the 40 rows span hues
            // 0 to 351 before the offset.
            RainbowBlurEffect.HSVtoRGB(rgb, (i * 360 / STEPS + off) % 360f, 1, 1);
            colorv[i * 8] = rgb[0];
            colorv[i * 8 + 1] = rgb[1];
            colorv[i * 8 + 2] = rgb[2];
            colorv[i * 8 + 3] = 1f;
            colorv[i * 8 + 4] = rgb[0];
            colorv[i * 8 + 5] = rgb[1];
            colorv[i * 8 + 6] = rgb[2];
            colorv[i * 8 + 7] = 1f;
        }
        int cindex = shader.attributeWithName("color");
        pfEnableVertexAttribArray(cindex);
        StandardEffect.loadVertexFloatAttribBuffer(cindex, 4, STEPS * 2, colorv);
        loadPositionAndTcoord(points, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, STEPS * 2);
        pfDisableVertexAttribArray(cindex);
    }
}
