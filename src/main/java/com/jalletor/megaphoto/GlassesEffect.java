package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.TextureFile;

/**
 * Draws a pair of novelty glasses over the camera frame. Each lens is filled by a lens effect
 * where the frame's mask is red; the glasses can be dragged and zoomed, and the frames cycle.
 */
public class GlassesEffect extends StandardEffect {
	CGPoint framesCenter;
	float zoom;
	static final int FRAMES_COUNT = 8;

	static GlassesEffect switchFramesEffect;
	boolean dragging;
	int framesNo;
	GlassesLensEffect lensEffect;

	/**
	 * These are static and shared by every GlassesEffect; they are loaded by the first setup.
	 */
	static Texture frameTextures[], maskTextures[];

	GlassesEffect(GlassesLensEffect lens) {
		lensEffect = lens;
	}

	/**
	 * The switch item comes first, then one item per kind of lens.
	 */
	static public StandardEffect [] multiEffectList() {
		// switchFramesEffect is assigned inside the initialiser, so it is always element 0.
		StandardEffect [] el = {
			switchFramesEffect = new GlassesEffect(new ThreeDGlassesLensEffect()),
			new GlassesEffect(new ColorGlassesLensEffect(new float[] { .05f, .05f, .1f, .85f })),
			new GlassesEffect(new ThreeDGlassesLensEffect()),
			new GlassesEffect(new MagnifyGlassesLensEffect(.5f, .5f)),
			new GlassesEffect(new SpiralGlassesLensEffect()),
			new GlassesEffect(new CirclesGlassesLensEffect()),
			new GlassesEffect(new StaticGlassesLensEffect()),
			new GlassesEffect(new ColorGlassesLensEffect(new float[] { 1, .4f, .7f, .5f })),
		};
		// The switch entry holds the next frame to show.
		switchFramesEffect.framesNo = 1;
		return el;
	}

	/**
	 * The switch item changes the current frame and is never selected; any other item takes over
	 * the current frame, position and size.
	 */
	static public boolean multiEffectSelected(StandardEffect e, int index, MultiEffect m) {
		GlassesEffect me = (GlassesEffect) m.currentEffect;
		if (e == switchFramesEffect) {
			me.framesNo = switchFramesEffect.framesNo;
			// The current frame starts at 0 and the switch holds 1, so repeated presses show
			// frames 1 through 7, then 0, and so on.
			switchFramesEffect.framesNo = (switchFramesEffect.framesNo+1) % FRAMES_COUNT;
			// Returning false leaves the current effect in place.
			return false;
		}
		GlassesEffect ge = (GlassesEffect) e;
		ge.framesNo = me.framesNo;
		ge.zoom = me.zoom;
		ge.framesCenter = me.framesCenter;
		return true;
	}

	static public void multiEffectSetupWithParent(MultiEffect m) {
		// Index 0 is the switch item, so the first real lens is at index 1.
		m.currentEffect = m.effects.get(1);
		m.leftSideCount = 1;
	}

	void dragDone(float dx, float dy) {
		dragging = false;
	}

	void dragToPoint(CGPoint pt) {
		if (!dragging)
			return;
		framesCenter = pt;
	}

	@Override
	void draw() {
		// framesNo must be in 0..FRAMES_COUNT-1, and setup must already have filled the static
		// arrays.
		Texture tt = frameTextures[framesNo];
		Texture mask = maskTextures[framesNo];
		super.draw();
		// Until the frame image loads, only the plain picture is drawn.
		if (!tt.loaded())
			return;
		// the frame covers zoom either side of its centre, and each half holds one lens
		float yz = tt.aspectRatio * zoom;
		CGRect frameRect = CGRect.Make(framesCenter.x-zoom, framesCenter.y-yz, zoom*2, yz*2);
		float tc[] = new float[8];
		getTextureCoords(tc, size.height/size.width, 1);
		// These are texture units per position unit, so a position offset from -maxX maps into the
		// view's texture rect.
		float tw = (tc[6]-tc[0])/(maxX*2), th = (tc[7]-tc[1])/(maxY*2);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Lenses are drawn only once the mask has loaded. Lens 0 is the left half of the frame and
		// lens 1 the right, each using its half of the mask.
		for (int i = 0; i != (mask.loaded() ? 2 : 0); i++) {
			GlassesLensEffect.Lens lens = new GlassesLensEffect.Lens();
			lens.lensNo = i;
			lens.frameRect = frameRect;
			lens.lensRect = CGRect.Make(frameRect.origin.x+zoom*i, frameRect.origin.y, zoom, yz*2);
			lens.center = CGRect.GetCenter(lens.lensRect);
			lens.lensMaskTextureRect = CGRect.Make(.5f*i, 0, .5f, 1);
			// the part of the image under the lens, in the view's texture coordinates
			lens.textureRect = CGRect.Make(tc[0]+(lens.lensRect.origin.x+maxX)*tw, tc[1]+(lens.lensRect.origin.y+maxY)*th,
					zoom*tw, yz*2*th);
			lens.textureCenter = CGRect.GetCenter(lens.textureRect);
			// Each lens gets its own copy of the matrix.
			System.arraycopy(mvpMatrix, 0, lens.matrix, 0, 16);
			lens.lensTexture = mask.getName();
			lensEffect.drawLens(lens);
		}

		// the frame is a plain 2D texture, so the non-camera variant of the shader draws it
		loadAttribsForShader(shader, false);
		// The frame image is sampled from unit 1, where it is bound below.
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tt.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		float r[] = new float[8];
		r[0] = r[2] = CGRect.GetMinX(frameRect);
		r[4] = r[6] = CGRect.GetMaxX(frameRect);
		// The top edge takes v = 0, since the image is uploaded top row first.
		r[1] = r[5] = CGRect.GetMaxY(frameRect);
		r[3] = r[7] = CGRect.GetMinY(frameRect);
		GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		float [] tcf = {
			0, 0,
			0, 1,
			1, 0,
			1, 1
		};
		loadPositionAndTcoord(r, tcf);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	String directions() {
		return NSLocalizedString("For more glasses effects, try the glasses app.",
				AppResources.string.for_more_glasses_effects__try_the_nmega_photo_glasses_app_);
	}

	@Override
	void rotateBy(float x, float y) {
		zoom *= (float) Math.exp(y);
		// The clamp keeps the half-width in 1/8..10.
		if (zoom < 1/8.f) zoom = 1/8.f;
		if (zoom > 10) zoom = 10;
	}

	@Override
	void setup() {
		super.setup();
		framesNo = 0;
		zoom = .8f;
		framesCenter = CGPoint.Make(0, .2f);
		lensEffect.glasses = this;
		lensEffect.setup();
		if (frameTextures == null) {
			frameTextures = new Texture[FRAMES_COUNT];
			maskTextures = new Texture[FRAMES_COUNT];
			for (int i = 0; i != FRAMES_COUNT; i++) {
				frameTextures[i] = TextureFile.cachedTextureFile("frame" + (i+1) + ".png");
				maskTextures[i] = TextureFile.cachedTextureFile("frame" + (i+1) + "mask.png");
			}
		}
	}

	@Override
	void tapAtPoint(CGPoint pt) {
		// The hit area is a square reaching zoom from the centre on both axes, whatever the
		// frame's height. Only a tap inside it starts a drag.
		dragging = pt.x >= framesCenter.x-zoom && pt.x <= framesCenter.x+zoom &&
			pt.y >= framesCenter.y-zoom && pt.y <= framesCenter.y+zoom;
	}
}
