/*
 * Animates a repeating zoom from one random mosaic cell out to the full image. At the end of each
 * cycle the image that was just the target becomes the new tile. Each draw copies the source into
 * a scratch render texture. During the first half of a cycle it then draws a mosaic in which every
 * cell repeats one image tinted by the matching spot of another. Finally it cross-fades plain
 * quads of the two images on top with alpha blending. The shared timer t, the two rectangles and
 * the two texture ids carry over between frames, and all are reset once t reaches CYCLE_DURATION.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class MosaicZoomEffect extends StandardEffect {
	Shader plainShader;
	CGRect fullRect, smallRect;
	CGPoint pan, dragPoint;
	/**
	 * Length of one zoom cycle in units of t; draw starts a new cycle once t reaches it.
	 */
	final int CYCLE_DURATION = 10;
	int texture1, texture2;
	
	@Override
	void createShader() {
		// The fragment shader tints a repeated tile by the image under it: s_mtexture is read at
		// fract of the cell coordinate, one copy per unit cell, s_texture at the coordinate
		// divided by 320, and the output is the tile's mean of r, g and b times that colour times
		// brightMult.
		shader = Shader.createShader("RepeatedTexture", "MosaicZoom",
				"\n" +
						"attribute vec4 position;\n" +
						"attribute vec2 tcoord;\n" +
						"uniform highp mat3 textureBaseMatrix;\n" + 
						"uniform mat3 textureEffectMatrix;\n" + 
						"uniform mat4 matrix;\n" +
						"\n" +
						"varying highp vec2 tcoordVarying;\n" +
						"\n" +
						"void main()\n" +
						"{\n" +
						"    gl_Position = matrix * position;\n" +
						"    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
						"}\n" +
						"\n" +
						"",
						"\n" +
								"varying highp vec2 tcoordVarying;\n" +
						"uniform samplerExternalOES s_texture;\n" +
								"uniform sampler2D s_mtexture;\n" +
								"uniform highp mat3 textureMatrix1;\n" +
								"uniform highp mat3 textureMatrix2;\n" +
								"uniform mediump float brightMult;\n" +
								"uniform highp vec2 baseVec;\n" +
								"\n" +
								"highp float multX = 1./(320.);\n" +
								"\n" +
								"void main()\n" +
								"{\n" +
						"    highp vec2 tv = tcoordVarying + baseVec;" + 
								"    highp vec2 tcoord1 = fract(vec2(tv.x*multX,\n" +
								"                                    tv.y*multX));\n" +
								"    mediump vec4 col = texture2D(s_texture, (textureMatrix1 * vec3(tcoord1, 1.)).xy);\n" +
								"    mediump vec4 mcol = texture2D(s_mtexture, (textureMatrix2 * vec3(fract(tcoordVarying), 1.)).xy);\n" +
								"    gl_FragColor = vec4(brightMult*.3333*(mcol.r+mcol.g+mcol.b)*col.rgb, 1.);\n" +
								"}\n" +
								"\n" +
								"");

		// Plain-pass shader: samples only the external source texture and takes its alpha from the
		// alpha attribute, which drawPlainRect sets as a constant.
		plainShader = Shader.createShader("MosaicZoomPlain", "MosaicZoomPlain",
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
								"\n" +
								"",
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
								"\n" +
								"");

	}
	
	@Override
	void draw() {
		loadAttribs();
		// New cycle: the small rect is a 1x1 cell at a random spot in the 320 by 320 full rect,
		// the previous target image becomes the tile image, and a new random target is picked.
		if (t >= CYCLE_DURATION) {
			fullRect = CGRect.Make(0, 0, 320, 320);
			smallRect = CGRect.Make(random() % 320, random() % 320, 1, 1);
			t = 0;
			texture1 = texture2;
			texture2 = random();
		}
		
		// Exponential ramp: t=0 gives a=1 and tfrac=0, t=5 gives a=16 and tfrac=15/255≈0.059, and
		// t=10 gives a=256 and tfrac=1.
		double a = Math.pow(2, t*8.0/CYCLE_DURATION);
		float tfrac = (float) (a-1)/255;

		// interpolate between the two rectangles
		CGRect rect1 = CGRect.interpCGRect(smallRect, fullRect, tfrac);
		float grid[] = {
				-maxX,  maxY,
				maxX,  maxY,
				-maxX, -maxY,
				maxX, -maxY,
		};

		float normalgrid[] = {
				-maxX, -maxY,
				-maxX, maxY,
				maxX, -maxY,
				maxX, maxY,
		};

		float tcoord0[] = {
			0, 0,
			1, 0,
			0, 1,
			1, 1,
		};
		
		float tcoord[] = tcoord0.clone();

		float modulus = 32;
		float minx = modulus;
		float miny = modulus;
		// Sized to the view divided by the number of whole cells across rect1, never below 32 per
		// side; e.g. rect1 10 cells wide on a 640-wide view gives 64.
		RenderTexture rtex = RenderTexture.getScratchRenderTexture(
				CGSize.Make(
						Math.max(size.width/(float) Math.floor(rect1.size.width), minx),
						Math.max(size.height/(float) Math.floor(rect1.size.height), miny)));
		// Copies the source into the scratch target with the simple texture shader; restore
		// returns to the previous target before the mosaic pass.
		rtex.saveAndBind();
		loadAttribsForShader(Shader.getSimpleTextureShader());
		loadPositionAndTcoord(grid, tcoord0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		rtex.restore();
		
		loadAttribs();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rtex.getName());
		
		// Fade factor for the small image: 1 at tfrac 0, falling to 0 at tfrac 0.1.
		float tfrac2 = 1 - 10*tfrac;
		// The mosaic pass runs only while tfrac is below 0.5, the first half of the cycle's
		// growth.
		if (tfrac*2 < 1) {
			// second texture coordinates per-vertex
			float stcoord1[] = new float[8];
			int mtexUnit = selectTextureForShader(shader, texture1, stcoord1, size.height/size.width, 2);
			// final texture coordinates per-vertex
			float ftcoord1[] = new float[8];
			int texUnit = selectTextureForShader(shader, texture2, ftcoord1, size.height/size.width, 4);
			// The tile's mean colour is scaled by 1/textureAverage before it multiplies the target
			// colour.
			GLES20.glUniform1f(shader.uniformWithName("brightMult"), 1/textureAverage);
			GLES20.glUniform1i(shader.uniformWithName("s_texture"), texUnit);
			GLES20.glUniform1i(shader.uniformWithName("s_mtexture"), mtexUnit);
			// Turns each texture's corner coordinates into the matrix the fragment shader applies
			// before sampling.
			loadTextureMatrix("textureMatrix1", ftcoord1, texUnit);
			loadTextureMatrix("textureMatrix2", stcoord1, mtexUnit);
			// Whole-cell offset of rect1's corner: tcoord keeps only the fractional part and
			// baseVec adds the offset back in the shader, and since the offset is an integer
			// fract(tcoordVarying) is unchanged; e.g. min x 37.6 gives xoff 37 and tcoord 0.6.
			float xoff = (float) Math.floor(CGRect.GetMinX(rect1));
			float yoff = (float) Math.floor(CGRect.GetMinY(rect1));
			tcoord[0] = CGRect.GetMinX(rect1)-xoff;
			tcoord[1] = CGRect.GetMinY(rect1)-yoff;
			tcoord[2] = CGRect.GetMinX(rect1)-xoff;
			tcoord[3] = CGRect.GetMaxY(rect1)-yoff;
			tcoord[4] = CGRect.GetMaxX(rect1)-xoff;
			tcoord[5] = CGRect.GetMinY(rect1)-yoff;
			tcoord[6] = CGRect.GetMaxX(rect1)-xoff;
			tcoord[7] = CGRect.GetMaxY(rect1)-yoff;
			GLES20.glUniform2f(shader.uniformWithName("baseVec"), xoff, yoff);
			loadPositionAndTcoord(normalgrid, tcoord);			
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		// Released after the mosaic draw; the plain passes below do not read it.
		RenderTexture.releaseScratchRenderTexture(rtex);

		loadAttribsForShader(plainShader);
		// The small image fades out over the first tenth of tfrac, drawn where smallRect lies in
		// the current view.
		if (tfrac2 > 0) {
			// final texture coordinates per-vertex
			float ftcoord1[] = new float[8];
			selectTextureForShader(plainShader, texture1, ftcoord1, size.height/size.width);
			drawPlainRect(smallRect, rect1, tfrac2, ftcoord1);
		}
		
		// The full image fades in from tfrac 0.05, its alpha tfrac*2 reaching 1 at tfrac 0.5,
		// where the mosaic pass stops.
		if (tfrac*2 > .1f) {
			float ftcoord2[] = new float[8];
			selectTextureForShader(plainShader, texture2, ftcoord2, size.height/size.width);
			drawPlainRect(fullRect, rect1, tfrac*2, ftcoord2);
		}
	}
	
	/**
	 * Maps each corner through (x - rect1.x) * 2*maxX / rect1.width - maxX, so a rect2 equal to
	 * rect1 spans -maxX to maxX and smallRect shrinks to one cell of the view as rect1 grows.
	 */
	void drawPlainRect(CGRect rect2, CGRect rect1, float alpha, float[] tcoordv) {
		CGRect rect = CGRect.Make(
				rect2.origin.x-rect1.origin.x, rect2.origin.y-rect1.origin.y,
				rect2.size.width,  rect2.size.height);
		float xscale = 2*maxX / rect1.size.width;
		float yscale = 2*maxY / rect1.size.height;
		float normalgrid[] = {
				CGRect.GetMinX(rect)*xscale-maxX, CGRect.GetMaxY(rect)*yscale-maxY,
				CGRect.GetMaxX(rect)*xscale-maxX, CGRect.GetMaxY(rect)*yscale-maxY,
				CGRect.GetMinX(rect)*xscale-maxX, CGRect.GetMinY(rect)*yscale-maxY,
				CGRect.GetMaxX(rect)*xscale-maxX, CGRect.GetMinY(rect)*yscale-maxY,
		};
		
		// Disabling the attribute array makes every vertex use this one constant alpha.
		GLES20.glVertexAttrib1f(plainShader.attributeWithName("alpha"), alpha);
		pfDisableVertexAttribArray(plainShader.attributeWithName("alpha"));
		// Blending is on only for this draw and is turned off right after it.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		loadPositionAndTcoord(normalgrid, tcoordv);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	/**
	 * Builds a 3x3 matrix from the first corner of tcoord only: u=0 gives xscale 1 and offset 0,
	 * u=1 gives -1 and offset 1 (a mirror), u=0.1 maps 0..1 onto 0.1..0.9; for y the sign is
	 * reversed, so v=1 gives scale 1.
	 */
	void loadTextureMatrix(String name, float tcoord[], int unit) {
		float xscale = (tcoord[0]-.5f)*-2;
		float yscale = (tcoord[1]-.5f)*2;
		float texMat[] = new float[9];
		texMat[0] = xscale;
		texMat[1] = 0;
		texMat[2] = 0;
		texMat[3] = 0;
		texMat[4] = yscale;
		texMat[5] = 0;
		texMat[6] = .5f-xscale/2;
		texMat[7] = .5f-yscale/2;
		texMat[8] = 1;
		
		// Only the source texture unit is combined with textureBaseMatrix; either way the result
		// goes to the mosaic shader, not plainShader.
		if (unit == sourceTextureUnit) {
			float texMatRes[] = new float[9];
			Mat3f.MultiplyMat3f(textureBaseMatrix, texMat, texMatRes);
			texMat = texMatRes;
		}
		GLES20.glUniformMatrix3fv(shader.uniformWithName(name), 1, false,
				texMat, 0);
	}

	@Override
	void setup() {
		// 1000 exceeds CYCLE_DURATION, so the first draw starts a fresh cycle; with both ids
		// zeroed, the first tile image is id 0.
		t = 1000;
		super.setup();
		texture1 = texture2 = 0;
	}

	@Override
	boolean needInterFrames() { return true; }
}
