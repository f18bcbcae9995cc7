/*
 * Renders a circular sliding puzzle: the picture's disc is cut into three rings of four quarter
 * sectors, giving twelve slots that hold eleven tiles and one gap. setup builds each slot's
 * geometry and puts every tile in its home slot, and draw shades each tile as an arc strip placed
 * by its pslice while sampling the picture through its fixed tslice. A tap either slides a tile
 * radially into the neighbouring gap through moveTile or starts dragging that tile's ring;
 * dragToPoint accumulates the ring's offset and dragDone snaps it to whole quarter turns through
 * moveCircle. Each move sets an animation flag that draw advances every frame, and auto-shuffle
 * only issues a new move once both flags are clear.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

public class RadialFifteenEffect extends PlainEffect {
    /**
     * Ring index, 0 innermost, whose offset is being dragged or eased back; it indexes
     * circleOffsets and picks the ring in moveCircle.
     */
    int dragCircle;
    boolean draggingCircle; // Set when a circle is being dragged
    float dragAngle; // The angle tracking the drag's motion
    boolean animatingCircle; // If a circle is snapping back into place
    /**
     * Radians added to every tile of a ring at draw time; nonzero only while dragging or while
     * draw eases a snapped ring back to zero.
     */
    float[] circleOffsets = new float[3]; // Rotation offset of each ring

    Shader clearShader; // Used to clear the ring area behind the tiles
    float innerRadius; // Sizes & speeds
    float radiusStep;
    float margin;

    /**
     * Wraps by whole turns into [0, 2π), so -π/2 becomes 3π/2; setup and addAngle keep every slice
     * bound in this range.
     */
    static float stdangle(float angle) {
        while (angle < 0) {
            angle += 2 * (float) Math.PI;
        }
        while (angle >= 2 * (float) Math.PI) {
            angle -= 2 * (float) Math.PI;
        }
        return angle;
    }

    /**
     * Linear blend where progress 0 gives from and 1 gives to; progress 0.25 from 0 to 4 gives 1.
     */
    static float interp(float progress, float from, float to) {
        return progress * to + (1 - progress) * from;
    }

    /**
     * Sizes the vertex buffers in draw at 4 floats per step for DRAWCOUNTTH + 1 steps, which must
     * cover the largest circleSteps (100) and sliceSteps (25).
     */
    final int DRAWCOUNTTH = 100;
    static class RadialSlice { // Describes a geometry for a slot, tile or both
        /**
         * The ang1 bounds belong to the inner radius r1 and the ang2 bounds to the outer radius
         * r2; they differ because setup insets each by margin divided by that radius.
         */
        float r1, r2, ang1start, ang2start, ang1end, ang2end;
        int ri, ti; // Address of the slice as slot {ring index, tile index}

        /**
         * Rotates the slice by ang radians and re-wraps each bound into [0, 2π); ri and ti are
         * left for the caller to update.
         */
        void addAngle(float ang) {
            ang1start = stdangle(ang1start + ang);
            ang1end = stdangle(ang1end + ang);
            ang2start = stdangle(ang2start + ang);
            ang2end = stdangle(ang2end + ang);
        }

        /**
         * Field-by-field copy, used so that in-place edits by addAngle or interpSlice on one slice
         * do not move another.
         */
        RadialSlice copy() {
            RadialSlice ret = new RadialSlice();
            ret.r1 = r1;
            ret.r2 = r2;
            ret.ang1start = ang1start;
            ret.ang2start = ang2start;
            ret.ang1end = ang1end;
            ret.ang2end = ang2end;
            ret.ri = ri;
            ret.ti = ti;
            return ret;
        }

        /**
         * Blends angles and radii between a and b but leaves ri and ti alone, so during a slide
         * the tile already carries the address that moveTile gave it.
         */
        void interpSlice(float progress, RadialSlice a, RadialSlice b) {
            ang1start = interp(progress, a.ang1start, b.ang1start);
            ang1end = interp(progress, a.ang1end, b.ang1end);
            ang2start = interp(progress, a.ang2start, b.ang2start);
            ang2end = interp(progress, a.ang2end, b.ang2end);
            r1 = interp(progress, a.r1, b.r1);
            r2 = interp(progress, a.r2, b.r2);
        }
    }

    /**
     * Twelve slots and eleven tiles; the tap, drag and rotation code divide by π/2, so COUNTTH is
     * tied to quarter sectors.
     */
    final int COUNTR = 3; // Radial and theta partitioning, one more is empty
    final int COUNTTH = 4;
    final int TILE_COUNT = COUNTR * COUNTTH - 1;

    /**
     * A fixed board position; its pslice turns with its ring, changing ti and the angles, while ri
     * stays the same.
     */
    static class RadialSlot {
        RadialSlice pslice; // The geometry of this slot
        RadialTile tile; // The tile inside this slot, null for empty slot
    }

    RadialSlot[] slots = new RadialSlot[COUNTR * COUNTTH]; // Contains all the slots,
    // one of them is "empty"

    static class RadialTile { // A tile contains pretty much "usual" tile
        // graphics stuff but slice descriptor is a bit more
        // complicated
        RadialSlice tslice, pslice; // Texture and plain slices
        int slotIndex; // Where this tile is currently sitting

        RadialTile copy() {
            RadialTile ret = new RadialTile();
            ret.tslice = tslice.copy();
            ret.pslice = pslice.copy();
            ret.slotIndex = slotIndex;
            return ret;
        }
    }

    RadialTile[] tiles = new RadialTile[TILE_COUNT];
    // [ (COUNTR*COUNTTH-1) ] Contains all the tiles, and all of
    // them sit in some slots

    boolean animatingTile; // If some tile is animating
    RadialTile dragTile; // The tile that is currently animating
    int emptySlot; // Index of the Empty Slot, the last one at setup
    /**
     * After moveTile this is the slot the tile is sliding into, while emptySlot is the slot it has
     * just left.
     */
    int oldSlot; // The slot from which the moving tile was from
    float animationStart; // The time at animation start
    /**
     * shuffling makes draw issue random moves; autoMoveCircle flips on every shuffle so ring turns
     * and tile slides alternate.
     */
    boolean shuffling, autoMoveCircle;

    /**
     * Only allocates the containers; the geometry is filled in by setup.
     */
    public RadialFifteenEffect() {
        for (int i = 0; i != TILE_COUNT; i++) {
            tiles[i] = new RadialTile();
        }
        for (int i = 0; i != slots.length; i++) {
            slots[i] = new RadialSlot();
        }
    }

    @Override
    boolean needInterFrames() {
        return true;
    }

    // Here we init the shaders and fill in the slices' and slots' geometry
    @Override
    void setup() {
        super.setup();
        clearShader = Shader.plainColorShader();
        // Sizes are in the centred drawing space: rings span radii 0.1 to 1.0, each 0.3 wide, with
        // a 0.006 gap inside every edge.
        margin = 0.006f;
        innerRadius = 0.1f;
        radiusStep = 0.29999998f;

        // The last slot (ring 2, quarter 3) starts empty because the loop below gives a tile only
        // to indices below TILE_COUNT.
        emptySlot = TILE_COUNT;

        // Slot index is ri * COUNTTH + ti, so ring 1 quarter 2 is slot 6 and starts out holding
        // tile 6.
        int i = 0; // current slot index
        for (int ri = 0; ri != COUNTR; ri++) { // radius
            for (int ti = 0; ti != COUNTTH; ti++) { // theta
                RadialSlice slice = new RadialSlice();
                slice.r1 = innerRadius + ri * radiusStep + margin;
                slice.r2 = innerRadius + (ri + 1) * radiusStep - margin;
                // Dividing margin by the radius turns it into an angle, so the gap between sectors
                // has the same arc length on both edges; in ring 0 that is 0.006 / 0.106 ≈ 0.057
                // rad inside and 0.006 / 0.394 ≈ 0.015 rad outside.
                slice.ang1start = stdangle(2 * (float) Math.PI * ti / COUNTTH + margin / slice.r1);
                slice.ang2start = stdangle(2 * (float) Math.PI * ti / COUNTTH + margin / slice.r2);
                slice.ang1end = stdangle(2 * (float) Math.PI * (ti + 1) / COUNTTH - margin / slice.r1);
                slice.ang2end = stdangle(2 * (float) Math.PI * (ti + 1) / COUNTTH - margin / slice.r2);

                slice.ri = ri;
                slice.ti = ti;

                if (i != tiles.length) {
                    // This slice stays the tile's texture source for good; the copy in pslice is
                    // the one that moves.
                    tiles[i].tslice = slice;
                    tiles[i].pslice = slice.copy();
                    tiles[i].slotIndex = i;
                    slots[i].tile = tiles[i];
                }
                slots[i].pslice = slice.copy();

                i++;
            }
        }
        // The board starts solved and is scrambled by draw calling shuffle.
        shuffling = true;
    }

    /**
     * Commits a turn of ring dragCircle by direction quarter turns: its tiles and slots get their
     * angles and quarter index shifted, while the same angle is taken off circleOffsets so the
     * ring does not jump on screen, and draw then eases the leftover to zero.
     */
    void moveCircle(int direction) {
        float ang = (float) Math.PI / 2 * direction;
        circleOffsets[dragCircle] -= ang;
        // Keeps the leftover in [-π, π]; for example an offset of -1.6 gives direction 3 in
        // dragDone, -1.6 - 4.712 = -6.31, plus 2π ≈ -0.03.
        while (circleOffsets[dragCircle] > (float) Math.PI) {
            circleOffsets[dragCircle] -= 2 * (float) Math.PI;
        }
        while (circleOffsets[dragCircle] < -(float) Math.PI) {
            circleOffsets[dragCircle] += 2 * (float) Math.PI;
        }
        for (int i = 0; i != TILE_COUNT; i++) {
            if (tiles[i].pslice.ri == dragCircle) {
                tiles[i].pslice.addAngle(ang);
                // The modulo assumes direction is not negative; dragDone raises negative tags by
                // COUNTTH first, since Java's % keeps the sign of a negative operand.
                tiles[i].pslice.ti = (tiles[i].pslice.ti + direction) % COUNTTH;
            }
        }
        // Slots turn with the ring as well, so the empty slot's ti keeps matching the quarter in
        // which the gap is drawn.
        for (int i = 0; i != TILE_COUNT + 1; i++) {
            if (slots[i].pslice.ri == dragCircle) {
                slots[i].pslice.addAngle(ang);
                slots[i].pslice.ti = (slots[i].pslice.ti + direction) % COUNTTH;
            }
        }
        animatingCircle = true;
    }

    /**
     * Slides tileIn into the empty slot: its pslice is set to the destination geometry at once,
     * giving it its new ri and ti, then the slot it left becomes the empty one and draw animates
     * the shape from there to oldSlot, starting at time t.
     */
    void moveTile(RadialTile tileIn) {
        slots[emptySlot].tile = tileIn;
        slots[emptySlot].tile.pslice = slots[emptySlot].pslice.copy();
        oldSlot = emptySlot;
        emptySlot = tileIn.slotIndex;
        slots[emptySlot].tile = null;
        tileIn.slotIndex = oldSlot;
        animatingTile = true;
        dragTile = tileIn;
        animationStart = t;
    }

    @Override // Auto-shuffle at the beginning
    void returnToMenu() {
        shuffling = true;
    }

    @Override
    void tapAtPoint(CGPoint pt) {
        scene.disableUI();
        synchronized (this) {
            // A running animation is finished at once so that the tile addresses searched below
            // match the final positions.
            if (animatingCircle) {
                circleOffsets[dragCircle] = 0;
                animatingCircle = false;
            }
            if (animatingTile) {
                dragTile.pslice = slots[oldSlot].pslice.copy();
                animatingTile = false;
            }
            shuffling = false;
            // pt is taken as centred on the disc; the distance past the hole picks the ring, so
            // radius 0.55 gives (0.55 - 0.1) / 0.3 = 1.5, which is ring 1.
            float dist = (float) Math.hypot(pt.x, pt.y) - innerRadius;
            if (dist < 0) {
                return;
            }
            int ri = (int) (dist / radiusStep);
            if (ri >= COUNTR) {
                return;
            }
            dragAngle = stdangle((float) Math.atan2(pt.y, pt.x));
            // The quarter comes from the angle alone, ignoring the margins: 2.0 rad / 1.571 ≈ 1.27
            // gives quarter 1.
            int ti = (int) (dragAngle / ((float) Math.PI / 2));
            // locating the exact tile on which we operate
            RadialTile selected = null;
            // Searches by each tile's current address; no match means the tap fell on the gap.
            for (int i = 0; i != TILE_COUNT; i++) {
                if (tiles[i].pslice.ti == ti && tiles[i].pslice.ri == ri) {
                    selected = tiles[i];
                }
            }
            if (selected != null) {
                // Only radial slides are allowed, meaning the same quarter with the gap one ring
                // away. With the gap in ring 2 quarter 3, a tile in ring 1 quarter 3 slides, while
                // a tap in ring 0 quarter 3 turns that ring instead.
                if ((slots[emptySlot].pslice.ti == selected.pslice.ti)
                        && Math.abs(slots[emptySlot].pslice.ri - selected.pslice.ri) < 2) {
                    moveTile(selected);
                    return;
                }
            }
            // Any other tap on the rings, the gap included, begins a drag of ring ri.
            draggingCircle = true;
            dragCircle = ri;
        }
    }

    @Override
    void dragToPoint(CGPoint pt) {
        synchronized (this) {
            if (draggingCircle) {
                // Adds the change in pointer angle since the last event to the ring's offset, and
                // dragAngle remembers the new angle.
                float ang = (float) Math.atan2(pt.y, pt.x);
                float da = ang - dragAngle;
                dragAngle = ang;
                circleOffsets[dragCircle] += da;
            }
        }
    }

    @Override
    void dragDone(float xdist, float ydist) {
        synchronized (this) {
            draggingCircle = false;
            // Rounds the offset to whole quarter turns: 1.7 / 1.571 ≈ 1.08 gives 1 and leaves
            // about 0.13 for draw to ease away, and a result of -1 becomes 3.
            int tag = (int) Math.round(circleOffsets[dragCircle] / ((float) Math.PI / 2));
            while (tag < 0) {
                tag += COUNTTH;
            }
            moveCircle(tag);
        }
    }

    /**
     * Issues one random move per call; draw calls it only when nothing is animating, so the moves
     * play one after another.
     */
    void shuffle() {
        autoMoveCircle = !autoMoveCircle;
        int tag;
        // alternate between rotating a ring and sliding a tile
        if (autoMoveCircle) {
            dragCircle = random() % COUNTR;
            tag = random() % (COUNTTH - 1) + 1;
            moveCircle(tag);
        } else {
            int ri = slots[emptySlot].pslice.ri;
            int ti = slots[emptySlot].pslice.ti;
            // A slide needs a tile from a ring next to the gap in its quarter, meaning either
            // neighbour when the gap is in the middle ring and the middle ring otherwise; since
            // only the gap lacks a tile, the search finds that slot's occupant.
            if (ri == 1) {
                tag = (random() % 2 > 0 ? 0 : 2);
            } else {
                tag = 1;
            }
            RadialTile selected=null;
            for (int i = 0; i != TILE_COUNT; i++) {
                if (tiles[i].pslice.ri == tag && tiles[i].pslice.ti == ti) {
                    selected = tiles[i];
                }
            }
            moveTile(selected);
        }
    }

    @Override
    void draw() {
        super.draw();
        // Finer tessellation in full screen; both counts fit within DRAWCOUNTTH.
        final int sliceSteps = (fullScreen ? 25 : 10);
        final int circleSteps = (fullScreen ? 100 : 40);
        // We use one more for structural reasons only
        float[] points = new float[4 * (DRAWCOUNTTH + 1)];
        float[] tcoords = new float[4 * (DRAWCOUNTTH + 1)];
        int th;
        // First paints the whole annulus, widened by margin, in black with the plain colour
        // shader; with the colour array disabled, the constant from glVertexAttrib3f applies to
        // every vertex, and this black shows through the gaps and the empty slot.
        loadAttribsForShader(clearShader);
        int colorIndex = clearShader.attributeWithName("color");
        pfDisableVertexAttribArray(colorIndex);
        GLES20.glVertexAttrib3f(colorIndex, 0, 0, 0);

        float r1 = innerRadius - margin, r2 = innerRadius + COUNTR
                * radiusStep + margin;
        // The strip alternates inner and outer points, and running th up to circleSteps repeats
        // angle 0 so the band closes.
        for (th = 0; th <= circleSteps; th++) {
            points[4 * th] = (r1) * (float) Math.cos(2 * (float) Math.PI * th / circleSteps);
            points[4 * th + 1] = (r1) * (float) Math.sin(2 * (float) Math.PI * th / circleSteps);
            points[4 * th + 2] = (r2) * (float) Math.cos(2 * (float) Math.PI * th / circleSteps);
            points[4 * th + 3] = (r2) * (float) Math.sin(2 * (float) Math.PI * th / circleSteps);
        }
        loadPositionAndTcoord(points, null);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 2 * (circleSteps + 1));
        // Switches back to the effect's own shader for the tiles.
        loadAttribs();

        // Maps drawing coordinates to texture space [0, 1] per axis: x = maxX gives (maxX + maxX)
        // * 0.5 / maxX = 1 and x = 0 gives 0.5.
        float baseX = 0.5f / maxX, baseY = 0.5f / maxY; // In general,
        // xmax != ymax !!!

        // Do shuffling
        if (shuffling && !animatingCircle && !animatingTile) {
            shuffle();
        }

        if (animatingCircle) {
            // Eases the leftover offset to zero at 4 radians per time unit; with dt of 1/60 an
            // offset of 0.13 drops by 0.067, and on the next frame 0.063 is below the step and is
            // zeroed.
            float step = 4 * dt;
            float dir = (circleOffsets[dragCircle] < 0 ? -1 : 1);
            if (Math.abs(circleOffsets[dragCircle]) < step) {
                circleOffsets[dragCircle] = 0;
                animatingCircle = false;
            } else {
                circleOffsets[dragCircle] -= dir * step;
            }
        }
        if (animatingTile) {
            // Slide progress over 0.2 time units, clamped to 1 on the frame that ends it;
            // emptySlot now holds the start shape and oldSlot the end shape.
            float delta = (t - animationStart) / (float) 0.2;
            if (delta > 1) {
                delta = 1;
                animatingTile = false;
            }
            dragTile.pslice.interpSlice(delta, slots[emptySlot].pslice,
                    slots[oldSlot].pslice);
        }
        for (int i = 0; i != TILE_COUNT; i++) {
            RadialTile tile = tiles[i];
            RadialSlice sl = tile.tslice;
            RadialSlice psl = tile.pslice;
            // Tiles of the dragged or settling ring take the ring offset, but the texture angles w
            // and w2 do not, so the picture travels with its tile.
            float rot = circleOffsets[psl.ri];
            for (th = 0; th <= sliceSteps; th++) {
                // v and v2 sweep the placed inner and outer edges, while w and w2 sweep the tile's
                // home edges in the picture.
                float v = (psl.ang1end - psl.ang1start) * th / (float) sliceSteps + psl.ang1start + rot;
                float v2 = (psl.ang2end - psl.ang2start) * th / (float) sliceSteps + psl.ang2start + rot;
                float w = (sl.ang1end - sl.ang1start) * th / (float) sliceSteps + sl.ang1start;
                float w2 = (sl.ang2end - sl.ang2start) * th / (float) sliceSteps + sl.ang2start;
                points[4 * th] = (psl.r1)
                        * (float) Math.cos(v);
                points[4 * th + 1] = (psl.r1)
                        * (float) Math.sin(v);
                points[4 * th + 2] = (psl.r2)
                        * (float) Math.cos(v2);
                points[4 * th + 3] = (psl.r2)
                        * (float) Math.sin(v2);
                tcoords[4 * th] = (maxX + (sl.r1)
                        * (float) Math.cos(w)) * baseX;
                tcoords[4 * th + 1] = (maxY + (sl.r1)
                        * (float) Math.sin(w)) * baseY;
                tcoords[4 * th + 2] = (maxX + (sl.r2)
                        * (float) Math.cos(w2)) * baseX;
                tcoords[4 * th + 3] = (maxY + (sl.r2)
                        * (float) Math.sin(w2)) * baseY;
            }
            loadPositionAndTcoord(points, tcoords);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 2 * (sliceSteps + 1));
        }
    }
}
