/*
 * Runs a 2048 sliding-tile game on a 4x4 board whose tiles show the source texture repeated, with
 * more copies for higher values. tapAtPoint and dragToPoint turn a swipe into move, which slides
 * and merges tiles in cells, adds a random tile and starts TS_MOVING. draw then steps state
 * through TS_CREATING to TS_PLAYING as time t passes, doubling merged values when sliding ends.
 * move and the tile part of draw both lock this, so a move cannot change the board while tiles are
 * drawn. Failing in all four directions restarts the game.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class Two048Effect extends StandardEffect {

	/**
	 * Board indexed as column + 4*row; null marks an empty cell.
	 */
	Tile cells[];

	/**
	 * oldxy is the cell a tile slides from during TS_MOVING; mergeWith holds the tile absorbed
	 * this move, and mergeTiles then doubles value.
	 */
	static class Tile {
	    int xy, oldxy, value;
	    boolean creating, upgrading;
	    Tile mergeWith;
	    Tile(int pos, int val) {
	        oldxy = xy = pos;
	        value = val;
	        creating = true;
	        upgrading = false;
	        mergeWith = null;
	    }
	}

	static int log2(int x) {
		int ret = 0;
		while (x > 1) {
			ret++;
			x /= 2;
		}
		return ret;
	}

	void drawTile(Tile t, int cell, float frac) {
		float boxmatrix[] = new float[9];
		float boxcoord[];
		float x, y;

		if (t == null)
			return;
		// Tiles added by this move stay hidden until sliding ends.
		if (state == TS_MOVING && t.creating)
			return;
		x = cell % 4;
		y = cell / 4;
		if (state == TS_MOVING) { // sliding
			// An absorbed tile keeps its own xy, so it slides from there into the cell of the tile
			// it merges with.
			x = CGRect.interp(t.oldxy % 4, x, frac);
			y = CGRect.interp(t.oldxy / 4, y, frac);
		}

		boxcoord = new float[8];
		float xbcoord[] = new float[8];
	    // Repeat counts: 2 gives 1x1, 4 gives 2x1, 8 gives 2x2 and 16 gives 4x2, so xscale*yscale
	    // equals value/2.
	    int v2 = log2(t.value);
		int xscale1 = v2-1;
		int xscale = (int) Math.pow(2, xscale1/2);
		int yscale = xscale;
		if ((v2 % 2) == 0)
		    xscale *= 2;
		int inv = selectTextureForShader(shader, xscale1,
										 xbcoord, xscale/yscale);
		// Build a column-major 3x3 matrix that maps the unit square onto the rectangle from
		// xbcoord[0..1] to xbcoord[6..7], so fract() coordinates land inside it.
		float bx1 = xbcoord[0];
		float bx2 = xbcoord[6]-xbcoord[0];
		float by1 = xbcoord[1];
		float by2 = xbcoord[7]-xbcoord[1];
		boxmatrix[0] = bx2;
		boxmatrix[1] = 0;
		boxmatrix[2] = 0;
		boxmatrix[3] = 0;
		boxmatrix[4] = by2;
		boxmatrix[5] = 0;
		boxmatrix[6] = bx1;
		boxmatrix[7] = by1;
		boxmatrix[8] = 1;
		float mat[] = new float[16];
		if (inv == 0) {
			Mat3f.MultiplyMat3f(textureBaseMatrix, boxmatrix, mat);
			boxmatrix = mat;
		}
		GLES20.glUniformMatrix3fv(shader.uniformWithNameQuiet("textureBaseMatrix"), 1, false,
								  boxmatrix, 0);
		boxcoord[0] = 0;
		boxcoord[1] = 0;
		boxcoord[2] = xscale;
		boxcoord[3] = 0;
		boxcoord[4] = 0;
		boxcoord[5] = yscale;
		boxcoord[6] = xscale;
		boxcoord[7] = yscale;
		
		float pcoord[];
		pcoord = new float[8];
		// Cell centers are -0.75, -0.25, 0.25 and 0.75, matching draw's slots; new tiles grow from
		// 0 to w, while merged ones swell up to 1.2 times w.
		float xc = -.75f+.5f*x, yc = -.75f+.5f*y;
		float ts = w;
		if (state == TS_CREATING && t.creating)
			ts *= frac;

		// merged tiles grow briefly
		if (state == TS_CREATING && t.upgrading) {
		    ts *= 0.2f*frac + 1;
		}

		float xsize = ts, ysize = ts;
		pcoord[4] = pcoord[0] = xc-xsize/2;
		pcoord[2] = pcoord[6] = xc+xsize/2;
		pcoord[7] = pcoord[5] = yc-ysize/2;
		pcoord[1] = pcoord[3] = yc+ysize/2;
		loadPositionAndTcoord(pcoord, boxcoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		// The absorbed tile is drawn in this same cell, so it appears to slide into it until
		// mergeTiles drops it.
		if (t.mergeWith != null)
			drawTile(t.mergeWith, cell, frac);
	}

	/**
	 * Returns the code-th empty cell in index order; the modulo needs at least one empty cell,
	 * which addRandomTile checks first.
	 */
	int randomAvailableCell() {
		int code = random()%cellsAvailable();
		for (int i = 0; i != 16; i++) {
			if (cells[i] == null) {
				if (code == 0)
					return i;
				code--;
			}
		}
		return -1;
	}
	
	void insertTile(Tile t) {
		cells[t.xy] = t;
	}

	/**
	 * Runs when sliding ends: each tile with a mergeWith doubles its value and is flagged
	 * upgrading for the swell animation.
	 */
	void mergeTiles() {
		for (int i = 0; i != 16; i++) {
			if (cells[i] != null) {
				Tile tile = cells[i];
				if (tile.mergeWith != null) {
					cells[i].mergeWith = null;
					cells[i].upgrading = true;
					cells[i].value *= 2;
				}
			}
		}
	}

	void prepareTiles() {
		for (int i = 0; i != 16; i++) {
			if (cells[i] != null) {
				cells[i].oldxy = cells[i].xy;
				cells[i].upgrading = cells[i].creating = false;
				cells[i].mergeWith = null;
			}
		}
	}

	void move(int x, int y) {
		synchronized (this) {
			prepareTiles();
			int i, j;
			boolean merged = false;
			for (i = 0; i != 4; i++) {
				for (j = 0; j != 4; j++) {
					// Cells nearest the target edge go first, so tiles ahead have settled before
					// the ones behind are scanned; moving right visits column 3, then 2, 1 and 0.
					int xx = (x > 0) ? 3-i : i;
					int yy = (y > 0) ? 3-j : j;
					int p = xx + 4*yy;
					Tile t = cells[p];
					if (t != null) {
						int k, pp2 = -1;
						// pp2 ends as the farthest empty cell before the edge or the first
						// occupied one.
						for (k = 1; k != 4; k++) {
							int x2 = xx+k*x;
							int y2 = yy+k*y;
							if (x2 < 0 || y2 < 0)
								break;
							if (x2 >= 4 || y2 >= 4)
								break;
							int pp = x2+y2*4;
							Tile t2 = cells[pp];
							if (t2 == null)
								pp2 = pp;
							else {
								// A tile absorbs at most one other per move, so 2,2,2,2 moving
								// right gives 4,4 rather than 8.
								if (t2.value == t.value &&
									t2.mergeWith == null) {
									t2.mergeWith = t;
									cells[p] = null;
									merged = true;
									pp2 = -1;
								}
								break;
							}
						}
						if (pp2 != -1) {
							t.xy = pp2;
							cells[pp2] = t;
							cells[p] = null;
							merged = true;
						}
					}
				}
			}
			// merged is set by any slide or merge; only then is a tile added and the animation
			// clock restarted.
			if (merged) {
				moveStart = t;
				addRandomTile();
				state = TS_MOVING;
				failedMoves = 0;
			} else {
				// Right, left, +y and -y set bits 1, 2, 4 and 8; 15 means every direction has
				// failed since the last successful move.
				failedMoves |= (x > 0) ? 1 : (x < 0) ? 2 : (y > 0) ? 4 : 8;
				if (failedMoves == 15)
					startGame();
			}
		}
	}

	int failedMoves;
	final static int TS_PLAYING  = 0;
	final static int TS_MOVING   = 1;
	final static int TS_CREATING = 2;
	CGPoint dragStart;
	boolean dragging;
	int state;
	float moveStart;

	@Override boolean needInterFrames() { return true; }
	
	@Override boolean drawBehindToolbar() { return false; }

	int cellsAvailable() {
		int count = 0;
		int i;
		for (i = 0; i != 16; i++)
			if (cells[i] == null)
				count++;
		return count;
	}

	void addRandomTile() {
		if (cellsAvailable() != 0) {
			// 2 when randomFloat() is below 0.9, else 4.
			int value = (randomFloat() < 0.9f) ? 2 : 4;
			Tile tile = new Tile(randomAvailableCell(), value);
			insertTile(tile);
		}
	}

	void addStartTiles() {
		addRandomTile();
		addRandomTile();
	}

	@Override
	void createShader() {
      // The fragment stage wraps coordinates with fract() before applying textureBaseMatrix, which
      // drawTile sets per tile, so one quad repeats a sub-rectangle of the texture.
      shader = Shader.createShader("RepeatedTexture", "RepeatedTexture",
                                   "" +
            "\n" +
            "attribute vec4 position;\n" +
            "attribute vec2 tcoord;\n" +
            "uniform highp mat3 textureBaseMatrix;\n" +
            "uniform mat3 textureEffectMatrix;\n" +
            "uniform mat4 matrix;\n" +
            "\n" +
            "varying highp vec2 tcoordVarying;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = matrix * position;\n" +
            "    tcoordVarying = (textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
            "}\n" +
            "\n" +
            "",
                                   "" +
            "\n" +
            "varying mediump vec2 tcoordVarying;\n" +
            "uniform samplerExternalOES s_texture;\n" +
            "uniform highp mat3 textureBaseMatrix;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(s_texture, (textureBaseMatrix * vec3(fract(tcoordVarying), 1.)).xy);\n" +
            "}\n" +
            "\n" +
            "");
		startGame();
	}

	static final float w = 0.46f, h = 0.46f;
	static final float margin = 0.02f;
	
	@Override
	void draw() {
		Shader shader = Shader.plainColorShader();
		loadAttribsForShader(shader);
		float mx = maxX, my = maxY;
		float width = mx, height = my;
		float clipcoord[] = { -width, -height, -width, height,
							  width, -height, width, height };
		shader.useProgram(false);
		int pos = shader.attributeWithName("position");
		int colorPos = shader.attributeWithName("color");
		GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"),
								  1, false, mvpMatrix, 0);
		pfEnableVertexAttribArray(pos);
		loadPositionAndTcoord(clipcoord, null);
		pfDisableVertexAttribArray(colorPos);
		GLES20.glVertexAttrib3f(colorPos, 0.98039217f, 0.97254902f, 0.93725490f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		float mgx = 1+margin, mgy = 1+margin;
		clipcoord[0] = clipcoord[4] = -mgx;
		clipcoord[1] = clipcoord[3] = -mgy;
		clipcoord[2] = clipcoord[6] = mgx;
		clipcoord[5] = clipcoord[7] = mgy;
		loadPositionAndTcoord(clipcoord, null);
		GLES20.glVertexAttrib3f(colorPos, 0.73333338f, 0.67843139f, 0.62745100f);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		int i, j;
		// Slot i spans xoff+0.5i to that plus w; slot 0 runs from -0.98 to -0.52, centered on
		// -0.75 like drawTile's first column.
		float xoff = -1+margin;
		float yoff = -1+margin;
		float ts = 0.5f;
		GLES20.glVertexAttrib3f(colorPos, 0.80000001f, 0.75294119f, 0.70196080f);
		for (i = 0; i != 4; i++)
			for (j = 0; j != 4; j++) {
				clipcoord[0] = clipcoord[4] = xoff+ts*i;
				clipcoord[1] = clipcoord[3] = yoff+ts*j;
				clipcoord[2] = clipcoord[6] = xoff+ts*i+w;
				clipcoord[5] = clipcoord[7] = yoff+ts*j+h;
				loadPositionAndTcoord(clipcoord, null);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
		pfDisableVertexAttribArray(pos);
		loadAttribs();
		synchronized(this) {
			int cell;
			float frac;
			frac = 0;
			if (state != TS_PLAYING) {
				// Each phase lasts 0.1 units of t; once it overruns, TS_MOVING merges and hands
				// over to TS_CREATING, and TS_CREATING ends in TS_PLAYING.
				frac = (t-moveStart)/0.1f;
				if (frac > 1) {
					if (state == TS_MOVING) {
						mergeTiles();
						state = TS_CREATING;
						moveStart = t;
						frac = 0;
					} else {
						state = TS_PLAYING;
						moveStart = 0;
						frac = 1;
					}
				}
			}
			for (cell = 0; cell != 16; cell++)
				drawTile(cells[cell], cell, frac);
		}
	}

	void startGame() {
		cells = new Tile[16];
		int i;
		for (i = 0; i != 16; i++)
			cells[i] = null;
		addStartTiles();
		state = TS_CREATING;
		moveStart = t;
	}
	
	@Override
	void dragToPoint(CGPoint pt) {
		// One move per drag: dragging is cleared first and set again only while neither axis has
		// passed 0.2; x is tested first, so diagonal drags move sideways.
		if (!dragging)
			return;
		float dx = pt.x-dragStart.x, dy = pt.y-dragStart.y;
		dragging = false;
		if (dx > .2f)
			move(1, 0);
		else if (dx < -.2f)
			move(-1, 0);
		else if (dy > .2f)
			move(0, 1);
		else if (dy < -.2f)
			move(0, -1);
		else
			dragging = true;
	}

	@Override
	void tapAtPoint(CGPoint pt) {
		dragStart = pt;
		dragging = true;
	}
}
