/*
 * Implements finger painting. Taps and drags are stored as touch points. On the render side, each
 * pending segment is drawn into an offscreen render texture as a thick band plus a round cap, and
 * the Paint shader blends that texture over the camera image. A static factory builds a menu of
 * swatch previews followed by one shared PaintEffect, and selecting a swatch changes that shared
 * effect's colour, brush size or reset flag. The touch handlers and paint() share the touch fields
 * under the object's lock, and flags set by handlers are consumed later in draw().
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class PaintEffect extends StandardEffect {
	float[] color;
	/**
	 * Layer holding all strokes: cleared on reset, drawn into by paint(), and sampled as s_picture
	 * in draw().
	 */
	RenderTexture shotTexture;
	/**
	 * Endpoints of the next segment; paint() copies newTouch into oldTouch afterwards so
	 * consecutive drags join up.
	 */
	CGPoint oldTouch, newTouch;
	/**
	 * touched means a segment is waiting to be painted; reset means the stroke layer must be
	 * cleared on the next full-screen frame.
	 */
	boolean touched, clearArea, reset;
	/**
	 * Menu callbacks compare selections against these by identity to decide what a selection does,
	 * and currentColorEffect marks which swatch gets the blinking highlight.
	 */
	static StandardEffect clearEffect;
	static PaintPreviewEffect redEffect, currentColorEffect;
	static PaintPreviewEffect brushEffect, plainPaintEffect;
	float brushSize;
	float timer;
	
	PaintEffect(float[] arr) {
		color = arr;
	}
	
	public static StandardEffect[] multiEffectList() {
		float red[] = new float[] { 1, 0, 0, 1 };
		clearEffect = new StandardEffect();
		redEffect = new PaintPreviewEffect(red);
		currentColorEffect = redEffect;
		StandardEffect[] previewEffects = {
			clearEffect,
			redEffect,
			new PaintPreviewEffect(new float[] { 1, 105/255f, 180/255f, 1 }),
			new PaintPreviewEffect(new float[] { 1, .5f, 0, 1 }),
			new PaintPreviewEffect(new float[] { 1, 1, 0, 1 }),
			new PaintPreviewEffect(new float[] { 0, .5f, 0, 1 }),
			new PaintPreviewEffect(new float[] { 0, 0, 1, 1 }),
			new PaintPreviewEffect(new float[] { .5f, 0, 1, 1 }),
			new PaintPreviewEffect(new float[] { 1, 1, 1, 1 }),
			new PaintPreviewEffect(new float[] { .5f, .5f, .5f, 1 }),
			plainPaintEffect = new PaintPreviewEffect(new float[] { 0, 0, 0, 0 }),
			brushEffect = new PaintPreviewEffect(),
		};
		// The paint effect itself goes last, after every preview.
		StandardEffect[] effects = new StandardEffect[previewEffects.length+1];
		for (int i = 0; i != previewEffects.length; i++)
			effects[i] = previewEffects[i];
		PaintEffect mainEffect = new PaintEffect(red);
		effects[effects.length-1] = mainEffect;
		// Previews read brush size and colour from this instance, and multiEffectSetupWithParent
		// installs it.
		baseEffect = mainEffect;
		
		// Starting brush radius in position units; repeated selection of the brush swatch steps it
		// .1, .2, .04, .08, .16, then back to .04.
		mainEffect.brushSize = .1f;
		return effects;
	}

	static PaintEffect baseEffect;
	
	public static boolean multiEffectSelected(StandardEffect effect, int itemPosition,
			MultiEffect parentEffect) {
		// Assumes the parent's current effect is the shared PaintEffect; the branches map the
		// clear, brush and colour swatches onto it.
		PaintEffect e = (PaintEffect) parentEffect.currentEffect;
		if (effect == clearEffect)
			e.reset = true;
		else if (effect == brushEffect)
			e.brushSize = brushEffect.brushSize;
		else {
			// Every other entry is a colour swatch, the transparent one included.
			PaintPreviewEffect ppe = (PaintPreviewEffect) effect;
			e.color = ppe.color;
			currentColorEffect = ppe;
		}
		return false;
	}
	
	public static void multiEffectSetupWithParent(MultiEffect mainEffect) {
		mainEffect.setEffect(mainEffect.currentEffect = baseEffect, true);
		mainEffect.allChildrenGetTouches = false;
	}
	
	/**
	 * Menu swatch: draws the camera frame, then a brush-sized disc of a colour over its centre,
	 * and blinks a yellow overlay on the swatch matching the current colour.
	 */
	static class PaintPreviewEffect extends StandardEffect {
		float[] color;
		float brushSize;
		PaintPreviewEffect(float[] arr) {
			color = arr;
		}
		PaintPreviewEffect() {
			color = new float[3];
		}
		
		@Override
		void createShader() {
			// SwapColors samples the external camera texture, forces alpha to 1 and multiplies by
			// colorMatrix, so one shader serves both passes below.
			shader = Shader.createShader("SimpleTexture", "SwapColors",
					"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 baseTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    baseTcoordVarying = tcoord;\n    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n}\n\n",
					"\nvarying mediump vec2 tcoordVarying;\nuniform samplerExternalOES s_texture;\nuniform mediump mat4 colorMatrix;\n\nvoid main()\n{\n    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n    col.a = 1.;\n    gl_FragColor = col*colorMatrix;\n}\n\n");
		}
		
		/* (non-Javadoc)
		 * @see com.jalletor.megaphoto.StandardEffect#draw()
		 */
		@Override
		void draw() {
			if (this == brushEffect) {
				// The brush swatch previews the next size, double the current one, wrapping to .04
				// once above .3, and shows it in the current colour.
				this.brushSize = baseEffect.brushSize*2;
				if (brushSize > .3f)
					brushSize = .04f;
				color = baseEffect.color;
			} else
				brushSize = baseEffect.brushSize;
			loadAttribs();
			float[] keyColor = new float[] { 0,0,0 };
			float[] repColor = new float[] { 1,1,1};
			// The transparent swatch swaps the two passes: its background gets the key/replace
			// colours and its disc gets the identity matrix.
			if (this == plainPaintEffect)
				SingleColorEffect.loadColorForShader(shader, keyColor, repColor);
			else
				GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"),
						1, false, Mat4f.Identity, 0);
			float[] pos = { -maxX, -maxY, maxX, -maxY, -maxX, maxY, maxX, maxY };
			float[] tcoord = new float[] { 0, 0, 1, 0, 0, 1, 1, 1 };
			getTextureCoords(tcoord, (float) size.height/size.width, 1);
			loadPositionAndTcoord(pos, tcoord);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			// Doubled colour is the replacement colour for the disc pass.
			float[] pcolor = new float[] {
					color[0]*2, color[1]*2, color[2]*2 };
			if (this == plainPaintEffect)
				GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"),
						1, false, Mat4f.Identity, 0);
			else
				SingleColorEffect.loadColorForShader(shader, keyColor, pcolor);
			float rad = brushSize*4;
			final int ci = 18;
			float aoff = .5f-tcoord[0], boff = .5f-tcoord[1];
			// Centre vertex plus ci+1 rim vertices, the last repeating the first to close the fan:
			// ci+2 = 20 vertices in 40 floats.
			float[] arr = new float[2*ci+4];
			float[] tc = new float[2*ci+4];
			arr[1] = arr[0] = 0;
			tc[0] = .5f;
			tc[1] = .5f;
			for (int i = 0; i <= ci; i++) {
				double theta = 2*(float) Math.PI*i/ci;
				float dx = (float) Math.cos(theta);
				float dy = (float) Math.sin(theta);
				arr[i*2+2] = arr[0] + dx*rad;
				arr[i*2+3] = arr[1] + dy*rad;
				// Maps each rim offset onto the texel the quad shows at that spot: with tcoord[0]
				// = 0, aoff is .5, and x = maxX gives .5 + .5 = 1, the right edge.
				tc[i*2+2] = dx*rad*aoff/maxX+.5f;
				tc[i*2+3] = dy*rad*boff/maxY+.5f;
			}
			loadPositionAndTcoord(arr, tc);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, ci+2);
			if (this == currentColorEffect && baseEffect.fullScreen) {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,  GLES20.GL_ONE_MINUS_SRC_ALPHA);
				Shader s = Shader.plainColorShader();
				loadAttribsForShader(s);
				int colorAttr = s.attributeWithName("color");
				// Triangle wave with period 2: the alpha rises from 0 to .5 as t goes from 0 to 1
				// and falls back by 2; t = 1.5 gives .75, folded to .25.
				float mix = fmodf(t, 2);
				mix /= 2;
				if (mix > .5)
					mix = 1 - mix;
				GLES20.glVertexAttrib4f(colorAttr, 1, 1, 0, mix);
				loadPositionAndTcoord(pos, null);
				// With the array disabled, every vertex takes the constant colour set by
				// glVertexAttrib4f.
				pfDisableVertexAttribArray(colorAttr);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				GLES20.glDisable(GLES20.GL_BLEND);
			}
		}
	}

	@Override
	boolean supportsHighResolution(boolean low) {
		return false;
	}

	@Override
	void flushCache() {
		shotTexture.flush();
	}
	
	@Override
	String directions() {
		return NSLocalizedString("Tap to paint on the image.  Use the bottom menu to switch colors.",
				R.string.tap_to_paint_on_the_image___use_the_bottom_menu_to_switch_colors_);
	}

	@Override
	void createShader() {
		// The stroke colour is scaled by camera brightness, with (r+g+b)*.666 about 1 for mid grey
		// (.5, .5, .5), and the stroke texel's alpha sets how far each camera pixel moves toward
		// it; the picture is read with y flipped.
		shader = Shader.createShader("Picture", "Paint", 
				"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat3 textureBaseMatrix;\nuniform mat3 textureEffectMatrix;\nuniform mat4 matrix;\n\nvarying vec2 tcoordCameraVarying;\nvarying vec2 tcoordPictureVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordCameraVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n    tcoordPictureVarying = tcoord;\n}\n\n",
				"                                                                                                  \n    varying mediump vec2 tcoordCameraVarying;\n    varying mediump vec2 tcoordPictureVarying;\n    uniform samplerExternalOES s_texture;\n    uniform sampler2D s_picture;\n                                                                                                  \n    void main()\n    {\n        mediump vec4 col2 = texture2D(s_picture, vec2(tcoordPictureVarying.x, 1.-tcoordPictureVarying.y));\n        \n        // can't move texture fetch inside else, or will break in iPad 2 w/ iOS 5\n        mediump vec4 col1 = texture2D(s_texture, tcoordCameraVarying);\n        \n        mediump vec3 col3 = col2.rgb * .666 * (col1.r+col1.g+col1.b);\n        col1.rgb = mix(col1.rgb, col3, col2.a);\n        gl_FragColor = col1;\n    }\n");
	}
	@Override
	void tapAtPoint(CGPoint pt) {
		// paint() runs under this same lock, so it never reads a half-updated segment.
		synchronized(this) {
			touched = true;
			newTouch = pt;
			// Both ends are equal, so the stroke starts at the tap rather than joining the
			// previous drag.
			oldTouch = newTouch;
		}
		scene.disableTopButtons();
	}
	@Override
	void dragToPoint(CGPoint pt) {
		synchronized(this) {
			// Only the new end moves; oldTouch stays at the last painted point, so the next
			// paint() bridges the gap.
			newTouch = pt;
			touched = true;
		}
	}
	
	@Override
	void setup() {
		super.setup();
		shotTexture = RenderTexture.cachedRenderTexture();
	}
	
	@Override
	void draw() {
		loadAttribs();
		// Outside full screen the red swatch is drawn instead and the stroke layer is flushed, so
		// the flushed check below clears it on return to full screen.
		if (!fullScreen) {
			redEffect.fullSize = fullSize;
			redEffect.size = size;
			redEffect.sourceTextureUnit = sourceTextureUnit;
			redEffect.fullScreen = false;
			redEffect.draw();
			shotTexture.flush();
			return;
		}
		shotTexture.setSize(CGSize.Make(stableSize.width, stableSize.height));
		// A flushed layer is cleared before use; filler frames neither clear nor paint.
		if (shotTexture.flushed && !source().fillerFrame) {
			shotTexture.flushed = false;
			reset = true;
		}
		if (!shotTexture.loaded())
			return;
		if (!fullScreen && Math.floor(t) != Math.floor(timer)) {
			timer = t;
			touched = true;
			reset = true;
			newTouch = oldTouch = CGPoint.Zero();
		}
		
		float pos[] = {
				-maxX, -maxY,
				maxX, -maxY,
				-maxX, maxY,
				maxX, maxY,
		};
		
		// Clears to alpha 0, which the Paint shader treats as unpainted; preserve stays false
		// until paint() draws something.
		if (reset && !source().fillerFrame) {
			shotTexture.saveAndBind();
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			shotTexture.restore();
			shotTexture.preserve = false;
			reset = false;
		}
		if (touched && !source().fillerFrame) {
			synchronized(this) {
				paint();
				touched = false;
			}
		}	
		
		loadAttribs();
		// Binds the stroke layer to unit 1 as s_picture with nearest filtering, then draws the
		// full quad.
		int s_pic = shader.uniformWithName("s_picture");
		GLES20.glUniform1i(s_pic, 1);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shotTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		loadPositionAndTcoord(pos, new float[] { 0, 0, 1, 0, 0, 1, 1, 1 });
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	void paint() {
		float rad = brushSize;
		float[] pos = new float[40];
		shotTexture.saveAndBind();
		Shader s = Shader.plainColorShader();
		loadAttribsForShader(s);
		int colorAttr = s.attributeWithName("color");
		GLES20.glVertexAttrib4fv(colorAttr, color, 0);
		float dx = newTouch.x-oldTouch.x;
		// y is negated because positions use -y, as in the -newTouch.y terms below.
		float dy = -newTouch.y+oldTouch.y;
		float distance = (float) Math.hypot(dx, dy);
		// (normx, -normy) is the perpendicular of (dx, dy) scaled to rad. For old (0,0) and new
		// (1,0): normx 0, normy rad, giving corners (1,-rad), (1,rad), (0,-rad), (0,rad), a band
		// 2*rad wide.
		float normx = dy/distance*rad;
		float normy = dx/distance*rad;
		pos[0] = newTouch.x+normx;
		pos[1] = -newTouch.y-normy;
		pos[2] = newTouch.x-normx;
		pos[3] = -newTouch.y+normy;
		pos[4] = oldTouch.x+normx;
		pos[5] = -oldTouch.y-normy;
		pos[6] = oldTouch.x-normx;
		pos[7] = -oldTouch.y+normy;
		
		// This only affects the round cap drawn next, not the band already computed.
		if (!fullScreen)
			rad = .4f;
		
		loadPositionAndTcoord(pos, null);
		pfDisableVertexAttribArray(colorAttr);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		// Round cap at the new point: a centre plus 19 rim points fill the 40-float array.
		final int ct = 18;
		pos[0] = newTouch.x;
		pos[1] = -newTouch.y;
		for (int i = 0; i <= ct; i++) {
			double theta = 2*(float) Math.PI*i/ct;
			float ux = (float) Math.cos(theta);
			float uy = (float) Math.sin(theta);
			if (i == 0)
				pos[2] = 0;
			pos[i*2+2] = pos[0] + ux*rad;
			pos[i*2+3] = pos[1] + uy*rad;
		}
		
		loadPositionAndTcoord(pos, null);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, ct+2);
		
		shotTexture.restore();
		// The next drag segment starts where this one ended.
		oldTouch = newTouch;
		shotTexture.preserve = true;
	}
}
