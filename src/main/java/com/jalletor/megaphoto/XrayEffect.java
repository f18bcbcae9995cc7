/*
 * An effect that samples an external OES texture and multiplies each pixel by a color matrix.
 * createShader builds the vertex and fragment programs. loadAttribs runs the parent's attribute
 * loading first and then pushes fixed color values through SingleColorEffect, so the colors are
 * set every time attributes load.
 */
package com.jalletor.megaphoto;

public class XrayEffect extends StandardEffect {
    
    @Override
    void createShader() {
        // The vertex stage maps tcoord through textureBaseMatrix times textureEffectMatrix. The
        // fragment stage sets alpha to 1 before multiplying by colorMatrix, so the matrix always
        // receives an opaque input.
        shader = Shader.createShader(
            "SimpleTexture", "SwapColors",
            "\nattribute vec4 position;\n" +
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
            "\nvarying mediump vec2 tcoordVarying;\n" +
            "uniform samplerExternalOES s_texture;\n" +
            "uniform mediump mat4 colorMatrix;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
            "    col.a = 1.;\n" +
            "    gl_FragColor = col*colorMatrix;\n" +
            "}\n" +
            "\n");
    }

    @Override void loadAttribs() {
        super.loadAttribs();
        // Runs after the parent's loading, so the color values are reapplied on each load.
        setColors();
    }
    
    void setColors() {
        final float alpha = .87f;
        SingleColorEffect.loadColorsForShader(shader, alpha, 1, 1,
                0, 0, 0);
    }

    @Override boolean embeddable() { return true; }
}
