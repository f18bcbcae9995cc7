/*
 * Runs the parent mosaic setup, then switches its glass flag on.
 */
package com.jalletor.megaphoto;

public class VoronoiGlassEffect extends VoronoiMosaicEffect {
    @Override
    void setup() {
        super.setup();
        glass = true;
    }
}
