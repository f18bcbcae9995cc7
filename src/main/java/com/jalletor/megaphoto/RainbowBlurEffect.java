/*
 * Paints a rainbow glow where the sharp image differs from its blurred copy, over the rendered
 * background. The combine shader scales the colour distance between the two textures by 4 and
 * clamps it to give the glow. It picks the hue from the distance to the centre times the ring
 * count, shifted by a phase that grows with time. The output is premultiplied and blended, and
 * draw switches blending off afterwards. Taps move the centre, pinches scale the ring count, and
 * setup restores both.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Neon rainbow glow: where the image differs from its blur (around edges) it glows in rainbow
 * rings that spread from the tapped point; elsewhere the background shows through.
 */
public class RainbowBlurEffect extends GaussianBlurEffect {

	/**
	 * Compared with position.xy in the shader; rings is the number of hue cycles per unit of that
	 * distance, kept between 0.2 and 10.
	 */
	private CGPoint center = CGPoint.Zero();
	private float rings = 1.5f;

	/**
	 * Writes the colour for hue h (degrees, 0..360), saturation s and value v into rgb[0..2].
	 */
	static void HSVtoRGB(float rgb[], float h, float s, float v) {
		// Example: h 200, s 1, v 1 gives hh 3.33 and sector 3 with f 0.33, so p 0, q 0.67 and rgb
		// (0, 0.67, 1).
		float hh = (h % 360f) / 60f;
		int i = (int) Math.floor(hh);
		float f = hh - i;
		float p = v*(1-s), q = v*(1-s*f), u = v*(1-s*(1-f));
		switch (i) {
		case 0: rgb[0] = v; rgb[1] = u; rgb[2] = p; break;
		case 1: rgb[0] = q; rgb[1] = v; rgb[2] = p; break;
		case 2: rgb[0] = p; rgb[1] = v; rgb[2] = u; break;
		case 3: rgb[0] = p; rgb[1] = q; rgb[2] = v; break;
		case 4: rgb[0] = u; rgb[1] = p; rgb[2] = v; break;
		// Sector 5 lands here.
		default: rgb[0] = v; rgb[1] = p; rgb[2] = q; break;
		}
	}

	@Override
	public void createCombineShader() {
		combineShader = Shader.createShader("MotionBlur", "RainbowBlur",

				"\n"
						+ "attribute vec4 position;\n"
						+ "attribute vec2 tcoord;\n"
						+ "uniform mat3 textureBaseMatrix;\n"
						+ "uniform mat3 textureEffectMatrix;\n"
						+ "uniform mat4 matrix;\n"
						+ "\n"
						+ "varying vec2 tcoordVarying;\n"
						+ "varying vec2 positionVarying;\n"
						+ "varying vec2 blurTcoordVarying;\n"
						+ "\n"
						+ "void main()\n"
						+ "{\n"
						+ "    gl_Position = matrix * position;\n"
						+ "    positionVarying = position.xy;\n"
						+ "    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n"
						+ "    blurTcoordVarying = tcoord;\n"
						+ "}\n"
						+ "\n",

				"varying mediump vec2 tcoordVarying;\n"
						+ "varying mediump vec2 blurTcoordVarying;\n"
						+ "varying mediump vec2 positionVarying;\n"
						+ "uniform samplerExternalOES s_texture;\n"
						+ "uniform sampler2D s_blurTexture;\n"
						+ "uniform mediump vec2 center;\n"
						+ "uniform mediump float phase;\n"
						+ "uniform mediump float rings;\n"
						+ "\n"
						+ "void main() {\n"
						+ "    mediump vec3 col = texture2D(s_texture, tcoordVarying).rgb;\n"
						+ "    mediump vec3 blur = texture2D(s_blurTexture, blurTcoordVarying).rgb;\n"
						+ "    mediump float glow = clamp(length(col - blur) * 4.0, 0.0, 1.0);\n"
						+ "    mediump float h = fract(length(positionVarying - center) * rings - phase);\n"
						+ "    mediump vec3 hue = clamp(abs(mod(h * 6.0 + vec3(0.0, 4.0, 2.0), 6.0) - 3.0) - 1.0, 0.0, 1.0);\n"
						+ "    gl_FragColor = vec4(hue * glow, glow);\n"
						+ "}\n");
	}

	@Override
	protected void loadAttribsForCombineShader() {
		super.loadAttribsForCombineShader();
		GLES20.glUniform2f(combineShader.uniformWithName("center"), center.x, center.y);
		// As the phase grows, each hue moves outward; at half of t per second, every ring repeats
		// its hue cycle every 2 s.
		GLES20.glUniform1f(combineShader.uniformWithName("phase"), t*.5f);
		GLES20.glUniform1f(combineShader.uniformWithName("rings"), rings);
		// the glow is premultiplied, so it lays over the background where it is faint
		GLES20.glEnable(GLES20.GL_BLEND);
		// Output is glow times hue plus the background times (1 - glow): a glow of 0.25 keeps 75%
		// of the background.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	@Override
	public void draw() {
		super.draw();
		// The blending that loadAttribsForCombineShader turns on is switched off here, so later
		// draws are not blended.
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void setup() {
		super.setup();
		center = CGPoint.Zero();
		rings = 1.5f;
	}

	@Override
	public void tapAtPoint(CGPoint pt) {
		// Copies the tapped point into a new CGPoint.
		center = new CGPoint(pt.x, pt.y);
	}

	@Override
	public void rotateBy(float xs, float ys) {
		// pinching packs the rings tighter or spreads them out
		rings *= (float) Math.exp(ys);
		// The pinch spacing change in points is the exponent: -0.5 takes 1.5 rings to about 0.91,
		// and large pinches hit the 0.2 or 10 limit.
		rings = Math.max(.2f, Math.min(rings, 10));
	}

	@Override
	boolean supportsHighResolution(boolean high) {
		return false;
	}

	@Override
	boolean needInterFrames() {
		return true;
	}
}
