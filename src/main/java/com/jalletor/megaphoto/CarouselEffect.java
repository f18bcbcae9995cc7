package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

/**
 * Picture panels ride a turning carousel, bobbing up and down. A drag turns it, a fling sets its
 * speed and a tap stops it. Panels passing round the back may change picture and effect.
 */
public class CarouselEffect extends StandardEffect {
	final int PANEL_COUNT = 10;
	static final float RADIUS = 3.5f;
	float angle, speed;
	float lastX;
	/**
	 * Picture index per panel. The panels start with pictures 0 to 9.
	 */
	int textures[] = new int[PANEL_COUNT];
	/**
	 * A panel's turn count changes when its angle crosses an odd multiple of pi. There cos is -1
	 * and the panel is at the back, at z = -RADIUS. At angle 0, panels 5 to 9 already count turn
	 * 1, so they get a new picture on the first draw.
	 */
	int turns[] = new int[PANEL_COUNT];
	StandardEffect effects[] = new StandardEffect[PANEL_COUNT];

	@Override
	void setup() {
		super.setup();
		posDimension = 3;
		speed = .4f;
		for (int i = 0; i != PANEL_COUNT; i++)
			textures[i] = i;
	}

	@Override
	void tapAtPoint(CGPoint point) {
		speed = 0;
		lastX = point.x;
	}

	@Override
	void dragToPoint(CGPoint point) {
		// A drag turns the carousel by 2*dx/RADIUS radians.
		angle += (point.x-lastX)/RADIUS*2;
		lastX = point.x;
	}

	@Override
	void dragDone(float vx, float vy) {
		// Speed is in radians per second; draw adds speed*dt to the angle.
		speed = vx*maxX*4/RADIUS;
	}

	@Override
	void loadMvpMatrix() {
		Mat4f.LoadPerspective((float) Math.PI*0.25f, maxX/maxY, 1, 30, mvpMatrix);
		// The camera is pulled back further when the view is taller than it is wide.
		Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, maxX < maxY ? -20 : -11);
		Mat4f.MultXRotationInPlace(mvpMatrix, .25f);
		flipYMatrix();
	}

	@Override
	void draw() {
		loadAttribs();
		angle += speed*dt;
		// Each panel takes two triangles: 18 position floats and 12 texture coordinate floats.
		float v[] = new float[18*PANEL_COUNT];
		float tc[] = new float[12*PANEL_COUNT];
		int vi = 0;
		enableDepthTest();
		ArrayList<StandardEffect> lst = StandardEffect.embeddableShaders;
		float step = (float) (2*Math.PI/PANEL_COUNT);
		for (int i = 0; i != PANEL_COUNT; i++) {
			// a panel that has gone once more round the back gets a new picture and maybe an effect
			int turn = (int) Math.floor((angle+i*step)/(2*Math.PI)+.5);
			if (turn != turns[i]) {
				turns[i] = turn;
				textures[i] = random();
				// A new picture gets one of the embeddable effects 30% of the time.
				effects[i] = (lst != null && randomFloat() > .7f) ? lst.get(random() % lst.size()) : null;
			}
		}
		PanelGrouper g = PanelGrouper.panelGrouperWithCount(PANEL_COUNT, this);
		for (int i = 0; i != PANEL_COUNT; i++)
			g.addPanel(i, effects[i], textures[i]);
		float texco[] = new float[8];
		// Panels are 2 wide and keep the view's aspect ratio.
		float hw = 1, hh = maxY/maxX;
		int i, j;
		// Panels are drawn group by group. Each group has one effect and one set of texture
		// coordinates.
		for (i = -1; g.nextGroup(i);) {
			i = g.currentGroup;
			StandardEffect effect = g.effectForGroup();
			g.getTextureCoords(texco);
			for (j = i; g.nextPanel(j); ) {
				j = g.currentPanel;
				float a = angle+j*step;
				float s = (float) Math.sin(a), c = (float) Math.cos(a);
				float y = .3f*(float) Math.sin(t*2+j);
				// corners in the order (-,+) (-,-) (+,+), (-,-) (+,+) (+,-), facing out from the axis
				int corners[] = { -1, 1, -1, -1, 1, 1, -1, -1, 1, 1, 1, -1 };
				for (int k = 0; k != 6; k++) {
					float cx = corners[k*2]*hw, cy = corners[k*2+1]*hh;
					// Places the corner on the line tangent to the circle at angle a, so the panel
					// faces out from the axis.
					v[vi*9+k*3] = RADIUS*s+cx*c;
					v[vi*9+k*3+1] = y+cy;
					v[vi*9+k*3+2] = RADIUS*c-cx*s;
					tc[vi*6+k*2] = corners[k*2] < 0 ? texco[0] : texco[2];
					tc[vi*6+k*2+1] = corners[k*2+1] < 0 ? texco[1] : texco[5];
				}
				// vi counts triangles: 9 position floats and 3 vertices each.
				vi += 2;
			}
			if (vi > 0) {
				if (effect != null)
					effect.drawVertices(v, 3, tc, GLES20.GL_TRIANGLES, vi*3, this);
				else {
					loadPositionAndTcoord(v, tc, vi*3);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vi*3);
				}
				vi = 0;
			}
			// Restores this effect's attributes after a group drew with another effect's shader.
			loadAttribs();
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}

	@Override
	boolean needInterFrames() { return true; }
}
