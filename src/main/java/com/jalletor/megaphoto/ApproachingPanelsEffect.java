/*
 * Renders 100 textured square panels flying toward the camera, some drawn through a randomly
 * chosen embeddable effect. draw groups the panels with PanelGrouper and writes two triangles per
 * panel into fixed buffers. It issues a draw whenever 20 panels are buffered or a group ends. Each
 * frame moves the panels closer and respawns them at depth 80 once they pass the camera.
 * tapAtPoint selects the nearest panel under the touch, and dragToPoint moves it in its depth
 * plane.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class ApproachingPanelsEffect extends StandardEffect {

	int selectedPanel;
	final int PANEL_COUNT = 100;
	float[][] panels = new float[PANEL_COUNT][3];
	StandardEffect[] effects = new StandardEffect[PANEL_COUNT];

	public ApproachingPanelsEffect() {
	}

	@Override
	void dragToPoint(CGPoint p) {
		int i = selectedPanel;
		if (i == -1)
			return;
		p.y *= source().yFlip;
		float z = panels[i][2];
		panels[i][0] = p.x * z / (mvpMatrix[0] * maxX);
		panels[i][1] = p.y * z / (mvpMatrix[5] * maxY);
	}

	@Override
	void draw() {
		loadAttribs();
		// Buffers hold 100 / 5 = 20 panels: 360 position floats (2 triangles of 3 vertices of 3
		// floats) and 240 texture floats.
		float[] pos = new float[18 * PANEL_COUNT / 5];
		float[] coord = new float[12 * PANEL_COUNT / 5];
		posDimension = 3;
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		PanelGrouper pg = PanelGrouper.panelGrouperWithCount(PANEL_COUNT, this);
		int[] written = new int[PANEL_COUNT];
		int i;
		for (i = 0; i != PANEL_COUNT; i++)
			pg.addPanel(i, effects[i], i);

		int g = -1;
		while (pg.nextGroup(g)) {
			g = pg.currentGroup;
			StandardEffect effect = pg.effectForGroup();
			float[] coord2 = new float[8];
			// One set of quad texture coords serves every panel in the group.
			pg.getTextureCoords(coord2);
			// number of triangles buffered, two per panel
			int i3 = 0;
			// i3 counts triangles, so positions start at i3 * 9 and texture coords at i3 * 6.
			for (i = g; pg.nextPanel(i); i = pg.currentPanel) {
				int n = pg.currentPanel;
				int offset = i3 * 9;
				written[n] = 1;
				pos[offset + 0] = panels[n][0] - 1;
				pos[offset + 1] = panels[n][1] + 1;
				pos[offset + 2] = -panels[n][2];
				pos[offset + 3] = panels[n][0] - 1;
				pos[offset + 4] = panels[n][1] - 1;
				pos[offset + 5] = -panels[n][2];
				pos[offset + 6] = panels[n][0] + 1;
				pos[offset + 7] = panels[n][1] + 1;
				pos[offset + 8] = -panels[n][2];
				// The second triangle reuses the bottom-left and top-right corners of the first.
				pos[offset + 9] = pos[offset + 3];
				pos[offset + 10] = pos[offset + 4];
				pos[offset + 11] = pos[offset + 5];
				pos[offset + 12] = pos[offset + 6];
				pos[offset + 13] = pos[offset + 7];
				pos[offset + 14] = pos[offset + 8];
				pos[offset + 15] = panels[n][0] + 1;
				pos[offset + 16] = panels[n][1] - 1;
				pos[offset + 17] = -panels[n][2];

				offset = i3 * 6;
				coord[offset + 0] = coord2[0];
				coord[offset + 1] = coord2[1];
				coord[offset + 2] = coord2[4];
				coord[offset + 3] = coord2[5];
				coord[offset + 4] = coord2[2];
				coord[offset + 5] = coord2[3];
				coord[offset + 6] = coord2[4];
				coord[offset + 7] = coord2[5];
				coord[offset + 8] = coord2[2];
				coord[offset + 9] = coord2[3];
				coord[offset + 10] = coord2[6];
				coord[offset + 11] = coord2[7];

				i3 += 2;
				// At 40 triangles the buffers are full, so they are drawn and refilled from the
				// start.
				if (i3 == 2 * PANEL_COUNT / 5) {
					if (effect != null)
						effect.drawVertices(pos, 3, coord, 4, i3 * 3, this);
					else {
						loadPositionAndTcoord(pos, coord);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, i3 * 3);
					}
					i3 = 0;
				}
				panels[n][2] -= dt * 8;
				if (panels[n][2] < 0) {
					placePanel(n);
					panels[n][2] = 80;
				}
			}
			// Draws the partly filled remainder before moving on to the next group.
			if (i3 > 0) {
				if (effect != null)
					effect.drawVertices(pos, 3, coord, 4, i3 * 3, this);
				else {
					loadPositionAndTcoord(pos, coord);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, i3 * 3);
				}
			}
			loadAttribs();
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	void loadMvpMatrix() {
		// The aspect ratio is fixed at 1, so the projection ignores the shape of the view given by
		// maxX and maxY.
		Mat4f.LoadPerspective((float) Math.PI / 4, 1, 1f, 100f, mvpMatrix);
		flipYMatrix();
	}

	void placePanel(int i) {
		for (;;) {
			panels[i][0] = (StandardEffect.randomFloat() - .5f) * .5f
					* (80 / 4);
			panels[i][1] = (StandardEffect.randomFloat() - .5f) * (60 / 5);
			if (panels[i][0] < -1.2f || panels[i][0] > 1.2f)
				break;
			if (panels[i][1] < -1.2f || panels[i][1] > 1.2f)
				break;
		}
		ArrayList<StandardEffect> el = embeddableShaders;
		// About 30 percent of placements pick a random embeddable effect; the list is dereferenced
		// without a null check, so it must exist.
		if (randomFloat() > .7f && el.size() > 0)
			effects[i] = el.get(StandardEffect.random() % el.size());
		else
			effects[i] = null;

	}

	@Override
	void setup() {
		super.setup();
		for (int i = 0; i != PANEL_COUNT; i++) {
			// Depths start staggered from 80 down to 2.78 in steps of 0.78.
			panels[i][2] = 80 - i * 0.78f;
			placePanel(i);
		}
	}

	@Override
	void tapAtPoint(CGPoint p) {
		p.y *= source().yFlip;
		selectedPanel = -1;
		float zmin = 1000;
		for (int i = PANEL_COUNT - 1; i >= 0; i--) {
			float z = panels[i][2];
			float ax = p.x * z / (mvpMatrix[0] * maxX);
			float ay = p.y * z / (mvpMatrix[5] * maxY);
			// The hit box is the fixed ±1 half-size of each quad, measured in the panel's depth
			// plane.
			if (ax < panels[i][0] - 1 || ax > panels[i][0] + 1)
				continue;
			if (ay < panels[i][1] - 1 || ay > panels[i][1] + 1)
				continue;

			if (z < zmin) {
				selectedPanel = i;
				zmin = z;
			}
		}
	}

	@Override
	boolean needInterFrames() {
		return (true);
	}
}
