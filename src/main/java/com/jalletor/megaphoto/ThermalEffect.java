package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;

/**
 * False-colour thermal camera look. Without a palette, brightness goes through the fixed five-band
 * ramp of Thermal_fsh. With one, it is looked up in a strip on texture unit 1 built from the
 * palette's first unique stops; in sandin mode the strip is cyclic and shifted by phase, in cycles.
 */
public class ThermalEffect extends StandardEffect {
	static final int STRIP = 256;
	float[] colors;
	/**
	 * Stops used from colors, between 1 and colors.length/3; red uses all 4.
	 */
	int unique;
	float phase;
	boolean sandin;
	Texture mapTexture;
	static ThermalEffect redEffect;

	// Palettes: one r, g, b triple per stop, from dark to light where the name is a ramp.
	static final float[] rainbow = { 1, 0, 0,   1, 1, 0,   0, 1, 0,   0, 1, 1,   0, 0, 1,   1, 0, 1 };
	// black, indigo, magenta, orange, yellow, white: the usual "iron" heat camera palette
	static final float[] flir = { 0, 0, 0,   .2f, 0, .5f,   .8f, 0, .55f,   1, .45f, 0,   1, .9f, 0,   1, 1, 1 };
	static final float[] cold = { 0, 0, 0,   0, 0, .5f,   0, .6f, 1,   1, 1, 1 };
	static final float[] hot = { 0, 0, 0,   1, 0, 0,   1, 1, 0,   1, 1, 1 };
	static final float[] patriot2 = { .8f, 0, 0,   1, 1, 1,   0, .2f, .6f };
	// x-ray style ramps through one tint: cyan, blue and yellow
	static final float[] x1 = { 0, 0, 0,   0, .5f, .5f,   1, 1, 1 };
	static final float[] x1b = { 0, 0, 0,   0, .2f, .8f,   1, 1, 1 };
	static final float[] x1y = { 0, 0, 0,   .6f, .5f, 0,   1, 1, 1 };
	// swimming pool blues
	static final float[] swim = { 0, .1f, .4f,   0, .4f, .8f,   0, .8f, .9f,   .8f, 1, 1 };
	// two-tint ramps: navy to orange, and black through purple and green
	static final float[] x2 = { 0, 0, .3f,   1, .5f, 0,   1, 1, 1 };
	static final float[] x3 = { 0, 0, 0,   .5f, 0, .6f,   .2f, .9f, .2f,   1, 1, 1 };
	static final float[] x3b = { 0, 0, 0,   0, .3f, .7f,   .9f, .2f, .2f,   1, 1, 1 };
	static final float[] mars = { .25f, .08f, 0,   .8f, .3f, .1f,   1, .8f, .6f };
	// alternating dark and light greys, like polished metal
	static final float[] silver = { .1f, .1f, .12f,   .5f, .5f, .55f,   .85f, .85f, .9f,   .35f, .35f, .4f,   1, 1, 1,   .6f, .6f, .65f };
	static final float[] therm2 = { 0, 0, 1,   1, 1, 0,   1, 0, 0 };
	// eleven hues, each light then dark
	static final float[] bands = {
		1, 0, 0,   .45f, 0, 0,   1, .55f, 0,   .45f, .25f, 0,
		.91f, 1, 0,   .41f, .45f, 0,   .36f, 1, 0,   .16f, .45f, 0,
		0, 1, .18f,   0, .45f, .08f,   0, 1, .73f,   0, .45f, .33f,
		0, .73f, 1,   0, .33f, .45f,   0, .18f, 1,   0, .08f, .45f,
		.36f, 0, 1,   .16f, 0, .45f,   .91f, 0, 1,   .41f, 0, .45f,
		1, 0, .55f,   .45f, 0, .25f,
	};
	// storm clouds with a flash of lightning
	static final float[] stormy = { .1f, .12f, .18f,   .3f, .35f, .45f,   .7f, .72f, .75f,   1, 1, .8f };
	static final float[] red = { 0, 0, 0,   .5f, 0, 0,   1, .15f, .05f,   1, .8f, .7f };

	public ThermalEffect() {
	}

	ThermalEffect(float[] colors, int unique) {
		this.colors = colors;
		this.unique = unique;
	}

	/**
	 * Shared red monochrome instance; its user calls setup and createShader.
	 */
	static ThermalEffect redThermalEffect() {
		if (redEffect == null)
			redEffect = new ThermalEffect(red, 4);
		return redEffect;
	}

	@Override
	void createShader() {
		// Any palette, sandin or not, uses the Sandin shader with the strip lookup.
		if (colors == null)
			shader = Shader.createShader("SimpleTexture", "Thermal", Shader.SimpleTexture_vsh, Shader.Thermal_fsh);
		else
			shader = Shader.createShader("SimpleTexture", "Sandin", Shader.SimpleTexture_vsh, Shader.Sandin_fsh);
	}

	@Override
	void setup() {
		super.setup();
		// The strip texture is fetched once per instance and kept across setups.
		if (colors != null && mapTexture == null)
			mapTexture = Texture.cachedTexture();
	}

	@Override
	void loadAttribs() {
		super.loadAttribs();
		if (colors == null)
			return;
		GLES20.glUniform1i(shader.uniformWithName("s_mapTexture"), 1);
		// phase only shifts the cyclic strip; a plain palette reads it unshifted.
		GLES20.glUniform1f(shader.uniformWithName("offset"), sandin ? phase : 0);
		writeTexture();
	}

	/**
	 * Rewritten every frame, as in SandinRandomEffect, so a new GL context needs nothing else.
	 */
	void writeTexture() {
		byte data[] = new byte[STRIP*4];
		float rgb[] = new float[3];
		for (int i = 0; i != STRIP; i++) {
			// Each texel takes the colour at its centre: texel 0 at x .002, texel 255 at .998, so
			// x stays below 1.
			paletteColor((i+.5f)/STRIP, rgb);
			// 255*1 casts to byte -1, whose bits are 0xFF, the full channel.
			data[i*4  ] = (byte) (255*rgb[0]);
			data[i*4+1] = (byte) (255*rgb[1]);
			data[i*4+2] = (byte) (255*rgb[2]);
			data[i*4+3] = (byte) 255;
		}
		// Unit 1 matches the s_mapTexture uniform set in loadAttribs.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mapTexture.getName());
		// Linear filtering blends neighbouring texels, so the looked-up colour changes smoothly
		// between strip entries.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, STRIP, 1, 0, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
	}

	/**
	 * Colour at x (0..1) along the strip, blended between the two nearest of the first unique
	 * stops. A plain palette runs from the first stop to the last; a cyclic (sandin) one spaces
	 * the stops evenly and blends the last back into the first. E.g. with 3 stops, x .5 gives
	 * stop 1 when plain, and halfway from stop 1 to stop 2 when cyclic.
	 */
	void paletteColor(float x, float rgb[]) {
		float pos = sandin ? x*unique : x*(unique-1);
		// With x below 1, a stays below unique, so the cyclic case only wraps b. E.g. 4 stops
		// plain, x .9: pos 2.7, 70% of the way from stop 2 to stop 3.
		int a = (int) pos;
		float f = pos-a;
		int b = sandin ? (a+1) % unique : Math.min(a+1, unique-1);
		for (int c = 0; c != 3; c++)
			rgb[c] = colors[a*3+c]*(1-f) + colors[b*3+c]*f;
	}

	@Override
	boolean zoomable() {
		return true;
	}
}
