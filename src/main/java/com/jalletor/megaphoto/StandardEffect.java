/*
 * Base class for GLES 2.0 image effects: it holds the drawing size, shader, transform matrices and
 * modifiers, and runs a fixed rendering pipeline. process fills in default mods and calls
 * processEmbedded, which may first draw a second effect into a scratch texture. processEmbedded
 * hands off to processBlur, then processAdjustments, then processBackgroundVignette, which finally
 * calls draw. Each stage that needs an intermediate result renders into a scratch RenderTexture,
 * binds it on texture unit 3 and points the next effect's sourceTextureUnit at it. Static state is
 * shared by every instance: the effect registries, zoom centre and size, sphere geometry, and one
 * reusable vertex buffer per attribute location. loadAttribs or loadAttribsForShader must run
 * before any draw helper, because they bind the program and set maxX/maxY and the matrix uniforms.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalletor.megaphoto.texture.RenderTexture;
import com.jalletor.megaphoto.texture.Texture;
import com.jalletor.megaphoto.texture.ThumbnailTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Subclasses override hooks such as draw, zoomable, embeddable or defaultBackground. The pipeline
 * methods call back into these hooks.
 */
public class StandardEffect {
	/**
	 * The constructor points all three sizes at one 1x1 CGSize object. copySizeFrom and
	 * doPostEffect later overwrite them from another effect.
	 */
	public CGSize stableSize, fullSize, size;
	public CGSize getStableSize() {
		return stableSize;
	}

	public void setStableSize(CGSize stableSize) {
		this.stableSize = stableSize;
	}

	public CGSize getFullSize() {
		return fullSize;
	}

	public void setFullSize(CGSize fullSize) {
		this.fullSize = fullSize;
	}

	public CGSize getSize() {
		return size;
	}

	public void setSize(CGSize size) {
		this.size = size;
	}

	/**
	 * sizeInPixels multiplies size by scaleFactor. The embedded-effect path forces both scale
	 * factors to 1.
	 */
	float stableScaleFactor, scaleFactor;
	public float getStableScaleFactor() {
		return stableScaleFactor;
	}

	public void setStableScaleFactor(float stableScaleFactor) {
		this.stableScaleFactor = stableScaleFactor;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	static final String TAG = "StandardEffect";
	static final float M_PI = (float) Math.PI;
	static final float M_PI_2 = (float) (Math.PI/2);
	
	// what the effect can do
	static final int EF_COLOR = 1;
	/**
	 * Capability bits, each a distinct power of two, so an effect's flags field is their bitwise
	 * OR. isCompatibleWith tests pairs of these sets. EF_FADEADJUST is 1 << 19, which is 524288.
	 */
	static final int EF_DISTORT = 2;
	static final int EF_GAME = 4;
	static final int EF_SCALE = 16;
	static final int EF_PATTERN = 8;
	static final int EF_3D = 32;
	static final int EF_DATA = 64;

	static final int EF_NOPRE = 256; // no pre-draw
	static final int EF_PICTURE = 512; // needs picture
	static final int EF_EDGE = 1024; // edge detect
	static final int EF_GLASSES = 2048;
	static final int EF_SNAPSHOTS = 4096; // may include snapshots
	static final int EF_REVSCALE = 8192; // scale is reversed
	static final int EF_HIDDEN = 262144; // hidden
	static final int EF_INTERACTIVE = 16384; // requires touch
	static final int EF_NOFRAME = 32768; // no frame
	static final int EF_BACKGROUND = 65536; // background available
	static final int EF_SPEEDADJUST = 131072;
	static final int EF_ZOOMADJUST = 1048576;
	static final int EF_MUSTINTERACT = 128; // must interact with effect
	static final int EF_POSTEFFECT = 2097152;
	static final int EF_FADEADJUST = 1 << 19;
	
	/**
	 * Filled lazily by addEffect. Index 0 always holds a plain StandardEffect that is created and
	 * set up on the first registration.
	 */
	static ArrayList<StandardEffect> effects;
	static ArrayList<StandardEffect> embeddableShaders;
	static Random randomGenerator;
	
	/**
	 * preEffect is set only through setSecondEffect. parentEffect starts as this, so needsDepth
	 * and the preEffect checks in selectTextureForShader refer to this object unless another
	 * effect overwrites the field.
	 */
	StandardEffect preEffect, parentEffect;
	
	Shader shader;
	/**
	 * mvpMatrix is a 4x4 column-major matrix, as android.opengl.Matrix uses. textureBaseMatrix is
	 * replaced on every loadAttribs. textureEffectMatrix gets a unit diagonal in setup and holds
	 * the zoom scale and offset.
	 */
	float mvpMatrix[] = new float[16];
	float textureBaseMatrix[] = new float[9];
	float textureEffectMatrix[] = new float[9];
	/**
	 * Unit 0 means the main source, whose orientation matrix is loaded in loadAttribs. Any other
	 * unit holds an upright texture from an earlier pass, usually unit 3, and is sampled with an
	 * identity base matrix.
	 */
	public int sourceTextureUnit;

	float textureAverage;

	/**
	 * Recomputed in loadAttribsForShader so the shorter side spans ±1. For a 100x200 size, maxX =
	 * 1 and maxY = 2. For 200x100, the ratio 0.5 is below 1, so maxX = 2 and maxY = 1.
	 */
	float maxX, maxY; // for correcting aspect ratio
	static final int ANGLE_COUNT = 16, RADIUS_COUNT = 16;
	int flags;
	/**
	 * The string overload returns its first argument unchanged. The int overload looks the id up
	 * in the resources of PhotoBoothView.theView's activity.
	 */
	String NSLocalizedString(String s, String c) { return s; }
	String NSLocalizedString(String s, int id) {
		return PhotoBoothView.theView.activity.getResources().getString(id);
	}
	/**
	 * Stays null until process or setEffectMods assigns it. process substitutes
	 * EffectMods.nullEffectMods() so later stages can dereference it.
	 */
	EffectMods effectMods;

	/**
	 * dt and t are written only by advanceTime. timeFrame records the last frame already advanced,
	 * so the same frame never adds to t twice.
	 */
	public float dt;
	public float t;
	int tapCount;
	static long embeddableTimeFrame;
	/**
	 * A 20x20 render target, created on the first readTextureRect call and kept for reuse.
	 */
	static RenderTexture tinyTexture;

	long timeFrame;
	ArrayList<Attribute> attributeChoices;
	HashMap<String, Attribute> attributes;
	String attributeName;
	/**
	 * Number of floats per vertex position, 2 by default. drawVertices swaps it temporarily and
	 * restores it after drawing.
	 */
	protected int posDimension;
	/**
	 * Set on parentEffect by enableDepthTest. processAdjustments reads it to ask for a scratch
	 * texture with a depth buffer.
	 */
	boolean needsDepth;
	boolean isPro;
	boolean sketch;
	
	/**
	 * The first construction creates the static attribBuffers list. The first instance whose exact
	 * class is StandardEffect becomes plainEffect; subclass instances never do.
	 */
	public StandardEffect() {
		size = new CGSize(1, 1);
		fullSize = size;
		stableSize = size;
		if (attribBuffers == null)
			attribBuffers = new ArrayList<FloatBuffer>(2);
		posDimension = 2;
		stableScaleFactor = scaleFactor = 1;		
		zoomCenter = CGPoint.Zero();
		zoomDragPoint = CGPoint.Zero();
		if (getClass() == StandardEffect.class && plainEffect == null)
			plainEffect = this;
		parentEffect = this;
	}
	
	/**
	 * The first call seeds the list with a ready-to-draw plain effect before appending this one.
	 * Adding the same effect twice is not prevented.
	 */
	void addEffect() {
		if (effects == null) {
			effects = new ArrayList<StandardEffect>();
			StandardEffect plain = new StandardEffect();
			plain.setup();
			plain.createShader();
			effects.add(plain);
		}
		effects.add(this);
	}
	
	/**
	 * The base embeddable() returns false, so only subclasses that override it get registered. As
	 * with addEffect, a plain effect is placed at index 0 on first use.
	 */
	void addEmbeddable() {
		if (!embeddable())
			return;
		if (embeddableShaders == null) {
			embeddableShaders = new ArrayList<StandardEffect>();
			StandardEffect plain = new StandardEffect();
			plain.setup();
			plain.createShader();
			embeddableShaders.add(plain);
		}
		embeddableShaders.add(this);
	}
	
	void createShader() {
		shader = Shader.getSimpleTextureShader();
	}
	
	// process effect
	public void process(ProcessOptions procopt) {
		if (effectMods == null)
			effectMods = EffectMods.nullEffectMods();
		processEmbedded(procopt);
	}

	// process first or second effect
	public void processEmbedded(ProcessOptions procopt) {
		StandardEffect embed = effectMods.getSecondEffect();
		boolean embedded = embed != null && procopt.embedPreEffect;
		// post effects don't embed a second effect
		if ((flags & EF_POSTEFFECT) != 0)
			embed = null;
		if (embed == null || embedded == false) {
			processBlur(procopt);
			if (procopt.embedPreEffect)
				drawStickers();
		} else {
			// draw the second effect into a scratch texture, then process this effect using it as source
			RenderTexture tex = RenderTexture.getScratchRenderTexture(getRenderTargetSize(), 4, false);
			tex.saveAndBind();
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			embed.setFullSize(fullSize);
			embed.setStableSize(tex.getSize());
			embed.setSize(tex.getSize());
			embed.setScaleFactor(1);
			embed.setStableScaleFactor(1);
			embed.setFullScreen(true);
			embed.setTapCount(0);
			embed.setSourceTextureUnit(sourceTextureUnit);
			embed.draw();
			tex.restore();
			// The result is bound on unit 3, and sourceTextureUnit is swapped only for the
			// processBlur call so later draws read from the original unit again. The scratch
			// texture is released only after processBlur has finished sampling it.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getName());
			int oldTu = sourceTextureUnit;
			sourceTextureUnit = 3;
			processBlur(procopt);
			sourceTextureUnit = oldTu;
			RenderTexture.releaseScratchRenderTexture(tex);
			drawStickers();
		}
	}
	
	public void processBlur(ProcessOptions procopt) {
		// The caller's applyBlur value is replaced here by whether the mods request any blur type.
		procopt.applyBlur = effectMods.getBlurType() != EffectMods.BlurType.BT_NONE;
		if (procopt.applyBlur == false) {
			// no blur: just continue with rest of processing
			processAdjustments(procopt);
			return;
		}

		// first draw to texture for blurring
		RenderTexture tex = RenderTexture.getScratchRenderTexture(getRenderTargetSize(), 4, false);
		tex.saveAndBind();
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		processAdjustments(procopt);
		tex.restore();
		
		// then set up and run gaussian blur.
		GaussianBlurEffect blurEffect = effectMods.getBlurEffect();
		// When a blur type is set but no blur effect is supplied, the scratch rendering is dropped
		// and the pipeline runs again straight into the current target.
		if (blurEffect == null) {
			RenderTexture.releaseScratchRenderTexture(tex);
			processAdjustments(procopt);
			return;
		}
		blurEffect.copySizeFrom(this);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getName());
		blurEffect.setSourceTextureUnit(3);
		blurEffect.setEffectMods(effectMods);
		blurEffect.draw();

		RenderTexture.releaseScratchRenderTexture(tex);
	}

