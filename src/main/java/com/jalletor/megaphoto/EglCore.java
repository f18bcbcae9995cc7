package com.jalletor.megaphoto;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * EGL state for recording: a GLES 2 context that shares textures and programs with the given
 * context. Nothing is made current on creation, and the display, which the GLSurfaceView shares,
 * is never terminated.
 */
public final class EglCore {
	private static final String TAG = "EglCore";

	/** Choose a config the video encoder's input surface accepts. */
	public static final int FLAG_RECORDABLE = 0x01;

	private EGLDisplay mEGLDisplay;
	private EGLContext mEGLContext;
	private EGLConfig mEGLConfig;

	public EglCore(EGLContext sharedContext, int flags) {
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the major version into version[0] and the minor into version[1];
		// the values are not used afterwards.
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
			throw new RuntimeException("unable to initialize EGL14");

		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE, 0,	// recordable, when asked for
				EGL14.EGL_NONE
		};
		// The placeholder pair sits at length-3 and length-2, just before the final EGL_NONE.
		// While it is left as EGL_NONE, it ends the list early, so no recordable attribute is
		// sent.
		if ((flags & FLAG_RECORDABLE) != 0) {
			attribList[attribList.length - 3] = EGLExt.EGL_RECORDABLE_ANDROID;
			attribList[attribList.length - 2] = 1;
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only one config is asked for, and the first match EGL returns is used.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
				|| numConfigs[0] <= 0)
			throw new RuntimeException("no RGBA8888 / GLES 2 EGL config");
		mEGLConfig = configs[0];

		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
		// The shared context lets this context use the GLSurfaceView's textures and programs;
		// EGL_NO_CONTEXT would give an unshared one.
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, contextAttribs, 0);
		if (mEGLContext == null || mEGLContext.equals(EGL14.EGL_NO_CONTEXT))
			throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
	}

	/** surface is a Surface or a SurfaceTexture. */
	EGLSurface createWindowSurface(Object surface) {
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface, surfaceAttribs, 0);
		if (eglSurface == null || eglSurface.equals(EGL14.EGL_NO_SURFACE))
			throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		return eglSurface;
	}

	void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
	}

	// The next three only log a failure: recordFrame holds the encoder semaphore around them.
	void makeCurrent(EGLSurface eglSurface) {
		if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext))
			Log.w(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
	}

	/**
	 * This returns EGL's result instead of logging it, so the caller sees a failed swap.
	 */
	boolean swapBuffers(EGLSurface eglSurface) {
		return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
	}

	void setPresentationTime(EGLSurface eglSurface, long nsecs) {
		if (!EGLExt.eglPresentationTimeANDROID(mEGLDisplay, eglSurface, nsecs))
			Log.w(TAG, "eglPresentationTimeANDROID failed");
	}
}
