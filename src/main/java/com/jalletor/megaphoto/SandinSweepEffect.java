/*
 * Renders the same luminance-to-colour-map shader as the random Sandin effect, but the three
 * palette colours sweep along the 32-texel map. Each colour fills two adjacent texels starting at
 * an offset taken from phase, and phase advances by phaseVel each frame. A tap freezes the sweep
 * and sets phase from the touch height; when the drag ends, its y value becomes the new sweep
 * speed. Colours still fade between random palettes every COLOR_TIME, through the same
 * changeColors, loadAttribs and writeTexture sequence.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.Texture;

import java.nio.ByteBuffer;

public class SandinSweepEffect extends StandardEffect {
    final int COLOR_COUNT = 3;
    final int S_COLOR_COUNT = 3;
    Texture rainbowTexture;
    float[][] oldColors;
    float[][] newColors;
    float lastColorChange;
    final int COLOR_TIME = 3;
    /**
     * phase counts map sweeps; only its fractional part chooses the texel offset.
     */
    float phase;
    float phaseVel;
    /**
     * Set by tapAtPoint so that dragDone changes the speed only for a drag that began with a tap
     * here.
     */
    boolean dragging;
    
    void changeColors() {
	int i, j;
	for (i = 0; i != COLOR_COUNT; i++)
	    for (j = 0; j != S_COLOR_COUNT; j++) {
		oldColors[i][j] = newColors[i][j];
		newColors[i][j] = randomFloat();
	    }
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
    
    void dragDone(float x, float y) {
	// A drag that did not start with tapAtPoint leaves phaseVel untouched.
	if (dragging)
	    phaseVel = y;
	dragging = false;
    }
    
    void loadAttribs() {
	super.loadAttribs();
	GLES20.glUniform1i(shader.uniformWithName("s_mapTexture"), 1);

	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

	// set texture params
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rainbowTexture.getName());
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
	// The double call makes both palettes random; a single call would leave oldColors all zeros
	// and fade in from black.
	changeColors();
	changeColors();
	// A default speed, so the sweep moves before any drag.
	phaseVel = .7f;
    }
    
    void tapAtPoint(CGPoint p) {
	phaseVel = 0;
	// For example, p.y of 0 gives phase 0.5, and p.y equal to maxY gives 1.
	phase = .5f*(p.y/maxY+1);
	dragging = true;
    }

    void writeTexture() {
	byte data[] = new byte[32*4];
	int i;
	float trans = (t-lastColorChange)/COLOR_TIME;
	if (trans > 1)
	    trans = 1;
	for (i = 0; i != 32; i++)
	    data[i] = 0;
	// For example, phase 1.25 has fractional part .25, which gives texel 8.
	int phaseInt = (int) (32*(phase-Math.floor(phase)));
	// The offset was taken before this step, so each upload uses the phase from before the frame's
	// advance.
	phase += dt*phaseVel;
	for (i = 0; i != COLOR_COUNT; i++) {
	    float r = newColors[i][0]*trans;
	    float g = newColors[i][1]*trans;
	    float b = newColors[i][2]*trans;
	    r += oldColors[i][0]*(1-trans);
	    g += oldColors[i][1]*(1-trans);
	    b += oldColors[i][2]*(1-trans);
	    byte br = (byte) (255*r);
	    byte bg = (byte) (255*g);
	    byte bb = (byte) (255*b);
	    // Colour i starts at texel 2i past the offset, so the three colours occupy six adjacent
	    // texels.
	    int p = i*2+phaseInt;
	    int p0 = (p%32)*4;
	    // The modulo wraps the band around the map; for example, p of 31 writes texels 31 and 0.
	    int p3 = ((p+1)%32)*4;
	    
	    data[p3  ] = data[p0  ] = br;
	    data[p3+1] = data[p0+1] = bg;
	    data[p3+2] = data[p0+2] = bb;
	}

	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	// set texture params
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, rainbowTexture.getName());
	GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);

	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 32, 1, 0, GLES20.GL_RGBA,
		    GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(data));
    }


}
