package com.jalletor.megaphoto;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

class MyGLSurfaceView extends GLSurfaceView {
    MainRenderer renderer;

    public MyGLSurfaceView(Context context) {
	super(context);

	// Create an OpenGL ES 2.0 context.
	setEGLContextClientVersion(2);

	// Set the Renderer for drawing on the GLSurfaceView
	renderer = new MainRenderer((MainActivity) context, this);

	// choose an RGBA 8888 config with a 16-bit depth buffer, so we keep an alpha channel
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);

	setRenderer(renderer);

	// Keeps GL textures and shaders alive across pause, so they need not be rebuilt.
	setPreserveEGLContextOnPause(true);

    }

    public MainRenderer getRenderer() { return renderer; }

    public boolean onTouchEvent(MotionEvent e) {
	return renderer.onTouchEvent(e);
    }
}
