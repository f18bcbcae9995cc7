/*
 * Keeps the Gaussian blur passes of the parent effect and replaces only the final combine shader.
 * That shader takes the per-channel minimum of the original frame and its blurred copy, so each
 * pixel can only keep its value or darken toward its blurred surroundings.
 */
package com.jalletor.megaphoto;

public class MinBlurEffect extends GaussianBlurEffect {
    @Override
    public void createCombineShader() {
        // The source texture is sampled through the base and effect texture matrices, while the
        // blurred texture is sampled with the raw tcoord. min() is taken separately for each of r,
        // g, b and a, so one channel can come from each texture.
        combineShader = Shader.createShader("MotionBlur", "MinBlur",
                "\n" +
                "attribute vec4 position;\n" +
                "attribute vec2 tcoord;\n" +
                "uniform mat3 textureBaseMatrix;\n" +
                "uniform mat3 textureEffectMatrix;\n" +
                "uniform mat4 matrix;\n" +
                "\n" +
                "varying vec2 tcoordVarying;\n" +
                "varying vec2 positionVarying;\n" +
                "varying vec2 blurTcoordVarying;\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = matrix * position;\n" +
                "    positionVarying = position.xy;\n" +
                "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
                "    blurTcoordVarying = tcoord;\n" +
                "}\n" +
                "\n",
                "varying mediump vec2 tcoordVarying;" +
                "varying mediump vec2 blurTcoordVarying;" +
                "uniform sampler2D s_texture;" +
                "uniform sampler2D s_blurTexture;" +
                "uniform int useColor;" +
                "uniform int useDivision;" +
                "void main()" +
                "{" +
                "mediump vec4 col1 = texture2D(s_texture,     tcoordVarying);" +
                "mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);" +
                "gl_FragColor = min(col1, col2);" +
                "}");
    }
}
