/*
 * Lets the user freeze parts of the live camera image by accumulating captured regions in a cached
 * render texture that is drawn over the live feed each frame. Taps and drags only record a point
 * and raise flags, and draw consumes them in order: first reset, which fills or empties the
 * texture, then clearArea, which paints a disc at the point, then compositing. In positive mode
 * the discs copy the live frame into an empty texture. In negative mode the texture starts as a
 * full copy of the frame and the discs punch transparent holes in it. The static methods build a
 * three-entry menu (clear, flip, base) and must run before multiEffectSetupWithParent, which reads
 * baseEffect.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class FlixelEffect extends StandardEffect {
    static FlixelEffect baseEffect;
    static StandardEffect clearEffect;
    static FlixelEffect flipPositiveEffect;
    RenderTexture shotTexture;
    boolean reset, clearArea;
    float timer;
    CGPoint touched;
    
    /**
     * The base entry starts positive and the flip entry starts negative; multiEffectSelected
     * toggles both together, so they stay opposite.
     */
    public static StandardEffect[] multiEffectList() {
	clearEffect = new StandardEffect();
	flipPositiveEffect = new FlixelEffect();
	baseEffect = new FlixelEffect();
	StandardEffect q[] = new StandardEffect[] {clearEffect, flipPositiveEffect, baseEffect };
	baseEffect.positive = true;
	flipPositiveEffect.positive = false;
	return q;
    }
    public static boolean multiEffectSelected(StandardEffect effect, int n, MultiEffect multi) {
	FlixelEffect current = (FlixelEffect) multi.currentEffect;
	if (effect == flipPositiveEffect) {
	    current.positive = !current.positive;
	    current.reset = true;
	    flipPositiveEffect.positive = !flipPositiveEffect.positive;
	}
	if (effect == clearEffect)
	    current.reset = true;
	return false;
    }
    /**
     * Relies on multiEffectList having already assigned baseEffect.
     */
    public static void multiEffectSetupWithParent(MultiEffect multi) {
	multi.currentEffect = baseEffect;
	multi.setEffect(baseEffect, true);
	multi.leftSideCount = 1;
	multi.allChildrenGetTouches = false;
    }
    
    /**
     * Paints one disc into shotTexture around touched as a 20-vertex triangle fan: the centre plus
     * 19 rim points, where the last rim point repeats the first to close the fan.
     */
    void clearArea() {
	// Radius in view units: 0.3 on a phone, otherwise 0.15. Negative mode forces 0.15, and a
	// non-fullscreen view forces 0.4.
	float d = (isPhone()) ? .3f : .15f;
	CGPoint c = touched;
	float x = c.x, y = c.y;
	float arr[] = new float[40];
	float tarr[] = new float[40];
	float aarr[] = new float[10*2];

	shotTexture.saveAndBind();
	loadAttribs();
	int i;
	
	/* if not positive, draw with a flat transparent color instead of the texture */
	if (!positive) {
	    Shader shader = Shader.plainColorShader();
	    loadAttribsForShader(shader, false);
	    int alphaAttr = shader.attributeWithName("color");
	    pfDisableVertexAttribArray(alphaAttr);
	    // The colour attribute is fixed at transparent black and blending stays off, so the disc
	    // overwrites the texture with alpha 0 and the live image shows through.
	    GLES20.glVertexAttrib4f(alphaAttr, 0, 0, 0, 0);
	}

	arr[0] = x;
	arr[1] = y;
	// Maps position to texture space: x = 0 gives 0.5, and x = maxX gives 1.
	tarr[0] = arr[0]/maxX*.5f+.5f;
	tarr[1] = arr[1]/maxY*.5f+.5f;
	// The alpha attribute is 3 at the centre and 0 on the rim, so interpolated alpha stays high
	// over most of the disc and falls to 0 at the edge.
	aarr[0] = (positive) ? 3 : 0;
	if (!positive) {
	    d = .15f;
	}
	if (!fullScreen)
	    d = .4f;
	for (i = 0; i <= 18; i++) {
	    float ang = i*(float) Math.PI*2/18;
	    float cx = (float) Math.cos(ang);
	    float cy = (float) Math.sin(ang);
	    arr[(i+1)*2] = arr[0]+cx*d;
	    arr[(i+1)*2+1] = arr[1]+cy*d;
	    tarr[(i+1)*2] = arr[(i+1)*2]/maxX*.5f+.5f;
	    tarr[(i+1)*2+1] = arr[(i+1)*2+1]/maxY*.5f+.5f;
	    aarr[i+1] = 0;
	}
	if (positive) {
	    GLES20.glEnable(GLES20.GL_BLEND);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    // The first pass blends only RGB. The second pass below writes only alpha with the
	    // saturate factor min(As, 1−Ad), so stored coverage builds up separately from colour.
	    GLES20.glColorMask(true, true, true, false);
	    int alphaAttr = shader.attributeWithName("alpha");
	    pfEnableVertexAttribArray(alphaAttr);
	    loadVertexFloatAttribBuffer(shader.attributeWithName("alpha"), 1,
		20, aarr);
	}

	loadPositionAndTcoord(arr, tarr);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 20);

	if (positive) {
	    GLES20.glColorMask(false, false, false, true);
	    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA_SATURATE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 20);
	}

	GLES20.glDisable(GLES20.GL_BLEND);
	GLES20.glColorMask(true, true, true, true);
	pfDisableVertexAttribArray(shader.attributeWithName("alpha"));
	shotTexture.restore();
	// In fullscreen the painted content is kept; reset in draw turns preservation off again.
	shotTexture.preserve = fullScreen;
    }
    
    void createShader() {
	shader = Shader.createShader("MosaicZoomPlain", "MosaicZoomPlain", 
"\n" +
"attribute vec4 position;\n" +
"attribute vec2 tcoord;\n" +
"uniform mat3 textureBaseMatrix;\n" +
"uniform mat3 textureEffectMatrix;\n" +
"uniform mat4 matrix;\n" +
"\n" +
"varying vec2 tcoordVarying;\n" +
"varying vec2 baseTcoordVarying;\n" +
"\n" +
"attribute float alpha;\n" +
"varying mediump float alphaVarying;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    gl_Position = matrix * position;\n" +
"    baseTcoordVarying = tcoord;\n" +
"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
"    alphaVarying = alpha;\n" +
"}\n" +
"\n",
"\n" +
"varying mediump vec2 tcoordVarying;\n" +
"uniform samplerExternalOES s_texture;\n" +
"varying mediump float alphaVarying;\n" +
"\n" +
"void main()\n" +
"{\n" +
"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
"    col.a = alphaVarying;\n" +
"    gl_FragColor = col;\n" +
"}\n" +
"\n");
    }
    
    boolean positive = true;

    /**
     * Shader for the disc pass: it samples the external camera texture and replaces alpha with the
     * per-vertex alpha attribute.
     */
    boolean needsMotion() { return true; }

    String directions() { return NSLocalizedString("Tap to freeze part of the image.",
						   R.string.tap_to_freeze_part_of_the_image_); }
    
    boolean supportsHighResolution(boolean actualSave) { return false; }
    
    /**
     * A tap also disables the top buttons; a drag only moves the point.
     */
    void tapAtPoint(CGPoint p) {
	clearArea = true;
	touched = p;
	scene.disableTopButtons();
    }

    void dragToPoint(CGPoint point) {
	clearArea = true;
	touched = point;
    }
    
    /**
     * Runs the frame in a fixed order: resize and recover the texture, handle the timer, reset,
     * paint the pending disc, then composite.
     */
    void draw() {
	loadAttribs();
	shotTexture.setSize(stableSize);
	// When the cached texture has been flushed, it is rebuilt on the next real (non-filler) frame
	// by forcing a reset.
	if (shotTexture.flushed && !source().fillerFrame) {
	    shotTexture.flushed = false;
	    reset = true;
	}
	if (!shotTexture.loaded())
	    return;
	// For the flip entry, or when not fullscreen, the texture resets and captures a centred disc
	// each time the integer part of t changes, for example when t goes from 2.9 to 3.0.
	if ((this == flipPositiveEffect || !fullScreen) && Math.floor(t) != Math.floor(timer)) {
	    timer = t;
	    clearArea = true;
	    reset = true;
	    touched = CGPoint.Zero();
	}

	float arr[] = {
	    -maxX, -maxY, 
	    maxX, -maxY, 
	    -maxX, maxY, 
	    maxX, maxY
	};
	float tarr[] = {
	    0, 0,
	    1, 0,
	    0, 1,
	    1, 1
	};
	if (reset && !source().fillerFrame) {
	    shotTexture.saveAndBind();
	    // Negative mode starts from a full copy of the current frame, and positive mode starts
	    // fully transparent.
	    if (!positive) {
		loadAttribsForShader(Shader.getSimpleTextureShader(), true);
		loadPositionAndTcoord(arr, tarr);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    } else {
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
	    }
	    shotTexture.restore();
	    reset = false;
	    shotTexture.preserve = false;
	}
	if (clearArea && !source().fillerFrame) {
	    clearArea();
	    clearArea = false;
	}


	// Draws the live feed first, using aspect-corrected coordinates.
	Shader bgShader = Shader.getSimpleTextureShader();
	loadAttribsForShader(bgShader, true);
	float bgTarr[] = new float[8];
	getTextureCoords(bgTarr, size.height/size.width, 1);
	loadPositionAndTcoord(arr, bgTarr);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	loadAttribsForShader(bgShader, false);
	GLES20.glEnable(GLES20.GL_BLEND);
	// The frozen texture is then blended on top as premultiplied alpha from texture unit 1, with
	// nearest filtering.
	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	GLES20.glUniform1i(bgShader.uniformWithName("s_texture"), 1);
	GLES20.glUniformMatrix3fv(bgShader.uniformWithName("textureBaseMatrix"), 1,
		false, Mat3f.Identity, 0);
	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shotTexture.getName());
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				GLES20.GL_NEAREST);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				GLES20.GL_NEAREST);
	loadPositionAndTcoord(arr, tarr);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	GLES20.glDisable(GLES20.GL_BLEND);
    }
    
    void flushCache() {
	shotTexture.flush();
    }
    
    void setup() {
	super.setup();
	shotTexture = RenderTexture.cachedRenderTexture();
    }
}
