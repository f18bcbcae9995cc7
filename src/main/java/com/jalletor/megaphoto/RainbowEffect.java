package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

/**
 * Colors the picture's brightness with a rainbow strip laid out as a spiral around the center;
 * the rainbow turns over time by phase, in cycles of the strip.
 */
public class RainbowEffect extends StandardEffect {
    float phase, phaseVel;
    boolean dragging;
    Texture rainbowTexture;

    @Override
    void advanceTime(float tt, long frame) {
        // The same frame can reach here more than once, and the guard advances the phase only once
        // for it.
        if (frame == timeFrame)
            return;
        super.advanceTime(tt, frame);
        // Java's % keeps the sign, so a negative phaseVel gives a phase in (-1, 0]; the repeating
        // strip makes that the same hue.
        phase = (phase + phaseVel * dt) % 1;
    }

    /**
     * Maps a tap's x, or a drag's release speed, to a phase or a phase rate: the view's width is
     * half a cycle.
     */
    float phaseForX(float x) {
        // x 2 gives -.5; a release speed of 400 points a second gives -100 cycles a second.
        return -.25f*x;
    }

    @Override
    void createShader() {
        shader = Shader.createShader("SimpleTextureWithPosition", "Rainbow",
                Shader.SimpleTextureWithPosition_vsh, Shader.Rainbow_fsh);
    }

    /**
     * The strip goes on unit 1. The shader reads past its ends, so it repeats, which GLES2 allows
     * for power-of-two textures.
     */
    @Override
    void loadAttribs() {
        super.loadAttribs();
        GLES20.glUniform1i(shader.uniformWithName("s_rainbow"), 1);
        GLES20.glUniform1f(shader.uniformWithName("phase"), phase);
        // Until the strip has loaded, the uniforms are set but unit 1 is left as it is.
        if (!rainbowTexture.loaded())
            return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rainbowTexture.getName());
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    }

    @Override
    void setup() {
        super.setup();
        phaseVel = .2f;
        rainbowTexture = TextureFile.cachedTextureFile("rainbow.png");
    }

    @Override
    void tapAtPoint(CGPoint p) {
        // A tap sets the phase and stops the motion; the release speed of the drag restarts it.
        phase = phaseForX(p.x);
        phaseVel = 0;
        // Only a drag that began with a tap restarts the motion on release.
        dragging = true;
    }

    @Override
    void dragDone(float x, float y) {
        if (dragging)
            phaseVel = phaseForX(x);
        dragging = false;
    }

    @Override
    boolean needInterFrames() { return true; }

    @Override
    String directions() { return NSLocalizedString("Tap or swipe to adjust rainbow effect.", AppResources.string.tap_or_swipe_to_adjust_rainbow_effect_); }
}
