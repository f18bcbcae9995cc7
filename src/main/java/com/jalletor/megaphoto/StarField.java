/*
 * Draws a field of round white point stars drifting downward, replacing stars in index order at
 * one per timePerStar seconds, so a cycle of replacements lasts three seconds. The caller passes
 * the time; the shader is shared by all instances and built on the first draw.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class StarField extends StandardEffect {
    static final int STAR_COUNT = 200;
    CGPoint stars[];
    float cycleStart;
    float lastTime;
    static Shader starShader;
    static final float timePerStar = .015f;

    StarField() {
        stars = new CGPoint[STAR_COUNT];
        for (int i = 0; i != STAR_COUNT; i++)
            stars[i] = CGPoint.Zero();
    }

    void drawAtTime(float t) {
        // Built lazily on the first draw and kept in a static, so every instance reuses it.
        if (starShader == null) {
            starShader = Shader.createShader("Star", "Star",
                    "\n" +
                            "attribute vec4 position;\n" +
                            "uniform float pointSize;\n" +
                            "void main()\n" +
                            "{\n" +
                            "    gl_Position = position;\n" +
                            "    gl_PointSize = pointSize;\n" +
                            "}\n",
                    "\n" +
                            "void main()\n" +
                            "{\n" +
                            "    if (distance(gl_PointCoord, vec2(.5, .5)) > .5)\n" +
                            "        discard;\n" +
                            "    gl_FragColor = vec4(1., 1., 1., 1.);\n" +
                            "}\n" +
                            "\n");
        }
        // a cycle restarts once all STAR_COUNT stars have been replaced;
        // one star is replaced every timePerStar seconds.

        // range of stars to replace this frame
        int start, end;
        // Indices due since the last frame, e.g. lastTime - cycleStart = .05 and t - cycleStart =
        // .1 give start 4 and end 6.
        start = (int) ((lastTime - cycleStart) / timePerStar) + 1;
        end = (int) ((t - cycleStart) / timePerStar);
        float dt = t - lastTime;
        lastTime = t;
        int i;
        for (i = start; i >= 0 && i <= end && i < STAR_COUNT; i++)
            stars[i] = CGPoint.Make((randomFloat() - .5f) * 2, (randomFloat() - .5f) * 4);
        // Past STAR_COUNT * timePerStar, which is 3 s, the cycle restarts from this frame's time.
        if (end >= STAR_COUNT)
            cycleStart = t;
        float vertices[] = new float[STAR_COUNT * 2];
        float speed = -.3f;
        for (i = 0; i != STAR_COUNT; i++) {
            CGPoint p = stars[i];
            // Moves the stored point itself, so positions accumulate across frames at -.3 units
            // per second.
            p.y += speed * dt;
            vertices[i * 2] = p.x;
            vertices[i * 2 + 1] = p.y;
        }
        shader = starShader;
        shader.useProgram(false);
        // Only position is bound; the star shader has no texture coordinate.
        attrib_position = starShader.attributeWithName("position");
        pfEnableVertexAttribArray(attrib_position);
        loadPositionAndTcoord(vertices, null);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, STAR_COUNT);
    }
}
