/*
 * Runs a sliding-tile puzzle over the camera image on a width-by-width grid with one empty slot,
 * and each tile draws its own piece of the texture. setup lays out the slots and tiles and turns
 * shuffling on. While shuffling is on, each draw starts a new random move once the previous
 * animation has ended. A tap stops shuffling and picks a tile beside the empty slot. dragToPoint
 * then slides the tile along one axis, and dragDone lets doTileAnimation snap it to one end of its
 * range, swapping it into the empty slot if it lands there. The draw-time updates and the touch
 * methods change tile state under the same lock.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class FifteenEffect extends PlainEffect {
    FifteenEffect(int w) {
        width = w;
    }

    int width;

    static public StandardEffect[] multiEffectList() {
        return new StandardEffect[] {
            new FifteenEffect(4),
            new FifteenEffect(5),
            new FifteenEffect(6)
        };
    }

    public static boolean multiEffectsProOnly() {
        return true;
    }

    public static void multiEffectSetupWithParent(MultiEffect parent) {
        parent.hideWhenTapped = true;
    }

    boolean needInterFrames() {
        return true;
    }

    /**
     * prect is the tile's on-screen rectangle in -1..1 space and moves with drags. trect is its
     * fixed source region of the texture in 0..1. slotIndex is the slot the tile currently fills.
     */
    class FifteenTile {
        public CGRect prect, trect;
        public int slotIndex;
    }

    public class FifteenSlot {
        public CGPoint origin;
        public FifteenTile tile;
    }

    FifteenTile dragTile;
    FifteenTile[] tiles;
    FifteenSlot[] slots;
    CGPoint tapPoint;
    /**
     * Slots are numbered row by row, so slot i sits in column i % width and row i / width.
     */
    int emptySlot;
    int slotCount;
    /**
     * dragMin and dragMax bound the moving tile's coordinate on the active axis; one end is its
     * own slot and the other is the empty slot. shuffleDir is +1 or -1 for automatic moves.
     */
    float dragMax, dragMin, shuffleDir;
    boolean dragHorizontal;
    boolean shuffling;
    boolean animatingTile;
    FifteenTile lastTileShuffled;

    /**
     * Steps the tile by dt*2 per call. While shuffling it moves in shuffleDir; otherwise it moves
     * toward the nearer end, so a tile below the midpoint goes to dragMin. A forced step of 10
     * exceeds the board's 2-unit span, so the tile reaches an end at once.
     */
    void doTileAnimation(boolean force) {
        if (!animatingTile)
            return;
        float min = dragMin;
        float max = dragMax;
        float pivot = (min+max)*.5f;
        CGPoint pt = dragTile.prect.origin;
        float p = (dragHorizontal ? pt.x : pt.y);
        float delta = (shuffling ? shuffleDir : p-pivot);
        float da = dt*2;
        if (force)
            da = 10;
        if (delta < 0)
            p -= da;
        else
            p += da;
        // Clamping puts p exactly on dragMin or dragMax, both taken from slot origins, so the
        // exact point comparison below can match.
        if (p < min) {
            p = min;
            animatingTile = false;
        }
        if (p > max) {
            p = max;
            animatingTile = false;
        }
        if (dragHorizontal)
            pt.x = p;
        else
            pt.y = p;
        // Only a tile that stops on the empty slot swaps with it, and its old slot becomes empty.
        // A tile that stops back at its own slot leaves the board unchanged.
        if (animatingTile == false && CGPoint.EqualToPoint(pt, slots[emptySlot].origin)) {
            int emptyIx = emptySlot;
            emptySlot = dragTile.slotIndex;
            dragTile.slotIndex = emptyIx;
            slots[emptySlot].tile = null;
            slots[emptyIx].tile = dragTile;
        }
    }

    /**
     * Waits until the current move finishes, so only one tile moves at a time.
     */
    void doShuffle() {
        if (animatingTile)
            return;
        int ix = 0;
        // Retries until the neighbour exists, stays in the empty slot's row for horizontal moves,
        // and is not the tile moved last, so a shuffle never simply undoes the previous step.
        // Example: with width 4 and empty slot 3, +1 gives 4, which is on row 1 rather than row 0,
        // and -width gives -1; both are rejected.
        while (true) {
            int r = StandardEffect.random();
            switch (r % 4) {
                case 0: ix = emptySlot - 1; dragHorizontal = true; break;
                case 1: ix = emptySlot + 1; dragHorizontal = true; break;
                case 2: ix = emptySlot - width; dragHorizontal = false; break;
                case 3: ix = emptySlot + width; dragHorizontal = false; break;
            }
            if (dragHorizontal && ix/width != emptySlot/width)
                continue;
            if (ix < 0 || ix >= slotCount)
                continue;
            if (slots[ix].tile == lastTileShuffled)
                continue;
            break;
        }
        dragTile = slots[ix].tile;
        lastTileShuffled = dragTile;
        CGPoint pt = slots[emptySlot].origin;
        float p = (dragHorizontal ? pt.x : pt.y);
        dragMin = dragMax = p;
        pt = dragTile.prect.origin;
        float op = (dragHorizontal ? pt.x : pt.y);
        dragMin = Math.min(op, dragMin);
        dragMax = Math.max(op, dragMax);
        // The tile starts at the end away from the empty slot, so it moves in the + direction if
        // it sits at dragMin and in the - direction otherwise.
        shuffleDir = (op == dragMin ? 1 : -1);
        animatingTile = true;
    }

    void draw() {
        synchronized(this) {
            if (animatingTile)
                doTileAnimation(false);
            if (shuffling)
                doShuffle();
        }
        loadAttribs();
        // Each tile becomes a four-vertex triangle strip. The corner order min-min, max-min,
        // min-max, max-max forms two triangles that cover the rectangle, with texture corners in
        // the same order.
        for (int i = 0; i != slotCount-1; i++) {
            FifteenTile tile = tiles[i];
            loadPositionAndTcoord(
                    new float[]{
                            CGRect.GetMinX(tile.prect),
                            CGRect.GetMinY(tile.prect),
                            CGRect.GetMaxX(tile.prect),
                            CGRect.GetMinY(tile.prect),
                            CGRect.GetMinX(tile.prect),
                            CGRect.GetMaxY(tile.prect),
                            CGRect.GetMaxX(tile.prect),
                            CGRect.GetMaxY(tile.prect)
                    },
                    new float[] {
                            CGRect.GetMinX(tile.trect),
                            CGRect.GetMinY(tile.trect),
                            CGRect.GetMaxX(tile.trect),
                            CGRect.GetMinY(tile.trect),
                            CGRect.GetMinX(tile.trect),
                            CGRect.GetMaxY(tile.trect),
                            CGRect.GetMaxX(tile.trect),
                            CGRect.GetMaxY(tile.trect)
                    });
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }

    void returnToMenu() {
        // The next draw starts a new shuffle move once any running animation ends.
        shuffling = true;
        return;
    }

    void loadMvpMatrix() {
        maxY = maxX = 1;
        super.loadMvpMatrix();
    }

    /**
     * Moves the tile by the finger's change along the drag axis since the last point, clamped to
     * the drag range. Storing the new point makes each call incremental.
     */
    void dragToPoint(CGPoint tapPoint) {
        synchronized(this) {
            if (dragTile == null)
                return;
            float ax, bx;
            if (dragHorizontal) {
                ax = tapPoint.x;
                bx = this.tapPoint.x;
            } else {
                ax = tapPoint.y;
                bx = this.tapPoint.y;
            }
            float delta = ax-bx;
            this.tapPoint = tapPoint;
            CGPoint origin = dragTile.prect.origin;
            float p = (dragHorizontal ? origin.x : origin.y);
            p += delta;
            p = Math.max(p, dragMin);
            p = Math.min(p, dragMax);
            if (dragHorizontal)
                dragTile.prect.origin.x = p;
            else
                dragTile.prect.origin.y = p;
        }
    }

    void dragDone(float vx, float vy) {
        synchronized(this) {
            if (dragTile == null)
                return;
            // Later draws then call doTileAnimation, which settles the tile at whichever end of
            // its range is nearer.
            animatingTile = true;
        }
    }

    @Override
    void setup() {
        super.setup();

        tapPoint = new CGPoint(0, 0);

        slotCount = width*width;
        tiles = new FifteenTile[slotCount-1];
        slots = new FifteenSlot[slotCount];

        for (int i = 0; i != slotCount-1; i++)
            tiles[i] = new FifteenTile();
        for (int i = 0; i != slotCount; i++)
            slots[i] = new FifteenSlot();
        // The empty slot starts at the end of row 0, and tiles fill every other slot in order.
        emptySlot = width-1;

        {
        for (int i = 0, ti = 0; i != slotCount; i++) {
            int xi = i % width;
            int yi = i / width;
            float x = xi/(float) width;
            float y = yi/(float) width;

            // Slot i covers a square of side 2/width starting at (x*2-1, y*2-1) before the inset,
            // so the grid spans -1..1. Example: with width 4 and i = 5, xi = yi = 1, giving origin
            // (-0.5, -0.5), size 0.5 and texture rect (0.25, 0.25, 0.25, 0.25). The inset leaves
            // gaps between tiles.
            CGRect prect = CGRect.Inset(CGRect.Make(x*2-1, y*2-1, 2.f/width, 2.f/width), .01f, .01f);
            if (i != emptySlot) {
                FifteenTile t = tiles[ti];
                t.trect = CGRect.Make(x, y, 1.f/width, 1.f/width);
                t.prect = prect;
                t.slotIndex = i;
                slots[i].tile = t;
                ti++;
            }
            slots[i].origin = prect.origin.copy();
        }
        }

        shuffling = true;
    }

    /**
     * A tap first finishes any running move instantly and stops shuffling until returnToMenu; it
     * then looks for the tile under the point.
     */
    void tapAtPoint(CGPoint tapPoint) {
        synchronized(this) {
            if (scene != null)
                scene.disableUI();
            if (animatingTile) {
                doTileAnimation(true);
                shuffling = false;
            }
            this.tapPoint = tapPoint;
            dragTile = null;
            for (int i = 0; i != slotCount-1; i++) {
                if (CGRect.ContainsPoint(tiles[i].prect, this.tapPoint))
                    dragTile = tiles[i];
            }
            if (dragTile == null)
                return;
            int i = dragTile.slotIndex;
            // Only tiles touching the empty slot can move. A left or right neighbour in the same
            // row gives a horizontal drag, and a tile directly above or below gives a vertical
            // one; any other tile is released.
            if ((i == emptySlot-1 || i == emptySlot+1) && i/width == emptySlot/width)
                dragHorizontal = true;
            else if (i == emptySlot-width || i == emptySlot+width)
                dragHorizontal = false;
            else {
                dragTile = null;
                return;
            }
            // The drag range runs from the empty slot's coordinate to the tile's current
            // coordinate on the chosen axis.
            CGPoint pt = slots[emptySlot].origin;
            float p = (dragHorizontal ? pt.x : pt.y);
            dragMin = dragMax = p;
            pt = dragTile.prect.origin;
            p = (dragHorizontal ? pt.x : pt.y);
            dragMin = Math.min(p, dragMin);
            dragMax = Math.max(p, dragMax);
        }
    }
}
