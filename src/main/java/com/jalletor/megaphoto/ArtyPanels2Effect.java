/*
 * Supplies a second set of panel layouts to ArtyPanelsEffect: a 3×3 grid, a 2×2 grid and three
 * vertical strips, each panel tinted by a row of a shared table of colour matrices. The static
 * layouts are built from rows of colorMatrices2 when the class loads, and the constructor fills
 * those rows and installs panelInfo2 and matrixPointers on the instance. multiEffectList makes one
 * effect for each of levels 0, 1 and 2, matching the three entries of panelInfo2.
 */
package com.jalletor.megaphoto;

public class ArtyPanels2Effect extends ArtyPanelsEffect {

	/**
	 * Ten 4×4 matrices held flat in 16 floats, static and shared by every instance; they start at
	 * zero and each construction rewrites the same values into them.
	 */
	static float [][] colorMatrices2 = new float[10][16];
	/**
	 * The first rect of each panel tiles the unit square in thirds, row by row; every panel passes
	 * the full unit square as its second rect.
	 */
	static Panel[] ninePanels =  {
        new Panel(colorMatrices2[0], CGRect.Make(0, 0, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[1], CGRect.Make(1f/3, 0, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[2], CGRect.Make(2f/3, 0, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[3], CGRect.Make(0, 1f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[4], CGRect.Make(1f/3, 1f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[5], CGRect.Make(2f/3, 1f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[6], CGRect.Make(0, 2f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[7], CGRect.Make(1f/3, 2f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[8], CGRect.Make(2f/3, 2f/3, 1f/3, 1f/3), CGRect.Make(0, 0, 1, 1), 1, 0),
	};


	/**
	 * Quarters of the unit square; they reuse the first four matrices, so they share tints with
	 * the top row and first panel of the second row of the nine-grid.
	 */
	static Panel[] fourPanels =  {
        new Panel(colorMatrices2[0], CGRect.Make(0, 0, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[1], CGRect.Make(.5f, 0, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[2], CGRect.Make(0, .5f, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
        new Panel(colorMatrices2[3], CGRect.Make(.5f, .5f, .5f, .5f), CGRect.Make(0, 0, 1, 1), 1, 0),
	};	

	/**
	 * Full-height thirds; their second rects are windows one third wide starting at 1/6, 1/3 and
	 * 1/2, so neighbours overlap by 1/6 and the middle window is centred. These pass 0 where the
	 * grids pass 1.
	 */
	static Panel[] piperPanels =  {
        new Panel(colorMatrices2[0], CGRect.Make(0, 0, 1f/3, 1), CGRect.Make(1f/6, 0, 1f/3, 1), 0, 0),
        new Panel(colorMatrices2[1], CGRect.Make(1f/3, 0, 1f/3, 1), CGRect.Make(1f/3, 0, 1f/3, 1), 0, 0),
        new Panel(colorMatrices2[2], CGRect.Make(2f/3, 0, 1f/3, 1), CGRect.Make(.5f, 0, 1f/3, 1), 0, 0),
	};	

	
	static ArtyPanelsEffect.PanelInfo[] panelInfo2 = {
        new ArtyPanelsEffect.PanelInfo(ninePanels, 9),
        new ArtyPanelsEffect.PanelInfo(fourPanels, 4),
        new ArtyPanelsEffect.PanelInfo(piperPanels, 3)
	};
	
	/**
	 * The level goes to the superclass first; panelInfo is replaced with this class's layouts only
	 * after super returns.
	 */
	ArtyPanels2Effect(int level) {
		super(level);
		dragPanel = -1;
		panelInfo = panelInfo2;
		float[] white = {1,1,1};
		float[] red = { 1, 0, 0 };
		float[] green = { 0, .5f, 0};
		float[] blue = { 0, 0, 1 };
		float[] black = { 0, 0, 0 };
		float[] magenta = { 1, 0, 1};
		float[] orange = { 1, .64705884f, 0};
		float[] purple = { .5f, 0, .5f};
		float[] gold = { .5f, .5f, 0};
		float[] cyan = { 0, .7f, .7f};
		float[] teal = { 0, .5f, .5f};

		// Index i here matches the panel built with colorMatrices2[i], so the nine-grid's top row
		// reads blue, red, green, each colour paired with white.
		SingleColorEffect.loadColorForMatrix(colorMatrices2[0], blue, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[1], red, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[2], green, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[3], black, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[4], magenta, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[5], orange, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[6], purple, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[7], gold, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[8], cyan, white);
		SingleColorEffect.loadColorForMatrix(colorMatrices2[9], teal, white);

		// Ten tint matrices followed by the identity; matrixCount must equal this array's length,
		// 11.
		matrixPointers = new float[][] {
				colorMatrices2[0],
				colorMatrices2[1],
				colorMatrices2[2],
				colorMatrices2[3],
				colorMatrices2[4],
				colorMatrices2[5],
				colorMatrices2[6],
				colorMatrices2[7],
                colorMatrices2[8],
                colorMatrices2[9],
				Mat4f.Identity,
		};

        matrixCount = 11;
	}

	
	public static StandardEffect [] multiEffectList() {
		StandardEffect [] list = { new ArtyPanels2Effect(0), new ArtyPanels2Effect(1), new ArtyPanels2Effect(2) };
        return list;
    }
}
