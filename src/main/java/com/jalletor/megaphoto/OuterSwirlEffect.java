/*
 * Swirl variant with radius .4 in outer mode, a spin that oscillates with t, and drags that only
 * rotate vertically.
 */
package com.jalletor.megaphoto;

public class OuterSwirlEffect extends SwirlEffect {

    @Override
    void loadAttribs() {
        super.loadAttribs();
        spin = 1.8f*(float) Math.sin(t*3);
    }

    @Override
    void rotateBy(float x, float y) {
        super.rotateBy(0, y);
    }

    @Override
    void setup() {
        super.setup();
        radius = .4f;
        outer = true;
    }

    @Override
    boolean needInterFrames() {
        return true;
    }
}
