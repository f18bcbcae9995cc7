/*
 * Makes each color channel fully on or off by comparing it with one threshold, sent equally for
 * red, green and blue. Each frame, loadAttribs moves the threshold by dt times its velocity, and
 * at 0 or 1 it clamps and reverses direction, so it sweeps back and forth. Releasing a drag sets
 * the velocity from the inverted vertical drag speed. A tap sets the threshold from the tap's
 * height and stops the sweep. createShader also resets the threshold to 0 and the velocity to 2/3,
 * so the effect starts sweeping upward.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ThresholdEffect extends StandardEffect {
    float threshold, thresholdVel;

    @Override
    void createShader() {
        shader = Shader.createShader("SimpleTexture", "Threshold",
                // vertex shader
                "\n" +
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
                        "}\n\n",
                // fragment shader
                "\n" +
                        "varying mediump vec2 tcoordVarying;\n" +
                        "uniform samplerExternalOES s_texture;\n" +
                        "uniform mediump vec3 threshold;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
                        "    col.r = (col.r > threshold.r) ? 1. : 0.;\n" +
                        "    col.g = (col.g > threshold.g) ? 1. : 0.;\n" +
                        "    col.b = (col.b > threshold.b) ? 1. : 0.;\n" +
                        "    gl_FragColor = col;\n" +
                        "}\n\n");
        // At speed 2/3, one pass from 0 to 1 takes 1.5 time units.
        threshold = 0;
        thresholdVel = 2/3f;
    }

    @Override
    void dragDone(float vx, float vy) {
        thresholdVel = -vy;
    }

    @Override
    void tapAtPoint(CGPoint p) {
        // Maps p.y from -maxY..maxY to 1..0: p.y = maxY gives 0, p.y = 0 gives .5, and p.y = -maxY
        // gives 1.
        threshold = .5f-p.y/(maxY*2);
        thresholdVel = 0;
    }

    @Override
    void loadAttribs() {
        super.loadAttribs();
        threshold += dt*thresholdVel;
        // Bounce at the edges. For threshold .9, velocity .5 and dt .4, the sum 1.1 is clamped to
        // 1 and the velocity becomes -.5.
        if (threshold < 0) {
            threshold = 0;
            thresholdVel *= -1;
        } else if (threshold > 1) {
            threshold = 1;
            thresholdVel *= -1;
        }
        int tu = shader.uniformWithName("threshold");
        GLES20.glUniform3f(tu, threshold, threshold, threshold);
    }

    @Override
    boolean needInterFrames() {
        return true;
    }
}
