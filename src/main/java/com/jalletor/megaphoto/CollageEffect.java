/*
 * Cuts the picture into a 6×6 grid of slightly scattered tiles that the user can tap and drag.
 * tapAtPoint picks the tile under the finger and moves it to the end of the list. dragToPoint
 * shifts that tile by each move's change. draw paints the list in order, so later tiles cover
 * earlier ones.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class CollageEffect extends PlainEffect {

    /**
     * trect is the tile's texture area in 0..1; prect is where it sits on screen, roughly within
     * -1..1.
     */
    static class CollageTile {
	int slotIndex;
	CGRect trect, prect;
    }
    ArrayList<CollageTile> tiles;

    CollageTile dragTile;
    CGPoint tapPoint;

    @Override
    String directions() {
	return NSLocalizedString("Tap and drag to move tiles.", R.string.tap_and_drag_to_move_tiles_);
    }

    @Override
    void dragToPoint(CGPoint p) {
	if (dragTile == null)
	    return;
	float dx = p.x-tapPoint.x;
	float dy = p.y-tapPoint.y;
	// Storing the new point means the next call moves the tile only by the further change, not the
	// whole distance since the tap.
	tapPoint = p;
	CGPoint o = dragTile.prect.origin;
	o.x += dx;
	o.y += dy;
	dragTile.prect.origin = o;
    }

    @Override
    void draw() {
	loadAttribs();
	int len = 8;
	float a[] = new float[len];
	float b[] = new float[len];
	synchronized(tiles) {
	    for (CollageTile tile : tiles) {
		int i = 0;
		// draw the textured rect.
		a[i++] = CGRect.GetMinX(tile.prect);
		a[i++] = CGRect.GetMinY(tile.prect);
		a[i++] = CGRect.GetMaxX(tile.prect);
		a[i++] = CGRect.GetMinY(tile.prect);
		a[i++] = CGRect.GetMinX(tile.prect);
		a[i++] = CGRect.GetMaxY(tile.prect);
		a[i++] = CGRect.GetMaxX(tile.prect);
		a[i++] = CGRect.GetMaxY(tile.prect);
		i = 0;
		b[i++] = CGRect.GetMinX(tile.trect);
		b[i++] = CGRect.GetMinY(tile.trect);
		b[i++] = CGRect.GetMaxX(tile.trect);
		b[i++] = CGRect.GetMinY(tile.trect);
		b[i++] = CGRect.GetMinX(tile.trect);
		b[i++] = CGRect.GetMaxY(tile.trect);
		b[i++] = CGRect.GetMaxX(tile.trect);
		b[i++] = CGRect.GetMaxY(tile.trect);
		loadPositionAndTcoord(a, b);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	    }
	}
    }

    @Override
    void loadMvpMatrix() {
	maxX = maxY = 1;
	super.loadMvpMatrix();
    }

    @Override
    void setup() {
	super.setup();
	int grid = 6;
	tiles = new ArrayList<CollageTile>();
	for (int i = 0; i != grid*grid; i++) {
	    float tx = (i%grid)/(float) grid;
	    float ty = (i/grid)/(float) grid;
	    // For i = 7, tx = ty = 1/6, so the tile is placed near -2/3 on each axis, plus a jitter of
	    // randomFloat()*.2-.1.
	    float px = 2*tx - 1 + randomFloat()*.2f-.1f;
	    float py = 2*ty - 1 + randomFloat()*.2f-.1f;
	    CGRect pr = CGRect.Make(px, py, 2f/grid, 2f/grid);
	    CollageTile tile = new CollageTile();
	    // remember each position, so if we tap a tile, we can slide it around.
	    tile.trect = CGRect.Make(tx, ty, 1f/grid, 1f/grid);
	    tile.prect = pr;
	    tiles.add(tile);
	}
    }

    @Override
    void tapAtPoint(CGPoint p) {
	tapPoint = p;
	dragTile = null;

	synchronized(tiles) {
	    // if you tapped on a tile, move it to end of list and remember
	    // tap point for dragging.
	    for (CollageTile ct : tiles)
		if (CGRect.ContainsPoint(ct.prect, tapPoint))
		    dragTile = ct;
	    if (dragTile != null) {
		tiles.remove(dragTile);
		tiles.add(dragTile);
	    }
	}
    }
}
