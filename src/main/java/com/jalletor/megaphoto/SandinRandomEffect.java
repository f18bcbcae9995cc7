/*
 * Builds a false-colour effect whose shader averages each camera pixel's red, green and blue,
 * clamps the result to .01–.99, and uses it as the horizontal coordinate into a 32×1 colour map on
 * texture unit 1. setup allocates the map texture and two random palettes, and loadAttribs runs
 * every draw: it binds the map, swaps in a fresh palette once COLOR_TIME has passed, then calls
 * writeTexture. writeTexture blends the old palette into the new one over COLOR_TIME and uploads
 * the result, so the colours fade instead of jumping. changeColors, loadAttribs and writeTexture
 * all share lastColorChange and the two palette arrays.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;

public class SandinRandomEffect extends StandardEffect {
    final int COLOR_COUNT = 3;
    final int S_COLOR_COUNT = 3;
    Texture rainbowTexture;
    /**
     * Both palettes are [COLOR_COUNT][S_COLOR_COUNT], so each row holds one red, green, blue
     * triple.
     */
    float[][] oldColors;
    float[][] newColors;
    float lastColorChange;
    final int COLOR_TIME = 3;
    float phase;
    float phaseVel;
    boolean dragging;
    
    void changeColors() {
	int i, j;
	for (i = 0; i != COLOR_COUNT; i++)
	    for (j = 0; j != S_COLOR_COUNT; j++) {
		// The current target becomes the fade's starting point before a new random target is
		// drawn.
		oldColors[i][j] = newColors[i][j];
		newColors[i][j] = randomFloat();
	    }
	// Resets the fade clock, so trans in writeTexture starts again from 0.
	lastColorChange = t;
    }

    void createShader() {
	shader = Shader.createShader("SimpleTexture",
		"Sandin",
		"""
			
		attribute vec4 position;
		attribute vec2 tcoord;
		uniform mat3 textureBaseMatrix;
		uniform mat3 textureEffectMatrix;
		uniform mat4 matrix;
		
		varying vec2 tcoordVarying;
		varying vec2 baseTcoordVarying;
		
		void main()
		{
		    gl_Position = matrix * position;
		    baseTcoordVarying = tcoord;
		    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;
		}
		
		""",
		"""
			
		varying mediump vec2 tcoordVarying;
		uniform samplerExternalOES s_texture;
		uniform sampler2D s_mapTexture;
		uniform mediump float offset;
		
		void main()
		{
		    mediump vec4 col = texture2D(s_texture, tcoordVarying);
		    mediump float colf = clamp(.333*(col.r+col.g+col.b), .01, .99);
		    gl_FragColor = vec4(texture2D(s_mapTexture, vec2(fract(colf+offset), .5)).rgb, 1.);
		}
		
		""");
    }
    
    void loadAttribs() {
	super.loadAttribs();
	// Points the s_mapTexture sampler at unit 1, which the binds below fill.
	GLES20.glUniform1i(shader.uniformWithName("s_mapTexture"), 1);

	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

	// set texture params
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rainbowTexture.getName());
	// Linear filtering blends neighbouring palette texels as the shader's lookup coordinate moves
	// between them.
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	
	// generate texture data
	if (t-lastColorChange > COLOR_TIME)
	    changeColors();
	writeTexture();
    }

    void setup() {
	super.setup();
	rainbowTexture = Texture.cachedTexture();
	oldColors = new float[COLOR_COUNT][S_COLOR_COUNT];
	newColors = new float[COLOR_COUNT][S_COLOR_COUNT];
	// Two calls are needed because the first copies the zero-filled newColors into oldColors; the
	// second makes both palettes random.
	changeColors();
	changeColors();
    }

    void tapAtPoint(CGPoint p) {
	// With lastColorChange at 0, the next loadAttribs calls changeColors as soon as t exceeds
	// COLOR_TIME.
	lastColorChange = 0;
    }

    void writeTexture() {
        // The array is zero-filled, so only texels 0–2 receive colours; the remaining 29 texels
        // and every alpha byte stay 0.
        byte data[] = new byte[32*4];
        int i;
        // For example, 1.5 time units after a change trans is 0.5, so each channel is half old and
        // half new; it is capped at 1 once the fade ends.
        float trans = (t-lastColorChange)/COLOR_TIME;
        if (trans > 1)
            trans = 1;
        for (i = 0; i != COLOR_COUNT; i++) {
            float r = newColors[i][0]*trans;
            float g = newColors[i][1]*trans;
            float b = newColors[i][2]*trans;
            r += oldColors[i][0]*(1-trans);
            g += oldColors[i][1]*(1-trans);
            b += oldColors[i][2]*(1-trans);
            data[i*4  ] = (byte) (255*r);
            data[i*4+1] = (byte) (255*g);
            data[i*4+2] = (byte) (255*b);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        // set texture params
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rainbowTexture.getName());
        // An alignment of 1 makes GL read the packed byte rows exactly as written.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 32, 1, 0, GLES20.GL_RGBA,
                                 GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
    }


}
