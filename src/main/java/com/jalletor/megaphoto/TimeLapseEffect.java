/*
 * Captures source frames into a 4x4 grid held in one off-screen texture and plays that grid back
 * as a looping flip-book. On each draw call, if a shot is due, the current frame is rendered into
 * the next grid cell through a viewport. Then one cell of the grid texture is drawn across the
 * whole output. In auto mode a shot is taken each time the accumulated dt passes 0.2. A tap
 * switches to manual mode, where each tap takes one shot; returning to the menu, or a flushed
 * texture, turns auto mode back on.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

public class TimeLapseEffect extends StandardEffect {
	/**
	 * Off-screen texture four output sizes wide and four high, holding the 16 captured frames.
	 */
	RenderTexture shotTexture;
	boolean autoAdvance;
	boolean takeShot;
	float lastShot;
	/**
	 * Grid cell being shown; it wraps to 0 at FRAME_COUNT or once it reaches shotCounter.
	 */
	int displayCounter;
	/**
	 * Shots taken since the last reset; modulo 16 it picks the cell the next shot overwrites, so
	 * the 17th shot replaces the first.
	 */
	int shotCounter;
	
	final int FRAME_GRID_SIZE = 4;
	final int FRAME_COUNT     = 16;
	
	static final float [] shotColorMatrix = {
			1.5f, 0, 0, 0,
			0, 1.5f, 0, 0,
			0, 0, 1.5f, 0,
			0, 0, 0, 1, 
	};
	
	@Override void returnToMenu() {
		autoAdvance = true;
	}
	
	@Override void setup() {
		super.setup();
		autoAdvance = true;
		shotCounter = 0;
		
		shotTexture = RenderTexture.cachedRenderTexture();
		shotTexture.bitsPerPixel = 2;
	}
	
	@Override void createShader() {
		shader = Shader.getSwapColorsShader();
	}
	
	@Override String directions() {
		return NSLocalizedString("Automatically taking new frames.  Tap to take frames manually.",
				R.string.automatically_taking_new_frames___tap_to_take_frames_manually_);
	}
	
	@Override void draw() {
		CGSize outSize = stableSize;
		CGSize size = CGSize.Make(FRAME_GRID_SIZE*outSize.width, FRAME_GRID_SIZE*outSize.height);
		shotTexture.setSize(size);
		
		// When the texture reports flushed, both counters restart from cell 0 and a shot is forced
		// on this frame.
		if (shotTexture.flushed) {
			shotTexture.flushed = false;
			takeShot = true;
			autoAdvance = true;
			displayCounter = shotCounter = 0;
		}
		
		loadAttribs();
		
		// advance automatically if enabled
		if (autoAdvance) {
			lastShot += dt;
			if (lastShot > .2f) {
				takeShot = true;
				lastShot = 0;
			}
		}
		
		float w = maxX;
		float h = maxY;
		final float [] tcPos = { 0,0, 1,0, 0,1, 1,1 };
		final float [] pos = { -w,-h, w,-h, -w,h, w,h };

		int uiLoc = shader.uniformWithName("colorMatrix");
		GLES20.glUniformMatrix4fv(uiLoc, 1, false, Mat4f.Identity, 0);

		if (source().fillerFrame) {
			// filler frame, just draw
            super.draw();
			return;
		} else if (source().fillerFrame) {
			takeShot = false;
		}
		
		if (takeShot) {
			// save next frame
			shotTexture.saveAndBind();
			
			// Column is (shotCounter/4)%4 and row is shotCounter%4, the same layout texMatrix
			// reads back; e.g. shotCounter 6 gives column 1, row 2, before scaling by the output
			// size to pixels. The post-increment here advances shotCounter.
			int xpos = shotCounter/FRAME_GRID_SIZE;
			int ypos = shotCounter++;
			xpos %= FRAME_GRID_SIZE;
			ypos %= FRAME_GRID_SIZE;
			
			xpos *= outSize.width;
			ypos *= outSize.height;
			GLES20.glViewport(xpos, ypos, (int)outSize.width, (int)outSize.height);
			
			loadMvpMatrix();
			reloadMvpMatrix();
			
			loadPositionAndTcoord(pos, tcPos);

			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			shotTexture.restore();
			
			takeShot = false;
			
			if (!autoAdvance) {
				// set color matrix to show new frame
				GLES20.glUniformMatrix4fv(uiLoc, 1, false, shotColorMatrix, 0);				
				t = 0; // flash
				// Points playback at the cell just written: after the 18th shot shotCounter is 18,
				// and (18-1)%16 gives cell 1, where shot index 17 went.
				displayCounter = (shotCounter-1)%FRAME_COUNT;
			}
		}
		
		loadAttribsForShader(shader, false);	
		
		uiLoc = shader.uniformWithName("colorMatrix");
		GLES20.glUniformMatrix4fv(uiLoc, 1, false, Mat4f.Identity, 0);

		GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
		loadMvpMatrix();
		reloadMvpMatrix();		
		
		// draw using the shot array
		int counter = displayCounter;
		// Otherwise playback steps one cell each time t exceeds 0.125/4 = 0.03125, and t is reset.
		if (counter >=shotCounter || counter >= FRAME_COUNT) {
			counter = displayCounter = 0;
		} else {
			if (t > .125f/FRAME_GRID_SIZE) {
				t = 0;
				displayCounter++;
			}
		}
		
		float xtex = 1f/FRAME_GRID_SIZE;
		float ytex = xtex;
		
		// Column-major 3x3 matrix that scales texture coordinates to a quarter and offsets them to
		// cell (counter/4, counter%4); e.g. counter 6 samples u from 0.25 to 0.5 and v from 0.5 to
		// 0.75.
		float [] texMatrix = { xtex, 0, 0, 0, ytex, 0,  xtex*(counter/FRAME_GRID_SIZE), ytex*(counter%FRAME_GRID_SIZE), 1 };
		uiLoc = shader.uniformWithName("textureBaseMatrix");
		GLES20.glUniformMatrix3fv(uiLoc, 1, false, texMatrix, 0);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shotTexture.getName());
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
		int imageType = 1;
		
		float ratio = this.size.height/this.size.width;

		float tcPos2[] = new float[8];
    	getTextureCoords(tcPos2, ratio, imageType);
    	loadPositionAndTcoord(pos, tcPos2);

	    // Draw texture rectangle
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	/**
	 * Each tap in manual mode queues one shot, taken on the next draw that is not a filler frame.
	 */
	@Override void tapAtPoint(CGPoint pt) {
		autoAdvance = false;
		takeShot = true;
		dismissDirections();
	}
	
	@Override void dragToPoint(CGPoint pt) {
	}
	
	@Override boolean supportsHighResolution(boolean high) {
		return false;
	}
	@Override boolean needsMotion() { return true; }
}
