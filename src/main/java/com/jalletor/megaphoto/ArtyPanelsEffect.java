/*
 * Draws one of twelve fixed layouts of panels over a texture, and lets touches rearrange them.
 * Each panel is a rectangle of the view that shows its own rectangle of the texture through a 4x4
 * color matrix. The layouts and their Panel objects are static, so matrix and rectangle edits made
 * through any instance persist and are seen by every instance with the same index. tapAtPoint must
 * come first: it picks the topmost panel under the touch and records the point. dragToPoint then
 * moves that panel, or its same-size group, inside the unit square, and dragDone either just ends
 * the drag or, if the touch never moved far, steps the panel to the next color matrix.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class ArtyPanelsEffect extends StandardEffect {

    /**
     * Flag bits for Panel.flags: MOVE_X and MOVE_Y let movePanel change that axis, GROUP makes a
     * drag move every panel of the same size, MATCH_TEXTURE makes the texture rectangle follow the
     * view rectangle, and RANDOM_TEXTURE gives the texture rectangle a new random origin on a tap.
     */
    static final int PF_MOVE_X = (1 << 0);
    static final int PF_MOVE_Y = (1 << 1);
    static final int PF_GROUP = (1 << 2);
    static final int PF_MATCH_TEXTURE = (1 << 3);
    static final int PF_RANDOM_TEXTURE = (1 << 4);

    /**
     * One drawn rectangle: vrect is its place in the view and trect the part of the texture it
     * shows, both in a 0..1 unit square; the constructor stores the given objects as they are, so
     * the tables share matrix arrays.
     */
    static class Panel {

	Panel(float jmatrix[], CGRect jvrect, CGRect jtrect, int jborder, int jflags) {
	    matrix = jmatrix;
	    vrect = jvrect;
	    trect = jtrect;
	    border = jborder;
	    flags = jflags;
	};

	/**
	 * dragDone finds this array in matrixPointers by reference, so it must be one of those arrays
	 * for a tap to change it.
	 */
	float[] matrix;
	/**
	 * 0 draws no frame; otherwise draw paints a frame of gray level border-1, so 1 gives 0 and 2
	 * gives 1.
	 */
	int border;
	int flags;
	CGRect vrect;
	CGRect trect;
    };

    static float colorMatrices[][] = {
	      /* red */
	    { 1f, 0f, 0f, 0f,
	      0f, .6f, 0f, .4f,
	      0f, 0f, .6f, .4f,
	      0f, 0f, 0f, 1f },

	      /* green */
	    { .6f, 0f, 0f, .4f,
	      0f, 1f ,0f, 0f,
	      0f, 0f, .6f, .4f,
	      0f, 0f, 0f, 1f },

	      /* blue */
	    { .6f, 0f, 0f, .4f,
	      0f, 1f, 0f, 0f,
	     0f, 0f, 1f, 0f,
	     0f, 0f, 0f, 1f },

	      /* yellow */
	      { 1.f,0f, 0f, 0f,
		0f, 1.f, 0f, 0f,
		0f,0f,.6f,.4f,
		0f, 0f, 0f, 1f },

	      /* magenta */
	      { 1.f,0f, 0f, 0f,
		0f,.6f,0f, .4f,
		0f,0f, 1.f, 0f,
		0f, 0f, 0f, 1f },

	      /* black */
	      { 0f, 0f, 0f, 0f,
		0.333f,0.333f,0.333f, 0f,
		0f, 0f, 0f, 0f,
		0f, 0f, 0f, 1f },

	      /* white */
	      { 0.333f,0.333f,0.333f, 0f,
		0f, 0f, 0f, 0f,
		0f, 0f, 0f, 0f,
		0f, 0f, 0f, 1f },

	      /* middle gray */
	      { 0f, 0f, 0f, 0f,
		0.333f,0.333f,0.333f, 0f,
		0.333f,0.333f,0.333f, 0f,
		0f, 0f, 0f, 1f },

	      /* light gray */
	      { 0.333f,0.333f,0.333f, 0f,
		0f, 0f, 0f, 0f,
		0.333f,0.333f,0.333f, 0f,
		0f, 0f, 0f, 1f },

    };
    static float[] redMatrix = { .333f,.333f,.333f, 0f,
	    .14985f, .14985f, .14985f, 0f,
	    .14985f, .14985f, .14985f, 0f,
	    0f, 0f, 0f, 1f };
    static float yellowMatrix[] = { .333f,.333f,.333f, 0f,
	    .24642f, .24642f, .24642f, 0f,
	    0f, 0f, 0f, 0f,
	    0f, 0f, 0f, 1f };
    static float blueMatrix[] = { .12654f, .12654f, .12654f, 0f,
	    .2664f,  .2664f,  .2664f,  0f,
	    .29304f, .29304f, .29304f, 0f,
	    0f, 0f, 0f, 1f };
    static float grayMatrix[] = {
	    .333f, .333f, .333f, 0f,
	    .333f, .333f, .333f, 0f,
	    .333f, .333f, .333f, 0f,
	    0f, 0f, 0f, 1f,
    };
    static float washedOutMatrix[] = {
	    .666f, .166f, .166f, 0f,
	    .166f, .666f, .166f, 0f,
	    .166f, .166f, .666f, 0f,
	    0f, 0f, 0f, 1f,
    };

    /**
     * Order of the tap cycle; Mat4f.Identity is last, so the next tap wraps it to
     * colorMatrices[0].
     */
    static float[][] matrixPointers1 = {
	    colorMatrices[0],
	    colorMatrices[1],
	    colorMatrices[2],
	    colorMatrices[3],
	    colorMatrices[4],
	    colorMatrices[5],
	    colorMatrices[6],
	    colorMatrices[7],
	    colorMatrices[8],
	    redMatrix,
	    yellowMatrix,
	    blueMatrix,
	    grayMatrix,
	    washedOutMatrix,
	    Mat4f.Identity,
    };

    /**
     * Three full-width strips in reverse vertical order of the texture: the strip at view y 0
     * samples texture y 2/3, and the one at 2/3 samples 0.
     */
    static Panel panels1[] = {
	    new Panel(Mat4f.Identity, CGRect.Make(0, 0, 1, 1f/3), CGRect.Make(0, 2f/3, 1, 1f/3), 1, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(0, 1f/3, 1, 1f/3), CGRect.Make(0, 1f/3, 1, 1f/3), 1, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(0, 2f/3, 1, 1f/3), CGRect.Make(0, 0, 1, 1f/3), 1, 0),
    };

    static Panel panels2[] = {
	    new Panel(redMatrix, CGRect.Make(0, 0, 1, 1f/3), CGRect.Make(0, 1f/6, 1, 1f/3), 0, 0),
	    new Panel(yellowMatrix, CGRect.Make(0, 1f/3, 1, 1f/3), CGRect.Make(0, 1f/3, 1, 1f/3), 0, 0),
	    new Panel(blueMatrix, CGRect.Make(0, 2f/3, 1, 1f/3), CGRect.Make(0, .5f, 1, 1f/3), 0, 0),
    };

    static Panel piperPanels[] = {
	    new Panel(redMatrix, CGRect.Make(0, 0, 1f/3, 1), CGRect.Make(1f/6, 0, 1f/3, 1), 0, 0),
	    new Panel(yellowMatrix, CGRect.Make(1f/3, 0, 1f/3, 1), CGRect.Make(1f/3, 0, 1f/3, 1), 0, 0),
	    new Panel(blueMatrix, CGRect.Make(2f/3, 0, 1f/3, 1), CGRect.Make(.5f, 0, 1f/3, 1), 0, 0),
    };

    static Panel ashleyPanels[] = {
	    new Panel(yellowMatrix, CGRect.Make(0, 0, .5f, 1), CGRect.Make(1f/6, 0, .5f, 1), 0, 0),
	    new Panel(blueMatrix, CGRect.Make(.5f, 0, .5f, 1), CGRect.Make(1f/3, 0, .5f, 1), 0, 0),
    };

    static Panel helenaPanels[] = {
	    new Panel(grayMatrix, CGRect.Make(0,  0, 1, 1f), CGRect.Make(0,  0, 1, 1f),    1, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(0.25f,0, .25f, 1f), CGRect.Make(0.25f,0,.25f, 1f),  1, PF_MATCH_TEXTURE | PF_MOVE_X),
    };

    /**
     * A gray full-view background plus five .3 by .2 tiles stacked at x .1, each sampling another
     * part of the texture; sharing a size and PF_GROUP, the tiles move sideways together when any
     * one is dragged.
     */
    static Panel maxPanels[] = {
	    new Panel(grayMatrix, CGRect.Make(0, 0, 1, 1), CGRect.Make(0, 0, 1, 1), 0, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(.1f, 0, .3f, .2f), CGRect.Make(0, 0, .3f, .2f), 1, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.1f, .2f, .3f, .2f),  CGRect.Make(.4f, .7f, .3f, .2f), 1, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.1f, .4f, .3f, .2f),  CGRect.Make(.6f, .3f, .3f, .2f), 1, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.1f, .6f, .3f, .2f),  CGRect.Make(.2f, .8f, .3f, .2f), 1, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.1f, .8f, .3f, .2f),  CGRect.Make(.1f, .2f, .3f, .2f), 1, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
    };

    static Panel rayPanels[] = {
	    new Panel(grayMatrix, CGRect.Make(0, 0, 1, 1), CGRect.Make(0, 0, 1, 1), 0, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(.6f, 0, .3f, .2f), CGRect.Make(0, 0, .3f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.6f, .2f, .3f, .2f),  CGRect.Make(.4f, .7f, .3f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.6f, .4f, .3f, .2f),  CGRect.Make(.6f, .3f, .3f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.6f, .6f, .3f, .2f),  CGRect.Make(.2f, .8f, .3f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
	    new Panel(Mat4f.Identity, CGRect.Make(.6f, .8f, .3f, .2f),  CGRect.Make(.1f, .2f, .3f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_X),
    };

    /**
     * Four tiles in a row at y .2 that move together vertically, each with a white frame.
     */
    static Panel gadelfPanels[] = {
	    new Panel(washedOutMatrix, CGRect.Make(0, 0, 1, 1), CGRect.Make(0, 0, 1, 1), 0, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(0, .2f, .25f, .2f), CGRect.Make(0, 0, .25f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_Y),
	    new Panel(Mat4f.Identity, CGRect.Make(.25f, .2f, .25f, .2f), CGRect.Make(.3f, .6f, .25f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_Y),
	    new Panel(Mat4f.Identity, CGRect.Make(.5f, .2f, .25f, .2f), CGRect.Make(.5f, .7f, .25f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_Y),
	    new Panel(Mat4f.Identity, CGRect.Make(.75f, .2f, .25f, .2f), CGRect.Make(.6f, .5f, .25f, .2f), 2, PF_GROUP | PF_RANDOM_TEXTURE | PF_MOVE_Y),
    };

    /**
     * A small framed inset showing the whole texture, movable on both axes over the full-view
     * picture.
     */
    static Panel picInPicPanels[] = {
	    new Panel(Mat4f.Identity, CGRect.Make(0, 0, 1, 1), CGRect.Make(0, 0, 1, 1), 0, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(.7f, .1f, .2f, .2f),  CGRect.Make(0, 0, 1, 1), 1, PF_MOVE_X | PF_MOVE_Y),
    };

    static Panel paxPanels[] = {
	    new Panel(washedOutMatrix, CGRect.Make(0, 0, 1, 1), CGRect.Make(0, 0, 1, 1), 0, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(.2f/1.4f, .1f, .2f, .2f), CGRect.Make(.3f, .6f, .2f, .2f), 2, PF_RANDOM_TEXTURE | PF_MOVE_X | PF_MOVE_Y),
	    new Panel(Mat4f.Identity, CGRect.Make(.2f, .7f, .2f, .2f),  CGRect.Make(.5f, .2f, .2f, .2f), 2, PF_RANDOM_TEXTURE | PF_MOVE_X | PF_MOVE_Y),
	    new Panel(Mat4f.Identity, CGRect.Make(.5f, .5f, .2f, .2f),  CGRect.Make(.7f, .6f, .2f, .2f), 2, PF_RANDOM_TEXTURE | PF_MOVE_X | PF_MOVE_Y),
    };

    /**
     * Each cell shows the whole texture, with the two gray cells on one diagonal.
     */
    static Panel fourPanels[] = {
	    new Panel(Mat4f.Identity, CGRect.Make(0, 0, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(grayMatrix, CGRect.Make(.5f, 0, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(grayMatrix, CGRect.Make(0, .5f, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(Mat4f.Identity, CGRect.Make(.5f, .5f, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
    };

    static Panel ninePanels[] = {
	    new Panel(colorMatrices[1], CGRect.Make(0, 0, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(colorMatrices[6], CGRect.Make(1f/3, 0, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(colorMatrices[7], CGRect.Make(2f/3, 0, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(redMatrix, CGRect.Make(0, 1f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(colorMatrices[2], CGRect.Make(1f/3, 1f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(yellowMatrix, CGRect.Make(2f/3, 1f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(colorMatrices[8], CGRect.Make(0, 2f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(colorMatrices[5], CGRect.Make(1f/3, 2f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	    new Panel(blueMatrix, CGRect.Make(2f/3, 2f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
    };

    /**
     * Pairs a layout with the number of panels that draw and tapAtPoint walk; every entry below
     * passes the array's full length.
     */
    static class PanelInfo {

	Panel panels[];
	int count;

	PanelInfo(Panel jpanels[], int jcount) {
	    panels = jpanels;
	    count = jcount;
	}
    };

    /**
     * Entry position is the index given to the constructor, so effect 0 shows panels2 and effect 1
     * panels1.
     */
    static PanelInfo panelInfo1[] = {
	    new PanelInfo(panels2, panels2.length),
	    new PanelInfo(panels1, panels1.length),
	    new PanelInfo(ashleyPanels, ashleyPanels.length),
	    new PanelInfo(helenaPanels, helenaPanels.length),
	    new PanelInfo(maxPanels, maxPanels.length),
	    new PanelInfo(rayPanels, rayPanels.length),
	    new PanelInfo(gadelfPanels, gadelfPanels.length),
	    new PanelInfo(piperPanels, piperPanels.length),
	    new PanelInfo(paxPanels, paxPanels.length),
	    new PanelInfo(fourPanels, fourPanels.length),
	    new PanelInfo(picInPicPanels, picInPicPanels.length),
	    new PanelInfo(ninePanels, ninePanels.length),
    };

    /**
     * Indices 0 to 11 match the twelve entries of panelInfo1; an index must stay below that
     * length.
     */
    public static StandardEffect[] multiEffectList() {
	return new StandardEffect[] {
	  new ArtyPanelsEffect(0),
	  new ArtyPanelsEffect(1),
	  new ArtyPanelsEffect(2),
	  new ArtyPanelsEffect(3),
	  new ArtyPanelsEffect(4),
	  new ArtyPanelsEffect(5),
	  new ArtyPanelsEffect(6),
	  new ArtyPanelsEffect(7),
	  new ArtyPanelsEffect(8),
	  new ArtyPanelsEffect(9),
	  new ArtyPanelsEffect(10),
	  new ArtyPanelsEffect(11),
	};
    }

    public static void multiEffectSetupWithParent(MultiEffect e) { e.allChildrenGetTouches = false; }

    int index;
    /**
     * Index of the panel under the current touch, or -1 for none, in which case drags and drag
     * ends do nothing.
     */
    int dragPanel;
    /**
     * View coordinates, in -maxX..maxX and -maxY..maxY; dragToPoint measures each step from it.
     */
    CGPoint lastPoint;
    /**
     * True once any single drag step exceeds .005 in unit distance; dragDone treats a touch that
     * stays false as a tap.
     */
    boolean moved;
    float[][] matrixPointers;
    int matrixCount;
    PanelInfo[] panelInfo;

    ArtyPanelsEffect(int i) {
	index = i;
	dragPanel = -1;
	lastPoint = CGPoint.Zero();
	matrixPointers = matrixPointers1;
	// Must equal the length of matrixPointers1, as the cycle wraps modulo this count.
	matrixCount = 15;
	panelInfo = panelInfo1;
    }

    @Override
    void createShader() {
	// This shader takes the colorMatrix uniform that draw sets per panel.
	shader = Shader.getSwapColorsShader();
    }

    @Override
    void dragDone(float x, float y) {
	if (dragPanel < 0)
	    return;
	if (!moved) {
	    // a tap without movement cycles the panel's color matrix
	    Panel p = panelInfo[index].panels[dragPanel];
	    // A search by reference; if the matrix is not in the list, matrixNum reaches matrixCount
	    // and the matrix stays. Example: Mat4f.Identity sits at 14, so a tap moves it to (14+1)%15
	    // = 0.
	    int matrixNum = 0;
	    while (matrixNum != matrixCount && p.matrix != matrixPointers[matrixNum])
		matrixNum++;
	    if (matrixNum < matrixCount)
		p.matrix = matrixPointers[(matrixNum+1)%matrixCount];
	    if ((p.flags & PF_RANDOM_TEXTURE) != 0) {
		// Scales the random value by the room left after the size; with width .3, x becomes
		// randomFloat() times .7.
		p.trect.origin.x = randomFloat()*(1-p.trect.size.width);
		p.trect.origin.y = randomFloat()*(1-p.trect.size.height);
	    }
	}
	// Further drags do nothing until the next tapAtPoint picks a panel.
	dragPanel = -1;
    }

    @Override
    void dragToPoint(CGPoint p) {
	if (dragPanel < 0)
	    return;

	// Turns the view-space step into unit-square distance; with maxX 1, a step of .2 becomes .1.
	float xd = (p.x-lastPoint.x)/(maxX*2);
	float yd = (p.y-lastPoint.y)/(maxY*2);
	if (Math.hypot(xd, yd) > .005)
	    moved = true;
	// Each step is measured from the previous point, not from the tap, so moved is set only when
	// one step alone passes the threshold.
	lastPoint = p;
	Panel[] panels = panelInfo[index].panels;
	Panel p1 = panels[dragPanel];
	// Moves every panel whose size equals the dragged one's, itself included; in maxPanels only
	// the five .3 by .2 tiles match, not the 1 by 1 background. movePanel clamps each one on its
	// own.
	if ((p1.flags & PF_GROUP) != 0) {
	    for (int i = 0; i != panelInfo[index].count; i++)
		if (CGSize.EqualToSize(p1.vrect.size, panels[i].vrect.size))
		    movePanel(panels[i], xd, yd);
	} else
	    movePanel(p1, xd, yd);
    }

    @Override
    void draw() {
	// Binds the effect shader's attributes before the loop; the border branch switches shaders and
	// restores them with loadAttribs.
	loadAttribs();
	Shader colorShader = Shader.plainColorShader();
	PanelInfo pinfo = panelInfo[index];
	Panel[] panels = pinfo.panels;
	int count = pinfo.count;
	// Panels draw in array order, so later ones cover earlier ones; tapAtPoint searches in reverse
	// to pick the one on top.
	for (int i = 0; i != count; i++) {
	    Panel p = panels[i];
	    float coord[] = new float[8];
	    float tcoord[] = new float[8];

	    // Maps unit coordinates onto -maxX..maxX; with maxX 1, a minX of .25 gives -1+2*.25 = -.5.
	    // Vertices go (minX,minY), (maxX,minY), (minX,maxY), (maxX,maxY), which the triangle strip
	    // turns into two triangles covering the rectangle.
	    coord[0] = coord[4] = -maxX+maxX*2*CGRect.GetMinX(p.vrect);
	    coord[1] = coord[3] = -maxY+maxY*2*CGRect.GetMinY(p.vrect);
	    coord[2] = coord[6] = -maxX+maxX*2*CGRect.GetMaxX(p.vrect);
	    coord[5] = coord[7] = -maxY+maxY*2*CGRect.GetMaxY(p.vrect);
	    // Texture coordinates use the unit rectangle directly, in the same vertex order.
	    tcoord[0] = tcoord[4] = CGRect.GetMinX(p.trect);
	    tcoord[1] = tcoord[3] = CGRect.GetMinY(p.trect);
	    tcoord[2] = tcoord[6] = CGRect.GetMaxX(p.trect);
	    tcoord[5] = tcoord[7] = CGRect.GetMaxY(p.trect);

	    // Drawn before the panel, a rectangle .01 larger on each side remains visible as a frame
	    // once the panel covers its middle.
	    if (p.border != 0) {
		float coord2[] = new float[8];
		loadAttribsForShader(colorShader);
		coord2[0] = coord2[4] = coord[0]-.01f;
		coord2[1] = coord2[3] = coord[1]-.01f;
		coord2[2] = coord2[6] = coord[2]+.01f;
		coord2[5] = coord2[7] = coord[5]+.01f;
		int c = colorShader.attributeWithName("color");
		// With the color array disabled, the constant from glVertexAttrib3f applies to all four
		// vertices.
		pfDisableVertexAttribArray(c);
		float cm = p.border-1;
		GLES20.glVertexAttrib3f(c, cm, cm, cm);
		// The frame needs no texture coordinates.
		loadPositionAndTcoord(coord2, null);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Restores the effect shader's attributes so the panel itself is drawn with them.
		loadAttribs();
	    }

	    // Transpose is false, so GL reads the 16 floats column by column.
	    GLES20.glUniformMatrix4fv(shader.uniformWithName("colorMatrix"), 1,
		false, p.matrix, 0);

	    loadPositionAndTcoord(coord, tcoord);
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
    }

    /**
     * Zeroes the step on any axis the flags do not allow and returns if nothing is left; otherwise
     * clamps the origin to 0..1-size so the rectangle stays inside the unit square. Example: width
     * .3 at x .1 with xd .7 gives .8, clamped to .7.
     */
    void movePanel(Panel p, float xd, float yd) {
	if ((p.flags & PF_MOVE_X) == 0)
	    xd = 0;
	if ((p.flags & PF_MOVE_Y) == 0)
	    yd = 0;
	if (xd == 0 && yd == 0)
	    return;
	float x, y;
	x = p.vrect.origin.x;
	y = p.vrect.origin.y;
	x = Math.min(Math.max(x+xd, 0), 1-p.vrect.size.width);
	y = Math.min(Math.max(y+yd, 0), 1-p.vrect.size.height);
	p.vrect.origin.x = x;
	p.vrect.origin.y = y;
	// Makes trect the same CGRect object as vrect, so every later move also shifts the sampled
	// area and the panel keeps showing the texture under it.
	if ((p.flags & PF_MATCH_TEXTURE) != 0)
	    p.trect = p.vrect;
    }

    @Override
    void tapAtPoint(CGPoint p) {
	PanelInfo pinfo = panelInfo[index];
	Panel[] panels = pinfo.panels;
	int count = pinfo.count;
	// Resets the drag state on every touch, so a touch outside all panels leaves dragPanel at -1.
	dragPanel = -1;
	moved = false;
	// Searches from the last panel, which draw paints on top.
	for (int i = count-1; i >= 0; i--) {
	    Panel p1 = panels[i];
	    // Inverse of the mapping in draw, taking view coordinates back to 0..1; with maxX 1, x 0
	    // becomes .5.
	    CGPoint point = CGPoint.Make((p.x+maxX)/(maxX*2), (p.y+maxY)/(maxY*2));
	    if (CGRect.ContainsPoint(p1.vrect, point)) {
		dragPanel = i;
		break;
	    }
	}
	// Kept in view coordinates as the first reference for dragToPoint's step.
	lastPoint = p;
    }

}
