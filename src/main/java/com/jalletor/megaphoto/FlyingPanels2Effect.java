/*
 * Renders 20 flat panels at fixed depths under a perspective camera that drift sideways and
 * respawn at the left once they leave the view. Each panel is a textured rectangle, star, circle
 * or polygon. PanelGrouper batches panels that share an embedded effect, and ShapeRenderer
 * collects their triangles and hands them back through flushBlock, which draws each batch with
 * that group's effect or plainly. Touch picks the nearest panel under the finger, stops it, lets
 * it be dragged horizontally and throws it with the release velocity.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

class FlyingPanels2Effect extends StandardEffect implements ShapeRendererFlushBlock {
    static final String TAG = "FlyingPanels2Effect";
    
    /**
     * Each entry's code fixes a shape for every panel, while −1 lets each panel pick its own at
     * random. The low two bits choose rectangle, star, circle or polygon. 0x10 spins stars and
     * polygons, and 0x20 opens them. Bits 64 and up set polygon sides to (code/64 % 4) + 3. For
     * example, 211 gives a spinning hexagon, and 67 gives a still square.
     */
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] { new FlyingPanels2Effect(-1),
	    new FlyingPanels2Effect(17),
	    new FlyingPanels2Effect(49),
	    new FlyingPanels2Effect(1),
	    new FlyingPanels2Effect(2),
	    new FlyingPanels2Effect(34),
	    new FlyingPanels2Effect(3),
	    new FlyingPanels2Effect(67),
	    new FlyingPanels2Effect(131),
	    new FlyingPanels2Effect(195),
	    new FlyingPanels2Effect(19),
	    new FlyingPanels2Effect(83),
	    new FlyingPanels2Effect(147),
	    new FlyingPanels2Effect(211),
	    new FlyingPanels2Effect(51),
	    new FlyingPanels2Effect(115),
	    new FlyingPanels2Effect(179),
	    new FlyingPanels2Effect(243)
	};
    }
    
    FlyingPanels2Effect(int t) {
	type = t;
    }
    
    boolean needInterFrames() { return true; }
    
    final int PANEL_COUNT = 20;
    float panels[][] = new float[PANEL_COUNT][3];
    float speed[] = new float[PANEL_COUNT];
    float sizeX[] = new float[PANEL_COUNT], sizeY[] = new float[PANEL_COUNT];
    StandardEffect effects[] = new StandardEffect[PANEL_COUNT];
    int textures[] = new int[PANEL_COUNT];
    int shapes[] = new int[PANEL_COUNT];
    int selectedPanel;
    int type;
    StandardEffect flushEffect;
    
    void loadMvpMatrix() {
	// Uses a 45° field of view, the view's aspect ratio, and near and far planes of 1 and 100,
	// which covers panel depths up to 80.
	Mat4f.LoadPerspective(0.7853982f, maxX/maxY, 1, 100, mvpMatrix);
	flipYMatrix();
    }
    
    void tapAtPoint(CGPoint point) {
	selectedPanel = -1;
	point.y *= (float) source().yFlip;
	// Scans from index 19 (nearest) to 0 (farthest), so the front panel wins. It unprojects the
	// point to each panel's depth as x·z/(mvp[0]·maxX) and hit-tests against the half-sizes
	// recorded at the last draw.
	for (int i = PANEL_COUNT-1; i >= 0; i--) {
	    float x = point.x*panels[i][2]/(mvpMatrix[0]*maxX);
	    float y = point.y*panels[i][2]/(mvpMatrix[5]*maxY);
	    if (x < panels[i][0]-sizeX[i] || x > panels[i][0]+sizeX[i])
		continue;
	    if (y < panels[i][1]-sizeY[i] || y > panels[i][1]+sizeY[i])
		continue;
	    speed[i] = 0;
	    selectedPanel = i;
	    break;
	}
    }
    
    void dragToPoint(CGPoint point) {
	if (selectedPanel == -1)
	    return;
	float x = point.x*panels[selectedPanel][2]/(mvpMatrix[0]);
	panels[selectedPanel][0] = x;
    }

    void dragDone(float velX, float velY) {
	if (selectedPanel == -1)
	    return;
	// Converts release velocity to world speed at the panel's depth. A negative value makes the
	// panel travel left until it respawns.
	speed[selectedPanel] = velX*panels[selectedPanel][2]/(mvpMatrix[0]);
    }
    
    void setup() {
	super.setup();
	for (int i = 0; i != PANEL_COUNT; i++) {
	    float z;
	    // Depths: the first ten panels run from 80 down to 17 in steps of 7, and the last ten from
	    // 10 down to 2.8 in steps of 0.8.
	    if (i < 10) {
		z = 80-i*7;
	    } else {
		z = 10-(i-10)*0.8f;
	    }
	    panels[i][2] = z;
	    panels[i][0] = (float) (randomFloat()-.5)*.5f*z;
	    panels[i][1] = (float) (randomFloat()-.5)*(z*.5f+2);
	    speed[i] = 1+2*randomFloat();
	    sizeX[i] = sizeY[i] = 1;
	    textures[i] = i;
	    shapes[i] = random();
	}
    }
    
    void draw() {
	float arr[] = new float[8];
	loadAttribs();
	enableDepthTest();
	ArrayList<StandardEffect> array = StandardEffect.embeddableShaders;
	PanelGrouper grouper = new PanelGrouper(PANEL_COUNT, this);
	for (int n = 0; n != PANEL_COUNT; n++)
	    grouper.addPanel(n, effects[n], textures[n]);
	ShapeRenderer shapeRenderer = new ShapeRenderer(3);
	shapeRenderer.setBlock(this);
	TextureInfo tinfo = new TextureInfo();
	int group = -1;
	/* for each group */
	while (grouper.nextGroup(group)) {
	    flushEffect = grouper.effectForGroup();
	    group = grouper.currentGroup;
	    int panel = group;
	    while (grouper.nextPanel(panel)) {
		panel = grouper.currentPanel;
		int halfSize = 2;
		int shape = shapes[panel];
		// A non-negative type overrides the panel's own random shape.
		if (type >= 0)
		    shape = type;
		int shapeType = shape % 4;
		if (shapeType == 0) {
		    grouper.getTextureCoords(arr, tinfo);
		} else {
		    grouper.getTextureCoords(arr, 1);
		    tinfo.maxX = tinfo.maxY = 1;
		}
		
		if (shapeType == 0) {
		    float vert[] = new float[18];
		    // The half-size comes from the texture's extents and is used by the hit test in
		    // tapAtPoint.
		    sizeX[panel] = tinfo.maxX;
		    sizeY[panel] = tinfo.maxY;
		    vert[0] = panels[panel][0]-tinfo.maxX;
		    vert[1] = panels[panel][1]+tinfo.maxY;
		    vert[2] = -panels[panel][2];
		    vert[3] = panels[panel][0]-tinfo.maxX;
		    vert[4] = panels[panel][1]-tinfo.maxY;
		    vert[5] = -panels[panel][2];
		    vert[6] = panels[panel][0]+tinfo.maxX;
		    vert[7] = panels[panel][1]+tinfo.maxY;
		    vert[8] = -panels[panel][2];
		    vert[9] = panels[panel][0]-tinfo.maxX;
		    vert[10] = panels[panel][1]-tinfo.maxY;
		    vert[11] = -panels[panel][2];
		    vert[12] = panels[panel][0]+tinfo.maxX;
		    vert[13] = panels[panel][1]+tinfo.maxY;
		    vert[14] = -panels[panel][2];
		    vert[15] = panels[panel][0]+tinfo.maxX;
		    vert[16] = panels[panel][1]-tinfo.maxY;
		    vert[17] = -panels[panel][2];

		    // Texture coordinates are reordered so each vertex of the two triangles (TL, BL, TR,
		    // then BL, TR, BR) gets its matching corner.
		    float varr[] = {
			arr[0], arr[1],
			arr[4], arr[5],
			arr[2], arr[3],
			arr[4], arr[5],
			arr[2], arr[3],
			arr[6], arr[7]
		    };
		    shapeRenderer.addTriangles(vert, varr, halfSize);
		} else {
		    CGPoint point = new CGPoint(panels[panel][0], panels[panel][1]);
		    if (shapeType == 1) {
			shapeRenderer.drawStar(point, 1, 1, ((shape & 0x10) > 0) ? t+panel : 0,
			    ((shape & 0x20) > 0) ? 2 : 0,
			    arr, -panels[panel][2]);
		    } else if (shapeType == 2) {
			float r = 0, open = 0;
			if ((shape & 0x20) > 0) {
			    r = t+panel;
			    open = 2;
			}
			shapeRenderer.drawCircle(point, 1, 1,
			    r, (int) open,
			    arr, -panels[panel][2]);
		    } else {
			shapeRenderer.drawPolygon(point, 1, 1, ((shape & 0x10) > 0) ? t+panel : 0,
			    ((shape & 0x20) > 0) ? 2 : 0,
			    arr, -panels[panel][2], (shape/64 % 4)+3);
		    }
		}
		
		/* move panel horizontally; respawn it once it leaves the view */
		panels[panel][0] += dt*speed[panel];
		// A panel leaves when its trailing edge passes the half-width of the view at its depth,
		// z·0.5·maxX. It then respawns off-screen to the left with a new speed from 1 to 3,
		// texture and shape, and a 30% chance of a random embedded effect.
		if ((speed[panel] > 0) && panels[panel][0]-1 > panels[panel][2]*.5f*maxX || 
		    speed[panel] < 0 && panels[panel][0]+1 < -panels[panel][2]*.5f*maxX) {
		    panels[panel][0] = -panels[panel][2]*.5f*maxX- 1 -randomFloat();
		    panels[panel][1] = (float) (randomFloat()-.5)*(panels[panel][2]*.5f+2);
		    speed[panel] = 1+2*randomFloat();
		    textures[panel] = random();
		    shapes[panel] = random();
		    if (randomFloat() > .7f)
			effects[panel] = array.get(random() % array.size());
		    else
			effects[panel] = null;
		}
	    }
	    // Flushes this group's remaining triangles through flushBlock before the next group
	    // changes flushEffect.
	    shapeRenderer.finish();
	    loadAttribs();
	}
	
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }
    /**
     * Receives n triangles, which are 3n vertices with three-component positions.
     */
    public void flushBlock(int n, float v[], float tc[]) {
	posDimension = 3;
	if (flushEffect != null) {
	    flushEffect.drawVertices(v, 3, tc, 4, n*3, this);
	} else {
	    loadPositionAndTcoord(v, tc, n*3);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, n*3);
	}
    }
}
