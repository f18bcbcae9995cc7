package com.jalletor.megaphoto;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * One EGL surface of an EglCore. Creating it does not make it current.
 */
public class EglSurfaceBase {
	protected EglCore mEglCore;

	private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

	protected EglSurfaceBase(EglCore eglCore) {
		mEglCore = eglCore;
	}

	/** surface is a Surface or a SurfaceTexture. */
	public void createWindowSurface(Object surface) {
		// Each object holds at most one surface; release it before creating another.
		if (mEGLSurface != EGL14.EGL_NO_SURFACE)
			throw new IllegalStateException("surface already created");
		mEGLSurface = mEglCore.createWindowSurface(surface);
	}

	public void releaseEglSurface() {
		if (mEGLSurface != EGL14.EGL_NO_SURFACE)
			mEglCore.releaseSurface(mEGLSurface);
		// The reset lets a second release do nothing and allows createWindowSurface to be called
		// again.
		mEGLSurface = EGL14.EGL_NO_SURFACE;
	}

	public void makeCurrent() {
		mEglCore.makeCurrent(mEGLSurface);
	}

	public boolean swapBuffers() {
		return mEglCore.swapBuffers(mEGLSurface);
	}

	/** nsecs is the frame's time in nanoseconds. */
	public void setPresentationTime(long nsecs) {
		mEglCore.setPresentationTime(mEGLSurface, nsecs);
	}
}
