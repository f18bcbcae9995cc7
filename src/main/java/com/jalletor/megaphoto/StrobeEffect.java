package com.jalletor.megaphoto;

/**
 * Strobe light: four flashes per time unit, each a short washed-out bright grey image, with a
 * nearly dark image between them. The speed slider changes the rate through t.
 */
public class StrobeEffect extends StandardEffect {
    /**
     * A period is .25 of t and the flash takes its first .3, so t from 0 to .075 is bright and
     * .075 to .25 dark.
     */
    static final float PERIOD = .25f, FLASH = .3f;

    @Override
    void createShader() {
        shader = Shader.getSwapColorsShader();
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        // Maps black to the first color and white to the second, e.g. a mid grey shows as 0.85
        // during a flash.
        if (fmodf(t, PERIOD) < PERIOD*FLASH)
            SingleColorEffect.loadColorsForShader(shader, .3f, .3f, .3f, 1.4f, 1.4f, 1.4f);
        else
            SingleColorEffect.loadColorsForShader(shader, 0, 0, 0, .12f, .12f, .12f);
    }

    @Override
    boolean needInterFrames() { return true; }
}
