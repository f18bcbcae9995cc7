/*
 * Renders a 3D flight of 100 panels that move toward the viewer under a perspective projection.
 * Each panel is a textured quad, star, circle or polygon, and some are drawn through a randomly
 * chosen embeddable effect. setup staggers the panel depths and positions. draw groups panels by
 * effect with PanelGrouper and feeds their geometry to a ShapeRenderer, which calls back
 * flushBlock to issue the draws. Each frame moves every panel closer and respawns any that pass
 * the camera, while a tap selects the nearest panel under the touch and a drag moves it within its
 * depth plane.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

class ApproachingPanels2Effect extends StandardEffect implements
		ShapeRendererFlushBlock {

	int type;
	StandardEffect flushEffect;
	int selectedPanel;
	final int PANEL_COUNT = 100;
	/**
	 * Each panel row holds x, y and depth z, and the panel is drawn at -z in eye space.
	 */
	float[][] panels = new float[PANEL_COUNT][3];
	/**
	 * Half-sizes used for hit testing; they are updated from the texture size whenever a quad is
	 * drawn.
	 */
	float[] sizeX = new float[PANEL_COUNT];
	float[] sizeY = new float[PANEL_COUNT];
	StandardEffect[] effects = new StandardEffect[PANEL_COUNT];
	int[] textures = new int[PANEL_COUNT];
	/**
	 * Random shape code for each panel, used only when type is -1.
	 */
	int[] shapes = new int[PANEL_COUNT];

	ApproachingPanels2Effect(int t) {
		type = t;
	}

	// type % 4 picks the shape (0 textured quad, 1 star, 2 circle, 3 polygon),
	// bits 0x10 and 0x20 are motion flags, type / 64 % 4 + 3 is the polygon's
	// side count
	public static StandardEffect[] multiEffectList() {
		return new StandardEffect[] { new ApproachingPanels2Effect(-1),
				new ApproachingPanels2Effect(1 + 16),
				new ApproachingPanels2Effect(1 + 16 + 32),
				new ApproachingPanels2Effect(1),
				new ApproachingPanels2Effect(2),
				new ApproachingPanels2Effect(2 + 32),
				new ApproachingPanels2Effect(3),
				new ApproachingPanels2Effect(3 + 64),
				new ApproachingPanels2Effect(3 + 128),
				new ApproachingPanels2Effect(3 + 192),
				new ApproachingPanels2Effect(3 + 16),
				new ApproachingPanels2Effect(3 + 64 + 16),
				new ApproachingPanels2Effect(3 + 128 + 16),
				new ApproachingPanels2Effect(3 + 192 + 16),
				new ApproachingPanels2Effect(3 + 32),
				new ApproachingPanels2Effect(3 + 64 + 32),
				new ApproachingPanels2Effect(3 + 128 + 32),
				new ApproachingPanels2Effect(3 + 192 + 32)
		};
	}

	@Override
	void dragToPoint(CGPoint p) {
		int i = selectedPanel;
		if (i == -1)
			return;
		p.y *= source().yFlip;
		float z = panels[i][2];
		// Undoes the projection at the panel's depth: the screen x times z, divided by the matrix
		// x scale times maxX, gives the panel x.
		panels[i][0] = p.x * z / (mvpMatrix[0] * maxX);
		panels[i][1] = p.y * z / (mvpMatrix[5] * maxY);
	}

	@Override
	void draw() {
		loadAttribs();
		enableDepthTest();
		// Panel i is added with texture index i, matching what setup stores in textures.
		PanelGrouper pg = new PanelGrouper(PANEL_COUNT, this);
		int i;
		for (i = 0; i != PANEL_COUNT; i++)
			pg.addPanel(i, effects[i], textures[i]);

		ShapeRenderer sr = new ShapeRenderer(3);
		sr.setBlock(this);

		// g starts at -1 so nextGroup finds the first group, and the inner loop walks the panels
		// of group g.
		int g = -1;
		while (pg.nextGroup(g)) {
			g = pg.currentGroup;
			flushEffect = pg.effectForGroup();
			float[] coord = new float[8];
			TextureInfo ti = new TextureInfo();
			for (i = g; pg.nextPanel(i); i = pg.currentPanel) {
				int n = pg.currentPanel;
				int shape = shapes[n];
				// A non-negative type forces one shape on every panel; -1 keeps each panel's own
				// random shape.
				if (type >= 0)
					shape = type;
				int st = shape % 4;

				if (st == 0) {
					// quads take their size from the texture
					pg.getTextureCoords(coord, ti);
				} else {
					// other shapes use a unit size
					pg.getTextureCoords(coord, 1);
					ti.maxX = ti.maxY = 1;
				}

				if (st == 0) {
					// quad as two triangles
					float[] pos = new float[18];
					// Recording the quad's half-size keeps the hit box in tapAtPoint matched to
					// what was drawn.
					sizeX[n] = ti.maxX;
					sizeY[n] = ti.maxY;
					float x = panels[n][0];
					float y = panels[n][1];
					float z = panels[n][2];
					pos[0] = x - ti.maxX;
					pos[1] = y + ti.maxY;
					pos[2] = -z;
					pos[3] = x - ti.maxX;
					pos[4] = y - ti.maxY;
					pos[5] = -z;
					pos[6] = x + ti.maxX;
					pos[7] = y + ti.maxY;
					pos[8] = -z;
					pos[9] = x - ti.maxX;
					pos[10] = y - ti.maxY;
					pos[11] = -z;
					pos[12] = x + ti.maxX;
					pos[13] = y + ti.maxY;
					pos[14] = -z;
					pos[15] = x + ti.maxX;
					pos[16] = y - ti.maxY;
					pos[17] = -z;
					// The texture pairs follow the vertex order of the two triangles: corners 0,
					// 2, 1 and then 2, 1, 3 of the four pairs in coord.
					float[] t = { coord[0], coord[1], coord[4], coord[5],
							coord[2], coord[3], coord[4], coord[5], coord[2],
							coord[3], coord[6], coord[7] };
					sr.addTriangles(pos, t, 2);

				} else {
					CGPoint center = CGPoint.Make(panels[n][0], panels[n][1]);
					// With the motion flag set, the angle argument is t plus the panel index, so
					// panels are offset from one another; the circle reads flag 0x20 for both
					// arguments.
					if (st == 1)
						sr.drawStar(center, 1f, 1f, ((shape & 0x10) > 0) ? t
								+ n : 0f, ((shape & 0x20) > 0) ? 2 : 0, coord,
								-panels[n][2]);
					else if (st == 2)
						sr.drawCircle(center, 1f, 1f,
								((shape & 0x20) > 0) ? t + n : 0f,
								((shape & 0x20) > 0) ? 2 : 0, coord,
								-panels[n][2]);
					else
						sr.drawPolygon(center, 1f, 1f,
								((shape & 0x10) > 0) ? t + n : 0f,
								((shape & 0x20) > 0) ? 2 : 0, coord,
								-panels[n][2], shape / 64 % 4 + 3);
				}
				// Panels advance 8 times dt toward the camera each frame; once z drops below 0
				// they get a new position and effect and return to depth 80.
				panels[n][2] -= dt * 8;
				if (panels[n][2] < 0) {
					placePanel(n);
					panels[n][2] = 80;
				}
			}
			// finish sends the group's remaining geometry, then loadAttribs restores the base
			// attributes before the next group.
			sr.finish();
			loadAttribs();
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	public void flushBlock(int count, float[] pos, float[] tcoord) {
		posDimension = 3;
		// count is in triangles, so count * 3 vertices are drawn, each position having three
		// floats.
		loadPositionAndTcoord(pos, tcoord);
		if (flushEffect != null)
			flushEffect.drawVertices(pos, 3, tcoord, 4, count * 3, this);
		else
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count * 3);

	}

	@Override
	void loadMvpMatrix() {
		// A 45 degree field of view with near plane 1 and far plane 100 keeps spawns at depth 80
		// inside the far plane.
		Mat4f.LoadPerspective((float) Math.PI / 4, maxX / maxY, 1f, 100f,
				mvpMatrix);
		flipYMatrix();
	}

	void placePanel(int i) {
		for (;;) {
			// x spans (r - .5) * .5 * 20, about -5 to 5, and y spans (r - .5) * 12, about -6 to 6;
			// the loop retries until x or y lies outside ±1.2, so no panel spawns on the central
			// line of sight.
			panels[i][0] = (StandardEffect.randomFloat() - .5f) * .5f
					* (80 / 4);
			panels[i][1] = (StandardEffect.randomFloat() - .5f) * (60 / 5);
			if (panels[i][0] < -1.2f || panels[i][0] > 1.2f)
				break;
			if (panels[i][1] < -1.2f || panels[i][1] > 1.2f)
				break;
		}
		ArrayList<StandardEffect> el = embeddableShaders;
		// About 30 percent of placements pick a random embeddable effect, and only when the list
		// exists and is nonempty; the rest draw plainly.
		if (randomFloat() > .7f && el != null && el.size() > 0)
			effects[i] = el.get(StandardEffect.random() % el.size());
		else
			effects[i] = null;

	}

	@Override
	void setup() {
		super.setup();
		for (int i = 0; i != PANEL_COUNT; i++) {
			// Depths step down by 0.78, from 80 for panel 0 to 80 - 99 * 0.78 = 2.78 for panel 99,
			// so panels arrive one at a time rather than together.
			panels[i][2] = 80 - i * 0.78f;
			sizeX[i] = 1;
			sizeY[i] = 1;
			textures[i] = i;
			shapes[i] = StandardEffect.random();
			placePanel(i);
		}
	}

	@Override
	void tapAtPoint(CGPoint p) {
		selectedPanel = -1;
		float zmin = 1000;

		p.y *= source().yFlip;
		// Every panel that contains the touch is tested and the one with the smallest z, the
		// closest to the camera, wins; if none contains it, selectedPanel stays -1 and dragToPoint
		// ignores the drag.
		for (int i = PANEL_COUNT - 1; i >= 0; i--) {
			float z = panels[i][2];
			float ax = p.x * z / (mvpMatrix[0] * maxX);
			float ay = p.y * z / (mvpMatrix[5] * maxY);
			if (ax < panels[i][0] - sizeX[i]
					|| ax > panels[i][0] + sizeX[i])
				continue;
			if (ay < panels[i][1] - sizeY[i]
					|| ay > panels[i][1] + sizeY[i])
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
