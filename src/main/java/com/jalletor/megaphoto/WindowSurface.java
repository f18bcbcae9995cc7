package com.jalletor.megaphoto;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * EGL window surface.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface mSurface;
    private boolean mReleaseSurface;

    /**
     * Associates an EGL surface with the native window surface.
     * <p>
     * Set releaseSurface to true if you want the Surface to be released when release() is
     * called.
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
	super(eglCore);
	createWindowSurface(surface);
	mSurface = surface;
	mReleaseSurface = releaseSurface;
    }

    /**
     * Only works when built from a Surface; the SurfaceTexture constructor leaves mSurface null.
     */
    public void recreate(EglCore newEglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        // The old EGL surface is not released here, so callers release it first.
        mEglCore = newEglCore;          // switch to new context
        createWindowSurface(mSurface);  // create new surface
    }

    /** Releases any resources associated with the EGL surface (and, if configured to do so, with the
     * Surface as well).
     */
    public void release() {
        // The EGL surface is always released; the Surface only if the constructor asked for it.
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }
    }

    /**
     * mSurface stays null, so release() never releases the SurfaceTexture and recreate() throws.
     */
    public WindowSurface(EglCore eglCore, SurfaceTexture sur) {
        super(eglCore);
        createWindowSurface(sur);
    }
    

}
