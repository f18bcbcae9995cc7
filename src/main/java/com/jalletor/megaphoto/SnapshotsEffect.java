/*
 * Uses one render texture as an atlas split into a 2x2 grid, one cell per panel. When a shot is
 * due, draw renders the live image into the cell of nextPanel and advances nextPanel. It then
 * draws the panels in two passes: live panels first (the next one and any not yet taken) from the
 * source, then taken panels from the atlas. Shots come every 2 seconds while autoAdvance is on; a
 * tap turns that off and takes a single shot, and setup or a return to the menu turns it back on.
 * A flushed atlas resets the taken flags and nextPanel.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import com.jalletor.megaphoto.texture.RenderTexture;

/**
 * A contact sheet of four panels. Snapshots of the image go into the panels in turn, taken every
 * couple of seconds or, once the user taps, on each tap; the panel due next shows the live image.
 */
public class SnapshotsEffect extends StandardEffect {
	RenderTexture shotTexture;
	boolean autoAdvance;
	boolean takeShot;
	/**
	 * Seconds since the last automatic shot, summed from dt.
	 */
	float lastShot;
	int nextPanel;
	/**
	 * Panels that hold a snapshot; any panel not taken shows the live image.
	 */
	boolean taken[] = new boolean[PANEL_COUNT];
	/**
	 * Starting at -10 means no panel flashes at first: 1+max(0, .5-(t+10)) is 1 for any t of 0 or
	 * more.
	 */
	float flashTime = -10;

	static final int GRID_SIZE = 2;
	static final int PANEL_COUNT = GRID_SIZE*GRID_SIZE;

	@Override void returnToMenu() {
		autoAdvance = true;
	}

	@Override void setup() {
		super.setup();
		autoAdvance = true;
		if (shotTexture == null) {
			shotTexture = RenderTexture.cachedRenderTexture();
			// Set only when the texture is first obtained; later setups reuse it.
			shotTexture.bitsPerPixel = 2;
		}
	}

	@Override void createShader() {
		shader = Shader.getSwapColorsShader();
	}

	@Override String directions() {
		return NSLocalizedString("Automatically taking new frames.  Tap to take frames manually.",
				AppResources.string.automatically_taking_new_frames___tap_to_take_frames_manually_);
	}

