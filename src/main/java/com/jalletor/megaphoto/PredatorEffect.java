package com.jalletor.megaphoto;

/**
 * Glowing edges on black: a per-channel Sobel filter over an 80-cell grid of the image, with the
 * channels rotated.
 */
public class PredatorEffect extends StandardEffect {

    /**
     * The Sobel filter and the channel rotation are all in Predator_fsh; the vertex stage is the
     * plain textured one.
     */
    @Override
    void createShader() {
	shader = Shader.createShader("SimpleTexture", "Predator", Shader.SimpleTexture_vsh, Shader.Predator_fsh);
    }

    @Override
    boolean supportsHighResolution(boolean post) {
	// The sample step and the grid are fixed fractions of the texture, not pixels.
	return false;
    }
}
