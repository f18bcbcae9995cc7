/*
 * Draws one lens of a glasses effect as a masked quad. loadAttribsForLens has to run first, and
 * drawLens calls it itself: it picks the shader program, loads the lens matrix, binds the lens
 * mask texture to unit 1 and enables the vertex attributes. drawLens then fills those attributes
 * from the lens rectangles, draws a four-vertex triangle strip and disables them again. The two
 * shader builders differ in how the mask is used: the plain-color program outputs a uniform color
 * where the mask's red channel exceeds 0.5, while the texture program samples an external texture
 * and takes its alpha from the mask's red channel.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class GlassesLensEffect {
        GlassesEffect glasses;
        Shader shader;
        boolean wasSetup;

    static class Lens {

        CGPoint center;
        CGPoint textureCenter;

        CGRect frameRect;

        /**
         * Lens area in position space; drawLens turns it into the quad's corner positions.
         */
        CGRect lensRect;
        CGRect textureRect;
        /**
         * Rectangle of mask texture coordinates; drawLens flips its y values before upload.
         */
        CGRect lensMaskTextureRect;

        int lensNo;
        /**
         * 4x4 matrix uploaded as the "matrix" uniform, which multiplies every position in both
         * shaders.
         */
        float[] matrix = new float[16];
        /**
         * Texture name bound to unit 1 and sampled as the lens mask.
         */
        int lensTexture;
    }

    /**
     * Writes corners in triangle-strip order (minX,minY), (minX,maxY), (maxX,minY), (maxX,maxY),
     * the same order as the tcoords table in drawLens; a rect spanning x 10..30 and y 5..15 gives
     * {10,5, 10,15, 30,5, 30,15}.
     */
    void CGRectToVertices(CGRect rect, float[] v) {
        v[0] = v[2] = (float) CGRect.GetMinX(rect);
        v[4] = v[6] = (float) CGRect.GetMaxX(rect);
        v[1] = v[5] = (float) CGRect.GetMinY(rect);
        v[3] = v[7] = (float) CGRect.GetMaxY(rect);
    }

    static float randomFloat() {
        return StandardEffect.randomFloat();
    }

    void drawLens(GlassesLensEffect.Lens lens) {
        loadAttribsForLens(lens);
        float[] vertices = new float[8];
        float[] texVertices = new float[8];
        // Unit-square coordinates for the four corners in the order CGRectToVertices writes them,
        // so the source texture spans the whole quad.
        float[] tcoords = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
        CGRectToVertices(lens.lensRect, vertices);
        CGRectToVertices(lens.lensMaskTextureRect, texVertices);
        // Mask coordinates run in the opposite vertical direction to positions: {10,5, 10,15,
        // 30,5, 30,15} becomes {10,15, 10,5, 30,15, 30,5}.
        flipVerticesY(texVertices);
        StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("position"), 2, 4, vertices);
        StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("maskTcoord"), 2, 4, texVertices);
        // Only the texture shader declares tcoord, so the quiet lookup guards this load and the
        // matching disable below when the plain-color program is active.
        if (shader.attributeWithNameQuiet("tcoord") >= 0)
            StandardEffect.loadVertexFloatAttribBuffer(shader.attributeWithName("tcoord"), 2, 4, tcoords);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("position"));
        StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("maskTcoord"));
        if (shader.attributeWithNameQuiet("tcoord") >= 0)
            StandardEffect.pfDisableVertexAttribArray(shader.attributeWithName("tcoord"));
    }

    /**
     * Swaps the y values of vertex 0 with vertex 1 and of vertex 2 with vertex 3, relying on the
     * layout CGRectToVertices produces.
     */
    void flipVerticesY(float vertices[]) {
        float t;
        t = vertices[1];
        vertices[1] = vertices[3];
        vertices[3] = t;
        t = vertices[5];
        vertices[5] = vertices[7];
        vertices[7] = t;
    }

    void loadAttribsForLens(GlassesLensEffect.Lens lens) {
        // Passing useColor as true leaves the texture program available whenever the source
        // conditions in the two-argument overload hold.
        loadAttribsForLens(lens, true);
    }

    /**
     * Mask coordinates go through fract, so values outside 0..1 repeat the mask; pixels where the
     * mask's red is at most 0.5 become transparent black.
     */
    Shader plainColorShader() {
        return Shader.createShader("GlassesLensPlainColor", "GlassesLensPlainColor",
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
                        "\n", "\n" +
                "varying mediump vec2 maskTcoordVarying;\n" +
                "uniform sampler2D s_lensMaskTexture;\n" +
                "uniform mediump vec4 color;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n" +
                "    gl_FragColor = (mask.r > .5) ? color : vec4(0.);\n" +
                "}\n" +
                "\n");
    }

    void setup() {
        wasSetup = true;
    }

    /**
     * Samples the source through samplerExternalOES at the fract of the transformed tcoord; the
     * mask's red channel becomes the output alpha, giving a graded edge instead of the plain
     * shader's 0.5 cutoff.
     */
    Shader textureShader() {
        return Shader.createShader("GlassesLensTexture", "GlassesLensTexture",
                        "\n" +
                        "attribute vec4 position;\n" +
                        "attribute vec2 maskTcoord;\n" +
                        "attribute vec2 tcoord;\n" +
                        "uniform mat3 textureBaseMatrix;\n" +
                        "uniform mat3 textureEffectMatrix;\n" +
                        "uniform mat4 matrix;\n" +
                        "\n" +
                        "varying vec2 maskTcoordVarying;\n" +
                        "varying vec2 tcoordVarying;\n" +
                        "\n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = matrix * position;\n" +
                        "    maskTcoordVarying = vec3(maskTcoord, 1.).xy;\n" +
                        "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                        "}\n" +
                        "\n", "\n" +
                "varying mediump vec2 maskTcoordVarying;\n" +
                "varying mediump vec2 tcoordVarying;\n" +
                "uniform sampler2D s_lensMaskTexture;\n" +
                "uniform samplerExternalOES s_texture;\n" +
                "uniform mediump vec4 color;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 mask = texture2D(s_lensMaskTexture, maskTcoordVarying);\n" +
                "    mediump vec4 tcol = texture2D(s_texture, fract(tcoordVarying));\n" +
                "    gl_FragColor = vec4(tcol.rgb, mask.r);\n" +
                "}\n" +
                "\n");
    }

    void loadAttribsForLens(GlassesLensEffect.Lens lens, boolean useColor) {
        // The texture program is used only when the source has a surface texture, its texture unit
        // is 0 and useColor is true; any other combination makes colorEffect true.
        boolean colorEffect = !glasses.source().hasSurfaceTexture() ||
                ((glasses.sourceTextureUnit != 0) ? true : !useColor);
        shader.useProgram(!colorEffect);
        GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, lens.matrix, 0);
        // Sampler 1 matches the unit selected by glActiveTexture next, keeping unit 0 for the
        // source texture sampled as s_texture.
        GLES20.glUniform1i(shader.uniformWithName("s_lensMaskTexture"), 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lens.lensTexture);
        // Filters are set on every call because they belong to whichever lens texture is currently
        // bound.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        StandardEffect.pfEnableVertexAttribArray(shader.attributeWithName("position"));
        StandardEffect.pfEnableVertexAttribArray(shader.attributeWithName("maskTcoord"));
        if (shader.attributeWithNameQuiet("tcoord") >= 0) {
            StandardEffect.pfEnableVertexAttribArray(shader.attributeWithName("tcoord"));
            // Both texture matrices are set to identity, so tcoordVarying equals tcoord unchanged.
            GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
            GLES20.glUniformMatrix3fv(shader.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
        }
    }

}
