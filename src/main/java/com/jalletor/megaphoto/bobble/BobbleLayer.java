package com.jalletor.megaphoto.bobble;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.jalletor.megaphoto.BobbleEffect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bubble shooter in BobbleEffect's 320x480 game space, y up. The grid is hexagonal: even rows
 * hold 8 bubbles and odd rows 7, shifted right by half a bubble. Row 0 hangs from the ceiling,
 * which comes down 30 units with each compression step.
 */
public class BobbleLayer {

	/**
	 * ROW_H is about D*sqrt(3)/2 = 32.04, so bubbles in neighbouring rows just touch. LEFT is 12
	 * and RIGHT 308: the 296 units between them fit eight bubbles.
	 */
	static final float D = 37, R = D/2, ROW_H = 32;
	static final float LEFT = 160 - 4*D, RIGHT = 160 + 4*D, TOP = 465;
	/**
	 * The grid is ROWS by COLS, but odd rows use only columns 0..6, so column 7 stays 0 there.
	 */
	static final int ROWS = 13, COLS = 8, COLORS = 6;
	static final float SHOT_SPEED = 700, WAIT_TIME = 10, COMPRESS_TIME = 20;

	public static class FallingBubble {
		public int color;
		public float x, y;
		float vx, vy;
	}

	/**
	 * A bubble moved, scaled and faded by scene2d actions; done once they have all finished.
	 */
	public static class BubbleActor extends Actor {
		public int color;
		public boolean done;

		BubbleActor(int color, float x, float y) {
			this.color = color;
			setPosition(x, y);
		}

		@Override
		public void act(float delta) {
			super.act(delta);
			done = !hasActions();
		}
	}

	/**
	 * Bubbles on the board as row*100 + col*10 + color, rebuilt from grid after every change.
	 */
	public List<Integer> bubbleTags = new ArrayList<>();
	public List<FallingBubble> dropBubbles = new ArrayList<>();
	public List<BubbleActor> removingActors = new ArrayList<>();
	public BubbleActor snapActor;
	public boolean shotInFlight, shooting;
	public int shootColor, newColorNo, readyColorNo, moveClip;
	public float shootX, shootY, waitingTime;
	public float serveX = 160, serveY = 60, angle = 90;

	// colour 1..COLORS of each cell, 0 when empty
	int[][] grid = new int[ROWS][COLS];
	float vx, vy, compressTime, overTime;
	int snapRow, snapCol;
	boolean isGameOver;

	public BobbleLayer() {
		for (int row = 0; row < 5; row++)
			for (int col = 0; col < colsInRow(row); col++)
				grid[row][col] = MathUtils.random(1, COLORS);
		updateTags();
		readyColorNo = randomColor();
		newColorNo = randomColor();
		shooting = true;
		waitingTime = WAIT_TIME;
	}

	static int colsInRow(int row) {
		return (row % 2 == 0) ? COLS : COLS-1;
	}

	float ceiling() {
		return TOP - moveClip*30;
	}

	public float getBubbleX(int row, int col) {
		return LEFT + R + col*D + ((row % 2 == 0) ? 0 : R);
	}

	public float getBubbleY(int row, int col) {
		return ceiling() - R - row*ROW_H;
	}

	void updateTags() {
		List<Integer> tags = new ArrayList<>();
		for (int row = 0; row < ROWS; row++)
			for (int col = 0; col < colsInRow(row); col++)
				if (grid[row][col] != 0)
					tags.add(row*100 + col*10 + grid[row][col]);
		bubbleTags = tags;
	}

	// a colour still on the board, so every shot can match something
	int randomColor() {
		List<Integer> colors = new ArrayList<>();
		for (int[] row : grid)
			for (int c : row)
				if (c != 0 && !colors.contains(c))
					colors.add(c);
		if (colors.isEmpty())
			return MathUtils.random(1, COLORS);
		// MathUtils.random(int) includes its bound, so the bound is size-1.
		return colors.get(MathUtils.random(colors.size()-1));
	}

	/**
	 * Aims from the launcher at (x,y), between 15 and 165 degrees. Points below the launcher on
	 * the left come out of atan2 near -180, so they are folded up to clamp to the left limit.
	 */
	void aim(float x, float y) {
		float a = (float) Math.toDegrees(Math.atan2(y-serveY, x-serveX));
		if (a < -90)
			a += 360;
		angle = MathUtils.clamp(a, 15, 165);
	}

	public void touchBegan(float x, float y) {
		aim(x, y);
	}

	public void touchMoved(float x, float y) {
		aim(x, y);
	}

	public void touchEnded(float x, float y) {
		aim(x, y);
		shoot();
	}

