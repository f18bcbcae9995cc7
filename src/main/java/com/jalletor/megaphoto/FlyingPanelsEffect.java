/*
 * Animates twenty textured square panels that slide sideways across a perspective view at
 * different depths. draw batches them through a grouper by effect and texture, then moves each
 * panel by dt times its speed and recycles any that leave the visible band. A tap stops and
 * selects the nearest panel under the point, which later drags move or, on release, give a new
 * speed; selectedPanel of -1 means none.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class FlyingPanelsEffect extends StandardEffect {
	float panels[][];
	float speed[];
	int textures[];
	StandardEffect effects[];

	int selectedPanel;
	final int PANEL_COUNT = 20;

	@Override
	void setup () {
		super.setup();
		panels = new float[20][3];
		speed = new float[20];
		effects = new StandardEffect[20];
		textures = new int[20];
		int i;
		for (i = 0; i != 20; i++) {
			// The first half runs from depth 80 down to 17 in steps of 7, the second from 10 down
			// to 2.8 in steps of 0.8, so higher indices are nearer.
			float z = i < PANEL_COUNT/2 ? 80-i*7 : 10-(i-10)*0.8f;
			panels[i][2] = z;
			panels[i][0] = (randomFloat()-0.5f)*(z*0.5f);
			panels[i][1] = (randomFloat()-0.5f)*(z*0.5f+2.f);
			speed[i] = randomFloat()*2+1;
			textures[i] = i;
		}
	}

	@Override
	void dragToPoint(CGPoint point) {
		if (selectedPanel == -1)
			return;
		// Multiplying by the panel's depth and dividing by the projection's x scale undoes
		// perspective, so the panel follows the finger at its own depth.
		panels[selectedPanel][0] = point.x*panels[selectedPanel][2]/mvpMatrix[0];
	}

	@Override
	void dragDone(float vx, float vy) {
		if (selectedPanel == -1)
			return;
		speed[selectedPanel] = vx*panels[selectedPanel][2]/mvpMatrix[0];
	}

	@Override
	void tapAtPoint(CGPoint point) {
		selectedPanel = -1;
		point.y *= (float)source().yFlip;
		int i;
		// search from the nearest panel back
		for (i = PANEL_COUNT-1; i >= 0; i--) {
			float z = panels[i][2];
			float px = point.x*z;
			float py = point.y*z;
			// Screen point times depth, divided by the projection scale and maxX, gives panel
			// space; panels span one unit either side of their centre.
			float tx = px/(mvpMatrix[0]*maxX);
			float ty = py/(mvpMatrix[5]*maxY);
			if (tx < panels[i][0]-1 || tx > panels[i][0]+1)
				continue;
			if (ty < panels[i][1]-1 || ty > panels[i][1]+1)
				continue;
			speed[i] = 0;
			selectedPanel = i;
			break;
		}
	}

	@Override
	void draw() {
		int i, j;
		loadAttribs();
		// Room for every panel in one batch: six vertices of three position floats and two texture
		// floats each.
		float v[] = new float[18*PANEL_COUNT];
		float t[] = new float[12*PANEL_COUNT];
		int vi = 0;
		posDimension = 3;
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		ArrayList<StandardEffect> lst = StandardEffect.embeddableShaders;
		PanelGrouper g = PanelGrouper.panelGrouperWithCount(PANEL_COUNT, this);
		for (i = 0; i != PANEL_COUNT; i++)
			g.addPanel(i, effects[i], textures[i]);
		float texco[] = new float[8];
		for (i = -1; g.nextGroup(i);) {
			i = g.currentGroup;
			StandardEffect effect = g.effectForGroup();
			g.getTextureCoords(texco);
			for (j = i; g.nextPanel(j); ) {
				j = g.currentPanel;
				// two triangles per panel, vi counts triangles
				int voff = vi*9;
				float z = panels[j][2];
				v[voff  ] = panels[j][0]-1;
				v[voff+1] = panels[j][1]+1;
				v[voff+2] = -z;
				v[voff+3] = panels[j][0]-1;
				v[voff+4] = panels[j][1]-1;
				v[voff+5] = -z;
				v[voff+6] = panels[j][0]+1;
				v[voff+7] = panels[j][1]+1;
				v[voff+8] = -z;
				v[voff+9] = v[voff+3];
				v[voff+10] = v[voff+4];
				v[voff+11] = v[voff+5];
				v[voff+12] = v[voff+6];
				v[voff+13] = v[voff+7];
				v[voff+14] = v[voff+8];
				v[voff+15] = panels[j][0]+1;
				v[voff+16] = panels[j][1]-1;
				v[voff+17] = -z;
				int toff = vi*6;
				t[toff  ] = texco[0];
				t[toff+1] = texco[1];
				t[toff+2] = texco[4];
				t[toff+3] = texco[5];
				t[toff+4] = texco[2];
				t[toff+5] = texco[3];
				t[toff+6] = texco[4];
				t[toff+7] = texco[5];
				t[toff+8] = texco[2];
				t[toff+9] = texco[3];
				t[toff+10] = texco[6];
				t[toff+11] = texco[7];
				vi += 2;
				// Flushes when the buffers are full; a group's partial batch is drawn after its
				// loop.
				if (vi == PANEL_COUNT*2) {
					if (effect != null)
						effect.drawVertices(v, 3, t, 4, vi*3, this);
					else {
						loadPositionAndTcoord(v, t);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vi*3);
					}
					vi = 0;
				}

				panels[j][0] += dt*speed[j];
				// For a panel at depth 80 moving right, it is recycled once its left edge passes x
				// 40 and restarts between -42 and -41.
				if ((speed[j] > 0 && panels[j][0]-1 > panels[j][2]*0.5f) ||
						(speed[j] < 0 && panels[j][0]+1 < -panels[j][2]*0.5f)) {
					panels[j][0] = -panels[j][2]*0.5f-1-randomFloat();
					panels[j][1] = (randomFloat()-0.5f)*(panels[j][2]*0.5f+2);
					speed[j] = randomFloat()*2+1;
					textures[j] = random();
					// About three recycles in ten get a random embeddable effect, the rest none.
					if (randomFloat() > 0.7f) {
						int r = random();
						effects[j] = lst.get(r % lst.size());
					} else
						effects[j] = null;
				}

			}
			if (vi > 0) {
				if (effect != null)
					effect.drawVertices(v, 3, t, 4, vi*3, this);
				else {
					loadPositionAndTcoord(v, t);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vi*3);
				}
				vi = 0;
			}
			loadAttribs();
		}

		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	void loadMvpMatrix() {
		// Near 1 and far 100 keep every panel depth, 2.8 to 80, inside the clip range.
		Mat4f.LoadPerspective((float)Math.PI*0.25f, 1, 1, 100, mvpMatrix);
		flipYMatrix();
	}

	@Override
	boolean needInterFrames() { return true; }
}
