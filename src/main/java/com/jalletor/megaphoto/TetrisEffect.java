package com.jalletor.megaphoto;

import android.opengl.GLES20;

/**
 * Falling-block game in a 10x20 well over the camera image. Cells are well[x][y] with y = 0 the
 * bottom row, 0 for empty and piece type + 1 when filled. Each of the seven piece types shows its
 * own picture (or a tinted camera image), sampled at the cell's place in the well.
 */
public class TetrisEffect extends StandardEffect {
	static final int WELL_W = 10, WELL_H = 20;

	// cells of each type as x,y pairs in a rotation box SIZES[type] wide: I, O, T, S, Z, J, L
	static final int SHAPES[][] = {
		{0,2, 1,2, 2,2, 3,2},
		{0,0, 1,0, 0,1, 1,1},
		{0,1, 1,1, 2,1, 1,2},
		{0,1, 1,1, 1,2, 2,2},
		{0,2, 1,2, 1,1, 2,1},
		{0,2, 0,1, 1,1, 2,1},
		{0,1, 1,1, 2,1, 2,2},
	};
	static final int SIZES[] = { 4, 2, 3, 3, 3, 3, 3 };
	static final float COLORS[][] = {
		{0, 1, 1}, {1, 1, 0}, {.7f, 0, 1}, {0, 1, 0}, {1, 0, 0}, {0, 0, 1}, {1, .5f, 0} };

	static final float WELL_MATRIX[] = tint(0, 0, 0, .3f);
	static final float OVER_MATRIX[] = tint(.5f, .5f, .5f, .3f);

	int well[][];
	// pieceType is -1 while lines clear or the game is over
	int pieceType, rotation, pieceX, pieceY;
	int lines, level;
	float fallTime, clearDelay, overDelay, aiTime;
	int aiRotation, aiX;
	CGPoint dragStart;
	int dragStartX;
	boolean dragMoved;
	float cell, left, bottom;

	/**
	 * Colour matrix for SwapColors that keeps the given share of the picture and fills the rest
	 * with the colour r,g,b.
	 */
	static float[] tint(float r, float g, float b, float keep) {
		float m[] = new float[16];
		// E.g. tint(.5f, .5f, .5f, .3f) keeps .3 of each channel and adds .35 grey; keep 1 gives
		// the identity.
		m[0] = m[5] = m[10] = keep;
		m[3] = (1-keep)*r;
		m[7] = (1-keep)*g;
		m[11] = (1-keep)*b;
		m[15] = 1;
		return m;
	}

	/**
	 * Writes the well cells of a piece into out as x,y pairs. Each rotation step turns the piece
	 * clockwise inside its box, so the O piece stays put.
	 */
	static void pieceCells(int type, int rot, int px, int py, int out[]) {
		int n = SIZES[type];
		for (int i = 0; i != 8; i += 2) {
			int x = SHAPES[type][i], y = SHAPES[type][i+1];
			for (int r = 0; r != (rot & 3); r++) {
				int x2 = y;
				y = n-1-x;
				x = x2;
			}
			out[i] = px+x;
			out[i+1] = py+y;
		}
	}

	/**
	 * True when every cell lies between the walls, above the floor and on an empty cell. Rows
	 * above the well count as empty, so pieces can turn right after they appear.
	 */
	boolean fits(int type, int rot, int px, int py) {
		int c[] = new int[8];
		pieceCells(type, rot, px, py, c);
		for (int i = 0; i != 8; i += 2) {
			if (c[i] < 0 || c[i] >= WELL_W || c[i+1] < 0)
				return false;
			if (c[i+1] < WELL_H && well[c[i]][c[i+1]] != 0)
				return false;
		}
		return true;
	}

	boolean movePiece(int dx, int dy) {
		if (pieceType < 0 || !fits(pieceType, rotation, pieceX+dx, pieceY+dy))
			return false;
		pieceX += dx;
		pieceY += dy;
		return true;
	}

	/**
	 * Turns the piece clockwise, shifting it up to two cells sideways when a wall or a block is
	 * in the way.
	 */
	boolean rotatePiece() {
		if (pieceType < 0)
			return false;
		int kicks[] = { 0, -1, 1, -2, 2 };
		for (int k : kicks) {
			if (fits(pieceType, rotation+1, pieceX+k, pieceY)) {
				rotation = (rotation+1) & 3;
				pieceX += k;
				return true;
			}
		}
		return false;
	}

