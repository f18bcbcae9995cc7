/*
 * Drives BobbleLayer without any rendering. One test places bubbles and checks what pops and
 * falls; the other fires a shot and steps update until the shot has bounced and snapped into the
 * grid.
 */
package com.jalletor.megaphoto.bobble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BobbleLayerTest {

	static BobbleLayer emptyLayer() {
		BobbleLayer l = new BobbleLayer();
		// Every row is zeroed so each test starts from an empty grid, whatever the constructor put
		// there.
		for (int[] row : l.grid)
			Arrays.fill(row, 0);
		return l;
	}

	@Test
	public void threeOfAColourPopAndWhatHungFromThemFalls() {
		BobbleLayer l = emptyLayer();
		l.grid[0][0] = 1;
		l.grid[0][1] = 1;
		l.grid[1][0] = 2;	// hangs below the two
		l.grid[0][7] = 3;
		// two of a colour stay
		assertEquals(0, l.placeBubble(0, 6, 3));
		assertEquals(3, l.grid[0][6]);

		// Colour 1 at (0,2) joins (0,0) and (0,1) into three. The result 4 counts those three
		// popped bubbles plus the colour-2 bubble that hung below them and now falls.
		assertEquals(4, l.placeBubble(0, 2, 1));
		assertEquals(0, l.grid[1][0]);
		assertEquals(1, l.dropBubbles.size());
		assertEquals(2, l.dropBubbles.get(0).color);
		assertEquals(3, l.removingActors.size());
		assertEquals(Arrays.asList(63, 73), l.bubbleTags);
		assertFalse(l.isGameOver);
	}

	@Test
	public void aShotBouncesOffTheWallAndSnapsIntoTheGrid() {
		BobbleLayer l = emptyLayer();
		Arrays.fill(l.grid[0], 1);
		l.readyColorNo = 2;
		l.touchEnded(l.serveX + 100, l.serveY + 30);
		boolean bounced = false;
		float lastX = l.shootX;
		for (int i = 0; i < 100 && (l.shotInFlight || !l.snapActor.done); i++) {
			l.update(1/30f);
			// The shot was fired to the right of the serve point, so moving left while still in
			// flight means it has bounced off the wall.
			bounced |= l.shotInFlight && l.shootX < lastX;
			lastX = l.shootX;
		}
		assertTrue(bounced);
		int found = 0;
		for (int tag : l.bubbleTags)
			if (tag % 10 == 2) {
				assertEquals(1, tag / 100);
				found++;
			}
		assertEquals(1, found);
	}
}
