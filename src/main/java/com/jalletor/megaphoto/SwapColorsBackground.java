/*
 * Background that recolours through the swap-colours shader with one of two fixed colour matrices,
 * chosen by the numeric string passed to setupWithArg before it calls setup.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SwapColorsBackground extends Background {

    private int type;

    protected void createShader() {
        shader = Shader.getSwapColorsShader();
    }

    protected void loadAttribs() {
        super.loadAttribs();
        float a = .15f;
        float mat1[] = {
                a, a, a, 0,
                a, a, a, 0,
                a, a, a, 0,
                0, 0, 0, 1
        };
        float mat2[] = {
                .25f, 0, 0, 0,
                0, .25f, 0, 0,
                0, 0, .25f, 0,
                0, 0, 0, 1
        };
        // Type 0 puts the same weight 0.15 in all nine RGB entries; any other type puts 0.25 on
        // the diagonal only.
        GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, (type == 0) ? mat1 : mat2, 0);
    }

    public void setupWithArg(String type) {
        this.type = Integer.parseInt(type);
        super.setup();
    }
}
