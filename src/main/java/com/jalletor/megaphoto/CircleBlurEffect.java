/*
 * Blurs the image everywhere except around a tapped point, and flashes white after each touch. The
 * combine shader mixes the sharp texture with the blurred one according to each fragment's
 * distance from blurPoint, scaled by blurZoom. It then fades toward white by an amount that
 * shrinks over one second after touchTime. Taps move the point, and vertical rotate gestures
 * change how fast blur grows with distance.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class CircleBlurEffect extends GaussianBlurEffect {

	/**
	 * Holds the instance whose combine shader was created most recently, so other code can reach
	 * it through theBlurEffect().
	 */
	private static CircleBlurEffect theBlurEffect;
	private double blurZoom = 1;
	private CGPoint blurPoint = CGPoint.Zero();
	private float touchTime;

	public static CircleBlurEffect theBlurEffect() {
		return theBlurEffect;
	}

	@Override
	public void createCombineShader() {
		theBlurEffect = this;
		combineShader = Shader.createShader("MotionBlur", "CircleBlur",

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
						+ "uniform sampler2D s_texture;\n"
						+ "uniform sampler2D s_blurTexture;\n"
						+ "uniform int useColor;\n"
						+ "uniform int useDivision;\n"
						+ "uniform mediump float white;\n"
						+ "uniform mediump float blurZoom;\n"
						+ "uniform mediump vec2 blurPoint;\n"
						+ "\n"
						+ "void main() {\n"
						+ "    mediump vec4 col1 = texture2D(s_texture, tcoordVarying);\n"
						+ "    mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n"
						+ "    mediump float len = length(positionVarying - blurPoint);\n"
						+ "    gl_FragColor = mix(mix(col1, col2, clamp(blurZoom * len, 0.0, 1.0)), vec4(1.0, 1.0, 1.0, 1.0), white * len);\n"
						+ "}\n");
	}

	@Override
	protected void loadAttribsForCombineShader() {
		super.loadAttribsForCombineShader();

		GLES20.glUniform2f(combineShader.uniformWithName("blurPoint"), blurPoint.x,
				blurPoint.y);

		// Makes the flash fade out linearly over one second. For example, 0.25 s after a tap white
		// is 0.75, so a fragment 0.5 units from the point moves 0.375 of the way to white; after 1
		// s it is clamped to 0.
		float white = 1 - (t - touchTime);
		if (white < 0)
			white = 0;
		
		GLES20.glUniform1f(combineShader.uniformWithName("white"), white);

		// Doubles the zoom and applies the blur modifier when one exists. With blurZoom 1 and no
		// modifier, fragments 0.5 units or more from the point are fully blurred.
		GLES20.glUniform1f(combineShader.uniformWithName("blurZoom"), (float) (blurZoom
				* 2 * (effectMods != null ? effectMods.blurValue : 1)));
		
	}

	@Override
	public void rotateBy(float xs, float ys) {
		// Scales the zoom exponentially so it stays positive. For example, ys = 0.1 multiplies it
		// by about 0.905, which widens the sharp area; a negative ys narrows it.
		blurZoom *= Math.exp(-ys);
		touchTime = t;
		new StringBuilder().append("blurzoom ").append(blurZoom);
	}

	@Override
	public void setTouchTime() {
		touchTime = t;
	}
	
	@Override
	public void setup() {
		super.setup();
		// Resets the zoom after the parent setup so each setup starts from the default falloff.
		blurZoom = 1;
	}

	@Override
	public int blurRadius() {
		return 3;
	}

	@Override
	public int blurReduction() {
		return 2;
	}

	@Override
	public void tapAtPoint(CGPoint pt) {
		// Copies the tap into a new point, so blurPoint is not tied to the caller's object, and
		// restarts the white flash.
		blurPoint = new CGPoint(pt.x, pt.y);
		touchTime = t;
	}

}