	@Override void draw() {
		// the atlas holds the panels at the size they are shown
		shotTexture.setSize(CGSize.Make((int) stableSize.width, (int) stableSize.height));
		// A flushed atlas has lost its content, so every panel shows live again and shots start
		// over at panel 0.
		if (shotTexture.flushed) {
			shotTexture.flushed = false;
			taken = new boolean[PANEL_COUNT];
			nextPanel = 0;
		}
		loadAttribs();
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, Mat4f.Identity, 0);
		// Filler frames are drawn plainly: no shot is taken and the timer does not advance.
		if (source().fillerFrame) {
			super.draw();
			return;
		}
		if (autoAdvance) {
			lastShot += dt;
			if (lastShot > 2) {
				takeShot = true;
				lastShot = 0;
			}
		}
		float w = maxX/GRID_SIZE, h = maxY/GRID_SIZE;
		float tc[] = new float[8];
		getTextureCoords(tc, size.height/size.width, 1);
		if (takeShot) {
			// draw the live image into the next panel's cell of the atlas
			takeShot = false;
			shotTexture.saveAndBind();
			// Cell size in atlas pixels. Example: panel 3 is column 1, row 1, which is the upper
			// right quarter, since the GL viewport origin is bottom left.
			CGSize cell = CGSize.Make(shotTexture.getSize().width/GRID_SIZE, shotTexture.getSize().height/GRID_SIZE);
			GLES20.glViewport((int) (cell.width*(nextPanel%GRID_SIZE)), (int) (cell.height*(nextPanel/GRID_SIZE)),
					(int) cell.width, (int) cell.height);
			// The matrices are reloaded for the cell's viewport here, and again after restore for
			// the view.
			loadMvpMatrix();
			reloadMvpMatrix();
			float pos[] = { -maxX, -maxY, maxX, -maxY, -maxX, maxY, maxX, maxY };
			loadPositionAndTcoord(pos, new float[] { tc[0], tc[1], tc[2], tc[3], tc[4], tc[5], tc[6], tc[7] });
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			shotTexture.restore();
			loadMvpMatrix();
			reloadMvpMatrix();
			taken[nextPanel] = true;
			flashTime = t;
			// Wraps from 3 to 0, so the oldest snapshot is replaced next.
			nextPanel = (nextPanel+1) % PANEL_COUNT;
		}
		// panels fill the view in a grid, with a thin gap between them
		float gap = .02f;
		// Pass live = 1 uses the source texture bound by loadAttribs; pass live = 0 switches to
		// the atlas on texture unit 1.
		for (int live = 1; live >= 0; live--) {
			if (live == 0) {
				loadAttribsForShader(shader, false);
				GLES20.glUniformMatrix3fv(shader.uniformWithName("textureBaseMatrix"), 1, false, Mat3f.Identity, 0);
				GLES20.glUniform1i(shader.uniformWithName("s_texture"), 1);
				GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, shotTexture.getName());
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			}
			for (int i = 0; i != PANEL_COUNT; i++) {
				// The next panel always shows live, even when it still holds an old shot.
				boolean showLive = i == nextPanel || !taken[i];
				if (showLive != (live == 1))
					continue;
				int px = i%GRID_SIZE, py = i/GRID_SIZE;
				float x0 = -maxX+2*w*px+gap, x1 = -maxX+2*w*(px+1)-gap;
				float y0 = -maxY+2*h*py+gap, y1 = -maxY+2*h*(py+1)-gap;
				float pos[] = { x0, y0, x1, y0, x0, y1, x1, y1 };
				float tcp[] = new float[8];
				for (int c = 0; c != 4; c++) {
					// The corner's 0..1 position across the whole view. Taken panels sample the
					// atlas at this same position, because each atlas cell lies where its panel
					// sits on screen.
					float fx = (pos[c*2]+maxX)/(2*maxX), fy = (pos[c*2+1]+maxY)/(2*maxY);
					if (live == 1) {
						// the live panel shows the whole image, shrunk
						fx = (fx-px/(float) GRID_SIZE)*GRID_SIZE;
						fy = (fy-py/(float) GRID_SIZE)*GRID_SIZE;
						tcp[c*2] = tc[0]+(tc[6]-tc[0])*fx;
						tcp[c*2+1] = tc[1]+(tc[7]-tc[1])*fy;
					} else {
						tcp[c*2] = fx;
						tcp[c*2+1] = fy;
					}
				}
				// the newest snapshot flashes bright for a moment
				float flash = 1+Math.max(0, .5f-(t-flashTime));
				// The newest snapshot is the panel just before nextPanel; for example, nextPanel 0
				// gives panel 3.
				boolean newest = live == 0 && i == (nextPanel+PANEL_COUNT-1) % PANEL_COUNT;
				float cm[] = Mat4f.Identity.clone();
				if (newest)
					cm[0] = cm[5] = cm[10] = flash;
				GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, cm, 0);
				loadPositionAndTcoord(pos, tcp);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
	}

	@Override void tapAtPoint(CGPoint pt) {
		autoAdvance = false;
		takeShot = true;
		dismissDirections();
	}

	/**
	 * Dragging does nothing in this effect.
	 */
	@Override void dragToPoint(CGPoint pt) {
	}

	@Override void flushCache() {
		shotTexture.flush();
	}

	@Override boolean supportsHighResolution(boolean high) {
		// Reports no high resolution support, whatever is asked.
		return false;
	}

	@Override boolean needsMotion() { return true; }

	@Override boolean needInterFrames() { return true; }
}
