/*
 * Mosaic effect: it renders the pre-rendered frame as a grid of tiles. Each tile takes its colour
 * from the cell's corner sample and is shaded by the brightness of a shrunken copy of the whole
 * frame inside that tile. Vertical pinch changes the tile count, which is kept between 8 and 100.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class MosaicEffect extends StandardEffect {
    float grid;

    void adjustPreRenderTextureSize(CGSize s) {
        // The pre-render runs at a quarter of each dimension, for example 1280x720 becomes
        // 320x180.
        s.width /= 4;
        s.height /= 4;
    }

    boolean needsPreRender() { return true; }

    void loadAttribs() {
        super.loadAttribs();
        // Scales brightness by the inverse of the frame average: an average of 0.4 gives 2.0.
        GLES20.glUniform1f(shader.uniformWithName("brightAdjust"), 0.8f/textureAverage);
        float g = grid;
        // Halves the cell count until each cell is at least 5 pixels wide: with width 320 and grid
        // 100, 3.2 pixels is too small, so it drops to 50, giving 6.4.
        while (size.width/g < 5)
            g /= 2;
        GLES20.glUniform1f(shader.uniformWithName("grid"), Math.round(g));
    }

    void createShader() {
        shader = Shader.createShader("SimpleTexture", "Mosaic",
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
                "}\n" +
                "\n",
                "\n" +
                "varying highp vec2 tcoordVarying;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump float brightAdjust;\n" +
                "\n" +
                "uniform mediump float grid;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 col = texture2D(s_texture, floor(tcoordVarying*grid)/grid);\n" +
                "    mediump vec4 mcol = texture2D(s_texture, fract(tcoordVarying*grid));\n" +
                "    gl_FragColor = vec4(brightAdjust*.3333*(mcol.r+mcol.g+mcol.b)*col.rgb, 1.);\n" +
                "}\n" +
                "\n"
        );
        // The default tile count is set whenever the shader is created.
        grid = 25;
    }
    String directions() {
        return NSLocalizedString("Use two-finger pinch to adjust pixel size.", R.string.use_two_finger_pinch_to_adjust_pixel_size_);
    }

    void rotateBy(float z, float y) {
        // exp(-y) gives smooth scaling: y = 0.1 multiplies grid by about 0.905, giving fewer and
        // larger tiles, and negative y gives more.
        grid *= (float) Math.exp(-y);
        if (grid < 8)
            grid = 8;
        if (grid > 100)
            grid = 100;
        dismissDirections();
    }
}
