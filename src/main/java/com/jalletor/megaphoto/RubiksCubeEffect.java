/*
 * Animates a Rubik's cube tiled with photos, playing a move pattern forward to scramble it and
 * then backward to restore it. CubeState holds 6 faces of 9 stickers, and each sticker records its
 * home face (color), its ninth of that face's texture (position) and a quarter-turn count. Each
 * move relabels faces so that the moving layer becomes face 3 plus the adjacent columns, turns it
 * with performTurn, and then relabels back, while draw animates the turn angle.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class RubiksCubeEffect extends Rotating3DEffect
{
    float turn, waitDuration;
    boolean doingMove, color;
    String pattern, patternBuf;
    CubeState state;
    int turnDir, step, stepDir;
    class CubeStickerState {
	public int color; // which face it goes on
	public int position; // 0..8
	public int rotation; // rotation in 90 degree steps
	CubeStickerState copy() {
	    CubeStickerState c = new CubeStickerState();
	    c.color = color;
	    c.position = position;
	    c.rotation = rotation;
	    return c;
	}
    }
    class CubeState {
	public CubeStickerState stickers[][]; // face, index
	CubeState() {
	    stickers = new CubeStickerState[6][9];
	    int i, j;
	    for (i = 0; i != 6; i++)
		for (j = 0; j != 9; j++)
		    stickers[i][j] = new CubeStickerState();
	}
	CubeState copy() {
	    CubeState c = new CubeState();
	    int i, j;
	    for (i = 0; i != 6; i++)
		for (j = 0; j != 9; j++)
		    c.stickers[i][j] = stickers[i][j].copy();
	    return c;
	}
    }
    static final float DIMCOLOR = .6f;
    static final float DIMSHIFT = .4f;

    /**
     * One colorMatrix per sticker color, used only when the six faces lack unique textures; index
     * 4 is the identity, and the others pair DIMCOLOR with DIMSHIFT, which sum to 1.
     */
    static float colorMatrices[][] = {
	{    1,      0,      0,      0,
	     0, DIMCOLOR,      0, DIMSHIFT,
	     0,      0, DIMCOLOR, DIMSHIFT,
	     0,      0,      0,      1},
	 {DIMCOLOR,      0,      0, DIMSHIFT,
		  0,      1,      0,      0,
		  0,      0, DIMCOLOR, DIMSHIFT,
		  0,      0,      0,      1},
	 {DIMCOLOR,      0,      0, DIMSHIFT,
		  0,      1,      0,      0,
		  0,      0,      1,      0,
		  0,      0,      0,      1},
	 {     1,      0,      0,      0,
		  0,      1,      0,      0,
		  0,      0, DIMCOLOR, DIMSHIFT,
		  0,      0,      0,      1},
	 {     1,      0,      0,      0,
		  0,      1,      0,      0,
		  0,      0,      1,      0,
		  0,      0,      0,      1},
	 {     1,      0,      0,      0,
		  0, DIMCOLOR,      0, DIMSHIFT,
		  0,      0,      1,      0,
		  0,      0,      0,      1},
    };

    public RubiksCubeEffect() {
	posDimension = 3;
    }
    
    void createShader() {
        shader = Shader.getSwapColorsShader();
    }
    
    /**
     * Copies sticker references rather than copies of them; a dir of -1 swaps the two faces, so
     * the same call list in rotateCubeY runs the relabeling backwards.
     */
    void copyFace(CubeState from, CubeState to, int fromFace, int toFace, int dir) {
	if (dir == -1) {
	    int x = fromFace;
	    fromFace = toFace;
	    toFace = x;
	}
	int i;
	for (i = 0; i != 9; i++)
	    to.stickers[toFace][i] = from.stickers[fromFace][i];
    }
    
    void draw()
    {
	if (waitDuration != 0) {
	    waitDuration -= dt;
	    if (waitDuration < 0)
		waitDuration = 0;
	} else {
	    if (!doingMove)
		startMove();
	    // turn moves toward ±π/2 with the sign of turnDir, and past a quarter turn the move is
	    // committed to state and turn is reset to 0.
	    turn += dt*turnDir;
	    if (turn > (float)(Math.PI/2) || turn < -(float)(Math.PI/2))
		finishMove();
	}
	
        loadAttribs();

	color = !hasUniqueTextures(6);

	GLES20.glEnable(GLES20.GL_CULL_FACE);
	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	
	GLES20.glCullFace(needFlip() ? GLES20.GL_BACK : GLES20.GL_FRONT);
	// mvpMatrix changes cumulatively across these calls, so reordering them misplaces faces. The
	// first five calls draw the stickers that stay put, and the rest draw the moving layer: column
	// 2 of faces 0, 4 and 5, column 0 of face 2, and all of face 3.
	drawFace(0, 0, 1);

        Mat4f.MultYRotationInPlace(mvpMatrix, (float)-Math.PI/2);
        reloadMvpMatrix();
	drawFace(1, 0, 2);

        Mat4f.MultYRotationInPlace(mvpMatrix, (float)-Math.PI/2);
        reloadMvpMatrix();
	drawFace(2, 1, 2);

        Mat4f.MultYRotationInPlace(mvpMatrix, (float)Math.PI);
	Mat4f.MultXRotationInPlace(mvpMatrix, (float)Math.PI/2);
        reloadMvpMatrix();
	drawFace(4, 0, 1);
	
        Mat4f.MultXRotationInPlace(mvpMatrix, (float)Math.PI);
        reloadMvpMatrix();
	drawFace(5, 0, 1);

	// Adding turn here rotates only the faces drawn after this point, which make up the turning
	// layer.
	Mat4f.MultXRotationInPlace(mvpMatrix, (float)Math.PI/2+turn);
        reloadMvpMatrix();
	drawFace(0, 2, 2);

        Mat4f.MultYRotationInPlace(mvpMatrix, (float)-Math.PI);
        reloadMvpMatrix();
	drawFace(2, 0, 0);

        Mat4f.MultYRotationInPlace(mvpMatrix, (float)Math.PI);
	Mat4f.MultXRotationInPlace(mvpMatrix, (float)Math.PI/2);
        reloadMvpMatrix();
	drawFace(4, 2, 2);
	
        Mat4f.MultXRotationInPlace(mvpMatrix, (float)Math.PI);
        reloadMvpMatrix();
	drawFace(5, 2, 2);

        Mat4f.MultXRotationInPlace(mvpMatrix, (float)Math.PI/2);
        Mat4f.MultYRotationInPlace(mvpMatrix, (float)Math.PI/2);
        reloadMvpMatrix();
	drawFace(3, 0, 2);

	GLES20.glDisable(GLES20.GL_CULL_FACE);
	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	
	update();
    }    
    
    /**
     * Draws columns j through jmax of face i, three rows each, with sticker index column + 3*row.
     * Each sticker is 0.5 wide, so tx is -0.5, 0 or 0.5 for columns 0, 1 and 2, and a tz of 0.75
     * puts the sticker on the cube's surface.
     */
    void drawFace(int i, int j, int jmax) {
	float[] vertexAttribs = new float[8];
	for (; j <= jmax; j++) {
	    int i2;
	    for (i2 = 0; i2 != 3; i2++) {
		float size = 1.5f;
		float step = size/3;
		float halfStep = step/2;
		CubeStickerState cs = state.stickers[i][j + i2*3];
		selectTextureForShader(shader, cs.color, vertexAttribs, 1);
		// Elements 0, 1, 2 and 7 are read as the x and y bounds of the texture rectangle for this
		// sticker's color, and that rectangle is then cut into thirds.
		float x1 = vertexAttribs[0];
		float y1 = vertexAttribs[1];
		float x2 = vertexAttribs[2];
		float y2 = vertexAttribs[7];
		float xstep = (x2-x1)/3;
		float ystep = (y2-y1)/3;

		float trans[] = new float[16];
		float mvp2[] = new float[16];
		float tx = -size/2 + step*(j+.5f);
		float ty = -size/2 + step*(i2+.5f);
		float tz = size/2;
		Mat4f.LoadTranslation(tx, ty, tz, trans);
		Mat4f.MultiplyMat4f(mvpMatrix, trans, mvp2);
		Mat4f.MultZRotationInPlace(mvp2, cs.rotation*(float)Math.PI/2);
		GLES20.glUniformMatrix4fv(shader.uniformWithName("matrix"), 1, false, mvp2, 0);
	    
		float[] coords = {
		    -halfStep, -halfStep, 0,
		    -halfStep,  halfStep, 0,
		    halfStep, -halfStep, 0,
		    halfStep,  halfStep, 0,
		};
	    
		// position picks the sticker's ninth of the photo: position 5 gives patx 2 and paty 1.
		int cti = cs.position;
		int patx = cti%3;
		int paty = cti/3;
		
		float[] tcoords = {
		    patx*xstep + x1, paty*ystep + y1,
		    patx*xstep + x1, (paty+1)*ystep + y1,
		    (patx+1)*xstep + x1, paty*ystep + y1,
		    (patx+1)*xstep + x1, (paty+1)*ystep + y1,
		};
	    
		if (color)
		    GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1,
			     false, colorMatrices[cs.color], 0);
		else
		    GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1,
			     false, Mat4f.Identity, 0);
		loadPositionAndTcoord(coords, tcoords);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    }
	}
    }

    /**
     * performTurn only turns one way, so three turns give the opposite quarter turn. The switch
     * then undoes the relabeling from startMove; 'r' needs none because face 3 is already its
     * layer.
     */
    void finishMove() {
	performTurn();
	if (turnDir == -1) {
	    performTurn();
	    performTurn();
	}
	turn = 0;
	char mv = Character.toLowerCase(pattern.charAt(step));
	switch (mv) {
	case 'u': rotateCubeZ(-1); break;
	case 'f': rotateCubeY( 1); break;
	case 'l': rotateCubeY(-1); rotateCubeY(-1); break;
	case 'b': rotateCubeY(-1); break;
	case 'd': rotateCubeZ( 1); break;
	}
	// With a pattern of length 8, step becomes 7 again after step 7 and stepDir becomes -1, so the
	// moves replay in reverse and inverted. Going below 0 picks a new pattern, with a pause of 2
	// at each end.
	step += stepDir;
	if (step < 0) {
	    step = 0;
	    stepDir = 1;
	    waitDuration = 2;
	    makePattern();
	} else if (step == pattern.length()) {
	    step--;
	    stepDir = -1;
	    waitDuration = 2;
	}
	doingMove = false;
	// Called right away, even during a pause, so the next move's relabeling is already in place
	// and draw only has to advance turn.
	startMove();
    }
    
    void invertFace(CubeStickerState cin[], CubeStickerState cout[]) {
	int i;
	for (i = 0; i != 9; i++) {
	    cout[i] = cin[8-i];
	    cout[i].rotation += 2;
	}
    }
    
    void makePattern() {
	String movelist[] = {
	    "rLfBuDrrdUbFlRuu",
	    "ffbbuDrrlluD",
	    "uDrLfBuD",
	    "fufrllbDrddlDbrrlfuf",
	    "ufBlluullFbuullu",
	    "ffbbrrlluudd",
	    "",
	};
	// A result below 6 picks one of the first six fixed sequences; otherwise 24 random letters are
	// built, where upper and lower case turn in opposite directions.
	int mv = StandardEffect.random() % 8;
	if (mv < movelist.length-1)
	    pattern = movelist[mv];
	else {
	    String movechars = "udlrfbUDLRFB";
	    int i;
	    pattern = "";
	    for (i = 0; i != 24; i++) {
		mv = StandardEffect.random() % movechars.length();
		pattern = pattern +
		    movechars.substring(mv, mv+1);
	    }
	}
    }
    
    void performTurn() {
	CubeState news = state.copy();
	int i;
	// Cycles the column i = 2, 5, 8 through faces 5, 0, 4 and 2; face 2 is indexed mirrored as 8 -
	// i, and stickers entering or leaving it gain a half turn.
	for (i = 2; i < 9; i += 3) {
	    int rface = 8 - i;
	    news.stickers[0][i] = state.stickers[5][i];
	    news.stickers[4][i] = state.stickers[0][i];
	    news.stickers[2][rface] = state.stickers[4][i];
	    news.stickers[2][rface].rotation += 2;
	    news.stickers[5][i] = state.stickers[2][rface];
	    news.stickers[5][i].rotation += 2;
	}
	rotateFace(state, news, 3, 3, 1);
	state = news;
    }

    void rotateFace(CubeState from, CubeState to, int fromFace, int toFace, int dir) {
	if (dir == -1) {
	    int x = fromFace;
	    fromFace = toFace;
	    toFace = x;
	}
	int x, y;
	for (x = 0; x != 3; x++) {
	    for (y = 0; y != 3; y++) {
		// Quarter-turns the 3x3 grid: with dir 1, x 0 and y 0, slot 0 is filled from slot 6. A dir
		// of -1 swaps both the indices and the faces, and each sticker's rotation shifts by dir.
		int oi = y*3+x;
		int ni = (2-x)*3 + y;
		if (dir == -1) {
		    int temp = oi;
		    oi = ni;
		    ni = temp;
		}
		to.stickers[toFace][oi] = from.stickers[fromFace][ni];
		to.stickers[toFace][oi].rotation += dir;
	    }
	}
    }

    void rotateCubeY(int dir) {
	CubeState news = new CubeState();
	copyFace(state, news, 0, 1, dir);
	copyFace(state, news, 3, 0, dir);
	copyFace(state, news, 1, 2, dir);
	copyFace(state, news, 2, 3, dir);
	rotateFace(state, news, 4, 4, dir);
	rotateFace(state, news, 5, 5, -dir);
	state = news;
	Mat4f.MultYRotationInPlace(rotationMatrix, dir*(float)Math.PI/2);
    }

    void rotateCubeZ(int dir) {
	CubeState news = new CubeState();
	rotateFace(state, news, 3, 5, -dir);
	rotateFace(state, news, 4, 3, -dir);
	rotateFace(state, news, 1, 4, -dir);
	rotateFace(state, news, 5, 1, -dir);
	rotateFace(state, news, 0, 0, -dir);
	rotateFace(state, news, 2, 2, dir);
	state = news;
	Mat4f.MultZRotationInPlace(rotationMatrix, dir*(float)Math.PI/2);
    }

    void setup()
    {
	super.setup();
	state = new CubeState();
	int i, j;
	for (i = 0; i != 6; i++) {
	    for (j = 0; j != 9; j++) {
		CubeStickerState cs = state.stickers[i][j];
		cs.color = i;
		cs.position = j;
		cs.rotation = 0;
	    }
	}
	stepDir = 1;
	makePattern();
    }
    
    void startMove() {
	// Upper case turns with stepDir and lower case against it, so playing the pattern backwards
	// inverts every move.
	turnDir = Character.isUpperCase(pattern.charAt(step)) ? stepDir : -stepDir;
	char mv = Character.toLowerCase(pattern.charAt(step));
	switch (mv) {
	case 'u': rotateCubeZ( 1); break;
	case 'f': rotateCubeY(-1); break;
	case 'l': rotateCubeY( 1); rotateCubeY( 1); break;
	case 'b': rotateCubeY( 1); break;
	case 'd': rotateCubeZ(-1); break;
	}
	doingMove = true;
    }

    boolean needInterFrames() {
        return true;
    }
    
    boolean useCameraForPictureCount(int count) {
	return count < 6;
    }

}
