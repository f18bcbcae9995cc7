package com.jalletor.megaphoto;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.IntBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The device's GL driver where Robolectric leaves it unanswered: shaders compile and programs
 * link through the IntBuffer forms libGDX uses, and the viewport reads back as it was set. EGL hands the
 * frames swapped on an encoder's input surface to that encoder ({@link Egl}).
 */
@Implements(GLES20.class)
public class DeviceGL extends ShadowGLES20 {
	/**
	 * One viewport for the process: the last glViewport call is what GL_VIEWPORT reads back.
	 */
	static final int viewport[] = new int[4];

	@Implementation
	protected static void glViewport(int x, int y, int w, int h) {
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = w;
		viewport[3] = h;
	}

	@Implementation
	protected static void glGetIntegerv(int pname, int params[], int offset) {
		// Any other pname leaves params untouched.
		if (pname == GLES20.GL_VIEWPORT)
			System.arraycopy(viewport, 0, params, offset, 4);
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		// An absolute put at the buffer's position, which leaves the position unmoved. Every
		// shader reports compiled, and any other query reads 0.
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? 1 : 0);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		// Every program reports linked, and any other query reads 0.
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? 1 : 0);
	}

	/**
	 * EGL window surfaces: one made from an encoder's input surface hands each swapped frame to that encoder,
	 * at the time set for it with eglPresentationTimeANDROID. Nothing drawn can be read.
	 */
	@Implements(EGL14.class)
	public static class Egl extends ShadowEGL14 {
		/** the window of each window surface, and the time set for its next frame (ns) */
		static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new IdentityHashMap<>());
		/**
		 * Identity maps, so each surface object is its own key. They are synchronized so calls
		 * from more than one thread see the same entries.
		 */
		static final Map<EGLSurface, Long> times = Collections.synchronizedMap(new IdentityHashMap<>());

		@Implementation
		protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
			// Robolectric makes the surface; only those made from a Surface are tracked as encoder
			// inputs.
			EGLSurface s = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
			if (win instanceof Surface)
				windows.put(s, (Surface) win);
			return s;
		}

		@Implementation
		protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface s) {
			Surface w = windows.get(s);
			if (w != null)
				DeviceMuxer.Codec.frame(w, times.getOrDefault(s, 0L) / 1000);
			return true;
		}

		@Implementation
		protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface s) {
			// Both entries go, so nothing is kept for a destroyed surface.
			windows.remove(s);
			times.remove(s);
			return true;
		}
	}

	@Implements(EGLExt.class)
	public static class Ext {
		@Implementation
		protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface s, long nsecs) {
			// The time stays until it is set again or the surface is destroyed, so every later
			// swap reuses it.
			Egl.times.put(s, nsecs);
			return true;
		}
	}
}
