package com.jalletor.megaphoto;

import android.opengl.GLES20;

import k0.g_2;

import o0.b_2;

import q0.k_2;
import q0.n_2;

import r0.l_2;

public class GdxEffect extends StandardEffect {

	static PhotoBoothAndroidGraphics graphics;
	k_2 camera;
	int glViewport[] = new int[4];
	
    void applyCameraFlip() {
	    if (camera == null)
	        return;
		// The camera's y is flipped only when the source is y-flipped and the source's destination
		// framebuffer is the one currently bound.
		boolean dostupid = source().yFlip < 0;
		int gi[] = new int[1];
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, gi, 0);
		if (source().destFrameBuffer != gi[0])
		    dostupid = false;
		if (dostupid) {
			// These negate elements 1, 5, 9 and 13 of camera.f.b, which is the second row if it is
			// a column-major 4x4 matrix.
			camera.f.b[1] *= -1;
			camera.f.b[5] *= -1;
			camera.f.b[9] *= -1;
			camera.f.b[13] *= -1;
		}
	}
	
	void firstDraw() {
		// Setup runs once per process because graphics is static. If an exception occurs, it is
		// swallowed and graphics stays null, so the setup is tried again on the next call.
		if (graphics != null)
			return;
	    System.loadLibrary("gdx");
		try {
			g_2.c = new o0.c_2(MainActivity.mainActivity.getAssets(),
					MainActivity.mainActivity, false);
			g_2.a = new PhotoBoothGdxApp();
			g_2.d = g_2.e = new b_2();
			graphics = new PhotoBoothAndroidGraphics(this);
			g_2.b = graphics;
		} catch(Exception e) {}
	}

	void readGlViewport() {
		GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, glViewport, 0);
	}

	void setCurrentGdxEffect() {
		graphics.effect = this;
	}
	
	void surfaceCreated() {
		k0.b_2 x = g_2.a;
		if (x != null) {
		    n_2.m(x);
			l_2.q(g_2.a);
			// camera is cleared here after a new surface is created.
			camera = null;
		}
	}
	
	boolean drawBehindToolbar() { return false; }
}
