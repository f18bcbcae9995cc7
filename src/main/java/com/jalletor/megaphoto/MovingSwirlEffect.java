/*
 * A swirl whose center drifts on its own, moving by dt × velocity each time attributes load. It
 * bounces off the frame edges, which are inset by the radius so that the whole swirl stays
 * visible. The end of a drag sets the new velocity, and a tap stops the motion.
 */
package com.jalletor.megaphoto;

public class MovingSwirlEffect extends SwirlEffect {
    float dx, dy;
    @Override
    void dragDone(float x, float y) {
        dx = x;
        dy = y;
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        center.x += dt*dx;
        // On leaving the allowed range, the velocity component flips and the center is clamped
        // back, e.g. with maxX 1 and radius .45 the center stays within ±.55.
        if (center.x < -maxX+radius || center.x > maxX-radius) {
            dx = -dx;
            center.x = Math.min(maxX-radius, Math.max(center.x, -maxX+radius));
        }
        center.y += dt*dy;
        if (center.y < -maxY+radius || center.y > maxY-radius) {
            dy = -dy;
            center.y = Math.min(maxY-radius, Math.max(center.y, -maxY+radius));
        }
    }
    @Override
    void setup() {
        super.setup();
        dx = 1;
        dy = 1.37f;
        radius = .45f;
    }
    @Override
    void tapAtPoint(CGPoint p) {
        super.tapAtPoint(p);
        dx = dy = 0;
    }
    @Override
    boolean needInterFrames() {
        return true;
    }
}