	/**
	 * Decides whether a colour-map pass is needed and either runs it through PlainColorMapEffect
	 * or draws this effect directly. applyAdjustments stays true unless neither the global mods
	 * nor this effect's mods need a colour map.
	 */
	public void processAdjustments(ProcessOptions procopt) {
		// adjustments are applied unless no color map is needed
		procopt.applyAdjustments = true;
		EffectMods mods = effectMods;
		boolean needsAdjust = SourceHandler.theHandler().getGlobalMods().needsColorMap();
		if (needsAdjust == false && (mods == null || mods.needsColorMap() == false))
			procopt.applyAdjustments = false;
		// Effects whose real effect is a ColorMapEffect skip the extra pass and draw directly
		// through the else branch.
		if (procopt.applyAdjustments && realEffect() instanceof ColorMapEffect == false) {
			// clear the surface
			RenderTexture tex = RenderTexture.getScratchRenderTexture(getRenderTargetSize(), 4, parentEffect.needsDepth);
			tex.saveAndBind();
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			processBackgroundVignette(procopt);
			tex.restore();
			
			// Apply the colour mods
			
			StandardEffect ef = PlainColorMapEffect.getPlainColorMapEffect();
			ef.setEffectMods(mods);
			ef.copySizeFrom(this);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getName());
			ef.setSourceTextureUnit(3);
			// Only applyAdjustments is set. drawBackground and embedPreEffect stay false, so this
			// pass draws no background and no stickers again.
			ProcessOptions po = new ProcessOptions().withAdjustments();
			ef.process(po);
						
			RenderTexture.releaseScratchRenderTexture(tex);
		} else {
			realEffect().setEffectMods(mods);
			
			// set blending if a background is available, in case there's transparency
			if (mods.getBackground() != null || realEffect().defaultBackground() != null) {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			
			// actually process effect
			processBackgroundVignette(procopt);
			GLES20.glDisable(GLES20.GL_BLEND);
		}
	}
	
	// draw background and vignette
	public void processBackgroundVignette(ProcessOptions procopt) {
		EffectMods mods = effectMods;
		
		// background
		if (procopt.drawBackground) {
			StandardEffect bg = defaultBackground();
			if (mods.getBackground() != null)
				bg = mods.getBackground();
			if (bg == null)
				bg = Background.blackBackground();
			if (bg != null) {
				bg.backgroundMenu = false;
				bg.setSize(size);
				bg.setEffectMods(mods);
				bg.advanceTime(dt, timeFrame);
				bg.draw();
			}
		}
		
		// actually process effect
		draw();
		
		// vignette frame effect
		if (Math.abs(mods.getVignetteValue()) < 0.2)
			return;
		StandardEffect vignette = null;
		// The loop does not stop at the first match, so the last VignetteFrame in frameList is
		// used.
		for (Frame f : Frame.frameList()) {
			if (f.getClass() == VignetteFrame.class)
				vignette = (VignetteFrame) f;
		}
		// won't get called if no vignette
		if (vignette != null) {
			VignetteFrame vf = (VignetteFrame) vignette;
			vf.setVignette(mods.getVignetteValue());
			vf.copySizeFrom(this);
			vf.draw();
		}
	}
	
	// copy size but not mvpMatrix
	void copySizeFrom(StandardEffect e) {
		size = e.size; fullSize = e.size;
		stableSize = e.size;
		stableScaleFactor = e.stableScaleFactor; 
		scaleFactor = e.scaleFactor;
		fullScreen = e.fullScreen;
		scene = e.scene;
	}
	
	/**
	 * Every flag starts false. The with* methods set one flag and return this so they chain, for
	 * example new ProcessOptions().withBackground().withEmbed().
	 */
	public static class ProcessOptions  {
		public boolean drawBackground;
		public boolean applyBlur;
		public boolean applyAdjustments;
		public boolean embedPreEffect;
		
		public ProcessOptions() {
			drawBackground = applyBlur = applyAdjustments = embedPreEffect = false;
		}
		
		public ProcessOptions withBackground() {
			drawBackground = true;
			return this;
		}
		
		public ProcessOptions withBlur() {
			applyBlur = true;
			return this;
		}

		public ProcessOptions withAdjustments() {
			applyAdjustments = true;
			return this;
		}

		public ProcessOptions withEmbed() {
			embedPreEffect = true;
			return this;
		}
	}

	/**
	 * loadAttribs must come first: it binds the program and sets maxX/maxY and the matrices that
	 * standardDraw's quad relies on.
	 */
	void draw() {
		loadAttribs();
		standardDraw();
	}
	
