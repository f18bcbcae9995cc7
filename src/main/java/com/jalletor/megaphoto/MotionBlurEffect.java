/*
 * Keeps a running blend of source frames in two render textures that swap roles every frame. draw
 * mixes the new frame into the previous blend offscreen, swaps so blurTexture holds the result,
 * and restores the caller's framebuffer and viewport. It then shows blurTexture unless a second
 * effect is attached. weight sets the new frame's share, and a tap, a flushed history or setup
 * make the next frame replace the history outright.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class MotionBlurEffect extends StandardEffect {
	
	StandardEffect postEffect;
	boolean motionDetector;
	RenderTexture blurTexture;
	float weight;
	boolean tapped;
	Shader renderShader;

	@Override
	void createShader() {
		renderShader = Shader.getSimpleTextureShader();
		shader = Shader.createShader("MotionBlur", "MotionBlur",
				"\n" +
						"attribute vec4 position;\n" +
						"attribute vec2 tcoord;\n" +
						"uniform mat3 textureBaseMatrix;\n" + 
						"uniform mat3 textureEffectMatrix;\n" + 
						"uniform mat4 matrix;\n" +
						"\n" +
						"varying vec2 tcoordVarying;\n" +
						"varying vec2 positionVarying;\n" +
						"varying vec2 blurTcoordVarying;\n" +
						"\n" +
						"void main()\n" +
						"{\n" +
						"    gl_Position = matrix * position;\n" +
						"    positionVarying = position.xy;\n" +
						"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
						"    blurTcoordVarying = tcoord;\n" +
						"}\n" +
						"\n" +
						"",
						"\n" +
						"varying mediump vec2 tcoordVarying;\n" +
						"varying mediump vec2 blurTcoordVarying;\n" +
						"uniform samplerExternalOES s_texture;\n" +
						"uniform sampler2D s_blurTexture;\n" +
						"uniform mediump float weight1;\n" +
						"uniform mediump float weight2;\n" +
						"\n" +
						"void main()\n" +
						"{\n" +
						"    mediump vec4 col1 = texture2D(s_texture,     tcoordVarying);\n" +
						"    mediump vec4 col2 = texture2D(s_blurTexture, blurTcoordVarying);\n" +
						"    gl_FragColor = weight1*col2 + weight2*col1;\n" +
						"}\n" +
						"\n" +
						"");
	}

	/**
	 * Empty hook applied to the offscreen quad's positions just before it is drawn.
	 */
	void adjustPosition(float[] pos) { }

	@Override
	boolean needsMotion() {
		return true;
	}

	@Override
	void draw() {
		blurTexture.setSize(stableSize);
		RenderTexture.scratchRenderTexture.setSize(stableSize);
		RenderTexture.scratchRenderTexture.flushed = false;
		
		float newTcoord[] = { 0,0, 0,1, 1,0, 1,1 };
		
		// rweight is the new frame's share and the history keeps 1 - rweight; at weight .135 a
		// frame still counts .135*.865^n after n more frames. Filler frames add nothing; a tap or
		// flushed history takes the new frame alone.
		float rweight = tapped ? 1 : weight;
		tapped = false;
		if (source().fillerFrame)
			rweight = 0;
		else if (blurTexture.flushed) {
			blurTexture.flushed = false;
			rweight = 1;
		}

		// Saved so the caller's framebuffer and viewport can be restored after the offscreen pass.
		int ifb[] = new int[1];
		int viewport[] = new int[4]; 
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, ifb, 0);

		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
		RenderTexture.scratchRenderTexture.bind();
		loadAttribs();
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Unit 1 holds the previous blend, bound to it just below.
		GLES20.glUniform1i(shader.uniformWithName("s_blurTexture"), 1);
		GLES20.glUniform1f(shader.uniformWithName("weight1"), 1-rweight);
		GLES20.glUniform1f(shader.uniformWithName("weight2"), rweight);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
		float grid[] = { -maxX, -maxY,
				-maxX,  maxY,
				maxX, -maxY,
				maxX,  maxY };
		adjustPosition(grid);
		
		loadPositionAndTcoord(grid, newTcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		// swap buffers
		RenderTexture t2 = RenderTexture.scratchRenderTexture;
		// After the swap blurTexture is the frame just drawn, and the old history becomes the next
		// frame's scratch target.
		RenderTexture.scratchRenderTexture = blurTexture;
		blurTexture = t2;

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ifb[0]);
		GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
				
		// With a second effect attached, nothing is drawn to the screen here.
		if (postEffect != null)
			return;
		
		loadAttribsForShader(renderShader, false);
		
		if (motionDetector) {
			GLES20.glUniform1i(renderShader.uniformWithName("s_texture"), sourceTextureUnit);
			GLES20.glUniform1i(renderShader.uniformWithName("s_blurTexture"), 1);
		} else {
			// Filler frames show the live source; otherwise the blend on unit 1 is shown with an
			// identity base matrix.
			GLES20.glUniform1i(renderShader.uniformWithName("s_texture"), source().fillerFrame ? sourceTextureUnit : 1);
			GLES20.glUniformMatrix3fv(renderShader.uniformWithNameQuiet("textureBaseMatrix"), 1, false,
					Mat3f.Identity, 0);
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blurTexture.getName());
		
		float grid2[] = { -maxX, -maxY,
				maxX, -maxY,
				-maxX,  maxY,
				maxX,  maxY };
		float tcoord[] = new float[8];
		getTextureCoords(tcoord, size.height/size.width, fullSize.height/fullSize.width, 1);
		loadPositionAndTcoord(grid2, tcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	@Override
	void flushCache() {
		blurTexture.flush();
		RenderTexture.scratchRenderTexture.flush();
	}

	@Override
	void rotateBy(float x, float y) {
		// A vertical drag changes the new frame's share, clamped to 0.04..0.25; y=0.25 lowers it
		// by 0.05.
		weight -= y/5;
		if (weight < .04f) weight= .04f;
		if (weight > .25f) weight= .25f;
	}
	@Override
	StandardEffect secondEffect() {
		return postEffect;
	}
	
	@Override
	boolean supportsHighResolution(boolean full) {
		return false;
	}

	@Override
	void setSecondEffect(StandardEffect e) {
		postEffect = e;
	}

	@Override
	void setup() {
		super.setup();
		// Set so the first frame fully replaces the empty history.
		tapped = true;
		weight = .135f;
		blurTexture = RenderTexture.cachedRenderTexture();
		RenderTexture.createScratchRenderTextures();
	}

	@Override
	void tapAtPoint(CGPoint p) {
		tapped = true;
	}

	@Override
	CGSize sizeForLoadingTextureBaseMatrix() {
		return fullSize;
	}
}
