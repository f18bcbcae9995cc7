/*
 * Builds a displacement map on the GPU from a complex-plane function and hands it to the inherited
 * displacement rendering. Each instance carries a GLSL snippet that is spliced into a fragment
 * shader. loadFractalTexture draws one quad through that shader into displacementTexture, with the
 * quad's texture coordinates set to the plane region chosen by center, zoom and rotation.
 * loadAttribs redraws that texture whenever the wanted size differs from textureSize or the
 * texture was flushed. Drags pan the region, rotateBy zooms and rotates it, and a time-driven
 * translation uniform scrolls the result when a direction is set.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class FractalEffect extends DisplacementEffect {
	/**
	 * Runs three rounds of z = z*z + c, starting from z = c, where c is the pixel's plane
	 * coordinate (x, y) and z is (xx, yy).
	 */
	static final String mandelShader = "                                                  tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                  yy = 2.*xx*yy + y;\n" + 
			                "                                                                  xx = tmp;\n" + 
			                "                                                                  \n" + 
			                "                                                                  tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                  yy = 2.*xx*yy + y;\n" + 
			                "                                                                  xx = tmp;\n" + 
			                "                                                                  \n" + 
			                "                                                                  tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                  yy = 2.*xx*yy + y;\n" + 
			                "                                                                  xx = tmp;\n";
	/**
	 * Same three rounds as mandelShader, but the imaginary term has its sign flipped, so each
	 * round squares the conjugate of z before adding c.
	 */
	static final String mandelMinusShader = "                                    tmp = xx*xx-yy*yy+x;\n" + 
            "                                                                  yy = -2.*xx*yy + y;\n" + 
                        "                                                                  xx = tmp;\n" + 
			"\n" + 
                        "                                                                  tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                  yy = -2.*xx*yy + y;\n" + 
			                "                                                                  xx = tmp;\n" + 
			                "                                                                  \n" + 
			                "                                                                  tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                  yy = -2.*xx*yy + y;\n" + 
			                "                                                                  xx = tmp;\n";
	/**
	 * One round whose real part is that of z cubed plus c; the imaginary line uses the formula
	 * exactly as written here.
	 */
	static final String somethingShader = "                                      tmp = xx*(xx*xx-3.*yy*yy) + x;\n" + 
                "                                                                  yy = xx*xx*yy - yy*yy*yy + y;\n" + 
			"                                                                  xx = tmp;\n";
	/**
	 * Replaces z by xx/|z|^2 and -yy/|z|^2, which is 1/z; the result grows without bound near the
	 * origin.
	 */
	static final String dipoleShader = "                                           tmp = xx*xx+yy*yy;\n" + 
			"                                                                    xx /= tmp;\n" + 
			"                                                                    yy = -yy/tmp;\n";
 	/**
 	 * Computes w = z*z - 0.25 (aa is its real part, r is |w|^2) and replaces z by 1/w, giving
 	 * poles at z = ±0.5.
 	 */
 	static final String dipole2Shader = "                                         highp float x2 = xx*xx;\n" + 
    		"                                                                  highp float y2 = yy*yy;\n" + 
    		"                                                                  highp float a2 = .5*.5;\n" + 
    		"                                                                  highp float aa = (x2-y2-a2);\n" + 
    		"                                                                  highp float r = 4.*x2*y2+aa*aa;\n" + 
    		"                                                                  yy = -2.*xx*yy/r;\n" + 
    		"                                                                  xx = aa/r;\n";
	/**
	 * First squares z once, then does one round of z*z + c, so c is added only after z has been
	 * raised to the fourth power.
	 */
	static final String mandel2Shader = "                                            tmp = xx*xx-yy*yy;\n" + 
			                "                                                                     yy = 2.*xx*yy;\n" + 
			                "                                                                     xx = tmp;\n" + 
			                "                                                                     tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                     yy = 2.*xx*yy + y;\n" + 
			                "                                                                     xx = tmp;\n";
	/**
	 * Fixes c at 1 + 0i and scales z by 2.2 before three rounds of z*z + c, so the picture depends
	 * only on the starting point.
	 */
	static final String mandel3Shader = "                                        x = 1.; y = 0.;\n" + 
			                "                                                                      xx *= 2.2; yy *= 2.2;\n" + 
			                "                                                                      \n" + 
			                "                                                                      tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                      yy = 2.*xx*yy + y;\n" + 
			                "                                                                      xx = tmp;\n" + 
			                "                                                                      \n" + 
			                "                                                                      tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                      yy = 2.*xx*yy + y;\n" + 
			                "                                                                      xx = tmp;\n" + 
			                "                                                                      \n" + 
			                "                                                                      tmp = xx*xx-yy*yy+x;\n" + 
			                "                                                                      yy = 2.*xx*yy + y;\n" + 
			                "                                                                      xx = tmp;\n";
	/**
	 * After scaling by 3, yields half of sin(z): 0.25*(e^y + e^-y) is 0.5*cosh(y), and 0.25*(e^y -
	 * e^-y) is 0.5*sinh(y).
	 */
	static final String expShader = "                                             xx *= 3.; yy *= 3.;\n" + 
			                "                                                                  highp float ey = exp(yy);\n" + 
			                "                                                                  highp float emy = exp(-yy);\n" + 
			                "                                                                  tmp = .25*(sin(xx)*(ey+emy));\n" + 
			                "                                                                  yy = .25*(cos(xx)*(ey-emy));\n" + 
			                "                                                                  xx = tmp;\n";
	/**
	 * Switches to polar form, with the radius in xx and a scaled angle in yy, then mixes the two
	 * so that radius and angle both move along the spiral.
	 */
	static final String spiralShader = "             tmp = length(vec2(xx, yy));\n" + 
			                "             yy = atan(yy, xx) * (2.64/.6666/3.1415926535); // eliminate discontinuity\n" + 
			                "             xx = tmp;\n" + 
			                "             tmp = xx-yy;\n" + 
			                "             yy = yy+xx;\n" + 
			                "             xx = tmp;\n";
		

	/**
	 * Plane units per screen unit; a smaller zoom shows a smaller region, so the picture appears
	 * magnified.
	 */
	float zoom;
	boolean dragging;
	Shader fractalShader;
	/**
	 * Size the displacement texture was last built at; it is shared between the render path and
	 * dragToPoint, and a zero width means the texture is not built yet.
	 */
	CGSize textureSize;
	/**
	 * Plane coordinate shown at the middle of the quad.
	 */
	CGPoint center;
	/**
	 * Last touch position; dragToPoint pans by the difference from it.
	 */
	CGPoint dragPoint;
	/**
	 * Scroll direction for the animated translation; both zero means a static image.
	 */
	float tdirx, tdiry;
	boolean building;
	float rotation;
	String function;
	boolean needRebuild;
	/**
	 * Passes tcoord through unchanged, so the fragment shader receives plane coordinates and not
	 * texture coordinates.
	 */
	final String fractalVshCode = "                                                                        \n" +
	        "                                                                        attribute vec4 position;\n" +
	        "                                                                        attribute vec2 tcoord;\n" +
	        "                                                                        uniform mat4 matrix;\n" +
	        "                                                                        \n" +
	        "                                                                        varying vec2 tcoordVarying;\n" +
	        "                                                                        \n" +
	        "                                                                        void main()\n" +
	        "                                                                        {\n" +
	        "                                                                            gl_Position = matrix * position;\n" +
	        "                                                                            tcoordVarying = tcoord;\n" +
	        "                                                                        }\n";
	// FUNCTION is replaced by the selected function's shader code
	final String baseCode = "    varying highp vec2 tcoordVarying;\n" +
	        "    uniform highp vec2 doneMult;\n" +
	        "    uniform highp vec2 doneVec;\n" +
	        "                                                                        \n" +
	        "    void main()\n" +
	        "    {\n" +
	        "        highp float x = tcoordVarying.x;\n" +
	        "        highp float y = tcoordVarying.y;\n" +
	        "        highp float xx = x;\n" +
	        "        highp float yy = y;\n" +
	        "        highp float tmp;\n" +
	        "\n" +
	        "        FUNCTION\n" +
	        "        \n" +
	        "        highp vec2 xy = doneMult * (doneVec + vec2(xx, yy));\n" +
	        "//        if (fract(xy.x*.5) >= 1.5) // ^^ fract(xy.y*.5) > .5)\n" +
	        "//            gl_FragColor = vec4(0.);\n" +
	        "//        else {\n" +
	        "            x = fract(xy.x) * 1023.;\n" +
	        "            y = fract(xy.y) * 1023.;\n" +
	        "        gl_FragColor = vec4(fract(x/256.)*(256./255.),\n" +
	        "                            fract(y/256.)*(256./255.),\n" +
	        "                            floor(x/256.)/255. + floor(y/256.)*4./255.,\n" +
	        "                            1.);\n" +
	        "        }\n";
	
	/**
	 * s is one of the shader snippets above, z is the starting zoom, and tx, ty give the scroll
	 * direction.
	 */
	FractalEffect(String s, float z, float tx, float ty) { 
		function = s;
		zoom = z; 
		dragging = false;
		textureSize = CGSize.Zero();
		center = CGPoint.Zero();
		dragPoint = CGPoint.Zero();
		tdirx = tx;
		tdiry = ty;
	}
	
	public static void multiEffectSetupWithParent(MultiEffect parent) {
		parent.allChildrenGetTouches = false;
	}
	
	public static int multiEffectsFreeCount() {
		return 3;
	}
	
	/**
	 * Builds 24 presets grouped by function; within a group only the starting zoom is shared, and
	 * the variants differ in scroll direction.
	 */
	public static StandardEffect[] multiEffectList() {
		StandardEffect[] allFx = new StandardEffect[] {
				new FractalEffect(mandelShader, .8f, 0, 0),
				new FractalEffect(mandelShader, .8f, 0, 1),
				new FractalEffect(mandelMinusShader, .8f, 0, 0),
				new FractalEffect(mandelMinusShader, .8f, 0, 1),

				new FractalEffect(spiralShader, 2.8f, 0, 0),
				new FractalEffect(spiralShader, 2.8f, -1, 0),
				new FractalEffect(spiralShader, 2.8f, 1, 1),
				new FractalEffect(spiralShader, 2.8f, -1, 1),

				new FractalEffect(dipoleShader, .66f, 0, 0),
				new FractalEffect(dipoleShader, .66f, -1, 0),
				new FractalEffect(dipoleShader, .66f, 0, -1),

				new FractalEffect(expShader, 1.22f, 0, 0),
				new FractalEffect(expShader, 1.22f, -1, 0),
				new FractalEffect(expShader, 1.22f, 0, 1),

				new FractalEffect(mandel2Shader, 1.16f, 0, 0),
				new FractalEffect(mandel2Shader, 1.16f, 0, 1),

				new FractalEffect(mandel3Shader, .33f, 0, 0),
				new FractalEffect(mandel3Shader, .33f, 1, 0),
				new FractalEffect(mandel3Shader, .33f, 0, 1),

				new FractalEffect(somethingShader, 1.22f, 0, 0),
				new FractalEffect(somethingShader, 1.22f, -1, 0),

				new FractalEffect(dipole2Shader, .66f, 0, 0),
				new FractalEffect(dipole2Shader, .66f, -1, 0),
				new FractalEffect(dipole2Shader, .66f, 0, 1),

		};
		return allFx;
	}

	@Override
	void setup() {
		super.setup();
		forcePortrait = false;
		// The fragment shader encodes each result into RGBA with 10 bits per axis: for x = 600,
		// red stores 600 - 512 = 88 and blue gets the high part 2; y's high part is added into
		// blue times 4.
		fractalShader = Shader.createShader("Fractal", "Fractal", fractalVshCode, baseCode.replace("FUNCTION", function));
	}
	
	@Override
	void adjustPreRenderTextureSize(CGSize size) {
		// Full-screen pre-rendering works at a quarter of the width and height, for example
		// 1024x768 becomes 256x192.
		if (!fullScreen)
			return;
		size.width /= 4;
		size.height /= 4;
	}
	
	@Override
	boolean needsPreRender() {
		return fullScreen;
	}
	
	/**
	 * Renders the function over the current plane region into displacementTexture at textureSize.
	 * It is called from loadAttribs while that method holds the same lock, and Java locks are
	 * reentrant.
	 */
	void loadFractalTexture() {
		CGSize ts;
		// Reads the size and sets needRebuild under the lock, then skips drawing while the size is
		// still zero.
		synchronized (this) {
			ts = textureSize;
			needRebuild = true;
			if (textureSize.width == 0)
				return;
		}
		
		size = stableSize;
		displacementTexture.setSize(ts);
		displacementTexture.saveAndBind();
		loadAttribsForShader(fractalShader);
		// Quad corners in screen space, spanning the inherited maxX and maxY bounds.
		float xc = maxX, yc = maxY;
		float xcoords[] =
				{ -xc, -yc,
				   -xc, yc,
				   xc, -yc,
				   xc, yc };
		// Rotation and zoom fold into one matrix [[rcos, rsin], [-rsin, rcos]]. With rotation 0,
		// zoom 0.8 and center (0,0), the corner (-xc,-yc) maps to plane point (-0.8xc, -0.8yc).
		float rcos = (float) Math.cos(rotation)*zoom, rsin = (float) Math.sin(rotation)*zoom;
		float pcoords[] =
			{ center.x-xc*rcos-yc*rsin, center.y+xc*rsin-yc*rcos,
			   center.x-xc*rcos+yc*rsin, center.y+xc*rsin+yc*rcos,
			   center.x+xc*rcos-yc*rsin, center.y-xc*rsin-yc*rcos,
			   center.x+xc*rcos+yc*rsin, center.y-xc*rsin+yc*rcos };
		loadPositionAndTcoord(xcoords, pcoords);
		// scale and offset that map the function's result into the encoded texture
		GLES20.glUniform2f(fractalShader.uniformWithName("doneMult"), 0.5050505f, 0.5050505f);
		GLES20.glUniform2f(fractalShader.uniformWithName("doneVec"), .99f, .99f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		displacementTexture.restore();
		// Marks the texture as current, so loadAttribs will not redraw it again until it is
		// flushed or its size changes.
		displacementTexture.flushed = false;
	}
	
	@Override
	void dragDone(float x, float y) {
		dragging = false;
	}
	
	@Override
	void dragToPoint(CGPoint p) {
		dragging = true;
		// Zeroing the size forces the next loadAttribs to rebuild, because no wanted size equals
		// zero unless stableSize itself is zero.
		textureSize = CGSize.Zero();
		float rcos = (float) Math.cos(rotation)*zoom, rsin = (float) Math.sin(rotation)*zoom;
		// Applies the same matrix as loadFractalTexture to the finger's movement, so the plane
		// point under the finger stays put. At rotation 0 and zoom 0.8, a 10-unit drag to the
		// right lowers center.x by 8.
		center.x -= rcos*(p.x-dragPoint.x)+rsin*(p.y-dragPoint.y);
		center.y -= -rsin*(p.x-dragPoint.x)+rcos*(p.y-dragPoint.y);
		dragPoint = p;
	}
	
	@Override
	void tapAtPoint(CGPoint p) {
		dragPoint = p;
	}
	
	@Override
	void rotateBy(final float dx, final float dy) {
		final float zoomf = 2;
		// Vertical motion scales zoom exponentially; dy = 0.5 multiplies it by e^-1, about 0.37,
		// which magnifies the picture.
		zoom *= (float) Math.exp(-dy * zoomf);
		rotation -= dx;
	}
	
	@Override
	void loadAttribs() {
		super.loadAttribs();
		
		// The texture matches the stable output size in pixels, and it is halved while dragging so
		// that rebuilding on each drag step stays cheap.
		CGSize newTextureSize = CGSize.Make(stableSize.width * stableScaleFactor, stableSize.height * stableScaleFactor);
		if (dragging)
			newTextureSize = CGSize.Make(newTextureSize.width / 2, newTextureSize.height / 2);
		synchronized (this) {
			// When dragging ends, the size returns to full, which triggers one more rebuild at
			// full resolution.
			if (!CGSize.EqualToSize(newTextureSize, textureSize) || displacementTexture.flushed) {
				textureSize = newTextureSize;
				loadFractalTexture();
				// Runs again because loadFractalTexture loaded the fractal shader's attributes in
				// place of this effect's own.
				super.loadAttribs();
			}
		}
		// sx repeats over [0, 1) with time; at t = 2.3 and tdirx = -1, the x translation is -0.3.
		float sx = fmodf(t, 1);
		GLES20.glUniform2f(shader.uniformWithName("translation"), tdirx*sx, tdiry*sx);
	}
	
	@Override
	boolean needInterFrames() {
		// Extra frames are needed only when the scroll animation can change the picture.
		return tdirx != 0 || tdiry != 0;
	}
	
	@Override
	boolean supportsHighResolution(boolean toy) {
		return false;
	}
	
	@Override
	void loadDisplacementTexture() {
		displacementTexture = RenderTexture.cachedRenderTexture();
	}
}
