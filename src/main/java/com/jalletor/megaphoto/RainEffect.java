/*
 * Ripple effect: up to four circular waves, each kept as a centre and a start time in ring-buffer
 * slots, distort the external texture through a fragment shader. loadAttribs runs each frame; it
 * first lets rain() drop a wave at a random spot while automatic rain is on, then uploads all four
 * centres and their phases. A touch writes the next slot directly and stops the automatic rain
 * until returnToMenu. setup must run before loadAttribs or touch, since it allocates the arrays.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class RainEffect extends StandardEffect { // Ripple
    /**
     * Next ring-buffer slot to overwrite, cycling from 0 to waveCount - 1.
     */
    int currentWave;
    float start[];
    int waveCount;
    boolean raining;
    final int MAX_WAVES = 4;
    /**
     * Phase grows by 16 per time unit, and the shader's factor of 12.5 per unit of distance makes
     * a ring's radius grow by 16 / 12.5 = 1.28 per time unit.
     */
    final int PHASE_SPEED = 16;
    final int RIPPLE_SPEED = 25;
    CGPoint center[];

    @Override
    void loadAttribs() {
        super.loadAttribs();
        if (raining) {
            rain();
        }
        // convert points to float[]
        float points[] = new float[] {
                center[0].x, center[0].y, center[1].x, center[1].y,
                center[2].x, center[2].y, center[3].x, center[3].y, };
        // Four vec2 centres packed as eight floats, matching the shader's center array.
        GLES20.glUniform2fv(shader.uniformWithName("center"), 4, points, 0);
        float phasev[] = new float[4];
        for (int i = 0; i != 4; i++) {
            // At age 0 the phase is -π/2, so the band covers r below (π/2) / 12.5 ≈ 0.13 and then
            // spreads outward; slots still at -1000 give a phase far above 50, which the shader
            // skips.
            phasev[i] = (t - start[i]) * PHASE_SPEED - (float) Math.PI / 2;
        }
        GLES20.glUniform1fv(shader.uniformWithName("phase"), 4, phasev, 0);
        loadScreenToTextureMatrix();
    }

    @Override
    void createShader() {
        // For each live wave the fragment shader shifts the lookup outward by 0.2 * sin(ph) along
        // the radius wherever ph = 12.5 * r - phase lies in (0, π); dividing by r gives (position
        // - center) * waver that length. WAVE opens two if-blocks that WAVE2 closes, and the
        // newline before #define WAVE2 is needed because a preprocessor directive must start its
        // own line.
        shader = Shader.createShader(
                "SimpleTextureWithPosition",
                "Rain",
                "\n"
                    + "attribute vec4 position;\n"
                    + "attribute vec2 tcoord;\n"
                    + "uniform mat3 textureBaseMatrix;\n"
                    + "uniform mat3 textureEffectMatrix;\n"
                    + "uniform mat4 matrix;\n\n"
                    + "varying vec4 positionVarying;\n"
                    + "varying vec2 tcoordVarying;\n\n"
                    + "void main()\n"
                    + "{\n"
                    + "    gl_Position = matrix * position;\n"
                    + "    tcoordVarying = (textureEffectMatrix * textureBaseMatrix * vec3(tcoord, 1.)).xy;\n"
                    + "    positionVarying = position;\n"
                    + "}\n\n",
                "\n" + "uniform samplerExternalOES s_texture;\n\n"
                        + "varying mediump vec4 positionVarying;\n"

                        + "uniform mediump mat3 screenToTextureMatrix;\n\n"

                        + "#define MAX_WAVES 4\n\n"

                        + "uniform mediump float phase[MAX_WAVES];\n"
                        + "uniform mediump vec2 center[MAX_WAVES];\n\n"

                        + "#define WAVE(X) "
                        + "p = phase[X];"
                        + "ct = center[X];"
                        + "if (p < 50.) { "
                        + "mediump float r = distance(positionVarying.xy, ct); "
                        + "mediump float ph = r*12.5-p; "
                        + "if (ph > 0. && ph < 3.14159) {\n\n"
                        + "#define WAVE2(X) mediump float wave = sin(ph); "
                        + "mediump float waver = wave*.2/r; "
                        + "wxy += (positionVarying.xy-ct)*waver;}}\n\n"

                        + "void main()\n"
                        + "{\n"
                        + "    mediump vec2 wxy = vec2(0., 0.);\n"
                        + "    mediump float p; mediump vec2 ct;\n"
                        + "    // unrolled loops are MUCH faster\n"
                        + "    WAVE(0)WAVE2(0);\n"
                        + "    WAVE(1)WAVE2(1);\n"
                        + "    WAVE(2)WAVE2(2);\n"
                        + "    WAVE(3)WAVE2(3);\n"

                        + "    \n"
                        + "    gl_FragColor = texture2D(s_texture,\n                             (screenToTextureMatrix * vec3(positionVarying.xy+wxy, 1.)).xy);"
                        + "\n}\n\n"
                        );

    }

    /**
     * Starts a wave only if the current slot's wave is at least 2.34375 time units old and the
     * previous slot's wave is at least 2.34375 / 4 ≈ 0.59 old, which keeps drops spaced apart.
     */
    void rain() {
        if (start[currentWave] > t - 2.34375f) {
            return;
        }
        // Adding waveCount - 1 steps back one slot without a negative remainder, so slot 0 looks
        // at slot 3.
        if (start[(currentWave + waveCount - 1) % waveCount] > t - 2.34375f
                / waveCount) {
            return;
        }
        center[currentWave].x = randomFloat() * 2 - 1;
        center[currentWave].y = randomFloat() * 2 - 1;
        start[currentWave] = t;
        currentWave = (currentWave + 1) % waveCount;
    }

    @Override
    void returnToMenu() {
        raining = true;
    }

    @Override
    void setup() {
        super.setup();
        start = new float[MAX_WAVES];
        center = new CGPoint[MAX_WAVES];
        for (int i = 0; i != MAX_WAVES; i++) {
            // -1000 keeps unused slots silent and lets rain() fill them at once.
            start[i] = -1000;
            center[i] = CGPoint.Zero();
        }
        waveCount = 4;

        raining = true;
    }

    @Override
    void touch(UITouch touch, CGPoint pt) {
        // A touch overrides the automatic rain and takes the next slot even if that slot's wave is
        // still running.
        raining = false;
        center[currentWave] = pt;
        start[currentWave] = t;
        currentWave = (currentWave + 1) % waveCount;
    }

    @Override
    boolean needInterFrames() {
        return true;
    }

    @Override
    boolean wantMultiTouch() {
        return true;
    }
}
