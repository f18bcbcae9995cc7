/*
 * Builds and draws a mosaic of triangles over the 0..1 source square, each filled with the source
 * color at its centroid. setup and reset start from two triangles covering the square. Each draw
 * first calls updateMosaic, which splits tiles whose halves differ in color and now and then drops
 * in a new random triangle. It then renders every tile, plus black outlines when lines is set.
 * tiles stays sorted by ascending area, which addTile's binary search and the largest-100 search
 * in updateMosaic both rely on.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

class TileMosaicEffect extends StandardEffect {
    final String TAG = "TileMosaicEffect";
    /**
     * Kept in ascending order of area; after reset every insertion goes through addTile.
     */
    ArrayList<Tile> tiles;
    Shader clearShader;
    /**
     * Value of the inherited t when the last random triangle was added.
     */
    float lastAdd;
    /**
     * Set by tapAtPoint or by the tile limit, and consumed at the start of updateMosaic.
     */
    boolean reset;
    boolean lines;

    class Tile {
	Tile() {
	    x = new float[3];
	    y = new float[3];
	}
	float[] x, y;
	float area;

	/**
	 * Stores twice the triangle's area (the shoelace sum without halving), which is enough for
	 * ordering; the reset triangle (0,0),(1,0),(0,1) gives 1.
	 */
	void calcArea() {
	    area = (float)Math.abs(x[0] * (y[1]-y[2]) + x[1] * (y[2]-y[0]) + x[2] * (y[0]-y[1]));
	}
    }

    /**
     * Axis-aligned bounding box of three points; the ±1e8 starting values assume coordinates well
     * inside that range.
     */
    CGRect CGRectFromPoints(float[] x, float[] y) {
	float minx = 100000000, miny = 100000000, maxx = -100000000, maxy = -100000000;
	for (int i = 0; i != 3; i++) {
	    if (x[i] < minx)
		minx = x[i];
	    if (y[i] < miny)
		miny = y[i];
	    if (x[i] > maxx)
		maxx = x[i];
	    if (y[i] > maxy)
		maxy = y[i];
	}
	return CGRect.Make(minx, miny, maxx-minx, maxy-miny);
    }
    
    /**
     * Binary search for the first index whose area is not less than a, so a new tile goes before
     * any equal-area tiles; areas [0.1, 0.3, 0.3] with a = 0.3 end with i = 1.
     */
    void addTile(Tile t) {
	float a = t.area;
	
	// insert so tiles are ascending order of size
	int i, j, k;
	i = 0;
	j = tiles.size()-1;
	while (j >= i) {
	    k = (j+i)/2;
	    if (tiles.get(k).area < a)
		i = k+1;
	    else
		j = k-1;
	}
	tiles.add(i, t);
    }

    void createShader() {
	shader = Shader.getSimpleTextureShader();
	clearShader = Shader.plainColorShader();
    }

    void draw() {
	updateMosaic();

	float pos[], tcoord[];
	int vcount = tiles.size();
	// Each tile becomes three vertices, so both arrays hold six floats per tile.
	int requiredSize = 2*3 * vcount;
	pos = new float[requiredSize];
	tcoord = new float[requiredSize];

	loadAttribs();
	int off = 0;
	for (Tile t : tiles) {
	    // Maps tile space 0..1 to -maxX..maxX (and likewise for y); x = 0.5 lands at 0.
	    pos[off++] = -maxX+t.x[0]*2*maxX;
	    pos[off++] = -maxY+t.y[0]*2*maxY;
	    pos[off++] = -maxX+t.x[1]*2*maxX;
	    pos[off++] = -maxY+t.y[1]*2*maxY;
	    pos[off++] = -maxX+t.x[2]*2*maxX;
	    pos[off++] = -maxY+t.y[2]*2*maxY;

	    // every vertex gets the tile's centroid as tcoord, so the whole tile is drawn in one color
	    float ss = (t.x[0]+t.x[1]+t.x[2])/3;
	    float tt = (t.y[0]+t.y[1]+t.y[2])/3;
	    tcoord[off-6] = tcoord[off-4] = tcoord[off-2] = ss;
	    tcoord[off-5] = tcoord[off-3] = tcoord[off-1] = tt;
	}
	loadPositionAndTcoord(pos, tcoord);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vcount*3);

	if (lines) {
	    loadAttribsForShader(clearShader);
	    // Twelve floats per tile: the segments v0-v1, v1-v2 and v2-v0 as GL_LINES pairs.
	    float pos2[] = new float[2*3*2 * vcount];
	    int i = clearShader.attributeWithName("color");
	    // With the color array disabled, glVertexAttrib3f supplies one constant black for every
	    // outline vertex.
	    pfDisableVertexAttribArray(i);
	    GLES20.glVertexAttrib3f(i, 0, 0, 0);
	    off = 0;
	    for (Tile t : tiles) {
		pos2[off+10] = pos2[off+0] = -maxX+t.x[0]*2*maxX;
		pos2[off+11] = pos2[off+1] = -maxY+t.y[0]*2*maxY;
		pos2[off+4] = pos2[off+2] = -maxX+t.x[1]*2*maxX;
		pos2[off+5] = pos2[off+3] = -maxY+t.y[1]*2*maxY;
		pos2[off+8] = pos2[off+6] = -maxX+t.x[2]*2*maxX;
		pos2[off+9] = pos2[off+7] = -maxY+t.y[2]*2*maxY;
		off += 2*6;
	    }
	    GLES20.glLineWidth(2);
	    loadPositionAndTcoord(pos2, tcoord);
	    GLES20.glDrawArrays(GLES20.GL_LINES, 0, vcount*6);
	}
    }

    /**
     * x and y are in the tiles' 0..1 space, so the centroid is the single source pixel to sample.
     */
    void getTriangleColor(float[] x, float[] y, float[] rgb) {
	source();
	float a[] = new float[3];
	a[0] = (x[0]+x[1]+x[2])/3;
	a[1] = (y[0]+y[1]+y[2])/3;
	a[2] = 1;
	// A zero-size rect at the centroid reads one pixel, whose first three bytes are scaled from
	// 0..255 to 0..1.
	byte px[] = readTextureRect(a[0], a[1], a[0], a[1]);
	rgb[0] = (px[0] & 0xff)/255.f;
	rgb[1] = (px[1] & 0xff)/255.f;
	rgb[2] = (px[2] & 0xff)/255.f;
    }

    /**
     * Crossing-number test: a horizontal ray from the test point flips c at each edge it crosses,
     * so an odd count means inside.
     */
    boolean pnpoly(int nvert, float[] vertx, float[] verty, float testx, float testy)
    {
	int i, j, c = 0;
	for (i = 0, j = nvert-1; i < nvert; j = i++) {
	    if ( ((verty[i]>testy) != (verty[j]>testy)) &&
		 (testx < (vertx[j]-vertx[i]) * (testy-verty[i]) / (verty[j]-verty[i]) + vertx[i]) )
		c = 1 - c;
	}
	return c > 0;
    }

    void reset() {
	tiles.clear();
	Tile t = new Tile();
	t.x[0] = 0;
	t.y[0] = 0;
	t.x[1] = 1;
	t.y[1] = 0;
	t.x[2] = 0;
	t.y[2] = 1;
	tiles.add(t);
	t.calcArea();

	t = new Tile();
	t.x[0] = 1;
	t.y[0] = 1;
	t.x[1] = 1;
	t.y[1] = 0;
	t.x[2] = 0;
	t.y[2] = 1;
	tiles.add(t);
	t.calcArea();
    }

    void setup() {
	super.setup();
	tiles = new ArrayList();
	reset();
    }

    /**
     * A tap both requests a fresh two-tile mosaic and toggles the outlines.
     */
    void tapAtPoint(CGPoint p) {
	reset = true;
	lines = !lines;
    }
    
    void updateMosaic() {
	// When not fullScreen, more than 800 tiles restarts the mosaic and more than 400 stops growth
	// for this frame.
	if (!fullScreen && tiles.size() > 800)
	    reset = true;

	if (reset) {
	    reset();
	    reset = false;
	}
	
	if (!fullScreen && tiles.size() > 400)
	    return;

	source();

	int nchecks = 6;
	for (int check = 0; check != nchecks; check++) {
	    int n = random() % tiles.size();
	    Tile t = tiles.get(n);
	    
	    float rx = randomFloat();
	    float ry = randomFloat();
	    
	    // look among the last (largest) 100 tiles for one containing the random point
	    int i, j = tiles.size()-100;
	    if (j < 0)
		j = 0;
	    for (i = j; i != tiles.size(); i++) {
		Tile u = tiles.get(i);
		if (rx < u.x[0] && rx < u.x[1] && rx < u.x[2] ||
		    ry < u.y[0] && ry < u.y[1] && ry < u.y[2])
		    continue;
		if (rx > u.x[0] && rx > u.x[1] && rx > u.x[2] ||
		    ry > u.y[0] && ry > u.y[1] && ry > u.y[2])
		    continue;
		if (pnpoly(3, u.x, u.y, rx, ry)) {
		    t = u;
		    break;
		}
	    }
		
	    
	    // find longest edge
	    int longest = 0;
		float longestLength = 0;
		int i1;
		for (i1 = 0; i1 != 3; i1++) {
		    float dist = (float)Math.hypot(t.x[i1]-t.x[(i1+1)%3],
						   t.y[i1]-t.y[(i1+1)%3]);
		    if (dist > longestLength) {
			longestLength = dist;
			longest = i1;
		    }
		}

		// Tiles whose longest edge is under 0.04 are left alone.
		if (longestLength < 0.04)
		    continue;
		
		int l1 = (longest+1)%3;
		float u[] = new float[3];
		float v[] = new float[3];
		float x2[] = new float[3];
		float y2[] = new float[3];
		System.arraycopy(t.x, 0, u, 0, 3);
		System.arraycopy(t.y, 0, x2, 0, 3);
		System.arraycopy(t.x, 0, v, 0, 3);
		System.arraycopy(t.y, 0, y2, 0, 3);
		// The new vertex lies 25% to 75% along the longest edge; with rand = 0.5 and that edge
		// from (0,0) to (1,0) it is (0.5,0). The half in u, x2 replaces vertex l1 with it, the
		// half in v, y2 replaces vertex longest.
		float rand = (float)randomFloat()*.5f+.25f;
		u[l1] = v[longest] = t.x[longest] * rand + t.x[l1] * (1-rand);
		x2[l1] = y2[longest] = t.y[longest] * rand + t.y[l1] * (1-rand);

		// don't split the tile if the color is too similar on both halves
		float rgb1[] = new float[3];
		float rgb2[] = new float[3];
		getTriangleColor(u, x2, rgb1);
		getTriangleColor(v, y2, rgb2);
		// Under 0.1 summed channel difference between the two centroid colors, the split would add
		// no visible detail.
		if (Math.abs(rgb1[0]-rgb2[0]) + Math.abs(rgb1[1]-rgb2[1]) + Math.abs(rgb1[2]-rgb2[2]) < .1f)
		    continue;

		Tile t1 = new Tile();
		System.arraycopy(u, 0, t1.x, 0, 3);
		System.arraycopy(x2, 0, t1.y, 0, 3);
		System.arraycopy(v, 0, t.x, 0, 3);
		System.arraycopy(y2, 0, t.y, 0, 3);

		// t's area shrinks, so it is taken out and both halves reinserted through addTile to keep
		// the ascending order.
		tiles.remove(t);
		t.calcArea();
		t1.calcArea();
		addTile(t1);
		addTile(t);
	}

	
	// Here t is the inherited field, not a Tile; once it is more than 1 past lastAdd, a random
	// triangle is added and every tile lying wholly inside it is dropped.
	if (t-lastAdd > 1) {
	    float u[] = new float[3];
	    float v[] = new float[3];
	    u[0] = randomFloat()*.7f;
	    v[0] = randomFloat()*.7f;
	    u[1] = u[0]+randomFloat()*.3f;
	    v[1] = v[0]+randomFloat()*.3f;
	    u[2] = u[0]+randomFloat()*.3f;
	    v[2] = v[0]+randomFloat()*.3f;
	    // Walks backward so removing index j does not shift tiles still to be checked.
	    for (int j = tiles.size()-1; j >= 0; j--) {
		Tile tile = tiles.get(j);
		if (pnpoly(3, u, v, tile.x[0], tile.y[0]) &&
		    pnpoly(3, u, v, tile.x[1], tile.y[1]) &&
		    pnpoly(3, u, v, tile.x[2], tile.y[2]))
			tiles.remove(j);
	    }

	    Tile tile = new Tile();
	    tile.x = u;
	    tile.y = v;
	    tile.calcArea();
	    addTile(tile);
	    lastAdd = t;
	}
    }

    void dragToPoint(CGPoint p) {}
    
    boolean needInterFrames() { return true; }
}