	void shoot() {
		// A shot needs the round running, no shot in flight and the last snap finished.
		if (!shooting || shotInFlight || (snapActor != null && !snapActor.done))
			return;
		shotInFlight = true;
		shootColor = readyColorNo;
		shootX = serveX;
		shootY = serveY;
		vx = SHOT_SPEED * (float) Math.cos(Math.toRadians(angle));
		vy = SHOT_SPEED * (float) Math.sin(Math.toRadians(angle));
		readyColorNo = newColorNo;
		newColorNo = randomColor();
		waitingTime = WAIT_TIME;
	}

	public void update(float dt) {
		// BobbleEffect's first frame measures dt from time 0, so a long gap counts as .25 s
		if (dt > .25f)
			dt = .25f;
		// Falling bubbles move under a gravity of 1200 units/s² and are dropped once fully below
		// the screen.
		for (Iterator<FallingBubble> i = dropBubbles.iterator(); i.hasNext(); ) {
			FallingBubble b = i.next();
			b.vy -= 1200*dt;
			b.x += b.vx*dt;
			b.y += b.vy*dt;
			if (b.y < -R)
				i.remove();
		}
		for (Iterator<BubbleActor> i = removingActors.iterator(); i.hasNext(); ) {
			BubbleActor a = i.next();
			a.act(dt);
			if (a.done)
				i.remove();
		}
		// After game over, only the falling and popping bubbles keep moving until the restart.
		if (isGameOver) {
			overTime -= dt;
			if (overTime <= 0)
				BobbleEffect.currentEffect.restartLayer();
			return;
		}
		if (snapActor != null && !snapActor.done) {
			snapActor.act(dt);
			if (snapActor.done)
				placeBubble(snapRow, snapCol, snapActor.color);
		}
		if (shotInFlight)
			moveShot(dt);
		else if (shooting && (snapActor == null || snapActor.done)) {
			// BobbleEffect holds waitingTime while nobody can touch, so no shot goes off then
			waitingTime -= dt;
			if (waitingTime <= 0)
				shoot();
		}
		compressTime += dt;
		// Lowering the ceiling moves every bubble 30 units down, so game over is checked again.
		if (compressTime >= COMPRESS_TIME && !isGameOver) {
			compressTime = 0;
			moveClip++;
			checkGameOver();
		}
	}

	/**
	 * Moves the shot in steps of at most a quarter bubble so it cannot pass through one,
	 * bouncing off the side walls, until it reaches the ceiling or touches a bubble.
	 */
	void moveShot(float dt) {
		// Each step covers at most R/2 = 9.25 units. At the 0.25 s cap the shot travels 175 units
		// in 19 steps; at 1/60 s it travels 11.7 units in 2 steps.
		int steps = 1 + (int) (SHOT_SPEED*dt/(R/2));
		for (int i = 0; i < steps; i++) {
			shootX += vx*dt/steps;
			shootY += vy*dt/steps;
			if (shootX < LEFT+R) {
				// The shot is mirrored about the wall so that the distance it went past the wall
				// comes back inward.
				shootX = 2*(LEFT+R) - shootX;
				vx = -vx;
			}
			if (shootX > RIGHT-R) {
				shootX = 2*(RIGHT-R) - shootX;
				vx = -vx;
			}
			if (shootY >= ceiling()-R || touchesBubble(shootX, shootY)) {
				snapShot();
				return;
			}
		}
	}

	boolean touchesBubble(float x, float y) {
		for (int row = 0; row < ROWS; row++)
			for (int col = 0; col < colsInRow(row); col++)
				if (grid[row][col] != 0 && Math.hypot(getBubbleX(row, col)-x, getBubbleY(row, col)-y) < D*.85f)
					return true;
		return false;
	}

