/*
 * Draws another registered effect as a full-screen background, then blends the camera image
 * through a circular frame mask in a centred rectangle. Each instance holds an index into the
 * shared StandardEffect.effects list. On every draw it copies its own sizes and scale factors onto
 * that effect and runs that effect's draw. It then binds the circle frame texture to unit 1, and
 * its shader takes the camera colour with the frame's red channel, doubled, as alpha.
 * multiEffectList builds five such instances, each with a different background index.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.CircleFrameTexture;

import java.util.ArrayList;

public class CircleWithBackgroundEffect extends StandardEffect {

	/**
	 * Index into StandardEffect.effects of the effect drawn behind the circle; if it is out of
	 * range, no background is drawn.
	 */
	int effectNo;
	
	CircleWithBackgroundEffect(int e) {
		effectNo = e;
	}
	
	@Override
	boolean needInterFrames() { return true; }

	@Override
	void createShader() {
		// Alpha is twice the frame texture's red value, so a frame red of 0.5 or more already
		// gives full opacity. The identity colorMatrix leaves the colour unchanged.
		shader = Shader.createShader("MultiplyTextures", "MultiplyTextures",
				"\n"
						+ "attribute vec4 position;\n"
						+ "attribute vec2 tcoord;\n"
						+ "attribute vec2 tcoordFrame;\n"
						+ "uniform mat3 textureBaseMatrix;\n"
						+ "uniform mat3 textureEffectMatrix;\n"
						+ "uniform mat4 matrix;\n"
						+ "\n"
						+ "varying vec2 tcoordCameraVarying;\n"
						+ "varying vec2 tcoordFrameVarying;\n"
						+ "                                                                       \n"
						+ "void main()\n"
						+ "{\n"
						+ "    gl_Position = matrix * position;\n"
						+ "    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n"
						+ "    tcoordFrameVarying = tcoordFrame;\n"
						+ "}\n"
						+ "\n",
				"                                                                                                             \n"
						+ "varying mediump vec2 tcoordCameraVarying;\n"
						+ "varying mediump vec2 tcoordFrameVarying;\n"
						+ "uniform samplerExternalOES s_texture;\n"
						+ "uniform sampler2D s_frameTexture;\n"
						+ "uniform mediump mat4 colorMatrix;\n"
						+ "                                                                                                             \n"
						+ "uniform mediump vec3 color;\n"
						+ "                                                                                                             \n"
						+ "void main()\n"
						+ "{\n"
						+ "    mediump vec4 col2 = texture2D(s_frameTexture, tcoordFrameVarying);\n"
						+ "    mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying); //  * colorMatrix;\n"
						+ "    gl_FragColor = vec4(col1.rgb, col2.r*2.) * colorMatrix;\n"
						+ "}\n"
						+ "\n");
	}

	static public StandardEffect[] multiEffectList() {
		return new StandardEffect[] {
				new CircleWithBackgroundEffect(6), 
				new CircleWithBackgroundEffect(14), 
				new CircleWithBackgroundEffect(18), 
				new CircleWithBackgroundEffect(36), 
				new CircleWithBackgroundEffect(63),
		};
	}
	
	static public void multiEffectSetupWithParent(MultiEffect e) {
		// Stops touches from being passed to every child of the parent multi-effect.
		e.allChildrenGetTouches = false;
	}
	
	@Override
	void draw() {
		ArrayList<StandardEffect> effects = StandardEffect.effects;
		if (effects.size() > effectNo) {
			StandardEffect e = effects.get(effectNo);
			// Copies the geometry onto the background effect before it draws, so it renders at
			// this effect's size rather than its own last one.
			e.size = this.size;
			e.stableSize = this.size;
			e.fullSize = this.fullSize;
			e.stableScaleFactor = this.stableScaleFactor;
			e.scaleFactor = this.scaleFactor;
			e.draw();
		}
		loadAttribs();
		// Blending lets the frame alpha show the background around the circle; it is turned off
		// again at the end so later draws are opaque.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, CircleFrameTexture.circleFrameTexture().getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), sourceTextureUnit);
		// The frame is on unit 1, and the camera is on whatever unit the source uses.
		GLES20.glUniform1i(shader.uniformWithName("s_frameTexture"), 1);
		StandardEffect.pfEnableVertexAttribArray(shader.attributeWithName("tcoordFrame"));
		
		float m[] = Mat4f.Identity;
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, m, 0);

		float tcoord[] = new float[8];

		// Half-extents of the overlay are two thirds of the view's, so the rectangle covers the
		// middle two thirds of each axis.
		float scale = maxX * 2f / 3f;
		float yscale = maxY * 2f / 3f;
		// Aspect ratio passed for the camera texture coordinates. For example, a 480×640 size
		// gives 1.333.
		float tscale = size.height / size.width;
		getTextureCoords(tcoord, tscale, -1);
		float v[] = { -scale, yscale, scale, yscale, -scale, -yscale, scale,
				-yscale, };
		loadPositionAndTcoord(v, tcoord);
		float t[] = { 0, 0, 0, 1, 1, 0, 1, 1, };
		// The frame texture always spans its full 0..1 range over the rectangle, separately from
		// the camera coordinates.
		loadVertexFloatAttribBuffer(shader.attributeWithName("tcoordFrame"), 2, 4, t);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

}
