/*
 * Scales each pixel of the external texture by its brightest color channel so that channel becomes
 * 1; for example, (0.2, 0.4, 0.1) becomes (0.5, 1, 0.25). Pixels whose maximum is 0 are passed
 * through unchanged, so the shader never divides by zero.
 */
package com.jalletor.megaphoto;

public class MaxValueEffect extends StandardEffect {
    @Override
	void createShader() {
	shader = Shader.createShader("SimpleTexture", "MaxValue", "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 baseTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    baseTcoordVarying = tcoord;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n}\n\n",
				     "\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\n\nvoid main()\n{\n    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n    mediump float maxval = max(col.r, max(col.g, col.b));\n    gl_FragColor = (maxval == 0.) ? col : col/maxval;\n}\n\n");
    }
}
