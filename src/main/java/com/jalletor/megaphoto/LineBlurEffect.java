/*
 * Blends the sharp image with a blurred texture by how far each fragment lies from a line through
 * blurPoint, measured along blurDirection, and flashes white for a moment after a touch.
 * createCombineShader builds the blend shader and records this instance in a static field. setup
 * must run before loadAttribsForCombineShader, because it creates blurDirection and blurPoint.
 * Gestures rotate or scale the direction, or move the line.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class LineBlurEffect extends GaussianBlurEffect {

	private CGPoint blurDirection, blurPoint;
	private float touchTime;


	private static LineBlurEffect theBlurEffect;
	/**
	 * Returns the last instance whose createCombineShader ran, and null before that.
	 */
	public static GaussianBlurEffect theBlurEffect() { return theBlurEffect; }

	public void createCombineShader() {
		theBlurEffect = this;
		combineShader = Shader.createShader("MotionBlur", "LineBlur",
				"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 positionVarying;\nvarying vec2 blurTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    positionVarying = position.xy;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n    blurTcoordVarying = tcoord;\n}\n\n",
				"varying mediump vec2 tcoordVarying;\nvarying mediump vec2 blurTcoordVarying;\nvarying mediump vec2 positionVarying;\nuniform sampler2D s_texture;\nuniform sampler2D s_blurTexture;\nuniform int useColor;\nuniform int useDivision;\nuniform mediump float white;\nuniform mediump float blurStrength;\nuniform mediump vec2 blurPosition;\nuniform mediump vec2 blurDirection;\n\nvoid main() {\n    mediump vec4 col1 = texture2D(s_texture, tcoordVarying);\n    mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n    mediump float len = abs(dot(positionVarying - blurPosition, blurDirection));\n    gl_FragColor = mix(mix(col1, col2, clamp(blurStrength * len, 0.0, 1.0)), vec4(1.0, 1.0, 1.0, 1.0), white * len);\n}\n");
	}

	protected void loadAttribsForCombineShader() {
		super.loadAttribsForCombineShader();
		
		GLES20.glUniform2f(combineShader.uniformWithName("blurPosition"), blurPoint.x, blurPoint.y);
		GLES20.glUniform2f(combineShader.uniformWithName("blurDirection"), blurDirection.x, blurDirection.y);

		// Fades linearly from 1 at the touch to 0 one time unit later, so 0.25 after a touch it is
		// 0.75. The negated test also turns NaN into 0.
		float white = 1 - (t-touchTime);
		if (!(white > 0)) white = 0;
		GLES20.glUniform1f(combineShader.uniformWithName("white"), white);
		// Twice the effect's blurValue, or 2 when there are no mods; a fragment is fully blurred
		// once blurStrength*len reaches 1.
		GLES20.glUniform1f(combineShader.uniformWithName("blurStrength"), 2*(effectMods != null ? effectMods.blurValue : 1));
	}

	public void rotateBy(float delta, float scale) {
		// Rotates blurDirection by delta radians and scales its length by exp(-scale). With scale
		// = ln 2 the vector halves, so the blur needs twice the distance to reach the same
		// strength.
		float scaleMult = (float) Math.exp(-scale);
		float xx = (float) Math.cos(delta)*scaleMult;
		float xy = (float) Math.sin(delta)*scaleMult;
		float bx = blurDirection.x;
		float by = blurDirection.y;
		blurDirection.x = xx*bx + xy*by;
		blurDirection.y = -xy*bx + xx*by;
		touchTime = t;
	}

	public void setTouchTime() {
		touchTime = t;
	}

	public void setup(){
		super.setup();

		blurDirection = new CGPoint(0, 1);
		blurPoint = CGPoint.Zero();
	}


	/**
	 * Stores a copy of the tap point as the line's position and restarts the white flash.
	 */
	public void tapAtPoint(CGPoint pt) {
		blurPoint = new CGPoint(pt.x, pt.y);
		touchTime = t;
	}

	@Override
	public int blurRadius() {
		return 3;
	}

	@Override
	public int blurReduction() { return 2; }
	
}
