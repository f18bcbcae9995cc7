package com.jalletor.megaphoto;

/**
 * The shader reads an external texture through samplerExternalOES; the black test keeps it from
 * dividing by a zero maximum.
 */
public class ValueInvertEffect extends StandardEffect {
    @Override
	void createShader() {
	// Inverts the HSV value and keeps hue and saturation: the largest channel v becomes 1-v, so
	// (0.2, 0.4, 0.1) becomes (0.3, 0.6, 0.15). Pure black has no hue and becomes white.
	shader = Shader.createShader("SimpleTexture", "ValueInvert", Shader.SimpleTexture_vsh,
				     "\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\n\nvoid main()\n{\n    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n    mediump float maxval = max(col.r, max(col.g, col.b));\n    gl_FragColor = (maxval == 0.) ? vec4(1., 1., 1., 1.) : vec4(col.rgb*(1.-maxval)/maxval, 1.);\n}\n\n");
    }
}
