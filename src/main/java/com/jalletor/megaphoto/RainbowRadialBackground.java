package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Rainbow rings around the centre whose hues drift outward over time.
 */
class RainbowRadialBackground extends Background {
    @Override
    void createShader() {
        shader = Shader.plainColorShader();
    }

    final int STEPS = 40;
    final int SEGMENTS = 40;

    @Override
    void draw() {
        loadAttribs();
        // Ring i is one strip between radii i and i+1. It ends where ring i+1 starts, so the
        // triangles joining consecutive rings are degenerate and one strip draws them all.
        int count = STEPS * (SEGMENTS + 1) * 2;
        float points[] = new float[count * 2];
        float colorv[] = new float[count * 4];
        // Same drift as RainbowBackground: a full cycle every 5 s.
        float off = (1f - fmodf(t * 0.2f, 1f)) * 360f;
        // The outer ring reaches the corners.
        float step = (float) Math.sqrt(maxX * maxX + maxY * maxY) / STEPS;
        float rgb[] = new float[3];
        float ring[] = new float[(STEPS + 1) * 3];
        for (int k = 0; k <= STEPS; k++) {
            // 360 / 40 divides exactly, so the hues step by 9 degrees; each ring blends from the
            // colour of ring k to that of ring k+1.
            RainbowBlurEffect.HSVtoRGB(rgb, (k * 360 / STEPS + off) % 360f, 1, 1);
            System.arraycopy(rgb, 0, ring, k * 3, 3);
        }
        int n = 0;
        for (int i = 0; i != STEPS; i++) {
            for (int j = 0; j <= SEGMENTS; j++) {
                // j runs up to SEGMENTS inclusive so the strip closes at 2π.
                float c = (float) Math.cos(2 * Math.PI * j / SEGMENTS);
                float s = (float) Math.sin(2 * Math.PI * j / SEGMENTS);
                for (int k = i; k <= i + 1; k++, n++) {
                    points[n * 2] = c * step * k;
                    points[n * 2 + 1] = s * step * k;
                    colorv[n * 4] = ring[k * 3];
                    colorv[n * 4 + 1] = ring[k * 3 + 1];
                    colorv[n * 4 + 2] = ring[k * 3 + 2];
                    colorv[n * 4 + 3] = 1f;
                }
            }
        }
        int cindex = shader.attributeWithName("color");
        pfEnableVertexAttribArray(cindex);
        StandardEffect.loadVertexFloatAttribBuffer(cindex, 4, count, colorv);
        loadPositionAndTcoord(points, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
        pfDisableVertexAttribArray(cindex);
    }
}
