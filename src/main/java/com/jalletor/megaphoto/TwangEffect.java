/*
 * Splits the picture into 54 squares, 6 by 9 in portrait or 9 by 6 otherwise, each drawn as two
 * textured triangles. After a random kick, each square's angle and size spring back to 0 and 1.
 * Taps and drags kick the square under the point, a double tap kicks them all, and outside full
 * screen all of them are kicked every 4 seconds. draw sets the grid dimensions that dragToPoint
 * reads, under the same lock.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class TwangEffect extends StandardEffect {
    
    final int GRIDSIZE = 54;
    
    /**
     * Per-square spring state: rotation angle and scale, each with a velocity.
     */
    static class TwangGrid {
	float ang, angvel;
	float size, sizevel;
    }
    
    TwangGrid[] grid;
    int gridSizeX, gridSizeY, tapX, tapY;
    float mx, my;
    float kickTimer;
    
    public TwangEffect() {
	// Slots stay null until kickSquare fills them, so setup must run before draw reads them.
	grid = new TwangGrid[GRIDSIZE];
    }
    
    @Override
    boolean needInterFrames() {return true;}
    
    @Override
    void tapAtPoint(CGPoint p) {
	if (tapCount == 2)
	    kickAllSquares();
	// Clearing the last cell lets dragToPoint kick the tapped square even when it was the previous
	// one.
	tapX = tapY = -1;
	dragToPoint(p);
    }
    
    @Override
    void dragToPoint(CGPoint p) {
	int nx, ny;
	synchronized (this) {
	    int tx = gridSizeX;
	    int ty = gridSizeY;
	    // Maps x from [-mx, mx] to a column; with mx = 1 and 6 columns, x = .2 gives 6*.5*1.2 =
	    // 3.6, column 3. Points outside are clamped to the edge cells.
	    nx = (int) (tx*.5f*(p.x+mx)/mx);
	    ny = (int) (ty*.5f*(p.y+my)/my);
	    if (nx < 0)
		nx = 0;
	    if (ny < 0)
		ny = 0;
	    if (nx >= tx)
		nx = tx-1;
	    if (ny >= ty)
		ny = ty-1;
	    // A drag that stays in one cell kicks it only once.
	    if (nx == tapX && ny == tapY)
		return;
	    tapX = nx;
	    tapY = ny;
	    kickSquare(nx+gridSizeX*ny);
	}
    }
    
    @Override
    void draw() {
	super.loadAttribs();

	if (t > kickTimer && !fullScreen) {
	    kickTimer = t+4;
	    kickAllSquares();
	}

	int tx, ty;
	synchronized (this) {
	    tx = gridSizeX = this.fullSize.width < this.fullSize.height ? 6 : 9;
	    ty = gridSizeY = this.fullSize.width < this.fullSize.height ? 9 : 6;
	}

	float[] tcoord = new float[6*tx*2];
	float[] position = new float[6*tx*2];

	// Half-extents of the grid in view units, chosen so cells are square: 2*1/6 = 2*1.5/9.
	mx = 1.0f;
	my = 1.5f;
	if (tx > ty) {
	    mx = 1.5f;
	    my = 1.0f;
	}
	// Texture coordinates cover the central mx/maxX by my/maxY of the image, centered by the
	// offsets.
	float tmx = mx/maxX;
	float tmy = my/maxY;
	float txoff = .5f*(1-tmx);
	float tyoff = .5f*(1-tmy);
	for (int y = 0; y != gridSizeY; y++) {
	    for (int x = 0; x != gridSizeX; x++) {
		// coordinates of texture quad for whole grid
		int p = x*12;
		tcoord[p++] = (float) x/tx*tmx+txoff; // u
		tcoord[p++] = (float) y/ty*tmy+tyoff; // v
		// Java evaluates the index before the right side, so each copy reads relative to the
		// already advanced p. The six vertices come out as (u0,v0), (u0,v1), (u1,v0), then
		// (u0,v1), (u1,v0), (u1,v1).
		tcoord[p++] = tcoord[p-3]; // u
		tcoord[p++] = ((float) y+1)/ty*tmy+tyoff; // v
		tcoord[p++] = ((float) x+1)/tx*tmx+txoff; // u
		tcoord[p++] = tcoord[p-5]; // v
 
		tcoord[p++] = tcoord[p-5]; // u
		tcoord[p++] = tcoord[p-5]; // v
		tcoord[p++] = tcoord[p-5]; // u
		tcoord[p++] = tcoord[p-5]; // v
		tcoord[p++] = tcoord[p-7]; // u
		tcoord[p++] = tcoord[p-9]; // v
		
		// determine coordinates of quad representing individual square
		TwangGrid g = grid[y*tx+x];
		CGPoint c = CGPoint.Make(-mx+mx*2*(x+.5f)/tx,
			-my+my*2*(y+.5f)/ty);

		// At size 1 and angle 0, corners at 45-degree angles land on the cell corners, since
		// cos(π/4)*√2 = 1 half cell.
		float rx = g.size*(float) Math.sqrt(2);
		float dx = mx/tx*rx;
		float dy = my/ty*rx;

		// corner angles of the square's two triangles
		float nn[] = { 3.926991f, 2.3561945f, -0.7853982f, 2.3561945f, -0.7853982f, 0.7853982f };

		for (int a = 0; a != 6; a++) {
		    p = x*12+a*2;
		    float pp = nn[a]+g.ang;
		    position[  p] = c.x+(float) Math.cos(pp)*(dx);
		    position[p+1] = c.y+(float) Math.sin(pp)*(dy);
		}

		// modify size and angle for this square
		float dt = Math.min(this.dt, .1f)*5;
		g.ang += g.angvel*dt;
		// Damped springs: angle pulls to 0 with stiffness 4, size pulls to 1 with stiffness 3, and
		// velocities lose 1% per frame.
		g.angvel = g.angvel*.99f-dt*4*g.ang;
		g.size += g.sizevel*dt;
		g.sizevel = g.sizevel*.99f-dt*3*(g.size-1);
	    }
	    // One draw call per row of gridSizeX squares, six vertices each.
	    loadPositionAndTcoord(position, tcoord);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, gridSizeX*6);
	}
    }
    
    @Override
    void setup() {
	super.setup();
	kickAllSquares();
    }
    
    void kickAllSquares() {
	for (int x = 0; x != GRIDSIZE; x++) {
	    kickSquare(x);
	}
    }
    
    void kickSquare(int n) {
	TwangGrid g = new TwangGrid();
	grid[n] = g;
	g.ang = (randomFloat()-.5f)*6f;
	g.size = randomFloat()*2;
	// Velocities start at zero, so only the spring brings the square back.
	g.sizevel = 0;
	g.angvel = 0;
    }
}
