/*
 * Fills each glasses lens with a black-and-white spiral that turns over time, the two lenses
 * spinning in opposite directions; the lens mask's red channel sets the alpha.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class SpiralGlassesLensEffect extends GlassesLensEffect {
    @Override
    void loadAttribsForLens(Lens lens) {
        super.loadAttribsForLens(lens);
        // Lens 0 gets +1 and the other lens -1, which flips both the spin direction and the
        // spiral's twist.
        int sense = (lens.lensNo == 0) ? 1 : -1;
        // Taking (t * 4.5) mod pi and doubling it wraps offset at 2 pi, the period of the shader's
        // stripe pattern, so the wrap is seamless; e.g. t = 1 gives about -2.72 for lens 0.
        GLES20.glUniform1f(shader.uniformWithName("offset"),
                -sense * ((glasses.t * 4.5f) % 3.1415927f) * 2);
        int center = shader.uniformWithName("center");
        GLES20.glUniform2f(center, lens.center.x, lens.center.y);
        // Adding r * rmult to the angle twists the stripes into a spiral whose hand follows the
        // lens.
        GLES20.glUniform1f(shader.uniformWithName("rmult"), sense * 75);
    }

    @Override
    void setup() {
        // Repeat setup calls return here without rebuilding the shader.
        if (wasSetup)
            return;
        super.setup();
        // The fragment shader splits the twisted angle into half-turn stripes: mod(ang, 2 pi)
        // below pi is black, otherwise white.
        shader = Shader.createShader("GlassesLensPlainColor", "GlassesLensSpiral",
                "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 maskTcoord;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying vec2 maskTcoordVarying;\n" +
                        "varying vec4 positionVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    positionVarying = position;\n" +
                        "    maskTcoordVarying = vec3(maskTcoord, 1.).xy;\n" +
                        "}\n" +
                        "\n",
                "\n" +
                        "varying mediump vec2 maskTcoordVarying;\n" +
                        "uniform sampler2D s_lensMaskTexture;\n" +
                        "uniform mediump vec4 color;\n" +
                        "uniform mediump vec2 center;\n" +
                        "uniform mediump float offset;\n" +
                        "uniform mediump float rmult;\n" +
                        "varying mediump vec4 positionVarying;\n" +
                        "\n" +
                        "mediump float div2 = 3.14159 / .5;\n" +
                        "mediump float div1 = 3.14159 / 1.;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n" +
                        "    mediump vec2 pos = positionVarying.xy - center;\n" +
                        "    mediump float r = length(pos);\n" +
                        "    mediump float ang = atan(pos.y, pos.x) + r*rmult + offset;\n" +
                        "    gl_FragColor = (mod(ang, div2) < div1) ? vec4(0., 0., 0., mask.r) : vec4(1., 1., 1., mask.r);\n" +
                        "}\n" +
                        "\n");
    }
}
