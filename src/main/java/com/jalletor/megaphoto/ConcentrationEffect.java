/*
 * Plays a memory matching game on a 4×5 grid of cards over the photo, driven by a state machine
 * that draw advances using elapsed time t-startTime. startGame empties the grid and enters the
 * placing state, where draw calls placeCard every 0.1 seconds until all cells are filled, then
 * pairs are dealt and shuffled. Taps, or autoplay when idle, choose cards that flip with an
 * animated half turn; one second after both are shown, a matching pair is removed and a
 * non-matching pair is turned back. Removed cells show their slice of the image flat behind the
 * cards.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

class ConcentrationEffect extends StandardEffect {
	final int GRIDX = 4;
	final int GRIDY = 5;
	/**
	 * 20 cells, so 10 pairs with values 0 to 9.
	 */
	final int GRIDXY = GRIDX*GRIDY;
	
	final int CS_WAITING_1 = 0;
	final int CS_TURNING_1 = 1;
	final int CS_WAITING_2 = 2;
	final int CS_TURNING_2 = 3;
	final int CS_SHOWING = 4;
	final int CS_TURNING_BACK = 5;
	final int CS_REMOVING_MATCH = 6;
	final int CS_GAME_OVER = 7;
	final int CS_PLACING_CARDS = 8;
	
	/**
	 * Grid indices of the first and second chosen card, -1 when none is chosen.
	 */
	int choice1, choice2;
	/**
	 * Value of t when the current state or animation began; every delay and flip angle is measured
	 * from it.
	 */
	float startTime;
	int state;
	/**
	 * Cell currently flipping face up; only this card animates in the turning states.
	 */
	int choiceTurning;
	/**
	 * Pair value per cell, with -1 for an empty or removed cell.
	 */
	int grid[];
	boolean autoplay;

	final static float DIMSHIFT = .7f;
	final static float DIMCOLOR = .3f;

	public ConcentrationEffect() {
	}

	/**
	 * Indexed by pair value for face-up cards (0 is identity) and by 10 for card backs.
	 */
	static float colorMatrices[][] = {
			{ 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 },
			{ 1, 0, 0, 0, 0, DIMCOLOR, 0, DIMSHIFT, 0, 0, DIMCOLOR, DIMSHIFT,
					0, 0, 0, 1 },
			{ 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, DIMCOLOR, DIMSHIFT, 0, 0, 0, 1 },
			{ DIMCOLOR, 0, 0, DIMSHIFT, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 },
			{ DIMCOLOR, 0, 0, DIMSHIFT, 0, DIMCOLOR, 0, DIMSHIFT, 0, 0, 1, 0, 0, 0, 0, 1},
			{ 1, 0, 0, 0, 0, DIMCOLOR, 0, DIMSHIFT, 0, 0, 1, 0, 0, 0, 0, 1},
			SINGLE_COLOR_MATRIX(0, 1, 0),
			SINGLE_COLOR_MATRIX(1, 0, 0),
			SINGLE_COLOR_MATRIX(0, 1, 1),
			SINGLE_COLOR_MATRIX(1, 0, 1),
			SINGLE_COLOR_MATRIX(1, 1, 1),
	};
	
	/**
	 * With column-major upload and col*colorMatrix, each output channel is dim*(R+G+B) when its
	 * flag is 1 and 0 otherwise, so (1,1,1) gives gray and (0,1,0) gives a green-only gray.
	 */
	static float[] SINGLE_COLOR_MATRIX(int r, int g, int b) {
		float dim = .333f;
		return new float[] { r*dim, r*dim, r*dim, 0, 
												 g*dim, g*dim, g*dim, 0,
												 b*dim, b*dim, b*dim, 0,
												 0, 0, 0, 1 };
	}
	
	void autoplay() {
		// One random attempt per frame; a removed cell or the first choice is skipped and retried
		// on the next frame.
		int ch = random()%GRIDXY;
		choiceTurning = ch;
		if (grid[ch] != -1 && ch != choice1) {
			if (state == CS_WAITING_1) {
				choice1 = ch;
				state = CS_TURNING_1;
			} else {
				choice2 = ch;
				state = CS_TURNING_2;
			}
		}
	}
	
	/**
	 * Leaves the state unchanged while any cell still holds a card.
	 */
	void checkIfGameOver() {
		for (int i = 0; i != GRIDXY; i++)
			if (grid[i] != -1)
				return;
		state = CS_GAME_OVER;
		startTime = t;
	}

	@Override
	void createShader() {
		shader = Shader.createShader(
				"SimpleTexture", 
				"SwapColors",
				"\nattribute vec4 position;\n" +
				"attribute vec2 tcoord;\n" +
		        "uniform mat3 textureBaseMatrix;\n" +
		        "uniform mat3 textureEffectMatrix;\n" +
		        "uniform mat4 matrix;\n\n" +
		        "varying vec2 tcoordVarying;\n" +
		        "varying vec2 baseTcoordVarying;\n\n" +
		        "void main()\n" +
				"{\n" +
		        "    gl_Position = matrix * position;\n" +
		        "    baseTcoordVarying = tcoord;\n" +
				"    tcoordVarying = (textureBaseMatrix * textureEffectMatrix * vec3(tcoord, 1.)).xy;\n" +
		        "}\n\n",
				"\n"+
				"varying mediump vec2 tcoordVarying;\n" +
				"uniform samplerExternalOES s_texture;\n" +
				"uniform mediump mat4 colorMatrix;\n\n" +
				"void main()\n" +
				"{\n" +
				"    mediump vec4 col = texture2D(s_texture, tcoordVarying);\n" +
				"    col.a = 1.;\n" +
				"    gl_FragColor = col*colorMatrix;\n" +
				"}\n\n");
		// Creating the shader also starts a game in autoplay mode.
		startGame();
		autoplay = true;
	}
	
	@Override
	void draw() {	
		loadAttribs();
		
		float _width[] = new float[12];
	
		enableDepthTest();
		
		GLES20.glDepthFunc(GLES20.GL_LESS);
		
		// After one second of showing, equal pair values lead to removal and unequal ones to
		// turning back.
		if (state == CS_SHOWING && t-startTime > 1) {
			state = (grid[choice1] == grid[choice2]) ? CS_REMOVING_MATCH : CS_TURNING_BACK;
			startTime = t;
		}

		if (state == CS_GAME_OVER && t-startTime > 2)
			startGame();
	
		// Paces dealing at one new card per 0.1 seconds.
		if (state == CS_PLACING_CARDS && t-startTime > .1f) {
			placeCard();
		}
		
		if (state == CS_WAITING_1 || state == CS_WAITING_2) {
			if (autoplay)
				autoplay();
		}
		
		for (int i = 0; i != GRIDX; i++) {
			for (int j = 0; j != GRIDY; j++) {
				int ind = i+j*GRIDX;
				// Center x of column i: with maxX = 1, column 0 is at -0.75 and column 3 at 0.75.
				float width = i*2*maxX/GRIDX-maxX+maxX/GRIDX;
				// Drawn without depth testing, so the card drawn afterward for a removing pair
				// covers this flat slice.
				if (grid[ind] == -1 || (state == CS_REMOVING_MATCH &&
				    (ind == choice1 || ind == choice2))) {
					GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrices[0], 0);
					float xt[] = new float[8];
					// Passes a cell's height-to-width ratio in screen units.
					selectTextureForShader(shader, -1, xt, size.height/GRIDY/(size.width/GRIDX));
					float height = j*2*maxY/(float) GRIDY-maxY;
					_width[0] = width-maxX/GRIDX;
					_width[1] = height;
					_width[2] = 0;
					_width[3] = width-maxX/GRIDX;
					_width[4] = (j+1)*2*maxY/(float) GRIDY-maxY;
					_width[5] = 0;
					_width[6] = width+maxX/GRIDX;
					_width[7] = height;
					_width[8] = 0;
					_width[9] = width+maxX/GRIDX;
					_width[10] = (j+1)*2*maxY/(float) GRIDY-maxY;
					_width[11] = 0;
					loadPositionAndTcoord(_width, 
							new float[] { i/(float) GRIDX, j/(float) GRIDY,
							i/(float) GRIDX, (j+1)/(float) GRIDY,
							(i+1)/(float) GRIDX, j/(float) GRIDY,
							(i+1)/(float) GRIDX, (j+1)/(float) GRIDY });
					GLES20.glDisable(GLES20.GL_DEPTH_TEST);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
					enableDepthTest();
					
					if (grid[ind] == -1)
						continue;
				}
				
				// offX is the half width along x and offZ the depth of the card edges, from
				// rotating about the card's vertical center line.
				float offX = maxX/GRIDX;
				float offZ = 0;
				if ((state == CS_TURNING_1 || state == CS_TURNING_2) && ind == choiceTurning) {
					// At 8 radians per second a half turn takes π/8 ≈ 0.39 s; reaching π ends the
					// flip and moves on to the next state.
					float ang = (t-startTime)*8;
					if (ang > Math.PI) {
						state = (state == CS_TURNING_1) ? CS_WAITING_2 : CS_SHOWING;
						startTime = t;
						ang = (float) Math.PI;
					}
					offX = (float) Math.cos(ang)*maxX/GRIDX;
					offZ = (float) Math.sin(ang)*maxX/GRIDX;
				} else if (state == CS_TURNING_BACK && (ind == choice1 || ind == choice2)) {
					// Runs the flip backward from π to 0, then clears both choices.
					float ang = (float) Math.PI-(t-startTime)*8;
					if (ang < 0) {
						ang = 0;
						state = CS_WAITING_1;
						startTime = t;
						choice1 = choice2 = -1;
					}
					offX = (float) Math.cos(ang)*maxX/GRIDX;
					offZ = (float) Math.sin(ang)*maxX/GRIDX;
				} else if (state == CS_REMOVING_MATCH && (ind == choice1 || ind == choice2)) {
					float ang = (float) Math.PI-(t-startTime)*8;
					// A matching pair stops edge-on at π/2, then its cells become -1 and the
					// game-over check runs.
					if (ang < Math.PI/2) {
						ang = (float) (Math.PI/2);
						state = CS_WAITING_1;
						startTime = t;
						grid[choice1] = grid[choice2] = -1;
						choice1 = choice2 = -1;
						checkIfGameOver();
					}
					offX = (float) Math.cos(ang)*maxX/GRIDX;
					offZ = (float) Math.sin(ang)*maxX/GRIDX;
				} else if (ind == choice1 || ind == choice2) {
					offX = -offX;
				}
				int texNum = -1;
				int colMatrix = 0;
				// a negative offset means the card shows its face
				if (offX < 0) {
					offX = -offX;
					// Pair value chooses the tint; -1 is clamped to 0.
					colMatrix = grid[ind];
					if (colMatrix < 0)
						colMatrix = 0;
					texNum = colMatrix;
				} else {
					// Back face: gray matrix 10 and texture -1.
					colMatrix = 10;
				}
				GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1, false, colorMatrices[colMatrix], 0);
				_width[0] = width-offX;
				_width[1] = (j+1)*2*maxY/(float) GRIDY-maxY;
				_width[2] = offZ;
				_width[3] = width+offX;
				_width[4] = (j+1)*2*maxY/(float) GRIDY-maxY;
				_width[5] = -offZ;
				_width[6] = width-offX;
				_width[7] = j*2*maxY/(float) GRIDY-maxY;
				_width[8] = offZ;
				_width[9] = width+offX;
				_width[10] = j*2*maxY/(float) GRIDY-maxY;
				_width[11] = -offZ;
				float texCoords[] = { 0, 0, 0, 1, 1, 0, 1, 1 };
				selectTextureForShader(shader, texNum, texCoords, size.height/GRIDY/(size.width/GRIDX));
				loadPositionAndTcoord(_width, texCoords);
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			}
		}
		
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	}
	
	@Override 
	boolean drawBehindToolbar() { return false; }
	
	@Override
	void loadMvpMatrix() {
		float maxY = this.maxY;
		float maxX = this.maxX;
		// 45-degree perspective with the camera 7.5 units back.
		Mat4f.LoadPerspective((float) Math.PI/4, maxX/maxY, 1, 100, mvpMatrix);
		Mat4f.MultTranslationInPlace(mvpMatrix, 0, 0, -7.5f);
		// At z = 0 clip w is mvpMatrix[15], so scaling by s maps y = maxY to the top of the view
		// and the grid fills it vertically.
		float s = (mvpMatrix[15]/(mvpMatrix[5]*maxY-mvpMatrix[11]*0));
		Mat4f.MultScaleInPlace(mvpMatrix, s, s, s);
		flipYMatrix();
	}

	void placeCard() {
		// Starting at a random cell, fills the first empty cell (wrapping) with a placeholder 0
		// and restarts the 0.1 s delay.
		int pos = random()%GRIDXY;
		for (int i = 0; i != GRIDXY; i++) {
			if (grid[(pos+i)%GRIDXY] == -1) {
				grid[(pos+i)%GRIDXY] = 0;
				startTime = t;
				return;
			}
		}
		// Once full, deals values 0,0,1,1,…,9,9 and shuffles them with 100 random swaps.
		for (int i = 0; i != GRIDXY; i++)
			grid[i] = i/2;
		for (int i = 0; i != GRIDXY*5; i++) {
			int e1 = random()%GRIDXY;
			int e2 = random()%GRIDXY;
			int x = grid[e1];
			grid[e1] = grid[e2];
			grid[e2] = x;
		}
		state = CS_WAITING_1;
	}

	void returnToMenu() {
		// Hands control back to autoplay.
		autoplay = true;
	}
	
	void startGame() {
		posDimension = 3;
		grid = new int[GRIDXY];
		for (int i = 0; i != GRIDXY; i++)
			grid[i] = -1;
		choice2 = choice1 = -1;
		state = CS_PLACING_CARDS;
		startTime = t;
	}

	@Override
	void tapAtPoint(CGPoint pt) {
		// Any tap disables the UI and ends autoplay, even outside the waiting states.
		scene.disableUI();
		autoplay = false;
		if (state != CS_WAITING_1 && state != CS_WAITING_2)
			return;
		// Maps the point to a cell: x = -maxX gives column 0 and x just below maxX gives column 3.
		int xb = (int) ((pt.x+maxX)*GRIDX/(maxX*2));
		int yb = (int) ((pt.y+maxY)*GRIDY/(maxY*2));
		int ch = xb + GRIDX*yb;
		choiceTurning = ch;
		if (grid[ch] != -1 && ch != choice1) {
			if (state == CS_WAITING_1) {
				choice1 = ch;
				state = CS_TURNING_1;
			} else {
				choice2 = ch;
				state = CS_TURNING_2;
			}
			startTime = t;
		}
	}
}
