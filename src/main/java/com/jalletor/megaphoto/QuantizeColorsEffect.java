/*
 * Posterizes an external texture by rounding each channel to the nearest of quant+1 evenly spaced
 * levels, optionally converting to gray first. Each instance carries its own level count and color
 * flag. loadAttribs passes these to the shader as uniforms after the base class loads its own.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class QuantizeColorsEffect extends StandardEffect {
    /**
     * n is the number of rounding steps; a c of 1 keeps color, and any other value averages r, g
     * and b into gray.
     */
    QuantizeColorsEffect(float n, int c) {
        quant = n;
        col = c;
    }

    static QuantizeColorsEffect theQuantizeColorsEffect;

    float quant;
    int col;

    /**
     * Preset variants are color with 2, 3, 4, 5, 10 and 1 steps, then gray with 2, 4 and 1; with 1
     * step each channel snaps to 0 or 1.
     */
    static public StandardEffect[] multiEffectList() {
        return new StandardEffect[] {
                new QuantizeColorsEffect(2, 1),
                new QuantizeColorsEffect(3, 1),
                new QuantizeColorsEffect(4, 1),
                new QuantizeColorsEffect(5, 1),
                new QuantizeColorsEffect(10, 1),
                new QuantizeColorsEffect(1, 1),
                new QuantizeColorsEffect(2, 0),
                new QuantizeColorsEffect(4, 0),
                new QuantizeColorsEffect(1, 0),
        };
    }

    static public boolean multiEffectsProOnly() {
        return true;
    }

    @Override
    void createShader() {
        String vshader = "\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform mat4 matrix;\n" +
                "\n" +
                "varying vec2 tcoordVarying;\n" +
                "varying vec2 baseTcoordVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    baseTcoordVarying = tcoord;\n" +
                "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "}\n" +
                "\n";
        // Rounding example: with quant 4, a channel of 0.6 becomes floor(2.9)/4 = 0.5. The gray
        // branch overwrites alpha with the average as well.
        String fshader = "\n" +
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump float quant;\n" +
                "uniform int useColor;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                "    col = (useColor == 1) ? col : vec4(.3333*(col.r+col.g+col.b));\n" +
                "    col = floor(col*quant + .5) / quant;\n" +
                "    gl_FragColor = col;\n" +
                "}\n" +
                "\n";
        shader = Shader.createShader("SimpleTexture", "QuantizeColors", vshader, fshader);
        // Each shader creation stores this instance in the static field, so the field holds the
        // most recently created one.
        theQuantizeColorsEffect = this;
    }

    @Override
    boolean embeddable() {
        return true;
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        // These uniform names must match the ones declared in the fragment shader.
        int useColorU = shader.uniformWithName("useColor");
        GLES20.glUniform1i(useColorU, col);
        int quantU = shader.uniformWithName("quant");
        GLES20.glUniform1f(quantU, quant);
    }
}
