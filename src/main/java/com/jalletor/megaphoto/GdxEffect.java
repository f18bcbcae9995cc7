/*
 * Connects libGDX to this app's GL context for effects that draw with it. firstDraw sets up the
 * global Gdx objects once, and the static graphics field is shared by all instances.
 * setCurrentGdxEffect needs that field set. surfaceCreated tells libGDX its textures and shaders
 * need reloading after the context is recreated, and applyCameraFlip mirrors the camera in y when
 * rendering into the source's flipped framebuffer.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.backends.android.AndroidGL20;
import com.badlogic.gdx.backends.android.DefaultAndroidFiles;

import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class GdxEffect extends StandardEffect {

	/**
	 * Static, so the libGDX setup in firstDraw runs once for all instances, and its being non-null
	 * marks that setup as done.
	 */
	static PhotoBoothAndroidGraphics graphics;
	OrthographicCamera camera;
	int glViewport[] = new int[4];
	
    void applyCameraFlip() {
	    if (camera == null)
	        return;
		// The flip applies only when the source is y-flipped and its destination framebuffer is
		// the one bound now.
		boolean dostupid = source().yFlip < 0;
		int gi[] = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, gi, 0);
		if (source().destFrameBuffer != gi[0])
		    dostupid = false;
		if (dostupid) {
			// These negate elements 1, 5, 9 and 13 of camera.combined.val, which is the second row if it is
			// a column-major 4x4 matrix.
			camera.combined.val[1] *= -1;
			camera.combined.val[5] *= -1;
			camera.combined.val[9] *= -1;
			camera.combined.val[13] *= -1;
		}
	}
	
	void firstDraw() {
		// Later calls return at once once graphics is set.
		if (graphics != null)
			return;
	    // The native gdx library is loaded before any libGDX object is built.
	    System.loadLibrary("gdx");
		try {
			Gdx.files = new DefaultAndroidFiles(MainActivity.mainActivity.getAssets(),
					MainActivity.mainActivity, false);
			Gdx.app = new PhotoBoothGdxApp();
			Gdx.gl = Gdx.gl20 = new AndroidGL20();
			graphics = new PhotoBoothAndroidGraphics(this);
			// Exceptions during setup are caught and dropped. If one is thrown before this line,
			// graphics stays null and the next call runs the setup again.
			Gdx.graphics = graphics;
		} catch(Exception e) {}
	}

	void readGlViewport() {
		// Stores the current viewport as x, y, width and height.
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, glViewport, 0);
	}

	void setCurrentGdxEffect() {
		// graphics must already be set by firstDraw.
		graphics.effect = this;
	}
	
	void surfaceCreated() {
		com.badlogic.gdx.Application x = Gdx.app;
		if (x != null) {
		    // Runs only once a Gdx.app exists. libGDX textures and shader programs are invalidated
		    // for the new context.
		    Texture.invalidateAllTextures(x);
			ShaderProgram.invalidateAllShaderPrograms(Gdx.app);
			// With camera null, applyCameraFlip does nothing until a camera is assigned again.
			camera = null;
		}
	}
	
	boolean drawBehindToolbar() { return false; }
}
