/*
 * Runs a self-playing match-three jewel game whose tiles are textured quads drawn in perspective
 * with per-colour tint matrices. Each draw() call first lets the autoplayer pick a swap if the
 * board was settled on the last frame, then advances the swap animation, falling jewels and
 * shrinking jewels, and then renders the grid in eight passes. Taps stop the autoplayer and drive
 * the same selected/swapJewel state that makeMove sets, all under the object's lock. A finished
 * shrink moves its Jewel object to the top of the column, so the grid only reorders objects and
 * never allocates new ones after setup.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class BejeweledEffect extends StandardEffect {
    /**
     * The final size fields must be assigned here, because setup() and the draw arrays depend on
     * them; TRIANGLE_COUNT is even, so the batch counter, which rises by two, lands exactly on it.
     */
    public BejeweledEffect() {
	JEWELS_WIDTH = 6;
	JEWELS_HEIGHT = 9;
	TRIANGLE_COUNT = 100;
	pointCount = 3*100;
    }

    /**
     * One grid cell; rect is what is drawn and animated, and fixedRect is the resting slot that
     * rect snaps back to.
     */
    class Jewel {
	public int color;
	public boolean falling;
	public boolean shrinking;
	public boolean swapping;
	public CGRect rect;    // actual rect
	public CGRect fixedRect; // rect we will eventually fall to
	/**
	 * Downward speed in grid units per second, grown by 3*dt each frame while falling and zeroed
	 * on landing.
	 */
	public float dy;
	/**
	 * Jewels still falling or shrinking never extend a line, so a cascade waits until each piece
	 * lands.
	 */
	boolean matchColor(int clr) {
	    return color == clr && !shrinking && !falling;
	}
    };

    /**
     * A dimmed channel becomes 0.3*c + 0.7 (using the alpha of 1 forced by the shader), so c=0
     * gives 0.7 and c=1 stays 1.
     */
    static final float DIMCOLOR = 0.3f;
    static final float DIMSHIFT = (1.f-DIMCOLOR);
    /**
     * Uploaded untransposed, so each written row yields one output channel of col*colorMatrix;
     * slot 7 is rewritten every frame for the selected jewel.
     */
    static float colorMatrices[][] = {
	{  // 0: nothing
	    1, 0, 0, 0,
	    0, 1, 0, 0,
	    0, 0, 1, 0,
	    0, 0, 0, 1,
	},
	{  // 1: red
	    1, 0, 0, 0,
	    0, DIMCOLOR, 0, DIMSHIFT,
	    0, 0, DIMCOLOR, DIMSHIFT,
	    0, 0, 0, 1,
	},
	{  // 2: yellow
	    1, 0, 0, 0,
	    0, 1, 0, 0,
	    0, 0, DIMCOLOR, DIMSHIFT,
	    0, 0, 0, 1,
	},
	{  // 3: magenta
	    DIMCOLOR, 0, 0, DIMSHIFT,
	    0, 1, 0, 0,
	    0, 0, 1, 0,
	    0, 0, 0, 1,
	},
	{  // 4: green
	    DIMCOLOR, 0, 0, DIMSHIFT,
	    0, DIMCOLOR, 0, DIMSHIFT,
	    0, 0, 1, 0,
	    0, 0, 0, 1,
	},
	{  // 5: blue
	    1, 0, 0, 0,
	    0, DIMCOLOR, 0, DIMSHIFT,
	    0, 0, 1, 0,
	    0, 0, 0, 1,
	},
	{  // 6: clear
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	},
	{  // 7: selected jewel, filled in at draw time
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	    0, 0, 0, 0,
	},
    };

    /**
     * Seconds makeMove has spent finding no move; only resetJewels clears it, and once it passes 2
     * the board is refilled.
     */
    float stumpCounter;
    
    /**
     * True only for orthogonal neighbours one step apart; diagonals and the same cell give false.
     */
    static boolean adjacent(int x1, int y1, int x2, int y2) {
	if (x1 == x2 && (y1 == y2+1 || y1 == y2-1))
	    return true;
	return y1 == y2 && (x1 == x2+1 || x1 == x2-1);
    }
    
    // grid is arranged vertically, so we can animate jewels falling down
    Jewel[][] grid;

    /**
     * Finds runs of three or more through (x,y) on both axes, marks every member as shrinking and
     * reports whether any run was found.
     */
    boolean checkLine(int x, int y) {
	Jewel j = grid[x][y];
	if (j.falling || j.shrinking)
	    return false;
	boolean ret = false;
	boolean matches[][] = new boolean[JEWELS_WIDTH][JEWELS_HEIGHT];
	int color = grid[x][y].color;
	int x1, x2, y1, y2;

	// check horizontally
	for (x1 = x; x1 > 0; x1--) {
	    if (!grid[x1-1][y].matchColor(color))
		break;
	}
	for (x2 = x; x2 < JEWELS_WIDTH-1; x2++) {
	    if (!grid[x2+1][y].matchColor(color))
		break;
	}
	// Example: matches at columns 1, 2 and 3 give x1=1, x2=3, and 3-1=2 passes, which is a run of
	// three.
	if (x2-x1 >= 2) {
	    ret = true;
	    for (x1 = x1; x1 <= x2; x1++)
		matches[x1][y] = true;
	}
	// now vertically
	for (y1 = y; y1 > 0; y1--) {
	    if (!grid[x][y1-1].matchColor(color))
		break;
	}
	for (y2 = y; y2 < JEWELS_HEIGHT-1; y2++) {
	    if (!grid[x][y2+1].matchColor(color))
		break;
	}
	if (y2-y1 >= 2) {
	    ret = true;
	    for (y1 = y1; y1 <= y2; y1++)
		matches[x][y1] = true;
	}
	// Marks are collected first and applied afterwards, so a cross shape shrinks both arms.
	if (ret) {
	    for (x = 0; x != JEWELS_WIDTH; x++) {
		for (y = 0; y != JEWELS_HEIGHT; y++) {
		    if (matches[x][y])
			removeJewel(x, y);
		}
	    }
	}
	return ret;
    }
    
    void removeJewel(int x, int y) {
	Jewel j = grid[x][y];
	j.shrinking = true;
    }

    /**
     * Shrinks a jewel by 0.6*dt per side each frame; once its height reaches zero, it shifts the
     * cells above down one row and recycles the jewel as a new top piece.
     */
    void shrinkJewel(int x, int y) {
	Jewel j = grid[x][y];
	CGRect r = j.rect;
	float dt2 = dt*.6f;
	j.rect = CGRect.Inset(r, dt2, dt2);
	if (j.rect.size.height > 0)
	    return;

	// jewel is all gone, have the other jewels above start to fall
	CGRect ypos = j.fixedRect;
	float topY = -1.5f;
	for (int yy = y-1; yy >= 0; yy--) {
	    grid[x][yy+1] = grid[x][yy];
	    CGRect oldypos = grid[x][yy].fixedRect;
	    grid[x][yy].fixedRect = ypos.copy();
	    if (!grid[x][yy].shrinking) {
		grid[x][yy].falling = true;
		// A falling jewel loses its selection unless it is part of a swap still in progress.
		if (grid[x][yy] == selected && swapJewel == null)
		    selected = null;
	    }
	    // topY tracks the highest (most negative y) jewel in the column, starting at -1.5, so the
	    // new piece begins above all of them.
	    if (grid[x][yy].rect.origin.y < topY)
		topY = grid[x][yy].rect.origin.y;
	    ypos = oldypos;
	}
	grid[x][0] = j;
	j.fixedRect = ypos.copy();
	// The new piece sits one height above topY and falls into row 0 with a fresh colour from 0 to
	// 5.
	j.rect = CGRect.Make(ypos.origin.x, topY-ypos.size.height,
			   ypos.size.width, ypos.size.height);
	j.falling = true;
	j.shrinking = false;
	j.color = (StandardEffect.random() % 6);
    }

    /**
     * Null edge cells and any jewel in motion count as gaps, so its neighbour's side wall gets
     * drawn.
     */
    static boolean missing(Jewel j) {
	return (j == null || j.falling || j.shrinking || j.swapping);
    }
    
    /**
     * Batches the quads for one render pass; verts and tcoords are shared buffers that get flushed
     * every TRIANGLE_COUNT triangles.
     */
    class JewelDraw {
	BejeweledEffect parent;
	int tri;
	float baseTcoords[];
	int x, y;
	Jewel left, right, over, under, jl, selected;
	float[] verts, tcoords;

	JewelDraw(BejeweledEffect e) {
	    parent = e;
	    baseTcoords = new float[8];
	}

	/**
	 * A side wall is only drawn on the edge that faces away from the screen centre, where
	 * perspective exposes it, and only when this jewel or its neighbour there is a gap; the front
	 * face is always drawn.
	 */
	void drawJewel() {
	    CGRect r = jl.rect;
	    if (CGRect.GetMinX(r) > 0 && (missing(jl) || missing(left)))
		drawJewelSide(CGRect.GetMinX(r), CGRect.GetMinY(r), -.55f,
			      CGRect.GetMinX(r), CGRect.GetMaxY(r), 0);
	    if (CGRect.GetMaxX(r) < 0 && (missing(jl) || missing(right)))
		drawJewelSide(CGRect.GetMaxX(r), CGRect.GetMinY(r), 0,
			      CGRect.GetMaxX(r), CGRect.GetMaxY(r), -.55f);
	    if (CGRect.GetMaxY(r) < 0 && (missing(jl) || missing(under)))
		drawJewelSide(CGRect.GetMinX(r), CGRect.GetMaxY(r), -.55f,
			      CGRect.GetMaxX(r), CGRect.GetMaxY(r), 0);
	    if (CGRect.GetMinY(r) > 0 && (missing(jl) || missing(over)))
		drawJewelSide(CGRect.GetMinX(r), CGRect.GetMinY(r), 0,
			      CGRect.GetMaxX(r), CGRect.GetMinY(r), -.55f);
	    drawJewelSide(CGRect.GetMinX(r), CGRect.GetMinY(r), 0,
			  CGRect.GetMaxX(r), CGRect.GetMaxY(r), 0);
	}
	
	/**
	 * Emits one quad as two triangles; one end of the side lies at z1 and the other at z2, and
	 * choosing z by whether y1 == y2 lets the same code build vertical walls, horizontal walls and
	 * the flat face.
	 */
	void drawJewelSide(float x1, float y1, float z1, float x2, float y2, float z2) {
	    int n = tri*9;
	    verts[n  ] = x1; verts[n+1] = y1; verts[n+2] = (y1 == y2) ? z2 : z1;
	    verts[n+3] = x1; verts[n+4] = y2; verts[n+5] = z1;
	    verts[n+6] = x2; verts[n+7] = y1; verts[n+8] = z2;
	    n += 9;
	    verts[n  ] = x1; verts[n+1] = y2; verts[n+2] = z1;
	    verts[n+3] = x2; verts[n+4] = y1; verts[n+5] = z2;
	    verts[n+6] = x2; verts[n+7] = y2; verts[n+8] = (y1 != y2) ? z2 : z1;
	    n = tri*6;
	    // Every quad reuses the four corners in baseTcoords, set by selectTextureForShader before
	    // each pass.
	    tcoords[n  ] = baseTcoords[0]; tcoords[n+1] = baseTcoords[1];
	    tcoords[n+2] = baseTcoords[4]; tcoords[n+3] = baseTcoords[5];
	    tcoords[n+4] = baseTcoords[2]; tcoords[n+5] = baseTcoords[3];
	    n += 6;
	    tcoords[n  ] = baseTcoords[4]; tcoords[n+1] = baseTcoords[5];
	    tcoords[n+2] = baseTcoords[2]; tcoords[n+3] = baseTcoords[3];
	    tcoords[n+4] = baseTcoords[6]; tcoords[n+5] = baseTcoords[7];
	    tri += 2;
	    // Example: 100 triangles fill exactly 900 vertex floats, so the batch is uploaded, drawn
	    // and restarted.
	    if (tri == TRIANGLE_COUNT) {
		loadCoords();
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, tri*3);
		tri = 0;
	    }
	}

	void loadCoords() {
	    parent.loadPositionAndTcoord(verts, tcoords);
	}
    };
    
    Jewel selected;
    int selectedX, selectedY;
    
    Jewel swapJewel;
    int swapJewelX, swapJewelY;
    /**
     * Set while animating the reverse of a swap that made no line, so the return trip skips the
     * line check.
     */
    boolean swapBack;
    /**
     * Swap progress from 0 to 1, used to interpolate between the two fixedRects.
     */
    float swapPos;

    boolean autoPlay;

    final int JEWELS_WIDTH;
    final int JEWELS_HEIGHT;
    final int TRIANGLE_COUNT;
    final int pointCount;

    
    @Override
    void loadMvpMatrix() {
	// With a 45-degree field of view, a camera 2.4142 units back (1/tan 22.5°) makes the plane z=0
	// span -1 to 1.
	Mat4f.LoadPerspective((float) (Math.PI/4.),
			      1.f, 1.f, 100.f, mvpMatrix);
	Mat4f.MultScaleInPlace(mvpMatrix, 1, -1, 1);
	Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, -2.4142f);
	maxX = maxY = 1;
	flipYMatrix();
    }


    @Override
    void setup() {
        super.setup();
	// The grid must exist before resetJewels, which fills any null cells.
	grid = new Jewel[JEWELS_WIDTH][JEWELS_HEIGHT];
	resetJewels();
	// Vertices carry x, y and z, since the side walls have depth.
	posDimension = 3;
	autoPlay = true;
    }
    
    @Override
    void createShader() {
        // The vertex stage maps tcoord through the base and effect matrices; the fragment stage
        // samples the external texture, forces alpha to 1 and applies the colour matrix.
        shader = Shader.createShader("SimpleTexture", "SwapColors",
	    "\n" +
		"attribute vec4 position;\n" +
		"attribute vec2 tcoord;\n" +
		"uniform mat3 textureBaseMatrix;\n" +
		"uniform mat3 textureEffectMatrix;\n" +
		"uniform mat4 matrix;\n" +
		"\n" +
		"varying vec2 tcoordVarying;\n" +
		"varying vec2 baseTcoordVarying;\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    gl_Position = matrix * position;\n" +
		"    baseTcoordVarying = tcoord;\n" +
		"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
		"}\n" +
		"\n",
	    "\n" +
		"varying mediump vec2 tcoordVarying;\n" +
		"uniform samplerExternalOES s_texture;\n" +
		"uniform mediump mat4 colorMatrix;\n" +
		"\n" +
		"void main()\n" +
		"{\n" +
		"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
		"    col.a = 1.;\n" +
		"    gl_FragColor = col*colorMatrix;\n" +
		"}\n" +
		"\n");
    }

    @Override
    boolean drawBehindToolbar() {
	return false;
    }
    
    @Override
    void draw() {
	loadAttribs();
	float tcoords[] = new float[3*TRIANGLE_COUNT*2];
	float verts[] = new float[3*TRIANGLE_COUNT*3];

	synchronized(this) {
	    // okToMove is cleared below by any swap or motion, so the autoplayer acts only when the
	    // previous frame was fully settled.
	    if (okToMove && autoPlay)
		makeMove();
	    okToMove = true;
	    
	    // check for swapping
	    if (swapJewel != null) {
		// At 4 per second a swap takes 0.25 s, and at 6 per second a manual one takes about 0.17
		// s.
		float spd = autoPlay ? 4 : 6;
		swapPos += spd*dt;
		if (swapPos > 1)
		    swapPos = 1;
		selected.swapping = swapJewel.swapping = true;
		selected.rect = CGRect.interpCGRect(selected.fixedRect, swapJewel.fixedRect, swapPos);
		swapJewel.rect = CGRect.interpCGRect(swapJewel.fixedRect, selected.fixedRect, swapPos);
		if (swapPos == 1) {
		    selected.swapping = swapJewel.swapping = false;
		    // Cleared before swapJewel() runs, because that call may set it again to start a swap
		    // back.
		    swapJewel = null;
		    swapJewel(swapJewelX, swapJewelY);
		}
		if (swapJewel != null)
		    okToMove = false;
	    }

	    boolean uniqueTex = hasUniqueTextures(JEWELS_WIDTH);
	    // This aliases slot 7, so the changes below alter the matrix used by pass 7.
	    float colors[] = colorMatrices[7];
	    
	    if (selected != null) {
		int i = uniqueTex ? 0 : selected.color;
		Mat4f.Copy(colors, colorMatrices[i]);
		// The pulse v rises from 1 to 2 and back each second: t=0.25 and t=0.75 both give 1.5.
		float v = (t % 1)*2;
		if (v > 1.) v = 2.f-v;
		v = 1.f+v;
		int j;
		// Entries 3, 7 and 11 are the offsets of the red, green and blue rows; scaling them, or
		// adding v-1 where there is none, brightens the selected jewel.
		for (j = 3; j <= 11; j += 4)
		    if (colors[j] != 0)
			colors[j] *= v;
		    else
			colors[j] = v-1;
	    }
	    
	    // adjust falling pieces
	    for (int x = 0; x != JEWELS_WIDTH; x++) {
		// Bottom-up order lets the jewel below move first, so the clamp below keeps a falling
		// stack from overlapping.
		for (int y = JEWELS_HEIGHT-1; y >= 0; y--) {
		    Jewel j = grid[x][y];
		    Jewel jdown = (y < JEWELS_HEIGHT-1) ? grid[x][y+1] : null;
		    if (j.falling) {
			okToMove = false;
			j.dy += 3*dt;
			j.rect.origin.y += j.dy*dt;
			if (jdown != null && jdown.falling &&
			    (j.rect.origin.y+j.rect.size.height > jdown.rect.origin.y))
			    j.rect.origin.y = jdown.rect.origin.y-j.rect.size.height;
			// Landing snaps to the slot and checks for lines at once, which lets cascades chain.
			if (j.rect.origin.y >= j.fixedRect.origin.y) {
			    j.dy = 0;
			    j.falling = false;
			    j.rect = j.fixedRect.copy();
			    checkLine(x, y);
			}
		    } else if (j.shrinking) {
			okToMove = false;
			shrinkJewel(x, y);
		    }
		}
	    }
	    
	    JewelDraw jd = new JewelDraw(this);
	    jd.tcoords = tcoords;
	    jd.verts = verts;
	    jd.selected = selected;

	    GLES20.glEnable(GLES20.GL_DEPTH_TEST);

	    // Example: on a 1080x1920 surface, (1920/9)/(1080/6) is about 1.185.
	    float xyratio = size.height/JEWELS_HEIGHT/(size.width/JEWELS_WIDTH);
	    
	    // Each pass binds one colour matrix and texture and draws only the jewels of that index;
	    // pass 7 draws the selected jewel.
	    for (int et = 0; et != 8; et++) {
		// et goes from 0..7 (we use 7 for selected jewel)
		jd.tri = 0;
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"),
					  1, false,
					  colorMatrices[(et == 7) ? 7 : (uniqueTex ? 0 : et)], 0);
		selectTextureForShader(shader, (et == 7 && selected != null) ? selected.color : et, jd.baseTcoords, xyratio);
		for (int x = 0; x != JEWELS_WIDTH; x++) {
		    for (int y = 0; y != JEWELS_HEIGHT; y++) {
			Jewel j = grid[x][y];
			jd.jl = j;
		
			// is this the right jewel for this texture?
			int thisTex = (j == selected) ? 7 : j.color;
			if (thisTex != et)
			    continue;
			jd.over  = (y > 0) ? grid[x][y-1] : null;
			jd.left  = (x > 0) ? grid[x-1][y] : null;
			jd.right = (x < JEWELS_WIDTH-1)  ? grid[x+1][y] : null;
			jd.under = (y < JEWELS_HEIGHT-1) ? grid[x][y+1] : null;

			jd.drawJewel();
		    }
		}
		// Flushes whatever is left of this pass's batch, because the next pass changes the
		// uniforms.
		if (jd.tri > 0) {
		    jd.loadCoords();
		    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, jd.tri*3);
		}
	    }
	    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}
    }


    /**
     * Written only inside the synchronized block in draw().
     */
    boolean okToMove;

    void resetJewels() {
	int i, j;
	for (i = 0; i != JEWELS_WIDTH; i++) {
	    for (j = 0; j != JEWELS_HEIGHT; j++) {
		Jewel jj = grid[i][j];
		if (jj == null) {
		    jj = new Jewel();
		    grid[i][j] =jj;
		}
		// Example: with 6 columns of width 0.3 and 9 rows of height 0.2, the slots tile -0.9..0.9
		// with no gaps.
		jj.fixedRect = CGRect.Make(.9f*(-1+i*(2f/(JEWELS_WIDTH+0f))), .9f*(-1+j*(2f/(JEWELS_HEIGHT+0f))), .3f, .2f);
		jj.rect = jj.fixedRect.copy();
		// Every jewel starts 2 units above its slot and falls in, so the board refills with an
		// animation.
		jj.rect.origin.y -= 2;
		jj.dy = 0;
		jj.falling = true;
		jj.shrinking = false;
		jj.color = StandardEffect.random() % 6;
	    }
	}
	stumpCounter = 0;
    }

    /**
     * If the cell (dx,dy) is in bounds and holds the wanted colour, it becomes selected and a swap
     * with (sx,sy) starts; only the destination bounds are checked.
     */
    boolean tryMoveWithColor(int color, int sx, int sy, int dx, int dy) {
	if (dx < 0 || dx >= JEWELS_WIDTH || dy < 0 || dy >= JEWELS_HEIGHT)
	    return false;
	Jewel j = grid[dx][dy];
	if (j.color != color)
	    return false;
	selected = j;
	selectedX = dx;
	selectedY = dy;
	swapJewel = grid[sx][sy];
	swapPos = 0;
	swapJewelX = sx;
	swapJewelY = sy;
	return true;
    }
    
    /**
     * Scans rows and then columns, from the bottom up, for three cells where two share a colour,
     * then tries to pull a same-coloured neighbour into the odd cell; the first hit starts a swap
     * and returns.
     */
    void makeMove() {
	swapBack = false;
	
	int x, y;
	for (y = JEWELS_HEIGHT-1; y >= 0; y--) {
	    x = 1;
	    for (x = 1; x != JEWELS_WIDTH-1; x++) {
		Jewel l = grid[x-1][y];
		Jewel m = grid[x][y];
		Jewel r = grid[x+1][y];
		if (l.falling || l.shrinking || m.falling || m.shrinking ||
		    r.falling || r.shrinking)
		    continue;
		int lc = l.color;
		int mc = m.color;
		int rc = r.color;
		// Left and middle match, so the gap is at x+1; candidates are above it, below it and to
		// its right.
		if (lc == mc) {
		    // try mid upper, middle lower, right side
		    if (tryMoveWithColor(lc, x+1, y, x+1, y-1)) return;
		    if (tryMoveWithColor(lc, x+1, y, x+1, y+1)) return;
		    if (tryMoveWithColor(lc, x+1, y, x+2, y  )) return;
		}
		if (lc == rc) {
		    if (tryMoveWithColor(lc, x, y, x, y-1)) return;
		    if (tryMoveWithColor(lc, x, y, x, y+1)) return;
		}
		if (mc == rc) {
		    if (tryMoveWithColor(mc, x-1, y, x-1, y-1)) return;
		    if (tryMoveWithColor(mc, x-1, y, x-1, y+1)) return;
		    if (tryMoveWithColor(mc, x-1, y, x-2, y  )) return;
		}
	    }
	}
	// Same patterns along columns, where y-1, y and y+1 play the parts of left, middle and right.
	for (y = JEWELS_HEIGHT-2; y >= 1; y--) {
	    for (x = 0; x != JEWELS_WIDTH; x++) {
		Jewel l = grid[x][y-1];
		Jewel m = grid[x][y];
		Jewel r = grid[x][y+1];
		if (l.falling || l.shrinking || m.falling || m.shrinking ||
		    r.falling || r.shrinking)
		    continue;
		int lc = l.color;
		int mc = m.color;
		int rc = r.color;
		if (lc == mc) {
		    // try left side, right side, below
		    if (tryMoveWithColor(lc, x, y+1, x-1, y+1)) return;
		    if (tryMoveWithColor(lc, x, y+1, x+1, y+1)) return;
		    if (tryMoveWithColor(lc, x, y+1, x,   y+2)) return;
		}
		if (lc == rc) {
		    if (tryMoveWithColor(lc, x, y, x-1, y)) return;
		    if (tryMoveWithColor(lc, x, y, x+1, y)) return;
		}
		if (mc == rc) {
		    if (tryMoveWithColor(mc, x, y-1, x-1, y-1)) return;
		    if (tryMoveWithColor(mc, x, y-1, x+1, y-1)) return;
		    if (tryMoveWithColor(mc, x, y-1, x,   y-2)) return;
		}
	    }
	}

	// dt keeps adding up over every frame with no move until the 2-second limit refills the board.
	stumpCounter += dt;
	if (stumpCounter > 2) {
	    resetJewels();
	}
    }
    
    /**
     * Swaps the colours of the two jewels rather than the objects, so both keep their grid slots.
     */
    void swapJewel(int x, int y) {
	Jewel swap = selected;
	int swapColor = swap.color;
	Jewel l = grid[x][y];
	swap.color = l.color;
	l.color = swapColor;
	swap.rect = swap.fixedRect;
	l.rect = l.fixedRect;
	// If neither cell forms a line, the same pair animates back, and selected stays set until the
	// reverse swap ends.
	if (!swapBack) {
	    boolean done = checkLine(x, y);
	    done |= checkLine(selectedX, selectedY);
	    if (!done) {
		// no lines formed, swap back
		swapBack = true;
		swapJewel = l;
		swapPos = 0;
		return;
	    }
	}
	selected = null;
    }

    @Override
    void tapAtPoint(CGPoint p) {
	scene.disableUI();
	synchronized(this) {
	    int x, y;
	    autoPlay = false;
	    if (swapJewel != null)
		return;
	    // The y flip matches the -1 y scale in the projection.
	    p.y *= -1;
	    for (x = 0; x != JEWELS_WIDTH; x++) {
		for (y = 0; y != JEWELS_HEIGHT; y++) {
		    Jewel l = grid[x][y];
		    if (CGRect.ContainsPoint(l.rect, p)) {
			// A tap on a neighbour of the selected jewel starts a swap; otherwise a jewel that is
			// not falling becomes the new selection.
			if (selected != null && l != selected && adjacent(x, y, selectedX, selectedY)) {
			    swapJewel = l;
			    swapPos = 0;
			    swapJewelX = x;
			    swapJewelY = y;
			    swapBack = false;
			    return;
			}
			if (!l.falling) {
			    selected = l;
			    selectedX = x; selectedY = y;
			    return;
			}
		    }
		}
	    }
	}
    }

    @Override
    void returnToMenu() {
	autoPlay = true;
    }

    @Override
    boolean useCameraForPictureCount(int n) {
	return n < 7;
    }
    
    @Override
    boolean needInterFrames() { return true; }
}
