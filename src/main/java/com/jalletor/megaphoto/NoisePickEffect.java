/*
 * Keeps a 640 by 960 displacement texture that gradually scrambles. Each update renders the
 * current displacement texture through noiseShader into scratchTexture, moving every texel by a
 * random step of at most one texel, then swaps the two textures. resetShader fills its target with
 * values computed only from each fragment's position. A double tap reapplies it to the whole
 * texture and a single tap to a small square around the touch. draw runs any requested reset and
 * clear before the noise step.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RandomTexture;
import com.jalletor.megaphoto.texture.RenderTexture;

public class NoisePickEffect extends DisplacementEffect {
    Shader noiseShader, resetShader;
    int counter;
    RenderTexture scratchTexture;
    boolean clearArea, reset;
    CGPoint touched;

    void tapAtPoint(CGPoint p) {
	// Only flags are set here. The GL work happens in the next draw, where clearArea reads
	// touched.
	if (tapCount > 1) {
	    reset = true;
	} else {
	    clearArea = true;
	}
	touched = p;
    }

    void createShader() {
	super.createShader();

	// For a red value r below 1, floor(r*3 - 1) is -1, 0 or 1. So x moves by at most 1/640 and y
	// by at most 1/960, one texel of the 640 by 960 texture.
	noiseShader = Shader.createShader("NoisePick", "NoisePick",
		"\nattribute vec4 position;\nattribute vec2 tcoord;\nuniform mat4 matrix;\nuniform mat3 noiseMatrix;\n\nvarying vec2 tcoordVarying;\nvarying vec2 noiseTcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n    tcoordVarying = tcoord;\n    noiseTcoordVarying = (noiseMatrix * vec3(tcoord, 1.)).xy;\n}\n\n",
		"\nvarying mediump vec2 tcoordVarying;\nvarying mediump vec2 noiseTcoordVarying;\nuniform samplerExternalOES s_texture;\nuniform sampler2D s_noiseTexture;\nuniform mediump mat3 noiseMatrix;\n\nvoid main()\n{\n    mediump vec4 ncol = texture2D(s_noiseTexture, fract(noiseTcoordVarying));\n    mediump vec2 ncoords = tcoordVarying;\n    // this doesn't work on iOS 6\n    //ncoords.x += (ncol.r-.5)/320.;\n    //ncoords.y += (fract(ncol.r*16.)-.5)/480.;\n    ncoords.x += floor(ncol.r*3.-1.)/640.;\n    ncoords.y += floor(fract(ncol.r*3.)*3.-1.)/960.;\n    gl_FragColor = texture2D(s_texture, fract(ncoords));\n}\n\n");
	resetShader = Shader.createShader("ResetDisplacement", "ResetDisplacement",
		"\nattribute vec4 position;\nuniform mat4 matrix;\n\nvarying vec2 tcoordVarying;\n\nvoid main()\n{\n    gl_Position = matrix * position;\n}\n\n",
		"\nvoid main()\n{\n    highp float x = (gl_FragCoord.x*(1024./640.));\n    highp float y = (gl_FragCoord.y*(1024./960.));\n    gl_FragColor = vec4(fract(x/256.)*(256./255.),\n                        fract(y/256.)*(256./255.),\n                        floor(x/256.)/255. + floor(y/256.)*4./255.,\n                        1.);\n}\n\n");
	// Starting at 10 means the first throttled update comes after 10 skipped frames rather than
	// 20.
	counter = 10;
    }

    boolean supportsHighResolution(boolean portrait) { return false; }
	
    void draw() {
	super.draw();

	// Also reruns when scratchTexture reports it was flushed. loadDisplacementTexture sets reset,
	// so the first draw initialises the new textures.
	if (reset || scratchTexture.flushed) {
	    reset();
	    reset = false;
	    scratchTexture.flushed = false;
	}

	if (clearArea) {
	    clearArea();
	    clearArea = false;
	}
	
	// when not full screen, only update every 21st frame
	if (!fullScreen) {
	    if (counter++ < 20)
		return;
	    counter = 0;
	}

	// do a bit of pixel displacement
	float x1 = -maxX, x2 = maxX, y1 = -maxY, y2 = maxY;
	float [] rectCoords = {x1, y1, x1, y2, x2, y1, x2, y2};
	scratchTexture.saveAndBind();

	loadAttribsForShader(noiseShader, false);
	GLES20.glUniform1i(noiseShader.uniformWithName("s_texture"), 1);
	GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
	// Nearest filtering stops the sampler from blending neighbouring displacement texels.
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, displacementTexture.getName());
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
	GLES20.glUniform1i(noiseShader.uniformWithName("s_noiseTexture"), 2);
	GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, RandomTexture.randomTexture().getName());
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);

	float [] matrix = new float[9];
	matrix[0] = matrix[4] = matrix[8] = 1;
	// Elements 6 and 7 are the translation column of the column-major 3x3 matrix, so each pass
	// samples the random texture at a new random offset.
	matrix[6] = randomFloat();
	matrix[7] = randomFloat();
    	GLES20.glUniformMatrix3fv(noiseShader.uniformWithName("noiseMatrix"), 1, false, matrix, 0);
	loadPositionAndTcoord(rectCoords, new float [] {0,0, 0,1, 1,0, 1,1});
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	scratchTexture.restore();
	// Swapping makes the freshly rendered texture the displacement source and reuses the old one
	// as the next scratch target.
	RenderTexture tmp = displacementTexture;
	displacementTexture = scratchTexture;
	scratchTexture = tmp;
    }

    void flushCache() {
	scratchTexture.flush();
	displacementTexture.flush();
    }

    boolean needsPreload() {
	return noiseShader.drawnWith == false;
    }

    void preload() {
	handleGLerror("np1");
	super.preload();
	handleGLerror("np2");
	preloadShader(noiseShader);
	handleGLerror("np3");
	preloadShader(resetShader);
	handleGLerror("np4");
    }

    void loadDisplacementTexture() {
	displacementTexture = RenderTexture.cachedRenderTexture();
	scratchTexture = RenderTexture.cachedRenderTexture();
	CGSize size = CGSize.Make(640, 960);
	displacementTexture.setSize(size);
	scratchTexture.setSize(size);
	reset = true;
    }

    void reset() {
	float x1 = -maxX, x2 = maxX, y1 = -maxY, y2 = maxY;
	float [] rectCoords = {x1, y1, x1, y2, x2, y1, x2, y2};
	loadAttribsForShader(resetShader, false);
	displacementTexture.saveAndBind();
	loadPositionAndTcoord(rectCoords, null);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	displacementTexture.restore();
    }

    void clearArea() {
	CGPoint p = touched;
	float x = p.x;
	float y = p.y;
	// When the view is wider than tall, x and y swap and rescale between axes. With maxX 1.5 and
	// maxY 1, a touch at (0.3, 0.6) becomes (0.9, 0.2).
	if (size.width > size.height) {
	    float tmp = x;
	    x = y/maxY*maxX;
	    y = tmp/maxX*maxY;
	}
	// The cleared square reaches 0.2 either side of the point, 0.4 across.
	float rad = .2f;
	float x1 = x-rad, x2 = x+rad, y1 = y-rad, y2 = y+rad;
	float [] rectCoords = {x1, y1, x1, y2, x2, y1, x2, y2};
	loadAttribsForShader(resetShader, false);
	displacementTexture.saveAndBind();
	loadPositionAndTcoord(rectCoords, null);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	displacementTexture.restore();
    }
}
