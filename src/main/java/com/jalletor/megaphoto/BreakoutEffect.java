/*
 * Runs a breakout game over the camera image: a 12 by 6 grid of bricks, each showing its own patch
 * of one of three image slices and tinted per row, sinks from the top of the view while a ball
 * bounces off the walls, the paddle and the bricks. Taps set a goal the paddle slides toward, and
 * when canInteract() is false the paddle chases the ball by itself. Each draw() first advances
 * paddle, ball and brick state, then draws bricks, paddle, ball and the particles that
 * addBrokenPiece spawns from broken bricks. setup() must run before draw(), since it allocates the
 * paddle, ball, grid and particle pool and starts the first game.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class BreakoutEffect extends StandardEffect {
    final String TAG = "Breakout";
    /**
     * Scans the cells and stops at the first standing brick, so it returns true only when all 72
     * cells are cleared.
     */
    boolean gridEmpty() {
	int i, j;
	for (i = 0; i != GRIDSIZEX; i++)
	    for (j = 0; j != GRIDSIZEY; j++)
		if (grid[i][j])
		    return false;
	return true;
	}
    /**
     * Restores every brick and records the current time, which draw() uses to lower the grid from
     * the top of the view.
     */
    void startGame() {
	int i, j;
	for (i = 0; i != GRIDSIZEX; i++)
	    for (j = 0; j != GRIDSIZEY; j++)
		grid[i][j] = true;
	gameStart = t;
    }
    final int GRIDSIZEX = 12;
    final int GRIDSIZEY = 6;
    final int PART_COUNT = 500;
    final int SLICECOUNT = 3;
    float gameStart;
    /**
     * One point of a broken brick: x, y is its place on screen, tx, ty its fixed texture
     * coordinate, and line and slice choose the row tint and texture slice it is drawn with.
     */
    class Particle {
	boolean active;
	float x, y, vx, vy, tx, ty, startTime;
	int line, slice;
    }
    class Paddle {
	/**
	 * y1 is the top edge and y2 the bottom, both reset every frame; r is half the width and goal
	 * is the x the paddle slides toward while moving.
	 */
	float x, y1, y2, r, goal;
	boolean moving;
    }
    class Ball {
	float x, y, vx, vy, r;
	boolean visible;
	/**
	 * Overlap test between the ball's bounding square (side 2r) and the rectangle; touching edges
	 * count as a hit.
	 */
	boolean hitRect(float x1, float x2, float y1, float y2) {
	    if (x+r < x1)
		return false;
	    if (x-r > x2)
		return false;
	    if (y+r < y1)
		return false;
	    if (y-r > y2)
		return false;
	    return true;
	}
	/**
	 * On overlap, flips one velocity component, picked by which side of the rectangle the centre
	 * lies beyond and only if the ball moves toward that side, with the vertical sides tested
	 * first. For example, a ball centred above y2 and falling has vy flipped. It still returns
	 * true with the velocity unchanged when the centre is inside or the ball moves away.
	 */
	boolean bounceRect(float x1, float x2, float y1, float y2) {
	    if (!hitRect(x1, x2, y1, y2))
		return false;

	    if (y2 < y && vy < 0) {
		vy *= -1;
		return true;
	    }
	    if (y1 > y && vy > 0) {
		vy *= -1;
		return true;
	    }
	    if (x1 > x && vx > 0) {
		vx *= -1;
		return true;
	    }
	    if (x2 < x && vx < 0) {
		vx *= -1;
		return true;
	    }
		
	    return true;
	}
    }
    Paddle paddle;
    Ball ball;
    float ballTimer;
    boolean[][] grid;
    Particle[] parts;
    
    /**
     * One colour matrix per grid row, indexed by row for bricks and by Particle.line for
     * particles, so it needs at least GRIDSIZEY entries.
     */
    static float[][] rainbowMatrix = { 
	    { 1, 0, 0, 0,
		    0, 1, 0, 0,
		    0, 0, .6f, .4f,
		    0, 0, 0, 1 },
	    { 1, 0, 0, 0,
		    0, .6f, 0, .4f,
		    0, 0, .6f, .4f,
		    0, 0, 0, 1 },
	    { 1, 0, 0, 0,
		    0, .6f, 0, .4f,
		    0, 0, 1, 0,
		    0, 0, 0, 1 },
	    { .6f, 0, 0, .4f,
		    0, .6f, 0, .4f,
		    0, 0, 1, 0,
		    0, 0, 0, 1 },
	    { .6f, 0, 0, .4f,
		    .8f, 0, 0, .2f,
		    0, 0, 1, 0,
		    0, 0, 0, 1 },
	    { .6f, 0, 0, .4f,
		    0, 1, 0, 0,
		    0, 0, 1, 0,
		    0, 0, 0, 1 }
    };
    	      
    static final float DIMCOLOR = 0.6f;
    static final float DIMSHIFT = 0.4f;

    @Override
    void dragDone(float x, float y) {
	paddle.moving = false;
    }
    @Override
    void tapAtPoint(CGPoint p0) {
	scene.disableUI();
	// A tap starts sliding the paddle toward the tapped x; dragDone stops it where it is.
	paddle.moving = true;
	paddle.goal = p0.x;
    }

    @Override
    boolean needInterFrames() { return true; }
    @Override
    boolean useCameraForPictureCount(int count) { return count < 3; }
    @Override
    void setup() {
	super.setup();
	paddle = new Paddle();
	ball = new Ball();
	grid = new boolean[GRIDSIZEX][GRIDSIZEY];
	parts = new Particle[PART_COUNT];
	int i;
	for (i = 0; i != PART_COUNT; i++)
	    parts[i] = new Particle();
	paddle.r = .2f;
	ball.r = .1f;
	// Far in the past, so the first draw with t above -8 spawns the ball at once.
	ballTimer = -10;
	startGame();
    }

    Shader dotsShader;
    @Override
    void createShader() {
	shader = Shader.getSwapColorsShader();

	// Point-sprite shader: each point is dotSize pixels wide, fragments outside the inscribed
	// circle are discarded, and the texture is sampled around the point's coordinate, offset by
	// scale, before the colour matrix is applied.
	dotsShader =
	    Shader.createShader("FruitParticles", "FruitParticles",
				"\n" +
				"attribute vec4 position;\n" +
				"attribute vec2 tcoord;\n" +
				"uniform mat4 matrix;\n" +
				"uniform mat3 textureBaseMatrix;\n" +
				"uniform mat3 textureEffectMatrix;\n" +
				"attribute float dotSize;\n" +
				"\n" +
				"varying vec2 tcoordVarying;\n" +
				"\n" +
				"void main()\n" +
				"{\n" +
				"    gl_Position = matrix * position;\n" +
				"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
				"    gl_PointSize = dotSize;\n" +
				"}\n" +
				"\n",
				"\n" +
				"varying mediump vec2 tcoordVarying;\n" +
				"uniform samplerExternalOES s_texture;\n" +
				"uniform mediump float scale;\n" +
				"uniform mediump mat4 colorMatrix;\n" +
				"\n" +
				"void main()\n" +
				"{\n" +
				"    mediump vec2 offset = gl_PointCoord - vec2(.5, .5);\n" +
				"    if (length(offset) > .5)\n" +
				"        discard;\n" +
				"    gl_FragColor = texture2D(s_texture, tcoordVarying+offset*scale) * colorMatrix;\n" +
				"}\n" +
				"\n"
				);
    }
    /**
     * Keeps asking for a preload until both shaders report having been drawn with.
     */
    @Override
    boolean needsPreload() { return (!shader.drawnWith ||
				     !dotsShader.drawnWith); }

    /**
     * Spawns up to 100 particles on a 10 by 10 lattice over the brick, each taking the matching
     * point of the brick's texture rectangle. Slots are the first inactive ones, with k resuming
     * from the last slot found; once all 500 are busy, every remaining row breaks at once.
     * Velocity spreads out from the brick: i = 0 gives -.3 and i = 9 gives .24, plus random
     * jitter.
     */
    void addBrokenPiece(CGRect rtarget, CGRect rsrc, int row, int slice) {
	int res = 10;
	if (!fullScreen)
	    return;
	int i, j, k = 0;
	for (i = 0; i != res; i++)
	    for (j = 0; j != res; j++) {
		while (k < PART_COUNT && parts[k].active)
		    k++;
		if (k == PART_COUNT)
		    break;
		Particle p = parts[k];
		p.active = true;
		p.x = rtarget.origin.x + (rtarget.size.width*i)/res;
		p.y = rtarget.origin.y + (rtarget.size.height*j)/res;
		p.tx = rsrc.origin.x + (rsrc.size.width*i)/res;
		p.ty = rsrc.origin.y + (rsrc.size.height*j)/res;
		p.startTime = t;
		p.vx = ((i/(float) res)-.5f)*.6f + (randomFloat()-.5f)*.2f;
		p.vy = ((j/(float) res)-.5f)*.6f + (randomFloat()-.5f)*.2f;
		p.line = row;
		p.slice = slice;
	    }
    }
    
    @Override
    void draw() {
	int i, j, k;

	loadAttribs();
	paddle.y1 = -maxY + .4f;
	paddle.y2 = -maxY + .3f;
	float topGrid = 2*maxY/3;
	// The grid's lower edge falls from maxY at one unit per second of t and stops at 0.
	float bottomGrid = maxY-(t-gameStart);
	if (bottomGrid < 0)
	    bottomGrid = 0;
	float boxx = 2*maxX/GRIDSIZEX;
	float boxy = topGrid/GRIDSIZEY;
	float mdt = dt;
	// The cap limits how far anything moves in one frame; after scaling, the paddle moves at most
	// about .083 per frame.
	if (mdt > 1f/15)
	    mdt = 1f/15;
	// the clamped frame time is scaled for paddle, ball and particles alike
	mdt *= 1.25f;
	// Without interaction the paddle aims at the ball's x; its step is capped at mdt and it is
	// held inside the view.
	if (paddle.moving || !canInteract()) {
	    if (!canInteract())
		paddle.goal = ball.x;
	    float diff = paddle.goal-paddle.x;
	    if (Math.abs(diff) > mdt)
		diff = (diff > 0) ? mdt : -mdt;
	    if ((paddle.x += diff)-paddle.r < -maxX)
		paddle.x = -maxX+paddle.r;
	    if (paddle.x+paddle.r > maxX)
		paddle.x = maxX-paddle.r;
	}
	// Two seconds after being lost, the ball reappears at y = -.2, at a random x within the walls,
	// heading down and to the right.
	if (!ball.visible && t-ballTimer > 2) {
	    ball.y = -.2f;
	    ball.x = (maxX-ball.r)*(2*randomFloat() - 1);
	    ball.vx = .6f;
	    ball.vy = -1;
	    ball.visible = true;
	} else if (ball.visible) {
	    float newX = ball.x + ball.vx * mdt / maxX;
	    float newY = ball.y + ball.vy * mdt;
	    ball.x = newX;
	    ball.y = newY;
	    // Falling below the bottom edge hides the ball and starts the respawn timer.
	    if (ball.y < -maxY - ball.r) {
		ball.visible = false;
		ballTimer = t;
	    }
	    if (ball.x+ball.r > maxX) { ball.x = maxX-ball.r; ball.vx *= -1; }
	    if (ball.x-ball.r < -maxX) { ball.x = -maxX+ball.r; ball.vx *= -1; }
	    if (ball.y+ball.r > maxY) { ball.y = maxY-ball.r; ball.vy *= -1; }
	    if (ball.bounceRect(paddle.x-paddle.r, paddle.x+paddle.r,
		    paddle.y2, paddle.y1)) {
		// Only when the bounce sent the ball upward does vx gain the hit offset from the paddle
		// centre in units of r, clamped to [-2, 2]; a hit at the right edge adds 1.
		if (ball.vy > 0) {
		    ball.vx+=(ball.x-paddle.x)/paddle.r;
		    if (ball.vx < -2)
			ball.vx = -2;
		    if (ball.vx > 2)
			ball.vx = 2;
		}
	    }
	    float bottom = bottomGrid;
	    // Finds the cell under the ball centre and tests it and its 8 neighbours, skipping cells
	    // off the grid or already cleared.
	    if (ball.hitRect(-maxX, maxX, bottom, bottom+topGrid)) {
		int cx = (int) ((ball.x+maxX)/boxx);
		int cy = (int) ((ball.y-bottom)/boxy);
		int yc, xc;
		for (xc = cx-1; xc <= cx+1; xc++)
		    for (yc = cy-1; yc <= cy+1; yc++) {
			if (xc < 0 || xc >= GRIDSIZEX)
			    continue;
			if (yc < 0 || yc >= GRIDSIZEY)
			    continue;
			if (!grid[xc][yc])
			    continue;
			if (ball.bounceRect(-maxX+xc*boxx,
			        -maxX+(xc+1)*boxx,
				bottom+yc*boxy,
				bottom+(yc+1)*boxy)) {
			    grid[xc][yc] = false;
			    float rect[] = new float[8];
			    // Each slice covers 4 columns, so xc = 5 lies in slice 1 at local column 1; the
			    // brick's texture patch is that column and row of the slice rectangle, read from
			    // rect[0], rect[1], rect[6] and rect[7].
			    int slice = xc/(GRIDSIZEX/SLICECOUNT);
			    selectTextureForShader(shader, slice, rect, size.height/size.width);
			    float tboxx = (rect[6]-rect[0])/(GRIDSIZEX/SLICECOUNT);
			    float tboxy = (rect[1]-rect[7])/GRIDSIZEY;
			    float xr = xc*boxx;
			    float yr = bottom+yc*boxy;
			    addBrokenPiece(CGRect.Make(-maxX+xr, yr, boxx, boxy),
			            CGRect.Make(rect[0]+(xc-slice*(GRIDSIZEX/SLICECOUNT))*tboxx, rect[7]+yc*tboxy, tboxx, tboxy), yc, slice);
			}
		    }
		// Clearing the last brick restarts with the grid at the top and the ball hidden for the
		// two-second delay.
		if (gridEmpty()) {
		    startGame();
		    bottom = bottomGrid = maxY;
		    ball.visible = false;
		    ballTimer = t;
		}
	    }
	}

	// 40 floats fit the ball's fan, a centre plus 17 rim points (36 floats); quads use only the
	// first 8.
	float[] vertices = new float[20*2];
	float[] texcoords = new float[20*2];
	for (k = 0; k != SLICECOUNT; k++) {
	    float rect[] = new float[8];
	    selectTextureForShader(shader, k, rect, size.height/size.width);
	    float tboxx = (rect[6]-rect[0])/(GRIDSIZEX/SLICECOUNT);
	    float tboxy = (rect[1]-rect[7])/GRIDSIZEY;
	    for (j = 0; j != GRIDSIZEY; j++) {
		// Tint is set once per row and the texture once per slice, so each brick loads only its
		// own quad.
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, rainbowMatrix[j], 0);
		for (i = (k*GRIDSIZEX/SLICECOUNT); i != ((k+1)*GRIDSIZEX/SLICECOUNT); i++) {
		    if (!grid[i][j])
			continue;
		    // Strip order is bottom-left, top-left, bottom-right, top-right.
		    vertices[0] = vertices[2] = -maxX+i*boxx;
		    vertices[4] = vertices[6] = -maxX+(i+1)*boxx;
		    vertices[1] = vertices[5] = bottomGrid+j*boxy;
		    vertices[3] = vertices[7] = bottomGrid+(j+1)*boxy;
		    texcoords[0] = texcoords[2] = rect[0]+(i-k*(GRIDSIZEX/SLICECOUNT))*tboxx;
		    texcoords[4] = texcoords[6] = rect[0]+(1+i-k*(GRIDSIZEX/SLICECOUNT))*tboxx;
		    texcoords[1] = texcoords[5] = rect[7]+j*tboxy;
		    texcoords[3] = texcoords[7] = rect[7]+(j+1)*tboxy;
		    loadPositionAndTcoord(vertices, texcoords);
		    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	    }
	}
	loadAttribs();
	// The paddle gets the identity tint and the whole texture, with v = 1 along its top edge y1
	// and 0 along y2.
	GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, Mat4f.Identity, 0);
	vertices[0] = vertices[2] = paddle.x-paddle.r;
	vertices[4] = vertices[6] = paddle.x+paddle.r;
	vertices[1] = vertices[5] = paddle.y1;
	vertices[3] = vertices[7] = paddle.y2;
	texcoords[0] = texcoords[2] = 0;
	texcoords[4] = texcoords[6] = 1;
	texcoords[1] = texcoords[5] = 1;
	texcoords[3] = texcoords[7] = 0;
	loadPositionAndTcoord(vertices, texcoords);
	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

	if (ball.visible) {
	    // The 16 segments plus a repeated first rim point close the fan, giving 18 vertices.
	    int balldiv = 16;
	    float ballstep = (float) (2*Math.PI)/balldiv;

	    vertices[0] = ball.x;
	    vertices[1] = ball.y;
	    texcoords[0] = .5f;
	    texcoords[1] = .5f;
	    for (i = 0; i <= balldiv; i++) {
		double ang = i*ballstep;
		vertices[2+2*i] = ball.x + ball.r*(float) Math.cos(ang);
		vertices[3+2*i] = ball.y + ball.r*(float) Math.sin(ang);
		texcoords[2+2*i] = .5f+.5f*(float) Math.cos(ang);
		// Texture v spans only .5 ± 1/3, while u spans 0 to 1.
		texcoords[3+2*i] = .5f+2*(.5f*(float) Math.sin(ang))/3;
	    }
	    loadPositionAndTcoord(vertices, texcoords);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 2+balldiv);
	}

	loadAttribsForShader(dotsShader);
	vertices = new float[PART_COUNT*2];
	texcoords = new float[PART_COUNT*2];
	int pt = 0;
	GLES20.glUniformMatrix4fv(dotsShader.uniformWithName("colorMatrix"), 1, false, rainbowMatrix[0], 0);
	loadPositionAndTcoord(vertices, texcoords);
	// Every point takes its size from one constant attribute value rather than an array.
	GLES20.glVertexAttrib1f(dotsShader.attributeWithName("dotSize"), scaleFactor*3);
	pfDisableVertexAttribArray(dotsShader.attributeWithName("dotSize"));
	GLES20.glUniform1f(dotsShader.uniformWithName("scale"), 1.0f);

	// particles are drawn in batches sharing the same row color and texture slice
	int oldline = 0;
	int oldslice = -1;
	for (k = 0; k != PART_COUNT; k++) {
	    Particle p = parts[k];
	    if (!p.active)
		continue;
	    if (p.line != oldline || p.slice != oldslice) {
		if (pt > 0) {
		    loadPositionAndTcoord(vertices, texcoords);		    
		    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pt/2);
		}
		GLES20.glUniformMatrix4fv(dotsShader.uniformWithName("colorMatrix"), 1, false, rainbowMatrix[p.line], 0);
		pt = 0;
		oldline = p.line;
		oldslice = p.slice;
		float rect[] = new float[8];
		selectTextureForShader(dotsShader, oldslice, rect, 1);
	    }
	    texcoords[pt] = p.tx;
	    vertices[pt++] = p.x;
	    texcoords[pt] = p.ty;
	    vertices[pt++] = p.y;
	    // The position is recorded before stepping, and vy drops by mdt each frame.
	    p.x += p.vx * mdt;
	    p.y += p.vy * mdt;
	    p.vy -= mdt;
	    // The age limit is a fresh random threshold each frame, so particles expire at scattered
	    // ages.
	    if (t-p.startTime > randomFloat()*1.5+.4)
		p.active = false;
	}
	// Draws the last batch, which the loop leaves pending.
	if (pt > 0) {
	    loadPositionAndTcoord(vertices, texcoords);		    
	    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pt/2);
	}
    }
}
