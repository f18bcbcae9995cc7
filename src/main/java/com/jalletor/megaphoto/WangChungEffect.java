/*
 * Alternates the display between the live camera image and a frozen snapshot, switching every
 * `duration` seconds. Snapshots are rendered into an off-screen texture. They are taken every 3
 * seconds while autoAdvance is set, after a tap (which turns autoAdvance off), or after the
 * texture cache is flushed. draw first updates timers and flags. If a shot is due, it captures the
 * current frame into the texture and then restores the previous framebuffer and viewport. It then
 * draws either the snapshot or the live source.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class WangChungEffect extends StandardEffect {
    boolean autoAdvance;
    boolean onShot;
    float duration;
    RenderTexture shotTexture;
    boolean takeShot;
    float lastShot;

    void dragToPoint(CGPoint p) {
    }

    boolean needsMotion() {
	return true;
    }

    boolean supportsHighResolution(boolean forFilter) {
	return false;
    }
    
    void flushCache() {
	shotTexture.flush();
    }
    
    void rotateBy(float dx, float dy) {
	// A pinch changes the switching interval, clamped between 1/25 and 1/4 of a second.
	duration += dy/3.f;
	if (duration > 1/4.)
	    duration = 1/4.f;
	if (duration < 1/25.)
	    duration = 1/25.f;
    }

    void returnToMenu() {
	autoAdvance = true;
    }

    void setup() {
	super.setup();
	autoAdvance = true;
	duration = 1/12.5f;
	shotTexture = RenderTexture.cachedRenderTexture();
	shotTexture.bitsPerPixel = 2;
    }

    String directions() {
	return
	    NSLocalizedString("Tap to freeze image manually.  Use two-finger pinch to adjust timing.",
			      R.string.tap_to_freeze_image_manually___use_two_f);
    }

    void tapAtPoint(CGPoint p) {
	autoAdvance = false;
	takeShot = true;
	dismissDirections();
    }

    void draw() {
	shotTexture.setSize(stableSize);
	// A flushed snapshot texture has lost its contents, so a new shot is taken once a real
	// (non-filler) frame is available.
	if (shotTexture.flushed && !source().fillerFrame) {
	    shotTexture.flushed = false;
	    takeShot = true;
	}
	// This toggles between the live view and the snapshot each time the interval elapses.
	if (t > duration) {
	    onShot = !onShot;
	    t = 0;
	}
	
	if (autoAdvance) {
	    lastShot += dt;
	    if (lastShot > 3) {
		takeShot = true;
		lastShot = 0;
	    }
	}

	// Nothing is drawn until the snapshot texture exists.
	if (!shotTexture.loaded())
	    return;

	shader = Shader.getSimpleTextureShader();
	loadAttribs();
	
	float pCoord[] = {
	    -maxX, -maxY,
	    maxX, -maxY,
	    -maxX, maxY,
	    maxX, maxY
	};
	float tCoord[] = {
	    0, 0,
	    1, 0,
	    0, 1,
	    1, 1
	};

	// Filler frames are never captured.
	if (source().fillerFrame)
	    takeShot = false;

	if (takeShot) {
	    int buf[] = new int[1];
	    int viewport[] = new int[4];
	    // bind() redirects drawing into shotTexture, so the caller's framebuffer and viewport are
	    // saved here and restored after the capture.
	    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, buf, 0);
	    GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
	    shotTexture.bind();
	    loadMvpMatrix();
	    reloadMvpMatrix();
	    loadPositionAndTcoord(pCoord, tCoord);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    
	    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buf[0]);
	    GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
	    takeShot = false;
	}
	Shader s = Shader.getSimpleTextureShader();
	loadAttribsForShader(s, !onShot);
	if (onShot) {
	    // The snapshot is bound on texture unit 2 with an identity base matrix, so its coordinates
	    // are used unchanged.
	    GLES20.glUniform1i(s.uniformWithName("s_texture"), 2);
	    GLES20.glUniformMatrix3fv(s.uniformWithName("textureBaseMatrix"),
	    			  1, false, new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 }, 0);
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shotTexture.getName());
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	}

	loadMvpMatrix();
	reloadMvpMatrix();
	// The view's aspect ratio is used to compute texture coordinates for the final quad.
	float dim = (float) (size.height/size.width);
	tCoord = new float[8];
	getTextureCoords(tCoord, dim, 1);
	loadPositionAndTcoord(pCoord, tCoord);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

    }
}
