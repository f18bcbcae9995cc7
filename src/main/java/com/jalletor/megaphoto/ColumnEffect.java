/*
 * Renders the photo wrapped around a vertical column, with flat rings fanning out at both ends,
 * and scrolls the image vertically. Taps and drags set the scroll position from the touch's y and
 * stop the motion; ending a drag sets the scroll speed from the vertical drag amount. Each draw
 * turns the current phase into a texture offset, advances phase by speed times dt, and builds
 * triangle strips in two scratch arrays. The shader wraps texture coordinates with fract, so
 * coordinates outside 0..1 repeat the image.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ColumnEffect extends Rotating3DEffect {
	final int TUNNEL_SEGMENTS = 10;
	/**
	 * Angular subdivisions around the column at full screen; the scratch arrays in draw are always
	 * sized for this maximum.
	 */
	final int ASTEPS = 256;
	/**
	 * Phase change per unit of dt; set by dragDone and setup, and zeroed by touches.
	 */
	float speed;
	float phase;
	
	public ColumnEffect() {
	}

	@Override
	void createShader() {
		// Only textureEffectMatrix is applied per vertex; the fragment shader applies fract before
		// textureBaseMatrix, so the image tiles.
		shader = Shader.createShader("RepeatedTexture",
				"RepeatedTexture",
				"\nattribute vec4 position;\n" +
				"attribute vec2 tcoord;\n" +
		        "uniform highp mat3 textureBaseMatrix;\n" +
		        "uniform mat3 textureEffectMatrix;\n" +
		        "uniform mat4 matrix;\n\n" +
		        "varying highp vec2 tcoordVarying;\n\n" +
		        "void main()\n" +
				"{\n" +
		        "    gl_Position = matrix * position;\n" +
				"    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
		        "}\n\n",
		        "\n"+
		        "varying mediump vec2 tcoordVarying;\n" +
		        "uniform samplerExternalOES s_texture;\n" +
		        "uniform highp mat3 textureBaseMatrix;\n\n" +
				"void main()\n" +
				"{\n" +
		        "    gl_FragColor = texture2D(s_texture, " + 
		        "(textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
				"}\n\n");
	}
	
	@Override
	void dragDone(float dx, float dy) {
		// Only the vertical drag component drives scrolling; the horizontal one goes to the base
		// class alone.
		speed = dy;
		super.dragDone(dx, dy);
	}
	
	@Override
	void dragToPoint(CGPoint pt) {
		// Phase tracks the touch y directly and speed is zeroed, so the image stays under the
		// finger.
		phase = (float) pt.y;
		speed = 0;
		super.dragToPoint(pt);
	}

	void draw() {
		// Computed from phase before it advances, so each frame shows the previous frame's phase.
		tOffsetY = -fmodf((float) phase, 1.0f);
		float dww = 6;

		phase += speed*dt;
		
		CGSize size = fullSize;	
		
		int steps = ASTEPS;		
		// Outside full screen this gives 256/16 = 16 segments.
		if (!fullScreen)
			steps /= 16;
		
		// Each step holds two vertices: _height takes two (u,v) pairs (4 floats), _width two xyz
		// positions (6 floats).
		float _height[] = new float[(ASTEPS+1)*4];
		float _width[] = new float[(ASTEPS+1)*6];
		
		loadAttribs();
		
		posDimension = 3;		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Portrait: dw = 6*4/3 = 8 and dh = 1, so xfact = 2. Landscape: dw = 6, dh = 2/3, so xfact
		// = 2/(4/9) = 4.5.
		int portrait = (size.height > size.width) ? 1 : 0;
		
		float dw = dww;
		if (portrait == 1)
			dw *= 4./3.;
		float dh = (portrait == 1) ? 1 : 2/3.f;
		float xfact = 2.f/(dh*dh);
		int inside = -1;
		
		// Number of concentric rings drawn at each end; one ring outside full screen.
		int meridians = fullScreen ? 8 : 1;
		
		// rings at the top and bottom ends
		for (inside = -1; inside <= 1; inside += 2) {
			float ym = (float) ((inside < 0) ? -1 : 1);
			// Texture v reached by the outermost ring, e.g. -1+2 = 1 at the bottom in portrait.
			float y0 = (float) ((inside < 0) ? -1+xfact : 1-xfact);
			for (int cyl = 0; cyl != meridians; cyl++) {
				// Radii step evenly from 1 to 6; with 8 rings, ring 0 spans radius 1 to 1.625.
				float rin  = 1 + 5*cyl/(float) meridians;
				float rout = 1 + 5*(cyl+1)/(float) meridians;
				// Texture v moves linearly from the column end (ym) toward y0 across the rings.
				float yin  = ym + (y0-ym)*cyl/(float) meridians;
				float yout = ym + (y0-ym)*(cyl+1)/(float) meridians;
 				
				for (int i = 0; i <= steps; i++) {
					int off = i*6;
					float ex = (float) i;
					float ex2 = (float) steps;
					double th = ex*2.*Math.PI/ex2 ;
					_width [off  ] = (float) (Math.cos(th)*rin);
					_width [off+2] = (float) (Math.sin(th)*rin);
					// Both vertices sit in the end plane y = -(ym*dh), the height where the side
					// wall ends.
					_width [off+1] = (float) -(ym*dh);
					_width [off+3] = (float) (Math.cos(th)*rout);
					_width [off+5] = (float) (Math.sin(th)*rout);
					_width [off+4] = (float) -(ym*dh);
					int off2 = i*4;
					// u falls from 0.5 to 0.5-dw around the circle, so fract repeats the image dw
					// times around it.
					_height[off2  ] = (float) (0.5-dw*(ex/ex2));
					_height[off2+1] = yin;
					_height[off2+2] = (float) (0.5-dw*(ex/ex2));
					_height[off2+3] = yout;
				}
				loadPositionAndTcoord(_width, _height);
				// i = steps repeats angle 0 (up to rounding), closing the strip.
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (steps+1)*2);
			}
		}
		
		// side wall of the column
		for (int i = 0; i <= steps; i++) {
			int off = i*6;
			float ex = (float) i;
			float ex2 = (float) steps;
			double th = ex*2.*Math.PI/ex2;
			// Radius-1 wall from y = -dh to dh, with v running from -1 to 1 over its height.
			_width[off  ] = (float) (Math.cos(th)*1.0);
			_width[off+2] = (float) (Math.sin(th)*1.0);
			_width[off+1] = (float) -dh;
			_width[off+3] = (float) (Math.cos(th)*1.0);
			_width[off+5] = (float) (Math.sin(th)*1.0);
			_width[off+4] = (float) dh;
			int off2 = i*4;
			_height[off2  ] = (float) (0.5-dw*(ex/ex2));
			_height[off2+1] = -1;
			_height[off2+2] = (float) (0.5-dw*(ex/ex2));
			_height[off2+3] = 1;
		}
		
		loadPositionAndTcoord(_width, _height);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, (steps+1)*2);

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		// Called after the strips are drawn and depth testing is turned off again.
		update();
	}
	
	void setup() {
		super.setup();
		// Initial scroll speed, so the column moves before any touch.
		speed = .5f;
	}
	
	float eyePositionForPortrait(boolean isPortrait) {
		// The camera sits farther back in portrait.
		return (isPortrait ? -5.5f : -3.5f);
	}
	
	void rotate(float dx, float dy) {
		// Horizontal rotation is discarded; only dy reaches the base class.
		dx = 0;
		super.rotate(dx, dy);
	}
	
	@Override
	void tapAtPoint(CGPoint pt) {
		phase = (float) pt.y;
		speed = 0;
		super.tapAtPoint(pt);
	}
	
	@Override
	boolean needInterFrames() {
		// True in every case, because draw advances phase each frame even without input.
		return true;
	}
}
