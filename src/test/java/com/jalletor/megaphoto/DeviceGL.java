package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * The device's GL driver where Robolectric leaves it unanswered: shaders compile and programs
 * link through the IntBuffer forms libGDX uses, and the viewport reads back as it was set.
 */
@Implements(GLES20.class)
public class DeviceGL extends ShadowGLES20 {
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
		if (pname == GLES20.GL_VIEWPORT)
			System.arraycopy(viewport, 0, params, offset, 4);
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_COMPILE_STATUS ? 1 : 0);
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, IntBuffer params) {
		params.put(params.position(), pname == GLES20.GL_LINK_STATUS ? 1 : 0);
	}
}
