/*
 * Draws each glasses lens as red and white rings around the lens centre that slowly move outward.
 * setup runs once, because wasSetup is checked, and replaces the parent's shader with a ring
 * shader. That shader takes alpha from the lens mask's red channel and chooses red or white by
 * distance from the centre, modulo 0.1. loadAttribsForLens adds the lens centre and a time-based
 * offset on top of the parent's uniforms.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class CirclesGlassesLensEffect extends GlassesLensEffect {

	@Override
	void setup() {
		if (wasSetup)
			return;
		super.setup();
		// Mask coordinates are wrapped with fract, and each band is 0.05 wide, so rings repeat
		// every 0.1 units of distance.
		shader = Shader.createShader("GlassesLensPlainColor", "GlassesLensCircles",
				"\n"
						+ "attribute vec4 position;\n"
						+ "attribute vec2 maskTcoord;\n"
						+ "uniform mat4 matrix;\n"
						+ "\n"
						+ "varying vec2 maskTcoordVarying;\n"
						+ "varying vec4 positionVarying;\n"
						+ "\n"
						+ "void main()\n"
						+ "{\n"
						+ "    gl_Position = matrix * position;\n"
						+ "    positionVarying = position;\n"
						+ "    maskTcoordVarying = vec3(maskTcoord, 1.).xy;\n"
						+ "}\n"
						+ "\n",
				"\n"
						+ "varying mediump vec2 maskTcoordVarying;\n"
						+ "uniform sampler2D s_lensMaskTexture;\n"
						+ "uniform mediump vec4 color;\n"
						+ "uniform mediump vec2 center;\n"
						+ "uniform mediump float offset;\n"
						+ "varying mediump vec4 positionVarying;\n"
						+ "\n"
						+ "void main()\n"
						+ "{\n"
						+ "    mediump vec4 mask = texture2D(s_lensMaskTexture, fract(maskTcoordVarying));\n"
						+ "    mediump vec2 pos = positionVarying.xy - center;\n"
						+ "    mediump float r = length(pos) - offset;\n"
						+ "    gl_FragColor = (mod(r, .1) < .05) ? vec4(1., 0., 0., mask.r) : vec4(1., 1., 1., mask.r);\n"
						+ "}\n"
						+ "\n");
	}

	@Override
	void loadAttribsForLens(GlassesLensEffect.Lens lens) {
		super.loadAttribsForLens(lens);
		// Evaluated as (0.3 × glasses.t) % 1, so the offset increases at 0.3 units per second and
		// wraps at 1. Because 1 is a multiple of the 0.1 ring period, the wrap has no visible
		// jump. For example, t = 5 gives 0.5.
		GLES20.glUniform1f(shader.uniformWithName("offset"), 0.3f*glasses.t%1);
		GLES20.glUniform2f(shader.uniformWithName("center"), lens.center.x, lens.center.y);
	}
}
