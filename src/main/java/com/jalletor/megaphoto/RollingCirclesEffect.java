/*
 * Draws ten textured discs at fixed depths under a perspective projection. They roll sideways,
 * their texture turning as they move, and each is respawned on the far left after leaving the
 * view. Parallel per-disc arrays hold position and depth, speed, rotation, texture index and
 * optional effect. setup fills these arrays, and draw renders the discs in effect groups from
 * PanelGrouper while advancing them. tapAtPoint picks and stops a disc, which dragToPoint then
 * moves and dragDone flings.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class RollingCirclesEffect extends StandardEffect {
    
    static final float RADIUS = 1.5f;
    final int PANEL_COUNT = 10;
    /**
     * Each row is {x, y, depth}; depth is stored positive and negated when drawn.
     */
    float[][] panels;
    float[] speed;
    float[] rots;
    int selectedPanel;
    int[] textures;
    StandardEffect[] effects;

    public RollingCirclesEffect() {
	panels = new float[PANEL_COUNT][3];
	speed = new float[PANEL_COUNT];
	rots = new float[PANEL_COUNT];
	textures = new int[PANEL_COUNT];
	effects = new StandardEffect[PANEL_COUNT];
    }
    
    void dragToPoint(CGPoint p) {
	if (selectedPanel == -1)
	    return;
	// Converts the screen x to world x at this disc's depth by undoing the projection's x scale.
	// The same change is added to rots so the texture turns as the disc moves.
	float xx = panels[selectedPanel][0];
	panels[selectedPanel][0] = p.x *
	    panels[selectedPanel][2] / (mvpMatrix[0] * maxX);
	rots[selectedPanel] += panels[selectedPanel][0]-xx;
    }
    
    void dragDone(float dx, float dy) {
	if (selectedPanel == -1)
	    return;
	// The fling speed grows with depth − 1, so a drag of the same screen length throws a farther
	// disc faster.
	speed[selectedPanel] = dx*(panels[selectedPanel][2]-1) / mvpMatrix[0];
    }
    
    void draw() {
	loadAttribs();
	ArrayList<StandardEffect> ec = embeddableShaders;
	// Depth testing is on so nearer discs hide farther ones, whatever order the groups are drawn
	// in.
	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	PanelGrouper p = PanelGrouper.panelGrouperWithCount(PANEL_COUNT, this);
	int i;
	for (i = 0; i != PANEL_COUNT; i++)
	    p.addPanel(i, effects[i], textures[i]);
	float texCoords[] = new float[8];
	// Starting from −1 asks for the first group. Texture coordinates are fetched once per group
	// and shared by its discs.
	for (i = -1; p.nextGroup(i); ) {
	    i = p.currentGroup;
	    StandardEffect e = p.effectForGroup();
	    p.getTextureCoords(texCoords, 1);
	    int j;
	    for (j = i; p.nextPanel(j); ) {
		j = p.currentPanel;
		float xyz[] = new float[] { panels[j][0], panels[j][1], -panels[j][2]};
		drawCircleAt(xyz, RADIUS, rots[j], e, texCoords);
		panels[j][0] += dt*speed[j];
		rots[j] += dt*speed[j];
		
		// keep in bounds
		if ((speed[j] > 0 && panels[j][0]-1 > panels[j][2]*maxX*.5f) ||
		    (speed[j] < 0 && panels[j][0]+1 < -panels[j][2]*maxX*.5f)) {
		    // It is placed left of that bound, given a new speed of randomFloat()*2+1, and
		    // sometimes given a random embeddable effect and a new texture.
		    panels[j][0] = -panels[j][2]*maxX*.5f-1-randomFloat();
		    panels[j][1] = 0;
		    speed[j] = randomFloat()*2+1;
		    if (randomFloat() > .7) {
			effects[j] = ec.get(random()%ec.size());
		    } else {
			effects[j] = null;
		    }
		    textures[j] = random();
		}
	    }
	}
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Builds a triangle fan of count+2 vertices, 62 for count 60. These are the centre plus
     * count+1 rim points, the last repeating the first to close the disc. Texture coordinates
     * circle (0.5, 0.5) with radii taken from the group's texCoords, offset by ang so the image
     * turns.
     */
    void drawCircleAt(float xyz[], float radius, float ang,
		      StandardEffect effect, float texCoords[]) {
	int i;
	int count = 60;
	float attrs[] = new float[(count+2)*3];
	float tc[] = new float[(count+2)*2];
	posDimension = 3;
	
	float dx = texCoords[2]-.5f;
	float dy = texCoords[5]-.5f;
	attrs[0] = xyz[0];
	attrs[1] = xyz[1];
	attrs[2] = xyz[2];
	tc[0] = tc[1] = .5f;
	for (i = 0; i <= count; i++) {
	    float t = i*(float) (2*Math.PI)/count;
	    double a1 = t;
	    float spx = (float) Math.cos(a1);
	    float spy = (float) Math.sin(a1);
	    a1 = t + ang;
	    float tx = (float) Math.cos(a1);
	    float ty = (float) Math.sin(a1);
	    attrs[i*3+3] = xyz[0]+spx*radius;
	    attrs[i*3+4] = xyz[1]+spy*radius;
	    attrs[i*3+5] = xyz[2];
	    tc[i*2+2] = .5f+tx*dx;
	    tc[i*2+3] = .5f+ty*dy;
	}
	if (effect != null) {
	    // With an effect, that effect draws the vertices itself; otherwise this effect's own
	    // loaded shader draws them.
	    effect.drawVertices(attrs, 3, tc, GLES20.GL_TRIANGLE_FAN, count+2, mvpMatrix);
	} else {
	    loadPositionAndTcoord(attrs, tc);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, count+2);
	}
    }

    void loadMvpMatrix() {
	float nearPlane = 1;
	float farPlane  = 100;
	float fov = (float) (Math.PI/4);
	// A 45° field of view with near plane 1 and far plane 100 keeps every disc depth, 3.6 to 80,
	// inside the view volume.
	Mat4f.LoadPerspective(fov, maxX/maxY, nearPlane, farPlane, mvpMatrix);
	flipYMatrix();
    }
    
    void setup() {
	super.setup();
	int i;
	for (i = 0; i != PANEL_COUNT; i++) {
	    float depth;
	    // The first half gets depths 80, 66, 52, 38 and 24, and the second half 10, 8.4, 6.8, 5.2
	    // and 3.6, so the index order runs from far to near.
	    if (2*i < PANEL_COUNT)
		depth = 80-i*14;
	    else
		depth = 10-(2*i-PANEL_COUNT)*.8f;
	    panels[i][2] = depth;
	    panels[i][0] = (randomFloat()-.5f)*.5f*depth;
	    panels[i][1] = 0;
	    speed[i] = randomFloat()*2+1;
	    textures[i] = i;
	}
    }

    void tapAtPoint(CGPoint p) {
	selectedPanel = -1;
	int i;
	// The search runs from the nearest disc down so that a front disc wins an overlap. The hit
	// test is a square of ±RADIUS around the disc's centre at its depth.
	for (i = PANEL_COUNT-1; i >= 0; i--) {
	    float xy[] = panels[i];
	    float x = p.x*xy[2]/(mvpMatrix[0]*maxX);
	    float y = p.y*xy[2]/(mvpMatrix[5]*maxY);
	    if (x < xy[0]-RADIUS ||
		x > xy[0]+RADIUS ||
		y < xy[1]-RADIUS ||
		y > xy[1]+RADIUS)
		continue;
	    speed[i] = 0;
	    selectedPanel = i;
	    break;
	}
    }

    @Override
    boolean needInterFrames() {
	return true;
    }

}
