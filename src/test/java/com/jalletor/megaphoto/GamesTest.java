package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each game opened from the menu and played one move with the user's touches on the GL view. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GamesTest {
	DeviceHost d;

	/** the game as the effect scene runs it, after the menu tap that opens it */
	@SuppressWarnings("unchecked")
	<T extends StandardEffect> T open(String name) {
		d = DeviceHost.start();
		assertTrue(name, d.openEffect(name));
		d.frames(10);
		return (T) ((EffectScene) MainRenderer.scene).effect.realEffect();
	}

	/** window pixel of a point in the game's own coordinates (±maxX, ±maxY) */
	static float[] px(StandardEffect e, float x, float y) {
		PhotoBoothView v = PhotoBoothView.theView;
		CGRect r = v.effectRectForTouches;
		float vx = r.origin.x + (x / e.maxX + 1) / 2 * r.size.width;
		float vy = r.origin.y + (y / e.maxY + 1) / 2 * r.size.height;
		return new float[] { vx * v.contentScaleFactor, (v.frame.size.height - vy) * v.contentScaleFactor };
	}

	void tap(StandardEffect e, float x, float y) {
		float p[] = px(e, x, y);
		d.tap(p[0], p[1]);
	}

	void drag(StandardEffect e, float x0, float y0, float x1, float y1) {
		float p[] = px(e, x0, y0), q[] = px(e, x1, y1);
		d.drag(p[0], p[1], q[0], q[1]);
	}

	/** a finger held on the game for n frames */
	void hold(StandardEffect e, float x, float y, int n) {
		hold(px(e, x, y), n);
	}

	void hold(float p[], int n) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		d.frames(n);
		touch(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p[0], p[1], 0));
	}

	void touch(MotionEvent ev) {
		d.activity.getWindow().getDecorView().dispatchTouchEvent(ev);
		ev.recycle();
		d.idle();
	}

	@Test
	public void fifteen() {
		FifteenEffect e = open("FifteenEffect");
		for (int i = 0; i < 5 && e.shuffling; i++) {
			tap(e, 0, 0);
			d.frames(30);
		}
		assertFalse(e.shuffling);
		// the tile above or below the gap, starting from an inner row (the bars cover the edges)
		int gap = e.emptySlot, from = gap / e.width <= 1 ? gap + e.width : gap - e.width;
		FifteenEffect.FifteenTile t = e.slots[from].tile;
		CGRect r = t.prect;
		float half = r.size.width / 2;
		CGPoint to = e.slots[gap].origin;
		drag(e, r.origin.x + half, r.origin.y + half, to.x + half, to.y + half);
		d.frames(30);
		assertEquals(from, e.emptySlot);
		assertEquals(t, e.slots[gap].tile);
	}

	@Test
	public void bejeweled() {
		BejeweledEffect e = open("BejeweledEffect");
		assertTrue(d.until(() -> e.swapJewel == null && !e.grid[2][2].falling && !e.grid[3][2].falling, 100));
		CGRect a = e.grid[2][2].rect, b = e.grid[3][2].rect;
		// the board's y runs down the screen
		tap(e, CGRect.GetMidX(a), -CGRect.GetMidY(a));
		assertNotNull(e.selected);
		tap(e, CGRect.GetMidX(b), -CGRect.GetMidY(b));
		assertNotNull(e.swapJewel);
		assertFalse(e.autoPlay);
		assertTrue(d.until(() -> e.swapJewel == null, 120));
	}

	@Test
	public void maze() {
		MazeEffect e = open("MazeEffect");
		tap(e, 0, 0);
		d.frames(30);
		int r0 = Math.round(e.rotation);
		drag(e, 0, 0, e.maxX * .5f, 0);
		d.frames(40);
		assertFalse(e.automoving);
		assertEquals(1, Math.abs(Math.round(e.rotation) - r0));
	}

	@Test
	public void breakout() {
		BreakoutEffect e = open("BreakoutEffect");
		float x0 = e.paddle.x;
		float goal = x0 > 0 ? -.5f : .5f;
		hold(e, goal, 0, 20);
		assertEquals(goal, e.paddle.goal, 1e-3f);
		assertTrue(Math.abs(e.paddle.x - goal) < Math.abs(x0 - goal));
	}

	@Test
	public void fruitNinja() {
		FruitNinjaEffect e = open("FruitNinjaEffect");
		// a tap first, which also ends the help that covers the game after 3 s with no touch
		tap(e, 0, 0);
		boolean swap = e.size.width < e.size.height;
		boolean sliced = false;
		// a swipe through a picture in the middle, while no X-ray flies (up to three tries, as a user)
		for (int i = 0; i < 3 && !sliced; i++) {
			FruitNinjaEffect.Fruit f[] = new FruitNinjaEffect.Fruit[1];
			assertTrue(d.until(() -> {
				f[0] = null;
				for (FruitNinjaEffect.Fruit x : e.fruits) {
					float fx = swap ? x.y : x.x, fy = swap ? x.x : x.y;
					if (x.active && !x.bomb && Math.abs(fx) < e.maxX * .5f && Math.abs(fy) < e.maxY * .5f)
						f[0] = x;
				}
				for (FruitNinjaEffect.Fruit x : e.fruits)
					if (x.active && x.bomb)
						f[0] = null;
				return f[0] != null;
			}, 200));
			float fx = swap ? f[0].y : f[0].x, fy = swap ? f[0].x : f[0].y;
			// a swipe across it, looked at before the next frame can launch a new picture in its place
			float a[] = px(e, fx - .4f, fy), b[] = px(e, fx + .4f, fy);
			long t = SystemClock.uptimeMillis();
			touch(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
			for (int k = 1; k <= 5; k++)
				touch(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, a[0] + (b[0] - a[0]) * k / 5, a[1], 0));
			touch(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, b[0], b[1], 0));
			sliced = !f[0].active;
			d.frames(1);
		}
		assertTrue(sliced);
	}

	@Test
	public void spaceInvaders() {
		SpaceInvadersEffect e = open("SpaceInvadersEffect");
		float x0 = e.gun.x;
		// below the shields the finger steers the gun
		hold(e, x0 > 0 ? -.6f : .6f, e.shieldTop - .3f, 20);
		assertTrue(e.gun.goal * (e.gun.x - x0) > 0);
	}

	@Test
	public void radialFifteen() {
		RadialFifteenEffect e = open("RadialFifteenEffect");
		tap(e, 0, 0);
		d.frames(10);
		assertFalse(e.shuffling);
		int before[] = slots(e);
		float r = e.innerRadius + e.radiusStep * 1.5f, c = (float) Math.cos(Math.PI / 4) * r;
		// a quarter turn of the middle ring, or a tile sliding into the gap next to it
		drag(e, c, c, -c, c);
		d.frames(30);
		assertFalse(Arrays.equals(before, slots(e)));
	}

	/** the middle of a ring's quarter, turned by a fraction of a quarter */
	float[] ringPoint(RadialFifteenEffect e, int ri, float quarter) {
		float r = e.innerRadius + e.radiusStep * (ri + .5f), a = (float) (quarter * Math.PI / 2);
		return px(e, r * (float) Math.cos(a), r * (float) Math.sin(a));
	}

	@Test
	public void radialFifteenRingTurnedDuringASlide() {
		RadialFifteenEffect e = open("RadialFifteenEffect");
		tap(e, 0, 0);
		d.frames(10);
		// a tile next to the gap slides into it, and before it arrives its new ring is turned a quarter
		int ri = e.slots[e.emptySlot].pslice.ri, ti = e.slots[e.emptySlot].pslice.ti;
		float p[] = ringPoint(e, ri == 0 ? 1 : ri - 1, ti + .5f);
		d.tap(p[0], p[1]);
		assertTrue(e.animatingTile);
		float q0[] = ringPoint(e, ri, ti + 2.5f), q1[] = ringPoint(e, ri, ti + 3.5f);
		d.drag(q0[0], q0[1], q1[0], q1[1]);
		d.frames(30);
		// every slot keeps an address of its own, and every tile stands in its slot
		java.util.Set<Integer> at = new java.util.HashSet<>();
		for (RadialFifteenEffect.RadialSlot s : e.slots)
			assertTrue(at.add(s.pslice.ri * 10 + s.pslice.ti));
		for (RadialFifteenEffect.RadialTile t : e.tiles) {
			RadialFifteenEffect.RadialSlice s = e.slots[t.slotIndex].pslice;
			assertEquals(s.ri * 10 + s.ti, t.pslice.ri * 10 + t.pslice.ti);
		}
	}

	static int[] slots(RadialFifteenEffect e) {
		int s[] = new int[e.tiles.length];
		for (int i = 0; i < s.length; i++)
			s[i] = e.tiles[i].slotIndex * 100 + e.tiles[i].pslice.ti * 10 + e.tiles[i].pslice.ri;
		return s;
	}

	@Test
	public void snake() {
		SnakeEffect e = open("SnakeEffect");
		// a new snake at the middle, heading right, with the piece off its path: a random piece on
		// the path would be eaten, which pauses the snake and makes it too long to turn round at once
		e.resetSnake();
		e.pieceX = 0;
		e.pieceY = 1;
		// a finger held behind the head turns it round
		hold(e, -.8f, 0, 20);
		assertTrue(e.snake.get(e.snake.size() - 1).x < -.1f);
	}

	@Test
	public void jigsawPuzzle() {
		JigsawPuzzleEffect e = open("JigsawPuzzleEffect");
		// the middle of the topmost piece lying in the middle of the screen
		float x = 0, y = 0;
		for (java.util.List<JigsawPuzzleEffect.JigsawPuzzlePiece> g : e.groups)
			for (JigsawPuzzleEffect.JigsawPuzzlePiece q : g)
				if (Math.abs(CGRect.GetMidX(q.rect) + q.transX) < .5f && Math.abs(CGRect.GetMidY(q.rect) + q.transY) < .7f) {
					x = CGRect.GetMidX(q.rect) + q.transX;
					y = CGRect.GetMidY(q.rect) + q.transY;
				}
		// the piece a touch there picks up: a piece drawn above may cover that point, so look from the top as the game does
		JigsawPuzzleEffect.JigsawPuzzlePiece p = null;
		for (java.util.List<JigsawPuzzleEffect.JigsawPuzzlePiece> g : e.groups)
			for (JigsawPuzzleEffect.JigsawPuzzlePiece q : g)
				if (CGRect.ContainsPoint(q.rect, CGPoint.Make(x - q.transX, y - q.transY)))
					p = q;
		float tx = p.transX;
		drag(e, x, y, x + .3f, y);
		assertNotEquals(tx, p.transX, .1f);
	}

	@Test
	public void ticTacToe() {
		TicTacToeEffect e = open("TicTacToeEffect");
		assertTrue(d.until(() -> e.state == e.STATE_PLAYERS_TURN, 100));
		int i = 0;
		while (e.board[i] != 0)
			i++;
		tap(e, -1 + (i % 3 + .5f) * e.width, -1 + (i / 3 + .5f) * e.width);
		assertEquals(1, e.board[i]);
		// the app answers the move
		assertTrue(d.until(() -> Arrays.stream(e.board).anyMatch(c -> c == 2), 200));
	}

	@Test
	public void tetris() {
		TetrisEffect e = open("TetrisEffect");
		int rot = e.rotation;
		tap(e, 0, 0);
		assertEquals((rot + 1) & 3, e.rotation);
		int x = e.pieceX;
		drag(e, 0, 0, e.cellSize() * 2, 0);
		assertEquals(x + 2, e.pieceX);
	}

	@Test
	public void bobble() {
		BobbleEffect e = open("BobbleEffect");
		com.jalletor.megaphoto.bobble.BobbleLayer l = e.layer;
		assertNotNull(l);
		java.util.List<Integer> before = new ArrayList<>(l.bubbleTags);
		// aim where the finger is: right of the launcher, then up and to the left of it, letting go each time
		PhotoBoothView v = PhotoBoothView.theView;
		hold(new float[] { v.frame.size.width * .7f * v.contentScaleFactor, v.frame.size.height * .4f * v.contentScaleFactor }, 2);
		assertTrue(l.angle < 90);
		assertTrue(d.until(() -> !l.shotInFlight && l.snapActor.done, 100));
		hold(new float[] { v.frame.size.width * .3f * v.contentScaleFactor, v.frame.size.height * .4f * v.contentScaleFactor }, 2);
		assertTrue(l.angle > 90);
		assertTrue(l.shotInFlight);
		assertTrue(d.until(() -> !l.shotInFlight && l.snapActor.done, 100));
		assertNotEquals(before, l.bubbleTags);
	}
}
