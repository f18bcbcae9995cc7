/*
 * Plays tic-tac-toe against the user on a 3x3 board drawn with OpenGL. The board is nine ints (0
 * empty, 1 player, 2 computer) indexed column plus row*3. The state field drives play: taps or
 * autoPlay place a mark, draw() animates it and, once the animation finishes, checks for a win or
 * draw and passes the turn, calling computerMove on the computer's turn. After a game ends, a tap
 * starts a shrink animation in loadMvpMatrix, which resets via newGame and then grows the board
 * back.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class TicTacToeEffect extends StandardEffect {

	int []board;
	float width;
	int newSquare;
	int state;
	float turnTimer;
	int difficulty;
	int opponent;
	int winningPos;
	
	final int STATE_PLAYERS_TURN = 0;
	final int STATE_COMPUTERS_TURN = 1;
	final int STATE_PLAYER_WON = 2;
	final int STATE_COMPUTER_WON = 3;
	final int STATE_DRAW = 4;
	final int STATE_SHRINK_BOARD = 5;
	final int STATE_GROW_BOARD = 6;
	final int STATE_COMPUTER_MOVE = 7;
	final int STATE_PLAYER_MOVE = 8;
	
	static final int []winningPositions[] = {
		{ 0, 1, 2 },
		{ 3, 4, 5 },
		{ 6, 7, 8 },
		{ 0, 3, 6 },
		{ 1, 4, 7 },
		{ 2, 5, 8 },
		{ 0, 4, 8 },
		{ 2, 4, 6 }
	};
	/**
	 * True while the player has fewer than two marks, letting difficulty 2 skip the full search on
	 * the computer's first reply.
	 */
	boolean firstMove() {
		int i, count = 0;
		for (i = 0; i != 9; i++)
			if (board[i] == 1)
				count++;
		return count < 2;
	}
	
	// find a square that would complete a line for the given player (to win or to block)
	int tryBlockOrWin(int player) {
		int i;
		// Only lines with an empty cell are tested, so a pair of the player's marks returns the
		// third cell; for a=0, b=c=player, index 0 is returned.
		for (i = 0; i != 8; i++) {
			int a = board[winningPositions[i][0]];
			int b = board[winningPositions[i][1]];
			int c = board[winningPositions[i][2]];
			if (a == 0 || b == 0 || c == 0) {
				if (a == player && a == b)
					return winningPositions[i][2];
				if (a == player && a == c)
					return winningPositions[i][1];
				if (b == player && b == c)
					return winningPositions[i][0];
			}
		}
		return -1;
	}
	
	// check for winner
	int checkWinnerAndReturnPosition(int []pos) {
		int i;
		for (i = 0; i != winningPositions.length; i++) {
			int s = board[winningPositions[i][0]];
			if (s == 0)
				continue;
			if (board[winningPositions[i][1]] == s && board[winningPositions[i][2]] == s) {
				pos[0] = i;
				return s;
			}
		}
		return 0;
	}
	
	boolean checkDraw() {
		int i;
		for (i = 0; i != 9; i++)
			if (board[i] == 0)
				return false;
		return true;
	}
	
	// assuming the given player moves next, find best choice
	int evalForPlayer(int player, int []pos) {
		int[] winPos = new int[1];
		// Scores from the computer's view: +1 computer win, -1 player win, 0 draw.
		int p = checkWinnerAndReturnPosition(winPos);
		int otherPlayer = 3 - player;
		if (p == 2)
			return 1;
		if (p == 1)
			return -1;
		if (checkDraw())
			return 0;
		
		int i;
		int best = -100;
		int bestWorst = 100;
		// A random starting cell makes ties pick different moves between games.
		i = random() % 9;
		int j;
		for (j = 0; j != 9; j++) {
			int ii = (i + j) % 9;
			
			// if position is taken, don't bother
			if (board[ii] != 0)
				continue;
			
			// try moving there
			board[ii] = player;
			
			// find what the other player could do next
			int eval = evalForPlayer(otherPlayer, winPos);
			
			// remove piece
			board[ii] = 0;
			
			// pos keeps the first move reaching the maximum; only the top-level caller's pos is
			// used, recursive calls write into winPos.
			if (eval > best) {
				best = eval;
				pos[0] = ii;
			}
			
			if (eval < bestWorst)
				bestWorst = eval;
		}
		// The computer maximizes and the player minimizes, giving a full minimax over the
		// remaining cells.
		return (player == 2) ? best : bestWorst;
	}
	
	void computerMove() {
		// make sure at least a second has passed
		if (t-turnTimer < 1)
			return;
		
		// Winning takes priority over blocking; both take priority over the search.
		int i = tryBlockOrWin(2);
		if (i == -1)
			i = tryBlockOrWin(1);
		
		if (i == -1) {
			// Difficulty 0 and 1 never search, 2 searches except on the first reply, and 3 always
			// searches.
			if (difficulty >= 2) {
				if (difficulty == 3 || !firstMove()) {
					int []pos = new int[1];
					evalForPlayer(2, pos);
					i = pos[0];
				}
			}
		}
		
		// pick random spot if all else fails
		if (i == -1) {
			// Ends because this state is only entered when checkDraw found an empty cell.
			do {
				i = random() % 9;
			} while (board[i] != 0);
		}
		
		board[i] = 2;
		newSquare = i;
		state = STATE_COMPUTER_MOVE;
		turnTimer = t;
	}
	
	@Override void createShader() {
		shader = Shader.getSwapColorsShader();
		newGame();
	}
	
	void autoPlay() {
		if (state == STATE_COMPUTER_WON || state == STATE_PLAYER_WON || state == STATE_DRAW) {
			state = STATE_SHRINK_BOARD;
			turnTimer = t;
			return;
		}
		if (state != STATE_PLAYERS_TURN)
			return;
		// make sure at least a second has passed
		if (t-turnTimer < 1)
			return;
		int i = random() % 9;
		newSquare = i;
		// An occupied random pick is simply retried on a later frame.
		if (board[i] != 0)
			return;
		board[i] = 1;
		state = STATE_PLAYER_MOVE;
		turnTimer = t;
	}
	
	@Override void dragToPoint(CGPoint p) {
	}

	@Override void draw() {
		int i, j;

		if (!canInteract())
			autoPlay();
		
		loadAttribs();
		
		float m1[] = { -1, 0, 0, 1, 0, -1, 0, 1, 0, 0, -1, 1, 0, 0, 0, 1 };
		float m2[] = { .5f, 0, 0, .5f, 0, .5f, 0, .5f, 0, 0, .5f, .5f, 0, 0, 0, 1 };
		int colorMatrixLocation = shader.uniformWithName("colorMatrix");
		
		float cx[] = new float[8];
		float tx[] = new float[8];
		width = .7f;
		int count = PhotoPickerDB.thePhotoDB(MainActivity.mainContext).count();
		// The computer's marks use a photo only in full screen with photos available, otherwise
		// the main texture through color matrix m1.
		boolean isMainTexture = ((count == 0) || (count != 0 && !fullScreen)); 
		int pictureIndex = isMainTexture ? -1 : (opponent % count);
		boolean doneSquare = false;
		for (i = 0; i != 3; i++)
			for (j = 0; j != 3; j++) {
				int n = i+j*3;
				int b = board[n];
				if (b == 0)
					continue;
				boolean mine = (b == 1);
				GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, (mine || !isMainTexture) ? Mat4f.Identity : m1, 0);
				selectTextureForShader(shader, mine ? -1 : pictureIndex, tx, 1);
				
				float extraWidth = 0;
				
				// special effect for winning square
				if (state == STATE_PLAYER_WON || state == STATE_COMPUTER_WON) {
					// Triangle wave with a period of 1.2: at 0.3 elapsed, pulse is 0.5, scaled to
					// 0.05 extra width, peaking at 0.1.
					float pulse = fmodf(t-turnTimer, 1.2f)/.6f;
					if (pulse > 1)
						pulse = 2-pulse;
					pulse *= .1f;
					for (int i2 = 0; i2 != 3; i2++)
						if (winningPositions[winningPos][i2] == n)
							extraWidth = pulse;
				}
				if (n == newSquare && (state == STATE_COMPUTER_MOVE || state == STATE_PLAYER_MOVE)) {
					// The new mark starts about 0.2 smaller per side and reaches full size after
					// 0.1 of t; at 0.05 the width is -0.1. Past 0.1 the value turns positive,
					// which marks the animation done.
					extraWidth = -.19999999f*(1-(t-turnTimer)/.1f);
					if (extraWidth > 0) {
						doneSquare = true;
						extraWidth = 0;
					}
				}

				// Cells start at -0.9, -0.2 and 0.5 with size 0.4, leaving gaps for the grid.
				float x = -.9f+i*width, y = -.9f+j*width;
				float size = width-.3f;
				
				// draw square
				cx[0] = x-extraWidth; cx[1] = y+size+extraWidth;
				cx[2] = x+size+extraWidth; cx[3] = y+size+extraWidth;
				cx[4] = x-extraWidth; cx[5] = y-extraWidth;
				cx[6] = x+size+extraWidth; cx[7] = y-extraWidth;
				loadPositionAndTcoord(cx, tx);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
	
		// draw grid
		selectTextureForShader(shader, -1, tx, 1);
		GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, m2, 0);
		for (i = 0; i != 2; i++) {
			// Vertical bars span x -0.4..-0.3 and 0.3..0.4, between the cell columns.
			float x = -1+width*i;
			cx[0]=x+.6f; cx[1] = -1; cx[2]=x+.6f; cx[3] = 1;
			cx[4]=x+.1f+.6f; cx[5] = -1; cx[6]=x+.1f+.6f; cx[7] = 1;
			loadPositionAndTcoord(cx, tx);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); 
		}
		for (i = 0; i != 2; i++) {
			float y = -1+width*i;
			cx[1]=y+.6f; cx[0] = -1; cx[3]=y+.1f+.6f; cx[2] = -1;
			cx[5]=y+.6f; cx[4] = 1; cx[7]=y+.1f+.6f; cx[6] = 1;
			loadPositionAndTcoord(cx, tx);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); 
		}
		
		// The result is only checked after the placement animation completes, so the mark is fully
		// drawn before the turn changes.
		if (doneSquare) {
			int []pos = new int[1];
			if (checkWinnerAndReturnPosition(pos) != 0) {
				winningPos = pos[0];
				state = (state == STATE_PLAYER_MOVE) ? STATE_PLAYER_WON : STATE_COMPUTER_WON;
				turnTimer = t;
				return;
			} else if (checkDraw())
				state = STATE_DRAW;
			else {
				state = (state == STATE_PLAYER_MOVE) ? STATE_COMPUTERS_TURN : STATE_PLAYERS_TURN;
				turnTimer = t;
			}
		}

		if (state == STATE_COMPUTERS_TURN)
			computerMove();
	}

	@Override boolean needInterFrames() {
		return true;
	}

	@Override void loadMvpMatrix() {
		super.loadMvpMatrix();
		if (state == STATE_SHRINK_BOARD) {
			// Scale falls as 40^(-elapsed/0.5), reaching 1/40 at 0.5; after 1 the game resets and
			// the board grows back.
			float f = (float) Math.pow(40, -(t-turnTimer)/.5f);
			mvpMatrix[0] *= f;
			mvpMatrix[5] *= f;
			if (t > turnTimer+1) {
				newGame();
				state = STATE_GROW_BOARD;
				turnTimer = t;
			}
		} else if (state == STATE_GROW_BOARD) {
			// The inverse curve reaches 1 after 0.5, then play resumes.
			float f = (float) Math.pow(40, -1+(t-turnTimer)/.5f);
			if (f > 1) {
				state = STATE_PLAYERS_TURN;
				turnTimer = t;
				f = 1;
			}
			mvpMatrix[0] *= f;
			mvpMatrix[5] *= f;
		}
	}

	@Override boolean neverUseCamera() {
		return true;
	}
	
	void newGame() {
		state = STATE_PLAYERS_TURN;
		board = new int[9];
		// Each game picks a new difficulty and a new opponent number, which selects the photo.
		difficulty = random()%4;
		turnTimer = t;
		opponent = random();
	}
	
	@Override void returnToMenu() {
		newGame();
	}
	
	@Override void tapAtPoint(CGPoint p) {
		scene.disableUI();
		if (state == STATE_COMPUTER_WON || state == STATE_PLAYER_WON || state == STATE_DRAW) {
			state = STATE_SHRINK_BOARD;
			turnTimer = t;
			return;
		}
		if (state != STATE_PLAYERS_TURN)
			return;
		// Columns are 0.7 wide from -1: a tap at x=0 gives 1/0.7 = 1.43, column 1.
		int i = (int)((p.x+1)/width);
		int j = (int)((p.y+1)/width);
		if (i > 2 || j > 2 || i < 0 || j < 0)
			return;
		i += j*3;
		newSquare = i;
		// An occupied cell ignores the tap and leaves the turn with the player.
		if (board[i] != 0)
			return;
		board[i] = 1;
		state = STATE_PLAYER_MOVE;
		turnTimer = t;
	}
}
