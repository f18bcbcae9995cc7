/*
 * Colors each lens of a pair half-transparent, blue for lens 0 and red for any other, filling the
 * inherited color array before the parent loads the lens.
 */
package com.jalletor.megaphoto;

public class ThreeDGlassesLensEffect extends ColorGlassesLensEffect {

    ThreeDGlassesLensEffect() {
        color = new float[4];
    }
    
    @Override
    void loadAttribsForLens(GlassesLensEffect.Lens lens) {
        color[0] = color[1] = color[2] = 0;
        color[3] = .5f;
        if (lens.lensNo != 0)
            color[0] = 1; /* red */
        else
            color[2] = 1; /* blue */
        super.loadAttribsForLens(lens);
    }
}
