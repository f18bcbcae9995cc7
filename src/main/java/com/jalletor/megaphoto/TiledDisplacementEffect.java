/*
 * Renders the camera image through a shader that shifts each pixel's lookup by a vector read from
 * a small repeating displacement map, and hides pixels where the map's alpha is not above one
 * half. Subclasses fill in loadDisplacementTexture with their own pattern. loadAttribs calls it
 * first on each frame, then binds the map to texture unit 1 with repeat wrapping. It also builds
 * two matrices: one scales and scrolls the map's coordinates, and one turns the red and green
 * channels into a centred offset. setup must run first so that the cached texture exists.
 */
package com.jalletor.megaphoto;

import static android.opengl.GLES20.*;

import com.jalletor.megaphoto.texture.Texture;

public class TiledDisplacementEffect extends StandardEffect {
	@Override
	void flushCache() { displacementTexture.flush();
	}

	/**
	 * Returns the smallest power of two that is at least x, found by doubling from 1. For example,
	 * 100 gives 128, and any x of 1 or less gives 1.
	 */
	static int roundUpToPowerOf2(int x) {
		int rv = 1;
		while(rv < x)
			rv *= 2;
		return rv;
	}
	
	Texture displacementTexture;
	boolean moving, linear, textureLoaded;
	float divisions;
	float sizeForTexture;
	
	@Override
	void createShader() {
		shader = Shader.createShader("GlassTile", "TiledDisplacement", "\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = tcoord;\n}\n\n", "uniform samplerExternalOES s_texture;\nuniform sampler2D s_displacementMap;\nvarying mediump vec2 tcoordVarying;\nuniform highp mat3 textureBaseMatrix;\nuniform mediump mat3 displacementMatrix;\nuniform mediump mat3 tcoordMatrix;\n\nvoid main()\n{\n    highp vec4 disp = texture2D(s_displacementMap, (tcoordMatrix * vec3(tcoordVarying, 1.)).xy);\n    highp vec2 newCoords = tcoordVarying + (displacementMatrix * vec3(disp.rg, 1.)).xy;\n    mediump vec4 col = texture2D(s_texture, (textureBaseMatrix * vec3(newCoords, 1.)).xy);\n    gl_FragColor = disp.a > .5 ? col : vec4(0.);\n}\n\n");					
	}
	
	/**
	 * Empty here. Subclasses upload a pattern and skip the upload while nameCheck reports a
	 * positive value.
	 */
	void loadDisplacementTexture() {
	}
	
	@Override
	void loadAttribs() {
		loadDisplacementTexture();
		super.loadAttribs();
		
		glUniform1i(shader.uniformWithName("s_displacementMap"), 1);
		glActiveTexture(GL_TEXTURE1);
		glBindTexture(GL_TEXTURE_2D, displacementTexture.getName());
		if (linear) {
			glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_LINEAR);
		} else {
			glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MIN_FILTER,GL_NEAREST);
			glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_MAG_FILTER,GL_NEAREST);
		}
		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_S,GL_REPEAT);
		glTexParameteri(GL_TEXTURE_2D,GL_TEXTURE_WRAP_T,GL_REPEAT);
		// The map repeats divisions times across the half-extent maxX. Outside full screen the
		// scale is halved, so there are fewer tiles and each is twice as large.
		float dispScaleX = maxX*divisions;
		float dispScaleY = maxY*divisions;
		if (!fullScreen) {
			dispScaleX /= 2;
			dispScaleY /= 2;
		}
		// fmodf(t, 1) scrolls the map diagonally by one whole tile per unit of t. Repeat wrapping
		// makes the jump back from 1 to 0 seamless.
		float shift = moving ? fmodf(t, 1) : 0;
		float[] tcoordMatrix = { dispScaleX, 0, 0, 0, dispScaleY, 0, shift, shift, 1 };
		glUniformMatrix3fv(shader.uniformWithName("tcoordMatrix"), 1, false, tcoordMatrix, 0);
		float dispX = 0, dispY = 0;
		if (textureLoaded) {
			dispX = dispScaleX;
			dispY = dispScaleY;
		} else
			dispX = dispY = 1e8f;
		// Maps a channel value c in 0..1 to (2c-1)/disp, so mid-grey 0x80 gives almost no offset.
		// When textureLoaded is false, the 1e8 fallback makes every offset effectively zero.
		float[] displacementMatrix = { 2/dispX, 0, 0, 0, 2/dispY, 0, -1/dispX, -1/dispY, 1 };
		glUniformMatrix3fv(shader.uniformWithName("displacementMatrix"), 1, false, displacementMatrix, 0);
	}
	
	@Override
	void setup() {
		super.setup();
		displacementTexture = Texture.cachedTexture();
		moving = true;
		linear = true;
		divisions = 16;
		textureLoaded = true;
	}
	
}
