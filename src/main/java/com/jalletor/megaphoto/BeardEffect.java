/*
 * Draws one of seven beard images as a textured quad over the frame the parent effect renders. A
 * multi-effect built from this class has two entries: one cycles to the next image and the other
 * is the base effect that is shown. A tap inside the image starts a drag that moves it, clamped
 * horizontally to the screen, and vertical rotate gestures scale it between 1/8 and 10. Textures
 * are loaded in multiEffectSetupWithParent, and the overlay is skipped until the current one is
 * loaded.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

public class BeardEffect extends StandardEffect {
	CGPoint framesCenter;
	float zoom;
	static final int FRAMES_COUNT = 7;
	
	static BeardEffect baseEffect;
	static BeardEffect switchFramesEffect;
	boolean dragging;
	int framesNo;

	static Texture frameTextures[];

	static final String TAG = "BeardEffect";

	/**
	 * Default half width and vertical centre for each image, indexed by framesNo.
	 */
	static float zooms[] = { .8f, .8f, .8f, .5f, .87f, .474f, .820f };
	static float ys[] = { -0.809375f, -0.09062497f, -0.25312504f, -0.8375f, -0.47500005f, -0.529f, -0.276f };
	
	static public StandardEffect [] multiEffectList() {
		StandardEffect [] el = new StandardEffect [2];
		el[0] = (switchFramesEffect = new BeardEffect());
		el[1] = (baseEffect = new BeardEffect());
		switchFramesEffect.framesNo = 1;
		return el;
	}
	/**
	 * switchFramesEffect.framesNo holds the image to show next; it is copied to the current effect
	 * and then advanced modulo 7, so starting from 1, successive picks show images 1, 2, ... 6, 0,
	 * 1.
	 */
	static public boolean multiEffectSelected(StandardEffect e, int index, MultiEffect m) {
		BeardEffect me = (BeardEffect) m.currentEffect;
		if (e == switchFramesEffect) {
			me.framesNo = switchFramesEffect.framesNo;
			switchFramesEffect.framesNo = (switchFramesEffect.framesNo+1) % FRAMES_COUNT;
			me.zoom = zooms[me.framesNo];
			me.framesCenter = CGPoint.Make(0, ys[me.framesNo]);
		}
		return false;
	}
	static public void multiEffectSetupWithParent(MultiEffect m) {
		m.currentEffect = baseEffect;
		m.leftSideCount = 1;
		m.setEffect(baseEffect, true);
		// Loads image files numbered from 1, so framesNo 0 uses the first file.
		frameTextures = new Texture[FRAMES_COUNT];
		for (int i = 0; i != FRAMES_COUNT; i++) {
			frameTextures[i] =
				TextureFile.cachedTextureFile("beard" + (i+1) + ".png");
		}
		
	}
	void dragDone(float dx, float dy) {
		dragging = false;
	}
	void dragToPoint(CGPoint pt) {
		if (!dragging) {
			return;
		}
		// Keeps the centre within [-maxX+zoom, maxX-zoom] so the image's side edges stay on
		// screen; for example, with maxX 1 and zoom 0.5, a point at x 0.8 becomes 0.5. Only x is
		// clamped, and pt itself is changed and kept.
		if (pt.x-zoom < -maxX) {
			pt.x = -maxX + zoom;
		}
		if (pt.x + zoom > maxX) {
			pt.x = maxX - zoom;
		}
		framesCenter = pt;
	}
	
	@Override
	void draw() {
		Texture tt = frameTextures[framesNo];
		super.draw();
		if (!tt.loaded()) {
			return;
		}
		Shader shader = this.shader;
		loadAttribs();
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// The overlay samples texture unit 1.
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tt.getName());
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		float []r = new float[8];
		// The quad's half height is the texture's aspect ratio times the half width zoom, so the
		// image keeps its proportions.
		float yz = tt.aspectRatio * zoom;
		r[0] = r[2] = framesCenter.x-zoom;
		r[4] = r[6] = framesCenter.x+zoom;
		r[1] = r[5] = framesCenter.y+yz;
		r[3] = r[7] = framesCenter.y-yz;
		
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		// The strip's vertices run left-top, left-bottom, right-top, right-bottom, with texture
		// coordinate (0,0) on the vertex with the larger y.
		float [] tc = {
			0, 0,
			0, 1,
			1, 0,
			1, 1
		};
		loadPositionAndTcoord(r, tc);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	@Override
	void rotateBy(float x, float y) {
		// Exponential scaling makes equal gestures change the size by equal ratios; a y of 0.1
		// grows zoom by about 10.5 percent.
		zoom *= (float) Math.exp(y);
		if (zoom < 1/8.f) zoom = 1/8.f;
		if (zoom > 10) zoom = 10;
	}
	
	@Override
	void setup() {
		super.setup();
		framesNo = 5;
		zoom = zooms[framesNo];
		framesCenter = CGPoint.Make(0, ys[framesNo]);
	}
	
	@Override
	void tapAtPoint(CGPoint pt) {
		// The hit test uses a square of half side zoom around the centre.
		if (pt.x < framesCenter.x-zoom || pt.x > framesCenter.x+zoom ||
			pt.y < framesCenter.y-zoom || pt.y > framesCenter.y+zoom) {
			dragging = false;
		} else {
			dragging = true;
		}
	}
}
