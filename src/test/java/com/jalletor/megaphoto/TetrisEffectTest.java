package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TetrisEffectTest {
	/**
	 * The well stores a piece's type plus one, leaving 0 for empty.
	 */
	static final int I = 0, O = 1;

	/** A game the user plays (so the own player stays off), with an empty well and the given piece. */
	static TetrisEffect game(int type) {
		TetrisEffect t = new TetrisEffect();
		t.setFullScreen(true);
		t.startGame();
		t.newPiece(type);
		return t;
	}

	@Test
	public void aFullLineClearsAndTheRowsAboveComeDown() {
		TetrisEffect t = game(I);
		for (int x = 0; x != 10; x++)
			if (x < 3 || x > 6)
				t.well[x][0] = 5;
		t.well[0][1] = 7;
		t.dropPiece();
		t.update(.5f);
		assertEquals(1, t.lines);
		assertEquals(7, t.well[0][0]);
		assertEquals(0, t.well[5][0]);
		assertEquals(0, t.well[0][1]);
	}

	@Test
	public void piecesStopAtTheWallsTheFloorAndOtherBlocks() {
		TetrisEffect t = game(O);
		while (t.movePiece(-1, 0))
			;
		assertEquals(0, t.pieceX);
		while (t.movePiece(1, 0))
			;
		// O is two wide, so in ten columns it stops at x 8.
		assertEquals(8, t.pieceX);
		// gravity takes a second a row at level 1: 18 rows down, then it locks on the floor
		for (int i = 0; i != 19; i++)
			t.update(1);
		assertEquals(O+1, t.well[8][0]);
		assertEquals(O+1, t.well[9][1]);

		t.newPiece(O);
		while (t.movePiece(1, 0))
			;
		t.dropPiece();
		assertEquals(O+1, t.well[8][2]);
		assertEquals(O+1, t.well[9][3]);
		assertEquals(0, t.well[8][4]);
	}

	@Test
	public void rotatingAgainstTheWallKicksThePieceInside() {
		TetrisEffect t = game(I);
		assertTrue(t.rotatePiece());
		while (t.movePiece(1, 0))
			;
		// upright in the last column; lying down needs four columns
		assertEquals(7, t.pieceX);
		assertTrue(t.rotatePiece());
		assertEquals(2, t.rotation);
		// The piece is kicked one column in, from 7 to 6.
		assertEquals(6, t.pieceX);
	}

	@Test
	public void noRoomForANewPieceEndsTheGameAndItRestarts() {
		TetrisEffect t = game(O);
		// A full column at x 4 blocks where a new piece appears.
		for (int y = 0; y != 20; y++)
			t.well[4][y] = 1;
		t.newPiece(O);
		assertEquals(-1, t.pieceType);
		assertFalse(t.movePiece(0, -1));
		// After a little over 2 s the game restarts with an emptied well.
		t.update(2.1f);
		assertTrue(t.pieceType >= 0);
		assertEquals(0, t.well[4][0]);
	}
}