	/**
	 * The free cell nearest to (x,y) that hangs from the ceiling or from a bubble, as
	 * row*COLS+col, or -1 when there is none.
	 */
	int nearestFreeCell(float x, float y) {
		int best = -1;
		double bestDist = Double.MAX_VALUE;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < colsInRow(row); col++) {
				if (grid[row][col] != 0)
					continue;
				// Row 0 hangs from the ceiling; other rows need an occupied neighbour.
				boolean attached = (row == 0);
				for (int n : neighbours(row, col))
					attached |= grid[n / COLS][n % COLS] != 0;
				double dist = Math.hypot(getBubbleX(row, col)-x, getBubbleY(row, col)-y);
				if (attached && dist < bestDist) {
					bestDist = dist;
					best = row*COLS + col;
				}
			}
		}
		return best;
	}

	// the shot stops and an actor slides it into its cell, where placeBubble puts it
	void snapShot() {
		shotInFlight = false;
		int cell = nearestFreeCell(shootX, shootY);
		// When no attached free cell is left, the round ends.
		if (cell < 0) {
			gameOver();
			return;
		}
		snapRow = cell / COLS;
		snapCol = cell % COLS;
		snapActor = new BubbleActor(shootColor, shootX, shootY);
		// The slide takes 0.05 s. update calls placeBubble once the actor has no actions left.
		snapActor.addAction(Actions.moveTo(getBubbleX(snapRow, snapCol), getBubbleY(snapRow, snapCol), .05f));
	}

	/**
	 * The up to six neighbours of a cell as row*COLS+col. Odd rows sit half a bubble right, so
	 * their neighbours above and below are col and col+1; for even rows col-1 and col.
	 */
	List<Integer> neighbours(int row, int col) {
		List<Integer> n = new ArrayList<>();
		int shift = row % 2;
		// Row and column pairs. For even row 2 col 3 the cells above are (1,2) and (1,3). For odd
		// row 1 col 3 they are (0,3) and (0,4).
		int cells[] = { row, col-1, row, col+1, row-1, col-1+shift, row-1, col+shift,
				row+1, col-1+shift, row+1, col+shift };
		for (int i = 0; i < 12; i += 2)
			if (cells[i] >= 0 && cells[i] < ROWS && cells[i+1] >= 0 && cells[i+1] < colsInRow(cells[i]))
				n.add(cells[i]*COLS + cells[i+1]);
		return n;
	}

	// marks the bubbles joined to (row,col), only those of the given colour unless it is 0
	void mark(boolean[][] seen, int row, int col, int color) {
		// Recursion depth is at most the number of cells, 56 + 42 = 98.
		seen[row][col] = true;
		for (int n : neighbours(row, col)) {
			int r = n / COLS, c = n % COLS;
			if (!seen[r][c] && grid[r][c] != 0 && (color == 0 || grid[r][c] == color))
				mark(seen, r, c, color);
		}
	}

	/**
	 * Puts a bubble into its cell. When it joins three or more of its colour they pop, and every
	 * bubble no longer hanging from the ceiling falls. Returns the number of bubbles removed.
	 */
	int placeBubble(int row, int col, int color) {
		grid[row][col] = color;
		int removed = 0;
		boolean group[][] = new boolean[ROWS][COLS];
		// The group includes the bubble just placed, so it counts toward the three.
		mark(group, row, col, color);
		for (boolean[] r : group)
			for (boolean b : r)
				if (b)
					removed++;
		if (removed >= 3) {
			for (int r = 0; r < ROWS; r++) {
				for (int c = 0; c < COLS; c++) {
					if (!group[r][c])
						continue;
					BubbleActor a = new BubbleActor(grid[r][c], getBubbleX(r, c), getBubbleY(r, c));
					a.addAction(Actions.parallel(Actions.scaleTo(1.5f, 1.5f, .25f), Actions.fadeOut(.25f)));
					removingActors.add(a);
					grid[r][c] = 0;
				}
			}
			// Bubbles fall only after a pop; a placement without a match cannot cut anything
			// loose.
			removed += dropHanging();
		} else
			removed = 0;
		updateTags();
		checkGameOver();
		return removed;
	}

	// lets every bubble that is not joined to row 0 fall; returns how many
	int dropHanging() {
		boolean held[][] = new boolean[ROWS][COLS];
		for (int col = 0; col < COLS; col++)
			if (grid[0][col] != 0 && !held[0][col])
				mark(held, 0, col, 0);
		int dropped = 0;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < colsInRow(row); col++) {
				if (grid[row][col] != 0 && !held[row][col]) {
					drop(row, col);
					dropped++;
				}
			}
		}
		return dropped;
	}

	void drop(int row, int col) {
		FallingBubble b = new FallingBubble();
		b.color = grid[row][col];
		b.x = getBubbleX(row, col);
		b.y = getBubbleY(row, col);
		b.vx = MathUtils.random(-60f, 60f);
		// A falling bubble gets a small upward push of 0..150 before gravity pulls it down.
		b.vy = MathUtils.random(0f, 150f);
		dropBubbles.add(b);
		grid[row][col] = 0;
	}

	/**
	 * The round ends when a bubble reaches down to the launcher, or when the board is clear.
	 */
	void checkGameOver() {
		boolean empty = true;
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < colsInRow(row); col++) {
				if (grid[row][col] == 0)
					continue;
				empty = false;
				// A bubble centred below 97, one diameter above the launcher, ends the round.
				if (getBubbleY(row, col) < serveY + D) {
					gameOver();
					return;
				}
			}
		}
		if (empty)
			gameOver();
	}

	// every bubble falls, and after two seconds BobbleEffect starts a new layer
	void gameOver() {
		isGameOver = true;
		shooting = false;
		shotInFlight = false;
		overTime = 2;
		for (int row = 0; row < ROWS; row++)
			for (int col = 0; col < colsInRow(row); col++)
				if (grid[row][col] != 0)
					drop(row, col);
		updateTags();
	}
}
