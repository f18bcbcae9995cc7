/*
 * Supplies the combine shader for a blur effect that keeps, per color channel, the larger of the
 * original image and its blurred copy, so areas where the blur is brighter glow. The vertex stage
 * transforms only the base texture coordinates through textureBaseMatrix and textureEffectMatrix,
 * and the blur texture is read at the untransformed coordinates.
 */
package com.jalletor.megaphoto;

public class MaxBlurEffect extends GaussianBlurEffect {
    @Override
    public void createCombineShader() {
	combineShader = Shader.createShader("MotionBlur", "MaxBlur", "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 positionVarying;\nvarying vec2 blurTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    positionVarying = position.xy;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n    blurTcoordVarying = tcoord;\n}\n\n",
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
	"gl_FragColor = max(col1, col2);" +
	"}");
    }

}