	// draw a post effect using the given texture as its source (or the camera if null)
	void doPostEffect(StandardEffect post, Texture tex) {
		post.fullSize = fullSize;
		post.stableSize = stableSize;
		post.size = size;
		post.scaleFactor = scaleFactor;
		post.stableScaleFactor = stableScaleFactor;
		post.fullScreen = fullScreen;
		post.tapCount = 0;
		if (tex != null) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex.getName());
			post.sourceTextureUnit = 3;
		} else
			post.sourceTextureUnit = 0;
		post.draw();
	}
	
	public boolean canInteract() {
		return fullScreen && !viewOnly;
	}
	
	/**
	 * Returns whether e may be combined with this effect, where e is the candidate second effect.
	 * For example, this with EF_COLOR and e with EF_DISTORT passes every rule and returns true,
	 * provided e is not this. A this with EF_DISTORT and an e with EF_PATTERN returns false at the
	 * second rule.
	 */
	boolean isCompatibleWith(StandardEffect e) {
		int fl1 = flags, fl2 = e.flags;
		if (e.disabled())
			return false;
		if ((fl1 & (EF_COLOR|EF_PICTURE)) != 0 && (fl2 & (EF_COLOR|EF_EDGE)) != 0)
			return false;
		if ((fl1 & EF_DISTORT) != 0 && (fl2 & (EF_DISTORT|EF_PATTERN|EF_EDGE)) != 0)
			return false;
		if ((fl1 & EF_GLASSES) != 0 && (fl2 & (EF_DISTORT|EF_SCALE|EF_3D|EF_PICTURE|EF_REVSCALE)) != 0)
			return false;
		// A candidate carrying EF_GLASSES is always rejected, whatever flags this effect has.
		if ((fl2 & EF_GLASSES) != 0)
			return false;
		if ((fl1 & (EF_PATTERN|EF_SCALE|EF_3D|EF_EDGE)) != 0 && (fl2 & (EF_PATTERN|EF_EDGE)) != 0)
			return false;
		if ((fl1 & EF_3D) != 0 && (fl2 & EF_3D) != 0)
			return false;
		if ((fl1 & EF_SNAPSHOTS) != 0 && (fl2 & (EF_DISTORT|EF_SCALE|EF_3D|EF_PICTURE|EF_GLASSES|EF_REVSCALE)) != 0)
			return false;
		// Candidates that are games, 3D, require interaction or forbid pre-draw can never act as
		// the second effect.
		if ((fl2 & (EF_GAME|EF_3D|EF_MUSTINTERACT|EF_NOPRE)) != 0)
			return false;
		return e != this;
	}

	/**
	 * True only for effects that override needsMotion to return true while the main source reports
	 * no motion.
	 */
	boolean disabled() {
		return needsMotion() && !(SourceHandler.theHandler().mainSource.hasMotion());
	}

	/**
	 * Iteration runs under the list's monitor, so any other code changing the list under the same
	 * lock cannot alter it mid-loop. Each sticker's class draws it relative to this effect.
	 */
	void drawStickers() {
		List<Sticker> st = effectMods.getStickers();
		synchronized (st) {
			for (Sticker s : st) {
				s.stickerClass.drawSticker(s, this);
			}
		}
	}

	
	/**
	 * Uploads mvpMatrix, not mvpMatrixRef, to the current program. The two are the same array
	 * except during drawVertices.
	 */
	void reloadMvpMatrix() {
		GLES20.glUniformMatrix4fv(shader.uniformWithNameQuiet("matrix"), 1, false, mvpMatrix, 0);
	}
	
	// for drawing other vertex arrays with this effect
	void drawVertices(float v[], int pdimension, float tcoords[], int mode, int vcount, StandardEffect base) {
		if (base == null)
			return;
		size = base.size;
		drawVertices(v, pdimension, tcoords, mode, vcount, base.mvpMatrix);
	}
	
	void drawVertices(float v[], int pdimension, float tcoords[], int mode, int vcount, float avmpm[], StandardEffect base) {
		if (base == null)
			return;
		size = base.size;
		drawVertices(v, pdimension, tcoords, mode, vcount, avmpm);
	}
	
	/**
	 * mvpMatrixRef points at the caller's matrix so loadAttribs uploads it as "matrix", and
	 * posDimension is swapped so positions are read with pdimension components. Both are restored
	 * after glDrawArrays.
	 */
	void drawVertices(float v[], int pdimension, float tcoords[], int mode, int vcount, float avmpm[]) {
		mvpMatrixRef = avmpm;
		loadAttribs();
		int pdo = posDimension;
		posDimension = pdimension;
		loadPositionAndTcoord(v, tcoords);
		GLES20.glDrawArrays(mode, 0, vcount);
		mvpMatrixRef = mvpMatrix;
		posDimension = pdo;
	}
	
	// draw the texture as a grid of triangle strips
	void drawWithGrid(int gridSize) {
		loadAttribs();
		float tcoords[] = new float[gridSize*4];
		float tc[] = new float[8];
		getTextureCoords(tc, size.height/size.width, 1);
		float tx0 = tc[0], ty0 = tc[1];
		// tc[0..1] and tc[6..7] are the first and last corners in strip order, so tw and th span
		// the full texture rectangle.
		float tw = tc[6]-tx0, th = tc[7]-ty0;
		float pos[] = new float[gridSize*4];
		for (int j = 0; j != gridSize-1; j++) {
			for (int i = 0; i != gridSize; i++) {
				int i4 = i*4;
				float g = gridSize-1;
				tcoords[i4] = i/g*tw+tx0;
				tcoords[i4+1] = j/g*th+ty0;
				tcoords[i4+2] = tcoords[i4];
				tcoords[i4+3] = (j+1f)/g*th+ty0;
				pos[i4] = -maxX+maxX*2*i/g;
				pos[i4+1] = -maxY+maxY*2*j/g;
				pos[i4+2] = pos[i4];
				pos[i4+3] = -maxY+maxY*2*(j+1)/g;
			}
			loadPositionAndTcoord(pos, tcoords);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, gridSize*2);
		}
	}
	
	
	/**
	 * mvpMatrixRef is the matrix actually uploaded as "matrix". The attribute locations come from
	 * the last loadAttribsForShader and are -1 when the shader lacks that input.
	 */
	float mvpMatrixRef[];
	int attrib_position, attrib_tcoord;
	/**
	 * Rebuilds textureBaseMatrix on every call. For the main source it is the source's matrix
	 * turned by the global large rotation in quarter turns. Other units get identity.
	 */
	void loadAttribs() {
		textureBaseMatrix = new float[9];
		if (sourceTextureUnit == 0) {
			int rot = SourceHandler.theHandler().getGlobalMods().getLargeRotation();
			if (rot == 0)
				source().loadMatrix(textureBaseMatrix, sizeForLoadingTextureBaseMatrix());
			else {
				float origmat[] = new float[9];
				for (int I = 0; I  < 9; I++) origmat[I] = 0;
				CGSize rs = sizeForLoadingTextureBaseMatrix();
				// For a 90° or 270° turn, width and height are swapped before loading, so the
				// source matrix matches the turned aspect.
				if (rot != 2)
					rs = CGSize.Make(rs.height, rs.width);
				source().loadMatrix(origmat, rs);
				float smats[] = null;
				if (rot == 1) {
					// 90 degree rotation
					smats = new float[] {
							0,1,0,
							-1,0,0,
							1,0,1
					};
				} else if (rot == 2) {
					// 180 degree rotation
					smats = new float[] {
							-1,0,0,
							0,-1,0,
							1,1,1
					};
				} else {
					// 270 degree rotation
					smats = new float[] {
							0,-1,0,
							1,0,0,
							0,1,1
					};
				}
				// Read as column-major, the 90° matrix maps (u,v) to (1-v, u), the 180° one to
				// (1-u, 1-v), and the 270° one to (v, 1-u).
				Mat3f.MultiplyMat3f(origmat, smats, textureBaseMatrix);
			}
			textureAverage = source().average;
		} else {
			Mat3f.LoadIdentity(textureBaseMatrix);
			textureAverage = source().average;
		}
		
		// The texture scale is zoomSize and the offset keeps zoomCenter in place. With zoomCenter
		// (0,0), maxX = 1 and zoomSize 0.5: mx = 0.5 and tOffsetX = 0.5. Later the translation
		// becomes 0.25, so u maps to 0.5u + 0.25, the middle half.
		if (zoomable()) {
			// scale texture by zoom size
			textureEffectMatrix[0] = zoomSize;
			textureEffectMatrix[4] = zoomSize;
			// maxX is 0 until the first loadAttribsForShader. Setting 1 here keeps the divisions
			// below finite.
			if (maxX == 0) { // avoid dividing by zero before the first draw
				maxX = maxY = 1;
			}
			float mx = (zoomCenter.x / maxX + 1) * .5f;
			float my = (zoomCenter.y / maxY + 1) * .5f;
			tOffsetX = mx*(1-zoomSize)/zoomSize;
			tOffsetY = my*(1-zoomSize)/zoomSize;
		}
		// maxX/maxY are recomputed inside this call, so the zoom offsets above used the values
		// from the previous draw.
		loadAttribsForShader(shader);
	}
	
	/**
	 * Maps texture coordinates so u becomes 0.5 + (u-0.5)/maxX and v becomes 0.5 -
	 * yFlip*(v-0.5)/maxY. With maxX = 2, u = 1 maps to 0.75.
	 */
	void loadPointTextureMatrixForShader(Shader s) {
		// compute matrix used for point-based distort effects
		
		float pointMaxX = 1/maxX, pointMaxY = 1/maxY;
		float yf = source().yFlip;
		float pmat[] = new float[] {
				pointMaxX, 0, 0,
				0, -pointMaxY*yf, 0,
				.5f-pointMaxX/2, pointMaxY/2*yf+.5f, 1
				};
		GLES20.glUniformMatrix3fv(s.uniformWithName("textureMatrix"), 1, false, pmat, 0);
	}
	
	/**
	 * Same form as the overload above, with scale1 = 2(0.5 - tcoords[0]) and scale2 = -2(0.5 -
	 * tcoords[1]). For tcoords[0] = 0.25, scale1 is 0.5, so u = 1 maps to 0.75.
	 */
	void loadPointTextureMatrixForShader(Shader s, float tcoords[]) {
		// compute matrix from tcoords
		float scale1 = .5f-tcoords[0];
		float scale2 = .5f-tcoords[1];
		scale1 *= 2;
		scale2 *= -2;
		float yf = source().yFlip;
		float pmat[] = new float[] {
				scale1, 0, 0,
				0, -scale2*yf, 0,
				.5f-scale1/2, scale2/2*yf+.5f, 1
				};
		GLES20.glUniformMatrix3fv(s.uniformWithName("textureMatrix"), 1, false, pmat, 0);
	}
	
	void loadDownAndRightPixel() {
		loadDownAndRightPixelForShader(shader);
	}
	
	/**
	 * One-pixel steps, down by 1/height and right by 1/width, are passed through textureBaseMatrix
	 * with z = 0. Translation is ignored and only rotation and scale apply, giving neighbour
	 * offsets in source texture space. A width of 200 gives a step of 0.005 before the transform.
	 */
	void loadDownAndRightPixelForShader(Shader shader) {
		float v1[] = new float[3], v2[] = new float[3],
				down[] = new float[3], right[] = new float[3];
		v1[0] = v1[1] = v1[2] = v2[0] = v2[1] = v2[2] = 0;
		v1[1] = -1/size.height;
		v2[0] = 1/size.width;
		Mat3f.MultiplyVec3f(textureBaseMatrix, v1, down);
		Mat3f.MultiplyVec3f(textureBaseMatrix, v2, right);
		GLES20.glUniform2f(shader.uniformWithNameQuiet("downPixel"), down[0], down[1]);
		GLES20.glUniform2f(shader.uniformWithNameQuiet("rightPixel"), right[0], right[1]);		
	}
	
	/**
	 * Scales x by 0.5/maxX and y by 0.5/maxY, then offsets by 0.5, so screen coordinates in ±maxX
	 * land in 0..1. With maxX = 2, x = 2 gives 1. The product with textureBaseMatrix then applies
	 * the source's orientation.
	 */
	void loadScreenToTextureMatrix() {
		// calculate matrix that converts from normalized screen coordinates to texture coordinates
		float smat1[] = new float[9];
		smat1[0] = smat1[4] = .5f;
		smat1[6] = smat1[7] = .5f;
		smat1[8] = 1;
		smat1[0] = .5f*(1/maxX);
		smat1[4] = .5f*(1/maxY);
		float smat2[] = new float[9];
		Mat3f.MultiplyMat3f(textureBaseMatrix, smat1, smat2);
		GLES20.glUniformMatrix3fv(shader.uniformWithName("screenToTextureMatrix"), 1, false, smat2, 0);
	}


	/**
	 * The vertex count is the array length divided by the component count. Null arrays and missing
	 * attributes (-1) are skipped.
	 */
	void loadPositionAndTcoord(float v[], float tcoords[]) {
		if (attrib_position >= 0 && v != null)
			loadVertexFloatAttribBuffer(attrib_position, posDimension, v.length/posDimension, v);
		if (attrib_tcoord >= 0 && tcoords != null) 
			loadVertexFloatAttribBuffer(attrib_tcoord, 2, tcoords.length/2, tcoords);
	}
	
	/**
	 * Takes the vertex count from len, so the arrays may be longer than the part drawn.
	 */
	void loadPositionAndTcoord(float v[], float tcoords[], int len) {
		if (attrib_position >= 0 && v != null)
			loadVertexFloatAttribBuffer(attrib_position, posDimension, len, v);
		if (attrib_tcoord >= 0 && tcoords != null) 
			loadVertexFloatAttribBuffer(attrib_tcoord, 2, len, tcoords);
	}

	void loadAttribsForShader(Shader s) {
		loadAttribsForShader(s, true);
	}
	
	/**
	 * The program must be bound first, because every uniform call below applies to the current
	 * program. The surface-texture variant is chosen only when si is true, the source has a
	 * surface texture, and unit 0 is being read.
	 */
	void loadAttribsForShader(Shader s, boolean si) {
		s.useProgram(si && source().hasSurfaceTexture() && sourceTextureUnit == 0);
		attrib_position = s.attributeWithName("position");
		attrib_tcoord = s.attributeWithNameQuiet("tcoord");
		if (attrib_position >= 0)
			pfEnableVertexAttribArray(attrib_position);
		if (attrib_tcoord >= 0)
			pfEnableVertexAttribArray(attrib_tcoord);
		GLES20.glUniform1i(s.uniformWithNameQuiet("s_texture"), sourceTextureUnit);
		// maxX/maxY must be set before loadMvpMatrix, which divides by them.
		maxX = 1; maxY = size.height/size.width;
		if (maxY < 1) {
			maxX = 1/maxY; maxY = 1;
		}
		loadMvpMatrix();
		GLES20.glUniformMatrix4fv(s.uniformWithNameQuiet("matrix"), 1, false, mvpMatrixRef, 0);
		GLES20.glUniformMatrix3fv(s.uniformWithNameQuiet("textureBaseMatrix"), 1, false, textureBaseMatrix, 0);
		// translate texture to zoom in on touch point
		textureEffectMatrix[6] = textureEffectMatrix[0]*tOffsetX;
		textureEffectMatrix[7] = textureEffectMatrix[4]*tOffsetY;
		GLES20.glUniformMatrix3fv(s.uniformWithNameQuiet("textureEffectMatrix"), 1, false, textureEffectMatrix, 0);
	}

	// make s sample rt (upright, on unit 1) for the next draw; unit 1 stays active with rt bound
	void readFromRenderTexture(RenderTexture rt, Shader s) {
		// Passing false selects the program for ordinary 2D textures. The identity matrices then
		// replace the source orientation and zoom that this call uploaded.
		loadAttribsForShader(s, false);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rt.getName());
		GLES20.glUniform1i(s.uniformWithName("s_texture"), 1);
		GLES20.glUniformMatrix3fv(s.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		GLES20.glUniformMatrix3fv(s.uniformWithNameQuiet("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
	}
	
	// load matrix for simple shader that just draws same size as view
	void loadMvpMatrix() {
		float yFlip = source().yFlip;
		int fbuf[] = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbuf, 0);
		if (source().destFrameBuffer != fbuf[0])
			yFlip = 1;
		Matrix.setIdentityM(mvpMatrix, 0);
		mvpMatrix[0] = 1/maxX;
		mvpMatrix[5] = 1/maxY*yFlip;
	}
	
	void flipYMatrix() {
		flipYMatrix(mvpMatrix);
	}
	
	// flip the y axis of the matrix if drawing to the source's flipped destination framebuffer
	void flipYMatrix(float mat[]) {
		if (source().yFlip > 0)
			return;
		int fbuf[] = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbuf, 0);
		if (source().destFrameBuffer != fbuf[0])
			return;
		mat[1] *= -1;
		mat[5] *= -1;
		mat[9] *= -1;
		mat[13] *= -1;
	}
	
	/**
	 * drawSphereAt uses this to swap the culled face, because mirroring y reverses triangle
	 * winding.
	 */
	boolean needFlip() {
		int fbuf[] = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, fbuf, 0);
		if (source().destFrameBuffer != fbuf[0])
			return false;
		return source().yFlip < 0;
	}
	
	Source source() { return SourceHandler.theHandler().mainSource; }
	/**
	 * Counts the gallery pictures plus one slot for the camera when it may be used. With 3
	 * pictures and the camera allowed, tot is 4, so index 4 gives true and index 5 gives false. A
	 * non-full-screen effect always returns false.
	 */
	boolean hasUniqueTextures(int index) {
		if (fullScreen == false)
			return false;
		PhotoPickerDB db = PhotoPickerDB.thePhotoDB(MainActivity.mainContext);
		int tot = db.count();
		boolean canUseCamera = true;
		if (db.alwaysUseCamera() == false && useCameraForPictureCount(tot) == false)
			canUseCamera = false;
		if (neverUseCamera())
			canUseCamera = false;
		if (canUseCamera)
			tot++;
		return index <= tot;
	}
	
	// select the texture for this effect: the camera or a picture from the gallery.
	// returns the texture unit used
	int selectTextureForShader(Shader shader, int index, float tcoords[], float aspectRatio) {
		return selectTextureForShader(shader, index, tcoords, aspectRatio, 2);
	}
	
	int selectTextureForEffect(StandardEffect effect, int index, float tcoords[], float aspectRatio) {
		return effect.sourceTextureUnit = selectTextureForShader(null, index, tcoords, aspectRatio, 2);
	}
	
	int selectTextureForShader(Shader shader, int index, float tcoords[], float aspectRatio, int tu) {
		return selectTextureForShader(shader, index, tcoords, aspectRatio, tu, null);
	}
	
	/**
	 * Slot 0 is the camera when allowed, and the index wraps by tot. With 3 pictures and the
	 * camera, index 5 becomes 1, which is picture 0 after subtracting the camera slot. Without the
	 * camera, index 5 becomes 2, which is picture 2.
	 */
	int selectTextureForShader(Shader shader, int index, float tcoords[], float aspectRatio, int tu, TextureInfo info) {
		PhotoPickerDB db = PhotoPickerDB.thePhotoDB(MainActivity.mainContext);
		int tot = db.count();
		boolean canUseCamera = true;
		if (db.alwaysUseCamera() == false && useCameraForPictureCount(tot) == false)
			canUseCamera = false;
		if (neverUseCamera())
			canUseCamera = false;
		if (canUseCamera)
			tot++;
		if (tot != 0)
			index %= tot;
		
		if ((index == 0 && canUseCamera) || tot == 0 || index < 0 ||
				parentEffect.preEffect != null || fullScreen == false) {
			// normal case, use camera if available
			if (aspectRatio == 0)
				aspectRatio = size.height/size.width;
			if (info != null)
				source().getTextureInfo(info, size);
			// get texture matrix used for sampling
			getTextureCoords(tcoords, aspectRatio, -1);
			// If tu is negative, a pre-effect is set, or a non-zero unit is already the source,
			// nothing is bound and the current sourceTextureUnit is returned.
			if (tu < 0 || parentEffect.preEffect != null || sourceTextureUnit != 0)
				return sourceTextureUnit;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			if (shader == null)
				return 0;
			GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, textureBaseMatrix, 0);
			GLES20.glUniform1i(shader.uniformWithName("s_texture"), 0);
			textureAverage = source().average;
			return 0;
		}
		index -= (canUseCamera) ? 1 : 0;
		ThumbnailTexture thumb = db.textureForIndex(index);
		thumb.fullScreen = fullScreen;
		// A thumbnail that is not yet loaded falls back to the camera path by retrying with index
		// -1. The info argument is not passed on.
		if (thumb.loaded() == false)
			return selectTextureForShader(shader, -1, tcoords, aspectRatio, tu);
		float tw = thumb.getAspectRatio();
		// The longer side gets the larger limit. A thumbnail aspect of 1.5 gives maxX 1 and maxY
		// 1.5. An aspect of 0.5 gives maxX 2 and maxY 1.
		if (info != null) {
			info.average = 1;
			info.maxX = info.maxY = 1;
			tw = thumb.getAspectRatio();
			if (tw > 1)
				info.maxY = tw;
			else
				info.maxX = 1/tw;
		}
		getTextureCoords(tcoords, aspectRatio, tw, 1);
		if (tu < 0)
			return tu;
		// tu 2 activates unit 2 and any other non-negative tu activates unit 4. The returned value
		// is tu itself.
		GLES20.glActiveTexture((tu==2) ? GLES20.GL_TEXTURE2 : GLES20.GL_TEXTURE4);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, thumb.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		if (shader == null)
			return tu;
		// Thumbnails use the identity base matrix instead of the source's orientation matrix.
		GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		GLES20.glUniform1i(shader.uniformWithName("s_texture"), tu);
		return tu;
	}
	
	// can this effect handle high resolution photos?
	boolean supportsHighResolution(boolean post) {
		if (preEffect != null && post)
			return preEffect.supportsHighResolution(false);
		return true;
	}
	
	CGSize sizeForLoadingTextureBaseMatrix() {
		return size;
	}
	
	/**
	 * A size of 100x50 with scaleFactor 2 gives 200x100.
	 */
	CGSize sizeInPixels() {
		return CGSize.Make(size.width*scaleFactor, size.height*scaleFactor);
	}
	
	// get texture coordinates for square-shaped tiled patterns.
	// patternScale is tiles wide per unit width.
	void getTextureCoords(float tcoords[], float aspectRatio, float screenAspectRatio, int patternScale) {
		if (aspectRatio >= screenAspectRatio) {
			// crop sides
			float sc = screenAspectRatio/aspectRatio/2f;
			tcoords[4] = tcoords[0] = .5f-sc;
			float sy = patternScale*.5f;
			tcoords[1] = tcoords[3] = .5f-sy;
			tcoords[2] = tcoords[6] = sc+.5f;
			tcoords[5] = tcoords[7] = sy+.5f;
		} else {
			// crop top and bottom
			float sc = patternScale*(aspectRatio/screenAspectRatio)/2;
			tcoords[5] = tcoords[7] = sc+.5f;
			tcoords[0] = tcoords[4] = 0f;
			tcoords[1] = tcoords[3] = .5f-sc;
			tcoords[2] = tcoords[6] = 1f;
		}
	}
	
	// use the view's aspect ratio as the screen aspect ratio and forward to another function
	void getTextureCoords(float tcoords[], float aspectRatio, int patternScale) {
		getTextureCoords(tcoords, aspectRatio, size.height/size.width, patternScale);
	}
	
	static public void pfEnableVertexAttribArray(int index) {
		GLES20.glEnableVertexAttribArray(index);
	}
	
	static public void pfDisableVertexAttribArray(int index) {
		GLES20.glDisableVertexAttribArray(index);
	}
	
	/**
	 * Returns a value in 0..999999 inclusive. The generator is shared and created on first use.
	 */
	public static int random() {
		if (randomGenerator == null)
			randomGenerator = new Random();
		return randomGenerator.nextInt(1000000);
	}
	
	public static float randomFloat() {
		if (randomGenerator == null)
			randomGenerator = new Random();
		return randomGenerator.nextFloat();
	}

	static void println(String s) {
		android.util.Log.d(TAG, s);
	}
	
	void setSecondEffect(StandardEffect s) {
		preEffect = s;
	}
	
	boolean fullScreen, useRetina;
	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
	public int getTapCount() {
		return tapCount;
	}
	
	public void setTapCount(int tapCount) {
		this.tapCount = tapCount;
	}

	Scene scene;
	boolean neverScaleToFillView() {
		return (flags & EF_3D) != 0;
	}
	
	/**
	 * Reads the current GL viewport, so scratch textures match whatever target is bound when a
	 * stage runs.
	 */
	CGSize getRenderTargetSize() {
		int vp[] = new int[4];
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, vp, 0);
		return CGSize.Make(vp[2], vp[3]);
	}

	void setupWithArg(Class<?> c) {
		setup();
	}
	
	/**
	 * Must run before drawing: mvpMatrixRef is null until set here. zoomSize is static, so calling
	 * setup on any effect resets the shared zoom scale but not zoomCenter.
	 */
	void setup() {
		textureEffectMatrix[8] = textureEffectMatrix[4] = textureEffectMatrix[0] = 1;
		mvpMatrixRef = mvpMatrix;
		zoomSize = 1;
	}

	boolean isTallPhone() {
		return false;
	}
	boolean isPhone() {
		return true;
	}
	boolean needsMotion() {
		return false;
	}
	boolean neverUseCamera() { return false; }
	boolean useCameraForPictureCount(int i) { return true; }
	
	// whether this effect needs pre-rendering
	boolean needsPreRender() {
		return false;
	}

	// whether this effect needs to have the picture sampled one frame, then used in the next frame
	boolean needInterFrames() {
		if (preEffect != null)
			return preEffect.needInterFrames();
		return false;
	}

	/**
	 * Mods are cloned into the favorite only when some are set. Otherwise f.mods keeps Favorite's
	 * own initial value.
	 */
	Favorite makeFavorite() {
		Favorite f = new Favorite();
		f.effect = this;
		if (effectMods.hasMods())
			f.mods = effectMods.clone();
		return f;
	}
	
	StandardEffect secondEffect() {
		return preEffect;
	}
	
	/**
	 * The colour-map check and effectByClassName go through realEffect() rather than this.
	 */
	StandardEffect realEffect() {
		return this;
	}
	
	Background defaultBackground() { return null; }
	
	void setEffectMods(EffectMods mods) { effectMods = mods; }
	String directions() { return null; } // return instructions upon selection
	void dismissDirections() { }
	void createUIInView(PhotoBoothView view) { }
	void positionUIInRect(CGRect bounds, boolean portrait) { }
	void touch(UITouch touch, CGPoint pt) { } // notify effect when he touches on screen
	void dragDone(float x, float y) { } // notify he stopped dragging something
	boolean wantMultiTouch() { return false; }
	void touchMoved(UITouch t, CGPoint p) { }
	void touchDone(UITouch touch) { }
	void tapAtPoint(CGPoint pt) { }
	void dragToPoint(CGPoint pt) {
		tapAtPoint(pt);
	}
	void setUIHidden(boolean state) { }
	boolean needsControls() { return false; }
	// embeddable: can this effect be embedded into other effects?
	boolean embeddable() { return false; }
	void returnToMenu() { }
	void drawLabel() { }

	/**
	 * Compares simple class names and returns the first match, or null. addEffect must have run
	 * first, because effects is null until then.
	 */
	static StandardEffect effectByClassName(String name) {
		for (StandardEffect e : effects)
			if (e.realEffect().getClass().getSimpleName().equals(name))
				return e;
		return null;
	}
	
	static StandardEffect effectByRestoreKey(String name) {
		for (StandardEffect e : effects)
			if (e.getRestoreKey().equals(name))
				return e;
		return null;
	}
	
	/**
	 * effectByRestoreKey matches on this key, which defaults to the simple class name.
	 */
	String getRestoreKey() {
		return getClass().getSimpleName();
	}

	boolean canSelectEmbeddedEffects() { return false; }
	StandardEffect effectForFavorite(Favorite f) {
		return this;
	}
	/**
	 * A null mods object on either side matches a side without mods. For example, effectMods with
	 * no mods set and f.mods null gives true. Only when both sides have mods does
	 * EffectMods.matches decide.
	 */
	boolean matchesFavorite(Favorite f) {
		if (f.effect != this)
			return false;
		if (effectMods == null)
			return f.mods == null || f.mods.hasMods() == false;
		if (f.mods == null)
			return effectMods.hasMods() == false;
		if (effectMods.hasMods() == false)
			return f.mods.hasMods() == false;
		return effectMods.matches(f.mods);
	}
	
	void loadFromFavorite(Favorite f) {
	}

	boolean drawBehindToolbar() { return true; }
	
	void setEmbeddedEffect(StandardEffect e) { }
	void flushCache() { }
	
	/**
	 * One direct FloatBuffer per attribute location, shared by all effects. It grows when too
	 * small and is otherwise reused. GLES20 reads a client-side vertex pointer at draw time, so
	 * the buffer must stay referenced until glDrawArrays has run.
	 */
	static ArrayList<FloatBuffer> attribBuffers;
	static void loadVertexFloatAttribBuffer(int attrib, int count, int len, float b[]) {
	    FloatBuffer cBuf = null;
	    if (attrib < 0)
	        return;
	    // Pads the list with nulls so the attribute location can be used directly as an index.
	    while (attribBuffers.size() <= attrib)
	    	attribBuffers.add(null);
	    cBuf = attribBuffers.get(attrib);
	    int len1 = count*len;
	    // A new buffer holds len1 floats at 4 bytes each, in native order. For count 2 and len 4
	    // that is 8 floats, or 32 bytes.
	    if (cBuf == null || cBuf.capacity() < len1) {
	        ByteBuffer bb = ByteBuffer.allocateDirect(len1*4);
            bb.order(ByteOrder.nativeOrder());
            cBuf = bb.asFloatBuffer();
	    }
	    cBuf.put(b, 0, len1);
        ((Buffer) cBuf).position(0);
		GLES20.glVertexAttribPointer(attrib, count, GLES20.GL_FLOAT, false, 0, cBuf);
		attribBuffers.set(attrib, cBuf);
	}
	
	static class FlagMap {
		Class<?> name;
		int flags;
		FlagMap(Class<?> cls, int f) {
			name = cls;
			flags = f;
		}
	}
	
	/**
	 * Each entry pairs a class with the OR of its EF_ bits, written as a decimal sum. For
	 * instance, 1 is EF_COLOR alone, 512 is EF_PICTURE alone, and 262144 is EF_HIDDEN alone.
	 * setFlags searches this table by exact class.
	 */
	static FlagMap flagMaps[] = new FlagMap[] {
		new FlagMap(HueShiftEffect.class, 147457), new FlagMap(MosaicEffect.class, 10),
		new FlagMap(MotionBlurEffect.class, 16640), new FlagMap(DitherEffect.class, 256),
		new FlagMap(PixelateEffect.class, 10), new FlagMap(TunnelEffect.class, 147488),
		new FlagMap(GlassTileEffect.class, 16394), new FlagMap(FifteenEffect.class, 147460),
		new FlagMap(DeformEffect.class, 147586), new FlagMap(SingleColorEffect.class, 1),
		new FlagMap(BlitSpinEffect.class, 147466), new FlagMap(WangChungEffect.class, 147712),
		new FlagMap(CloseUpEffect.class, 155648), new FlagMap(MultiWallEffect.class, 147472),
		new FlagMap(MonaLisaEffect.class, 512), new FlagMap(EmbossEffect.class, 1025),
		new FlagMap(PinchEffect.class, 16386), new FlagMap(KaleidoscopeEffect.class, 16386),
		new FlagMap(ThermalEffect.class, 1), new FlagMap(SwirlEffect.class, 16386),
		new FlagMap(MirrorEffect.class, 16386), new FlagMap(StretchEffect.class, 16386),
		new FlagMap(LightTunnelEffect.class, 147458), new FlagMap(XrayEffect.class, 1),
		new FlagMap(ColorMapEffectXproGroup.class, 540673),
		new FlagMap(ColorMapEffectXproYellowGroup.class, 540673),
		new FlagMap(ColorMapEffectXproBlueGroup.class, 540673),
		new FlagMap(ColorMapEffectGrayGroup.class, 540673), new FlagMap(ColorMapEffectRedGroup.class, 540673),
		new FlagMap(ColorMapEffectWashedOutGroup.class, 540673),
		new FlagMap(ColorMapEffectHardGroup.class, 540673), new FlagMap(ColorMapEffectExtraGroup.class, 540673),
		new FlagMap(StandardEffect.class, 16768), new FlagMap(ColorMapEffectExtraExtra1Group.class, 540673),
		new FlagMap(ColorMapEffectExtraExtra2Group.class, 540673),
		new FlagMap(ColorMapEffectExtraExtra3Group.class, 540673),
		new FlagMap(ColorMapEffectExtraExtra5Group.class, 540673),
		new FlagMap(ColorMapEffectExtraExtra6Group.class, 540673),
		new FlagMap(ColorMapEffectExtraExtra7Group.class, 540673),
		new FlagMap(ColorMapEffectExtraExtra8Group.class, 540673), new FlagMap(LibertyEffect.class, 512),
		new FlagMap(PopArtEffect.class, 17), new FlagMap(StrobeEffect.class, 131073),
		new FlagMap(MosaicZoomEffect.class, 131096), new FlagMap(ObamaEffect.class, 9),
		new FlagMap(ZodEffect.class, 81952), new FlagMap(SphereEffect.class, 81952),
		new FlagMap(RippleEffect.class, 147458), new FlagMap(MountRushmoreEffect.class, 512),
		new FlagMap(PixelateHorizontalEffect.class, 10), new FlagMap(PredatorEffect.class, 265),
		new FlagMap(HideEffect.class, 16450), new FlagMap(SwapColorsEffect.class, 1),
		new FlagMap(NightVisionEffect.class, 1), new FlagMap(EscherEffect.class, 34),
		new FlagMap(FlyingPanelsEffect.class, 213024), new FlagMap(SpinningCubeEffect.class, 81952),
		new FlagMap(QuantizeColorsEffect.class, 1), new FlagMap(MagnifyEffect.class, 16402),
		new FlagMap(CollageEffect.class, 81922), new FlagMap(SlidingSlicesEffect.class, 147458),
		new FlagMap(WavyEffect.class, 147458), new FlagMap(PixelCensorEffect.class, 16394),
		new FlagMap(SketchEffect.class, 1025), new FlagMap(FractalEffect.class, 147738),
		new FlagMap(IllusionEffect.class, 147458), new FlagMap(CrosshatchEffect.class, 256),
		new FlagMap(BlitFlipEffect.class, 147466), new FlagMap(HalftoneEffect.class, 8),
		new FlagMap(SaturateEffect.class, 1), new FlagMap(ColorSeparationEffect.class, 16385),
		new FlagMap(ShampooCommercialEffect.class, 131096), new FlagMap(RollingCirclesEffect.class, 213024),
		new FlagMap(SparkleEffect.class, 147520), new FlagMap(CirclesEffect.class, 81938),
		new FlagMap(BubblesEffect.class, 213024), new FlagMap(PieSectionsEffect.class, 213010),
		new FlagMap(StretchDimensionEffect.class, 16386), new FlagMap(BinocularsEffect.class, 65554),
		new FlagMap(JugglerEffect.class, 213010), new FlagMap(BejeweledEffect.class, 212996),
		new FlagMap(RubiksCubeEffect.class, 213027), new FlagMap(MazeEffect.class, 212996),
		new FlagMap(HueSelectEffect.class, 147457), new FlagMap(EngravingEffect.class, 264),
		new FlagMap(ApproachingPanelsEffect.class, 213024), new FlagMap(ColorSketchEffect.class, 1057),
		new FlagMap(SnapshotsEffect.class, 151808), new FlagMap(RainEffect.class, 147458),
		new FlagMap(CubismEffect.class, 131338), new FlagMap(FundamentalModeEffect.class, 147458),
		new FlagMap(DilateEffect.class, 256), new FlagMap(LitEmbossEffect.class, 148481),
		new FlagMap(MotionDetectorEffect.class, 257), new FlagMap(DogEffect.class, 512),
		new FlagMap(BreakoutEffect.class, 147460), new FlagMap(NoisePickEffect.class, 16650),
		new FlagMap(PolarPixelateEffect.class, 147458), new FlagMap(FruitNinjaEffect.class, 212996),
		new FlagMap(ThresholdEffect.class, 147457), new FlagMap(RotatingSwirlEffect.class, 147458),
		new FlagMap(SphinxEffect.class, 512), new FlagMap(MovingDotsEffect.class, 213256),
		new FlagMap(ErodeEffect.class, 256), new FlagMap(OuterSwirlEffect.class, 147458),
		new FlagMap(SandinRainbowEffect.class, 147457), new FlagMap(TVEffect.class, 11),
		new FlagMap(TapColorEffect.class, 16513), new FlagMap(LumSelectEffect.class, 147457),
		new FlagMap(GalleryEffect.class, 512), new FlagMap(ColumnEffect.class, 213024),
		new FlagMap(SpaceInvadersEffect.class, 212996), new FlagMap(RadialFifteenEffect.class, 147460),
		new FlagMap(GlassesEffect.class, 18432), new FlagMap(BabyEffect.class, 512),
		new FlagMap(TileMosaicEffect.class, 16394), new FlagMap(HoleEffect.class, 213024),
		new FlagMap(MaxValueEffect.class, 1), new FlagMap(DisplacedBlurEffect.class, 16640),
		new FlagMap(ReflectiveModelEffect.class, 213024), new FlagMap(PencilSketchEffect.class, 257),
		new FlagMap(FireworksEffect.class, 213003), new FlagMap(CheEffect.class, 512),
		new FlagMap(TimeLapseEffect.class, 16768), new FlagMap(SnakeEffect.class, 81924),
		new FlagMap(PachinkoEffect.class, 213024), new FlagMap(WavingFlagEffect.class, 196642),
		new FlagMap(DollarBillEffect.class, 512), new FlagMap(MythbustersEffect.class, 16386),
		new FlagMap(AmericanGothicEffect.class, 512), new FlagMap(UncleSamEffect.class, 512),
		new FlagMap(DucreuxEffect.class, 512), new FlagMap(ScreamEffect.class, 512),
		new FlagMap(ElizabethEffect.class, 512), new FlagMap(CarouselEffect.class, 213024),
		new FlagMap(GrowShrinkEffect.class, 131346), new FlagMap(RainbowBlurEffect.class, 83201),
		new FlagMap(JigsawPuzzleEffect.class, 81924), new FlagMap(FlixelEffect.class, 16640),
		new FlagMap(BlackHoleEffect.class, 212994), new FlagMap(ValueInvertEffect.class, 1),
		new FlagMap(ArtyPanelsEffect.class, 16401), new FlagMap(TimeDecayEffect.class, 272),
		new FlagMap(EquipotentialEffect.class, 132105), new FlagMap(StripsEffect.class, 147458),
		new FlagMap(GearsEffect.class, 213026), new FlagMap(ColorEdgeEffect.class, 1025),
		new FlagMap(ToonEffect.class, 1025), new FlagMap(TwangEffect.class, 212994),
		new FlagMap(TicTacToeEffect.class, 81924), new FlagMap(TetrisEffect.class, 212996),
		new FlagMap(BobbleEffect.class, 81924), new FlagMap(TerminatorEffect.class, 147584),
		new FlagMap(TvGuyEffect.class, 512), new FlagMap(TonalMapEffect.class, 9),
		new FlagMap(MuscleManEffect.class, 512), new FlagMap(RainbowEffect.class, 147457),
		new FlagMap(MarbleRollEffect.class, 196640), new FlagMap(WrestlerEffect.class, 33280),
		new FlagMap(RosieEffect.class, 512), new FlagMap(SubdivisionEffect.class, 147472),
		new FlagMap(HundredDollarBillEffect.class, 512), new FlagMap(PacManEffect.class, 212996),
		new FlagMap(ConvictEffect.class, 512), new FlagMap(PaintEffect.class, 16513),
		new FlagMap(CharcoalEffect.class, 9), new FlagMap(PaperSketchEffect.class, 1025),
		new FlagMap(OrbitEffect.class, 196640), new FlagMap(VoronoiGlassEffect.class, 10),
		new FlagMap(VoronoiMosaicEffect.class, 10), new FlagMap(CircleWithBackgroundEffect.class, 213376),
		new FlagMap(Two048Effect.class, 16388), new FlagMap(ArtyPanels2Effect.class, 16401),
		new FlagMap(GrowShrinkDisplacementEffect.class, 131074),
		new FlagMap(GrowShrinkColorEffect.class, 131073), new FlagMap(BeardEffect.class, 18432),
		new FlagMap(Array3DEffect.class, 196640), new FlagMap(Shuffle3DEffect.class, 196640),
		new FlagMap(SimpleMindsEffect.class, 196640), new FlagMap(TiledBorderEffect.class, 196618),
		new FlagMap(TiledSwirlEffect.class, 131082), new FlagMap(TiledSpiralEffect.class, 10),
		new FlagMap(TiledDotsEffect.class, 10), new FlagMap(TiledNoiseEffect.class, 131082),
		new FlagMap(TiledMatrixEffect.class, 131082), new FlagMap(TiledStrokesEffect.class, 10),
		new FlagMap(TiledDisplacementSquaresEffect.class, 131082), new FlagMap(MovingSwirlEffect.class, 147466),
		new FlagMap(FlappyBirdEffect.class, 147460), new FlagMap(Wall3DEffect.class, 65568),
		new FlagMap(BetterKaleidoscopeEffect.class, 147458), new FlagMap(FlyingPanels2Effect.class, 213024),
		new FlagMap(ApproachingPanels2Effect.class, 213024), new FlagMap(DocPentagramEffect.class, 213008),
		new FlagMap(DocCircleEffect.class, 213008), new FlagMap(Tunnel2Effect.class, 147488),
		new FlagMap(MultiWall2Effect.class, 213008), new FlagMap(MultiWall3Effect.class, 213008),
		new FlagMap(ConcentrationEffect.class, 16388), new FlagMap(DiagonalSplitEffect.class, 2),
		new FlagMap(PlainColorMapEffect.class, 262144), new FlagMap(CircleBlurEffect.class, 262144),
		new FlagMap(LineBlurEffect.class, 262144), new FlagMap(CheckerboardEffect.class, 16),
		new FlagMap(FlickerEffect.class, 0)
	};
	
	/**
	 * Advances every registered effect at most once per timeFrame. A repeated frame number returns
	 * immediately.
	 */
	static void advanceTimes(float dt, long timeFrame) {
		if (embeddableTimeFrame == timeFrame)
			return;
		embeddableTimeFrame = timeFrame;
		for (StandardEffect ef : effects)
			ef.advanceTime(dt, timeFrame);
	}
	/**
	 * speedAdjust 0..0.5 scales dt linearly from 0 to 1. Above 0.5 the scale grows exponentially
	 * from 1. For example, 0.25 gives 0.5 and 1.0 gives exp(2.25), about 9.49. Both formulas give
	 * 1 at 0.5.
	 */
	void advanceTime(float dt, long timeFrame) {
		if (this.timeFrame == timeFrame)
			return;
		// handle speed adjust here but not zoom
		EffectMods mods = effectMods;
		if (mods != null) {
			if (mods.speedAdjust <= .5)
				dt *= mods.speedAdjust*2;
			else
				dt *= Math.exp((mods.speedAdjust-.5)*4.5);
		}
		this.dt = dt;
		t += dt;
		this.timeFrame = timeFrame;
	}
	
	static StandardEffect plainEffect;
	
	/**
	 * Only an exact class match counts, and the first one wins. With no match, flags keeps its
	 * previous value.
	 */
	void setFlags(Class<?> cls) {
		for (int i = 0; i != flagMaps.length; i++) {
			if (flagMaps[i].name == cls) {
				flags = flagMaps[i].flags;
				return;
			}
		}
	}

	static int effectCountPro, effectCountFree;
	static int subEffectCountPro, subEffectCountFree;
	static int gameCountPro;
	void countEffects() {  }
	static boolean loadingProEffects;
	
	boolean needsPreload() { return false; }
	void preload() { }
	void preloadShader(Shader shader) {}
	
	public int getSourceTextureUnit() {
		return sourceTextureUnit;
	}
	
	public void setSourceTextureUnit(int unit) {
		sourceTextureUnit = unit;
	}
	boolean fromCamera;
	float accelX, accelY;
	
	/**
	 * Ring geometry is shared by all effects. It is rebuilt only when maxX or maxY differ from the
	 * values used for the last build.
	 */
	static float sphere_verts[][] = new float[ANGLE_COUNT][(ANGLE_COUNT+1)*6];
	static float sphere_tcoords[][] = new float[ANGLE_COUNT][(ANGLE_COUNT+1)*4];
	static float sphere_calc_done_x, sphere_calc_done_y;
	/**
	 * Builds mvpMatrix × translation × rot × scale. It draws one hemisphere as ANGLE_COUNT strips
	 * from the pole to the equator, turns π about Y, and draws the same strips again for the other
	 * half. Back faces are culled, and the front face is culled instead when needFlip reports a
	 * mirrored target.
	 */
	void drawSphereAt(float pos[], float rot[], float scale) {
		float tmatrix[] = new float[16];
		Mat4f.Copy(tmatrix, mvpMatrix);
		Mat4f.MultTranslationInPlace(tmatrix, pos[0], pos[1], pos[2]);
		Mat4f.MultiplyMat4fInPlace(tmatrix, rot);
		Mat4f.MultScaleInPlace(tmatrix, scale, scale, scale);
		GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, tmatrix, 0);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(needFlip() ? GLES20.GL_FRONT : GLES20.GL_BACK);
		if (sphere_calc_done_x != maxX || sphere_calc_done_y != maxY) {

			for (int i = 0; i != ANGLE_COUNT; i++) {
				// Ring i runs from polar angle k1·π/2 to k2·π/2. With ANGLE_COUNT 16, i = 8 gives
				// k1 = 0.5 and a1 = π/4.
				float k1 = (((float)(i))/ANGLE_COUNT);
				float k2 = (((float)(i+1))/ANGLE_COUNT);
				float a1 = k1*(float) (Math.PI)/2;
				float a2 = k2*(float) (Math.PI)/2;
				float verts[] = sphere_verts[i];
				float tc[] = sphere_tcoords[i];
				for (int j = 0; j <= ANGLE_COUNT; j++) {
					int j2 = j*6;
					double ang = j*(float) (2*Math.PI)/ANGLE_COUNT;
					verts[j2  ] = (float) Math.sin(a1)*(float) Math.cos(ang);
					verts[j2+1] = (float) Math.sin(a1)*(float) Math.sin(ang);
					verts[j2+2] = (float) Math.cos(a1);
					verts[j2+3] = (float) Math.sin(a2)*(float) Math.cos(ang);
					verts[j2+4] = (float) Math.sin(a2)*(float) Math.sin(ang);
					verts[j2+5] = (float) Math.cos(a2);
					
					int j4 = j*4;
					// Texture radius grows linearly with k rather than with the angle. This maps
					// each hemisphere onto a disc centred at 0.5, divided by maxX and maxY for
					// aspect.
					tc[j4  ] = 0.5f+k1*.5f*(float) Math.cos(ang)/maxX;
					tc[j4+1] = 0.5f+k1*.5f*(float) Math.sin(ang)/maxY;
					tc[j4+2] = 0.5f+k2*.5f*(float) Math.cos(ang)/maxX;
					tc[j4+3] = 0.5f+k2*.5f*(float) Math.sin(ang)/maxY;
				}
			}
			sphere_calc_done_x = maxX;
			sphere_calc_done_y = maxY;
		}
		// k only counts the two halves; its value is not used.
		for (int k = -1; k <= 1; k += 2) {
			for (int i = 0; i != ANGLE_COUNT; i++) {
				loadPositionAndTcoord(sphere_verts[i], sphere_tcoords[i]);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (ANGLE_COUNT+1)*2);
			}
			Mat4f.MultYRotationInPlace(tmatrix, (float) (Math.PI));
			GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, tmatrix, 0);
		}
		GLES20.glDisable(GLES20.GL_CULL_FACE);
	}
	
	/**
	 * A quad spanning ±maxX and ±maxY, which loadMvpMatrix maps onto the whole target.
	 */
	void standardDraw() {
		float pos[] = new float[8], tcoords[] = new float[8];
		pos[0] = pos[4] = -maxX;  pos[2] = pos[6] = maxX;
		pos[5] = pos[7] = maxY;   pos[1] = pos[3] = -maxY;
		getTextureCoords(tcoords, size.height/size.width, 1);
		loadPositionAndTcoord(pos, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	void drawCircleAt(CGPoint p, float radius, float rot) {
		drawCircleAt(p, radius, 1, rot);
	}
	
	/**
	 * A triangle fan of the centre plus 31 rim points. Point 30 repeats point 0 and closes the
	 * loop, giving 32 vertices. rot turns only the texture. On a view with height/width 2, tc
	 * gives tx = 0.5 and ty = 0.25, so the texture circle is not stretched.
	 */
	void drawCircleAt(CGPoint p, float radius, float tscale, float rot) {
		float tc[] = new float[8];
		float pos[] = new float[64];
		float tcoords[] = new float[64];
		getTextureCoords(tc, 1, 1);
		float tx = (tc[2]-.5f)*tscale;
		float ty = (tc[5]-.5f)*tscale;
		pos[0] = p.x;
		pos[1] = p.y;
		tcoords[0] = tcoords[1] = .5f;
		for (int i = 0; i <= 30; i++) {
			float ang = i*(float) (2*Math.PI)/30;
			float c = (float) Math.cos(ang);
			float s = (float) Math.sin(ang);
			float tcc = (float) Math.cos(ang+rot);
			float tss = (float) Math.sin(ang+rot);
			int i2 = i*2+2;
			pos[i2] = p.x + c*radius;
			pos[i2+1] = p.y + s*radius;
			tcoords[i2] = tcc*tx+.5f;
			tcoords[i2+1] = tss*ty+.5f;
		}
		loadPositionAndTcoord(pos, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 32);
	}
	
	void drawRectangleAt(CGPoint p, float scale) {
		drawRectangleAt(p, scale, 1);
	}
	
	/**
	 * The half-extent is maxX·scale by maxY·scale. tscale 1 covers texture 0..1, and tscale 0.5
	 * covers 0.25..0.75.
	 */
	void drawRectangleAt(CGPoint p, float scale, float tscale) {
		float pos[] = new float[8];
		float tcoords[] = new float[8];
		pos[0] = pos[2] = p.x - maxX*scale;
		pos[1] = pos[5] = p.y - maxY*scale;
		pos[4] = pos[6] = p.x + maxX*scale;
		pos[3] = pos[7] = p.y + maxY*scale;
		float t0 = .5f - tscale*.5f;
		tcoords[0] = tcoords[1] = tcoords[2] = tcoords[5] = t0;
		float t1 = tscale*.5f + .5f;
		tcoords[3] = tcoords[4] = tcoords[6] = tcoords[7] = t1;
		loadPositionAndTcoord(pos, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	/**
	 * Corners at -3π/4, -π/4, 3π/4 and π/4 follow the strip order of getTextureCoords. radius is
	 * the centre-to-corner distance, so a side is radius·√2.
	 */
	void drawSquareAt(CGPoint p, float radius, float rot) {
		float tcoords[] = new float[8];
		float pos[] = new float[8];
		getTextureCoords(tcoords, 1, 1);
		for (int i = 0; i != 4; i++) {
			// corners in triangle strip order
			double ang = (i == 0 ? -3 : i == 1 ? -1 : i == 2 ? 3 : 1)*(float) Math.PI/4 + rot;
			float c = (float) Math.cos(ang);
			float s = (float) Math.sin(ang);
			pos[i*2] = p.x + c*radius;
			pos[i*2+1] = p.y + s*radius;
		}
		loadPositionAndTcoord(pos, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	void drawStarAt(CGPoint p, float radius, float rot) {
		drawStarAt(p, radius, 1, rot);
	}
	
	/**
	 * A fan of the centre plus 11 rim points, where point 10 repeats point 0. Even points lie at
	 * full radius and odd points at the inner fraction. With rot 0 the first outer point lies at
	 * angle π/2.
	 */
	void drawStarAt(CGPoint p, float radius, float tscale, float rot) {
		float tc[] = new float[8];
		float pos[] = new float[24];
		float tcoords[] = new float[24];
		getTextureCoords(tc, 1, 1);
		float tx = (tc[2]-.5f)*tscale;
		float ty = (tc[5]-.5f)*tscale;
		pos[0] = p.x;
		pos[1] = p.y;
		tcoords[0] = tcoords[1] = .5f;
		for (int i = 0; i <= 10; i++) {
			// alternate between outer and inner points
			float r = (i % 2 == 1) ? .38194436f : 1f;
			double ang = i*(float) (2*Math.PI)/10 + (float) (Math.PI/2) + rot;
			float c = (float) Math.cos(ang);
			float s = (float) Math.sin(ang);
			int i2 = i*2+2;
			float rr = radius*r;
			pos[i2] = p.x + rr*c;
			pos[i2+1] = p.y + rr*s;
			tcoords[i2] = tx*r*c+.5f;
			tcoords[i2+1] = r*ty*s+.5f;
		}
		loadPositionAndTcoord(pos, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 12);
	}
	
	void drawSketch() {
		drawSketch(true);
	}
	
	/**
	 * Draws the edge pass with sketchShader over what is already in the target, using alpha
	 * blending. thick selects mult 0.4 instead of 0.7.
	 */
	void drawSketch(boolean thick) {
		Shader s = Shader.sketchShader();
		loadAttribsForShader(s);
		loadDownAndRightPixelForShader(s);
		GLES20.glUniform1f(s.uniformWithName("base"), 1);
		GLES20.glUniform1f(s.uniformWithName("mult"), thick ? .4f : .7f);
		GLES20.glUniform1f(s.uniformWithName("threshold"), .5f);
		GLES20.glUniform4f(s.uniformWithName("foregroundColor"), 0, 0, 0, 0);
		GLES20.glUniform4f(s.uniformWithName("backgroundColor"), 0, 0, 0, 1);
		GLES20.glUniform1i(s.uniformWithName("useTexture"), 0);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		standardDraw();
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	/**
	 * Marks parentEffect so the next processAdjustments scratch texture is created with depth.
	 */
	void enableDepthTest() {
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		parentEffect.needsDepth = true;
	}
	
	float brightness() { return .5f; }
	float saturation() { return .5f; }
	float contrast() { return .5f; }
	void setBrightness(float b) { }
	void setSaturation(float b) { }
	void setContrast(float b) { }
	
	void surfaceCreated() { }
	
	// set up the simple texture shader with identity matrices
	static Shader setupSimpleTexture(boolean useSurface, int unit) {
		Shader s = Shader.getSimpleTextureShader();
		s.useProgram(SourceHandler.theHandler().mainSource.hasSurfaceTexture() && useSurface);
		GLES20.glUniform1i(s.uniformWithName("s_texture"), unit);
		int attrib_position = s.attributeWithName("position");
		int attrib_tcoord = s.attributeWithNameQuiet("tcoord");
		pfEnableVertexAttribArray(attrib_position);
		pfEnableVertexAttribArray(attrib_tcoord);
		GLES20.glUniformMatrix4fv(s.uniformWithName("matrix"), 1, false, Mat4f.Identity, 0);
		GLES20.glUniformMatrix3fv(s.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
		GLES20.glUniformMatrix3fv(s.uniformWithName("textureEffectMatrix"), 1, false, Mat3f.Identity, 0);
		return s;
	}
	
	// compute average brightness of the main source from a 16x16 sample
	static void calcAverage() {
		CGSize sz = CGSize.Make(16, 16);
		float tot = 0;
		byte arr[] = readTextureRect(0, 0, 1, 1, sz);
		for (int i = 0; i != 16*16*4; i += 4)
			tot += (arr[i] & 0xff) + (arr[i+1] & 0xff) + (arr[i+2] & 0xff);
		SourceHandler.theHandler().mainSource.average = tot/(16*16*3*255);
	}

	/**
	 * Draws the given texture-coordinate rectangle of the main source over the full quad of the
	 * 20x20 target. It then reads back the 16x16 RGBA block whose corner is pixel (2,2).
	 */
	static byte[] readTextureRect(float minX, float minY, float maxX, float maxY, CGSize sz) {
		if (tinyTexture == null) {
			tinyTexture = RenderTexture.cachedRenderTexture();
			tinyTexture.setSize(CGSize.Make(20, 20));
		}
		tinyTexture.saveAndBind();
		Shader s = setupSimpleTexture(SourceHandler.theHandler().mainSource.hasSurfaceTexture(), 0);
		float smat[] = new float[9];
		SourceHandler.theHandler().mainSource.loadMatrix(smat, sz);
		GLES20.glUniformMatrix3fv(s.uniformWithName("textureBaseMatrix"), 1, false, smat, 0);
		int attrib_position = s.attributeWithName("position");
		int attrib_tcoord = s.attributeWithNameQuiet("tcoord");
		float pos[] = new float[8];
		pos[0] = pos[4] = -1; pos[1] = pos[3] = -1;
		pos[2] = pos[6] = pos[5] = pos[7] = 1;
		float tcoords[] = new float[] {
			minX, minY, maxX, minY, minX, maxY, maxX, maxY
		};
		loadVertexFloatAttribBuffer(attrib_position, 2, 4, pos);
		loadVertexFloatAttribBuffer(attrib_tcoord, 2, 4, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		byte arr[] = new byte[16*16*4];
		ByteBuffer bb = ByteBuffer.wrap(arr);
		((Buffer) bb).position(0);
		GLES20.glReadPixels(2, 2, 16, 16, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
		tinyTexture.restore();
		return arr;	
	}

	static CGSize preRenderSize;
	static RenderTexture preRenderTexture;
	static long preRenderFrameNumber;
	
	void adjustPreRenderTextureSize(CGSize sz) { }

	static final boolean isPro() {
		return MainActivity.isPro();
	}

	static final boolean allowProEffects() {
		return MainActivity.isPro();
	}
	
	/**
	 * Translates mvpMatrixRef in place, then uploads mvpMatrix. Outside drawVertices these are the
	 * same array.
	 */
	void translate(float tx, float ty) {
		Mat4f.MultTranslationInPlace(mvpMatrixRef, tx, ty, 0);
		reloadMvpMatrix();
	}

	boolean allowTapToFocus() { return zoomable(); }
	
	boolean zoomable() { return false; }
	/**
	 * Zoom state is static and shared by every effect. resetZoom restores it.
	 */
	static float zoomSize;
	static CGPoint zoomCenter, zoomDragPoint;
	float tOffsetX, tOffsetY;
	static void resetZoom() {
		zoomCenter = CGPoint.Zero();
		zoomSize = 1;
	}
	
	// map touch point according to which part of the screen we're over, we may
	// only be drawing to part of it
	CGPoint mapPoint(CGPoint p) {
		CGRect r = PhotoBoothView.theView.effectRectForTouches;
		if (r != null && r.size != null) {
			p.x -= r.origin.x;
			p.y -= r.origin.y;
			p.x = ((p.x*2/r.size.width)-1)*maxX;
			p.y = ((p.y*2/r.size.height)-1)*maxY;
		}
		return p;
	}
	
	// map a point into zoomed texture coordinates
	CGPoint adjustPointForZoom(CGPoint p) {
		if (zoomable() == false)
			return p;
		float mx = (zoomCenter.x / maxX + 1) * .5f;
		float my = (zoomCenter.y / maxY + 1) * .5f;
		return CGPoint.Make((p.x + mx*(1-zoomSize)/zoomSize)*zoomSize,
				(p.y + my*(1-zoomSize)/zoomSize)*zoomSize);
	}
	
	void tapAtPointForZoom(CGPoint p) {
		if (zoomable() == false)
			return;
		zoomDragPoint = p;
	}
	
	/**
	 * The centre moves opposite to the drag, scaled by zoomSize, and is clamped to ±maxX and
	 * ±maxY. With zoomSize 0.5 and dx 0.2, zoomCenter.x drops by 0.1.
	 */
	void dragToPointForZoom(CGPoint p) {
		if (zoomable() == false)
			return;
		float dx = p.x-zoomDragPoint.x, dy = p.y-zoomDragPoint.y;
		float fact = zoomSize;
		zoomDragPoint = p;
		zoomCenter.x += -fact*dx;
		zoomCenter.y += -fact*dy;
		zoomCenter.x = Math.min(Math.max(zoomCenter.x, -maxX), maxX);
		zoomCenter.y = Math.min(Math.max(zoomCenter.y, -maxY), maxY);
	}
	
	/**
	 * The multiplier is exp(-2·scale), so positive scale shrinks zoomSize and zooms in. Scale 0.5
	 * multiplies by about 0.368. The result is clamped to 0.01..1.
	 */
	void zoomForZoom(float scale) { 
		if (zoomable() == false)
			return;
		scale = (float) Math.exp(-2*scale);
		zoomSize *= scale;
		if (zoomSize < .01f)
			zoomSize = .01f;
		if (zoomSize > 1)
			zoomSize = 1;
	}

	public boolean backgroundMenu;
	
	/**
	 * Samples with this effect's sizeForLoadingTextureBaseMatrix, which by default is size.
	 */
	byte[] readTextureRect(float minX, float minY, float maxX, float maxY) {
		return readTextureRect(minX, minY, maxX, maxY, sizeForLoadingTextureBaseMatrix());
	}
	
	boolean viewOnly;
	boolean directionsDone;
	
	static void handleGLerror(String where) {
		// glGetError returns one recorded error and clears that flag. No branch takes further
		// action.
		int err = GLES20.glGetError();
		switch (err) {
		case GLES20.GL_NO_ERROR: break;
		case GLES20.GL_INVALID_ENUM: break;
		case GLES20.GL_INVALID_VALUE:
			break;
		case GLES20.GL_INVALID_OPERATION:
			break;
		case GLES20.GL_OUT_OF_MEMORY:
			break;
		default: break;
		}
	}
	
	// direction for effect to rotate in: none by default
	void rotateBy(float dx, float dy) { }

	/**
	 * Holds a string, an int or a float, depending on the constructor used; the other fields keep
	 * their defaults. equals compares strings when both sides have one. Otherwise it compares the
	 * int and float fields, so two string-less values of 0 are equal.
	 */
	static class Attribute {
		public int intValue;
		public float floatValue;
		
		String stringValue;
		boolean isEqualToString(String s) {
			return stringValue.equals(s);
		}
		Attribute(String s) {
			stringValue = s;
		}
		Attribute(int i) {
			intValue = i;
		}
		Attribute(float f) {
			floatValue = f;
		}
		public boolean equals(Object o) {
			Attribute a = (Attribute) o;
			if (stringValue != null && a.stringValue != null)
				return stringValue.equals(a.stringValue);
			return a.intValue == intValue && a.floatValue == floatValue;
		}
		
		public boolean equals(String x) {
			return stringValue.equals(x);
		}
	}

	/**
	 * Java's float % keeps the sign of the dividend, so fmod(-5.5f, 2f) is -1.5.
	 */
	float fmod(float a, float b) {
		return (float) (a % b);
	}
	float fmodf(float a, float b) {
		return (float) (a % b);
	}
}
