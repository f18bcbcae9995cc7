/*
 * Pixelates along one axis only: after the parent uploads both grid sizes, one of them is
 * overwritten with the full texture size so that axis keeps its detail. Which one depends on horiz
 * and on whether textureBaseMatrix marks the image as vertical. The presets cover static and
 * animated variants in each direction.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class PixelateHorizontalEffect extends PixelateEffect {
    
    boolean horiz;
    public static StandardEffect[] multiEffectList() {
        PixelateHorizontalEffect e1 = new PixelateHorizontalEffect(0, true);
        PixelateHorizontalEffect e2 = new PixelateHorizontalEffect(0, false);
        PixelateHorizontalEffect e3 = new PixelateHorizontalEffect(1, true);
        PixelateHorizontalEffect e4 = new PixelateHorizontalEffect(1, false);
        StandardEffect[] effects = { e1, e2, e3, e4 };
        return effects;
    }
    
    PixelateHorizontalEffect(float animDirX, boolean horiz) {
        // super(0, 0) leaves animation off; it is then set here, and both axes share one rate so
        // the grid stays square from 25.
        super(0, 0);
        gridX = gridY = 25;
        this.animDirX = this.animDirY = animDirX;
        animate = (animDirX != 0);
        this.horiz = horiz;
    }
    
    void loadAttribs() {
        super.loadAttribs();
        // A non-zero first matrix entry counts as vertical; the XOR flips the choice, e.g. horiz
        // true and not vertical overwrites gridX with size.width.
        boolean isVertical = (textureBaseMatrix[0] != 0);
        if (horiz ^ isVertical) {
            GLES20.glUniform1f(shader.uniformWithName("gridX"), size.width);
        } else {
            GLES20.glUniform1f(shader.uniformWithName("gridY"), size.height);
        }
    }

}
