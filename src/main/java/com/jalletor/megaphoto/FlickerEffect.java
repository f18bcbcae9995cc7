package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Old-film flicker: the brightness jumps to a new random level 15 times per time unit, with an
 * occasional dark frame.
 */
public class FlickerEffect extends StandardEffect {
    float brightness = 1;
    float nextFlicker;

    @Override
    void createShader() {
        shader = Shader.getSwapColorsShader();
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        if (t >= nextFlicker) {
            // The next change is timed from the frame that made this one, so slow frames lower the
            // rate.
            nextFlicker = t + 1/15f;
            // There is a 5% chance of a dark .3 frame; otherwise brightness is uniform in
            // .75..1.10, so it can exceed 1.
            brightness = (randomFloat() < .05f) ? .3f : .75f + .35f*randomFloat();
        }
        // Scales r, g and b alike, so colors keep their hue.
        float[] colorMatrix = new float[16];
        colorMatrix[0] = colorMatrix[5] = colorMatrix[10] = brightness;
        colorMatrix[15] = 1;
        GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrix, 0);
    }

    @Override
    boolean needInterFrames() { return true; }
}