	// moves the piece down a row, or locks it when it rests on the floor or on a block
	void stepDown() {
		if (pieceType >= 0 && !movePiece(0, -1))
			lockPiece();
	}

	void dropPiece() {
		if (pieceType < 0)
			return;
		while (movePiece(0, -1))
			;
		lockPiece();
	}

	/**
	 * Writes the piece into the well. A piece resting partly above the well ends the game; full
	 * lines flash for .3 s before clearLines removes them and the next piece comes.
	 */
	void lockPiece() {
		int c[] = new int[8];
		pieceCells(pieceType, rotation, pieceX, pieceY, c);
		boolean above = false;
		for (int i = 0; i != 8; i += 2) {
			if (c[i+1] < WELL_H)
				well[c[i]][c[i+1]] = pieceType+1;
			else
				above = true;
		}
		// pieceType goes to -1 first, so while lines flash or the game-over pause runs no piece
		// moves or draws.
		pieceType = -1;
		if (above)
			overDelay = 2;
		else if (fullLineCount() > 0)
			clearDelay = .3f;
		else
			newPiece(random() % 7);
	}

	boolean isLineFull(int y) {
		for (int x = 0; x != WELL_W; x++)
			if (well[x][y] == 0)
				return false;
		return true;
	}

	int fullLineCount() {
		int n = 0;
		for (int y = 0; y != WELL_H; y++)
			if (isLineFull(y))
				n++;
		return n;
	}

	/**
	 * Removes every full line, moving the rows above it down, and returns how many went. Every
	 * ten lines raise the level.
	 */
	int clearLines() {
		int cleared = 0;
		for (int y = 0; y < WELL_H; ) {
			// y is not advanced after a clear, since the row above has just moved into y and may
			// be full too.
			if (!isLineFull(y)) {
				y++;
				continue;
			}
			for (int x = 0; x != WELL_W; x++) {
				for (int y2 = y; y2 < WELL_H-1; y2++)
					well[x][y2] = well[x][y2+1];
				well[x][WELL_H-1] = 0;
			}
			cleared++;
		}
		lines += cleared;
		level = 1 + lines/10;
		return cleared;
	}

	/**
	 * Puts a new piece at the top centre; when it has no room there the game is over.
	 */
	void newPiece(int type) {
		int top = 0;
		for (int i = 1; i < 8; i += 2)
			top = Math.max(top, SHAPES[type][i]);
		pieceType = type;
		rotation = 0;
		pieceX = (WELL_W-SIZES[type])/2;
		pieceY = WELL_H-1-top;
		fallTime = 0;
		// a drag that began on the previous piece does not steer this one
		dragStart = null;
		if (!fits(type, 0, pieceX, pieceY)) {
			pieceType = -1;
			overDelay = 2;
			return;
		}
		planMove();
	}

	void startGame() {
		well = new int[WELL_W][WELL_H];
		lines = 0;
		level = 1;
		clearDelay = overDelay = 0;
		newPiece(random() % 7);
	}

	/**
	 * Advances the game by dt: the game-over pause, the flash of full lines, the own player when
	 * nobody can touch, and gravity. Seconds per row shrink with the level: 1 at level 1, about
	 * .36 at level 5 and .06 at level 10; the speed slider already scales dt.
	 */
	void update(float dt) {
		if (overDelay > 0) {
			overDelay -= dt;
			if (overDelay <= 0)
				startGame();
			return;
		}
		if (clearDelay > 0) {
			clearDelay -= dt;
			if (clearDelay <= 0) {
				clearLines();
				newPiece(random() % 7);
			}
			return;
		}
		if (!canInteract())
			autoPlay(dt);
		fallTime += dt;
		float rowTime = (float) Math.pow(.8f-(level-1)*.007f, level-1);
		// A long frame can move several rows; the loop stops once the piece locks, and newPiece
		// then resets fallTime.
		while (pieceType >= 0 && fallTime >= rowTime) {
			fallTime -= rowTime;
			stepDown();
		}
	}

	/**
	 * The player used when nobody can touch: every .1 s it turns or shifts the piece toward the
	 * planned place, and once there pushes it down.
	 */
	void autoPlay(float dt) {
		aiTime += dt;
		if (aiTime < .1f)
			return;
		aiTime = 0;
		// One action per tick: turn first, then shift a column, then step down; a blocked turn or
		// shift falls through to the next.
		if (rotation != aiRotation && rotatePiece())
			return;
		if (pieceX != aiX && movePiece(pieceX < aiX ? 1 : -1, 0))
			return;
		stepDown();
	}

