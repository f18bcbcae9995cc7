package com.jalletor.megaphoto;

/**
 * Grey relief of the image lit from a fixed direction; LitEmbossEffect is the same shader with a
 * moving light.
 */
public class EmbossEffect extends StandardEffect {

	@Override
	void createShader() {
		shader = Shader.createShader("SimpleTexture", "Emboss", Shader.SimpleTexture_vsh, Shader.Emboss_fsh);
	}

	@Override
	void loadAttribs() {
		super.loadAttribs();
		// The Emboss shader also needs the one-pixel down and right offsets, loaded after the base
		// attributes.
		loadDownAndRightPixel();
	}
}
