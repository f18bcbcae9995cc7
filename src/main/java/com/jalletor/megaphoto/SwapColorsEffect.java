/*
 * Recolours the image by uploading a 4x4 colour matrix to the shared swap-colours shader: either a
 * channel permutation or an equal 0.333 mix of all channels. setup builds the matrix, so it must
 * run before loadAttribs. multiEffectList makes one instance per table row, and
 * blackAndWhiteEffect lazily builds and caches a single mixing instance.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SwapColorsEffect extends StandardEffect {
    float colorMatrix[];
    int permutation;
    /**
     * The five non-identity orderings of three channels, with three entries per row.
     */
    final static int permutations[] = {
            1, 0, 2,
            1, 2, 0,
            2, 0, 1,
            2, 1, 0,
            0, 2, 1 };
    static SwapColorsEffect bwEffect;
    SwapColorsEffect(int p) {
        permutation = p;
    }

    static SwapColorsEffect blackAndWhiteEffect() {
        if (bwEffect == null) {
            bwEffect = new SwapColorsEffect(-1);
            bwEffect.createShader();
            bwEffect.setup();
        }
        return bwEffect;
    }

    public static StandardEffect[] multiEffectList() {

        StandardEffect result[] = new StandardEffect[5];
        int i;
        for (i = 0; i != 5; i++)
            result[i] = new SwapColorsEffect(i);
        return result;
    }

    void createShader() {
        shader = Shader.getSwapColorsShader();
    }

    void loadAttribs() {
        super.loadAttribs();
        GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrix, 0);
    }

    void selectPermutation() {
        int i;
        colorMatrix = new float[16];
        // A negative permutation fills entries 0-2, 4-6 and 8-10, which is the whole RGB block.
        if (permutation < 0)
            for (i = 0; i != 12; i++) {
                if (i % 4 < 3)
                    colorMatrix[i] = .333f;
            }
        else {
            // The matrix is column-major, as uploaded with transpose false: row 0 {1,0,2} sets
            // entries 1, 4 and 10.
            colorMatrix[permutations[permutation*3]] = 1;
            colorMatrix[permutations[permutation*3+1]+4] = 1;
            colorMatrix[permutations[permutation*3+2]+8] = 1;
        }
        colorMatrix[15] = 1;
    }

    void setup() {
        super.setup();
        selectPermutation();
    }

    boolean embeddable() { return true; }
    boolean zoomable() { return true; }
}