	/**
	 * Picks the rotation and column where the piece, dropped straight down, leaves the best well.
	 */
	void planMove() {
		float best = -1e9f;
		int c[] = new int[8];
		aiRotation = 0;
		aiX = pieceX;
		for (int rot = 0; rot != 4; rot++) {
			// x starts at -2 because a piece's cells can sit right of its box origin, so a box
			// partly past the left wall can still fit.
			for (int x = -2; x < WELL_W; x++) {
				// Each placement is tested at the piece's current height and dropped straight down
				// from there; ones that do not fit there are skipped.
				int y = pieceY;
				if (!fits(pieceType, rot, x, y))
					continue;
				while (fits(pieceType, rot, x, y-1))
					y--;
				pieceCells(pieceType, rot, x, y, c);
				float score = scoreWith(c);
				// Strict > keeps the first of equal scores; when nothing fits, rotation 0 at the
				// current column stays.
				if (score > best) {
					best = score;
					aiRotation = rot;
					aiX = x;
				}
			}
		}
	}

	/**
	 * Rates the well with the given cells filled: full lines count for it; covered holes, the
	 * column heights and the steps between neighbouring columns against it. The well is left as
	 * it was.
	 */
	float scoreWith(int c[]) {
		// Any nonzero value fills a cell for the counts below; 8 is no piece's type+1.
		for (int i = 0; i != 8; i += 2)
			if (c[i+1] < WELL_H)
				well[c[i]][c[i+1]] = 8;
		int holes = 0, height = 0, bumps = 0, lastTop = -1;
		for (int x = 0; x != WELL_W; x++) {
			// top is the height of the column's highest filled cell; every empty cell below it
			// counts as a hole.
			int top = 0;
			for (int y = WELL_H-1; y >= 0; y--) {
				if (well[x][y] != 0) {
					if (top == 0)
						top = y+1;
				} else if (top != 0)
					holes++;
			}
			height += top;
			if (lastTop >= 0)
				bumps += Math.abs(top-lastTop);
			lastTop = top;
		}
		float score = fullLineCount()*.76f - holes*.36f - height*.51f - bumps*.18f;
		// These cells were empty, as the placement fits, so writing 0 restores the well exactly.
		for (int i = 0; i != 8; i += 2)
			if (c[i+1] < WELL_H)
				well[c[i]][c[i+1]] = 0;
		return score;
	}

	float cellSize() {
		// The well fills at most 1.9*maxY high and 1.9*maxX wide; draw centres it on the origin.
		return Math.min(1.9f*maxY/WELL_H, 1.9f*maxX/WELL_W);
	}

	/**
	 * Appends two triangles covering the well cells x..x+w, y..y+h less an inset, textured with
	 * the part of rect that the whole well gives them.
	 */
	int addCells(float v[], float tc[], int n, float x, float y, float w, float h, float rect[], float inset) {
		float fx[] = { (x+inset)/WELL_W, (x+w-inset)/WELL_W };
		float fy[] = { (y+inset)/WELL_H, (y+h-inset)/WELL_H };
		// Two triangles, six vertices: each call adds 6 to n and 12 floats to v and tc.
		int corners[] = { 0,0, 1,0, 0,1, 1,0, 1,1, 0,1 };
		for (int i = 0; i != 12; i += 2) {
			float px = fx[corners[i]], py = fy[corners[i+1]];
			v[n*2] = left + px*WELL_W*cell;
			v[n*2+1] = bottom + py*WELL_H*cell;
			// texture v runs from rect[7] at the bottom to rect[1] at the top, as in BreakoutEffect
			tc[n*2] = rect[0] + px*(rect[6]-rect[0]);
			tc[n*2+1] = rect[7] + py*(rect[1]-rect[7]);
			n++;
		}
		return n;
	}

