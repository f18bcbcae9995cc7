/*
 * Sweeps a luminance threshold across 0..1 over cycles of 1.5 time units, each cycle picking a
 * random direction and mode. In select mode, pixels in a band 0.1 wide above the threshold are
 * painted grey. In the other mode, the range on one side of the threshold turns black. A tap
 * freezes the threshold at the tap height until dragDone resumes the sweep.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class LumSelectEffect extends StandardEffect {
	
	float threshold, startTime;
	boolean select, inverted, dragging;
	int sweepDir;

	void createShader() {
		shader = Shader.createShader("SimpleTexture", "LumSelect",
				"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 baseTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    baseTcoordVarying = tcoord;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n}\n\n",
				"\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\nuniform mediump float minThreshold;\nuniform mediump float maxThreshold;\nuniform mediump vec3 highlightColor;\nuniform int invert;\n\nvoid main()\n{\n    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n    mediump float val = .333*(col.r+col.g+col.b);\n"+
			"   gl_FragColor = ((invert == 0) ? (val > minThreshold && val < maxThreshold) : !(val > minThreshold && val < maxThreshold))"+
			"    ? vec4(highlightColor, 1.) : col;\n}\n\n");

		// Starting mode: band selection, not inverted.
		select = true;
		inverted = false;
	}

	void dragDone(float x, float y) {
		dragging = false;
	}
	
	void loadAttribs() {
		super.loadAttribs();
		
		// A new cycle starts after 1.5 units, and inverted flips only when the ending cycle was
		// not in select mode.
		if (!dragging) {
			if (t-startTime > 1.5f) {
				startTime = t;
				if (!select)
					inverted = !inverted;
				sweepDir = (randomFloat() > .5f) ? 1 : -1;
				select = (randomFloat() > .5f);
			}
			// Progress through the cycle: 0.3 units in gives 0.2 rising, or 0.8 when sweeping
			// down.
			threshold = (t-startTime)/1.5f;
			if (sweepDir <= 0)
				threshold = 1-threshold;
		}

		GLES20.glUniform1i(shader.uniformWithName("invert"), (inverted) ? 1 : 0);
		if (select) {
			GLES20.glUniform1f(shader.uniformWithName("minThreshold"), threshold);
			GLES20.glUniform1f(shader.uniformWithName("maxThreshold"), threshold+.1f);
			// The band is painted 1-threshold grey, which is bright at dark levels, or black when
			// inverted.
			float v = (inverted) ? 0 : 1 - threshold;
			GLES20.glUniform3f(shader.uniformWithName("highlightColor"), v, v, v);
		} else {
			// Rising with threshold .4 blackens values between 0 and .4. Falling blackens from the
			// threshold up to 1, so the black area grows from the end where the sweep began.
			GLES20.glUniform1f(shader.uniformWithName("minThreshold"), (sweepDir > 0) ? 0 : threshold);
			GLES20.glUniform1f(shader.uniformWithName("maxThreshold"), (sweepDir > 0) ? threshold : 1);
			GLES20.glUniform3f(shader.uniformWithName("highlightColor"), 0, 0, 0);
		}
	}
	
	void tapAtPoint(CGPoint pt) {
		dragging = true;
		// Maps pt.y from -maxY..maxY to 0..1, so a tap at y 0 gives .5. startTime is not updated,
		// so after release the cycle may roll over at once.
		threshold = .5f*(1+pt.y/maxY);
	}

	boolean needInterFrames() { return true; }
}