	void drawCells(float v[], float tc[], int n, float m[]) {
		if (n == 0)
			return;
		GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, m, 0);
		loadPositionAndTcoord(v, tc, n);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, n);
	}

	@Override
	void draw() {
		loadAttribs();
		synchronized (this) {
			// update runs under the same lock as the synchronized touch handlers, so a drag never
			// lands in the middle of a step.
			update(dt);
			cell = cellSize();
			left = -cell*WELL_W/2;
			bottom = -cell*WELL_H/2;
			float rect[] = new float[8];
			// Room for 204 quads of 12 floats: all 200 well cells plus the 4 cells of the piece,
			// in one type's pass.
			float v[] = new float[(WELL_W*WELL_H+4)*12], tc[] = new float[v.length];
			boolean uniqueTex = hasUniqueTextures(7);

			// the well shows the first picture, dimmed
			selectTextureForShader(shader, 0, rect, 2);
			drawCells(v, tc, addCells(v, tc, 0, 0, 0, WELL_W, WELL_H, rect, 0), WELL_MATRIX);

			boolean clearing = clearDelay > 0;
			int c[] = new int[8];
			if (pieceType >= 0)
				pieceCells(pieceType, rotation, pieceX, pieceY, c);
			for (int type = 0; type != 7; type++) {
				selectTextureForShader(shader, type, rect, 2);
				int n = 0;
				for (int y = 0; y != WELL_H; y++) {
					// Full lines are left out here and drawn by the white flash below.
					if (clearing && isLineFull(y))
						continue;
					for (int x = 0; x != WELL_W; x++)
						if (well[x][y] == type+1)
							n = addCells(v, tc, n, x, y, 1, 1, rect, .04f);
				}
				if (pieceType == type)
					for (int i = 0; i != 8; i += 2)
						if (c[i+1] < WELL_H)
							n = addCells(v, tc, n, c[i], c[i+1], 1, 1, rect, .04f);
				float m[] = (overDelay > 0) ? OVER_MATRIX : uniqueTex ? Mat4f.Identity :
						tint(COLORS[type][0], COLORS[type][1], COLORS[type][2], .5f);
				drawCells(v, tc, n, m);
			}

			// full lines flash white until they clear
			if (clearing) {
				selectTextureForShader(shader, 0, rect, 2);
				int n = 0;
				for (int y = 0; y != WELL_H; y++)
					if (isLineFull(y))
						n = addCells(v, tc, n, 0, y, WELL_W, 1, rect, .04f);
				// keep follows |cos(20*clearDelay)|, which repeats every .157 s, so the lines
				// blink about twice in the .3 s.
				drawCells(v, tc, n, tint(1, 1, 1, (float) Math.abs(Math.cos(clearDelay*20))));
			}
		}
	}

	@Override
	synchronized void tapAtPoint(CGPoint p) {
		scene.disableUI();
		dismissDirections();
		dragStart = p.copy();
		dragStartX = pieceX;
		dragMoved = false;
	}

	/**
	 * Sideways drags move the piece one cell per cell of finger travel; a drag more than two
	 * cells downward drops it.
	 */
	@Override
	synchronized void dragToPoint(CGPoint p) {
		if (dragStart == null || pieceType < 0)
			return;
		float dx = p.x-dragStart.x, dy = dragStart.y-p.y;
		if (dy > 2*cellSize() && dy > Math.abs(dx)) {
			dropPiece();
			dragStart = null;
			return;
		}
		// The goal is measured from where the piece was at the touch, so each cell of finger
		// travel maps to one column; a block stops the piece short.
		int goal = dragStartX + Math.round(dx/cellSize());
		while (pieceX != goal && movePiece((goal > pieceX) ? 1 : -1, 0))
			dragMoved = true;
	}

	/**
	 * A downward fling drops the piece; a release that moved nothing is a tap and turns it.
	 */
	@Override
	synchronized void dragDone(float vx, float vy) {
		if (dragStart == null || pieceType < 0)
			return;
		if (vy < -1 && -vy > Math.abs(vx))
			dropPiece();
		else if (!dragMoved)
			rotatePiece();
		dragStart = null;
	}

	@Override
	void setup() {
		super.setup();
		startGame();
	}

	@Override
	void createShader() {
		shader = Shader.getSwapColorsShader();
	}

	@Override
	String directions() {
		return NSLocalizedString("Tap to rotate the piece, or drag to move it.",
				AppResources.string.tap_to_rotate_the_piece__or_drag_to_move_it_);
	}

	@Override
	synchronized void returnToMenu() {
		startGame();
	}

	@Override
	boolean useCameraForPictureCount(int n) {
		return n < 7;
	}

	@Override
	boolean needInterFrames() { return true; }

	@Override
	boolean drawBehindToolbar() { return false; }
}
