/*
 * Cuts the camera texture into a 5 by 6 grid of interlocking pieces, scatters them at random, and
 * lets the user drag groups of pieces until they snap together. doPieces builds every piece's
 * outline, triangles and texture coordinates, and puts each piece in a group of its own.
 * tapAtPoint picks the topmost group under the finger, dragToPoint moves it, and dragDone merges
 * it into the first group it fits against. The order of the groups list is the drawing order, so
 * the last group is on top and is hit-tested first, and the list is changed and drawn while
 * holding this object's lock.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class JigsawPuzzleEffect extends PlainEffect {
    /**
     * One puzzle piece: rect is its untranslated grid cell, triangles and tcoords are the
     * triangulated outline with matching texture coordinates, transX/transY is its current offset,
     * and nx/ny is its grid column and row.
     */
    static class JigsawPuzzlePiece {
        CGRect rect;
        Vector2dVector triangles, tcoords;
        float transX, transY;
        int nx, ny;
        JigsawPuzzlePiece prev, next; 
        
        /**
         * True only for a direct row or column neighbour in the grid whose offset is within 0.05
         * of this one's on each axis; the untranslated origins cancel out, so the test reduces to
         * |this.transX - piece.transX| < 0.05 and the same for Y. Diagonal neighbours and the
         * piece itself fail the two grid checks.
         */
        boolean adjacentTo(JigsawPuzzlePiece piece) {
            if (piece.nx != this.nx && piece.ny != this.ny)
                return false;
            if (piece.nx != this.nx-1 && piece.nx != this.nx+1 &&
                    piece.ny != this.ny-1 && piece.ny != this.ny+1)
                return false;
            // position
            CGPoint apos = CGPoint.Make(this.rect.origin.x+this.transX,
                                        this.rect.origin.y+this.transY);
            CGPoint bpos = CGPoint.Make(piece.rect.origin.x+piece.transX,
                                        piece.rect.origin.y+piece.transY);
            return (Math.abs(apos.x-bpos.x-(this.rect.origin.x-piece.rect.origin.x)) < 0.05f &&
                    Math.abs(apos.y-bpos.y-(this.rect.origin.y-piece.rect.origin.y)) < 0.05f);
        }
    }
    /**
     * Each inner list is a set of pieces that move together; list order is back-to-front draw
     * order.
     */
    ArrayList<ArrayList<JigsawPuzzlePiece>> groups;
    /**
     * Group being dragged, or null when no drag is active; dragPoint is the last touch point of
     * that drag.
     */
    ArrayList<JigsawPuzzlePiece> dragGroup;
    CGPoint dragPoint;
    /**
     * Height/width ratio the pieces were built for; draw rebuilds the puzzle when it changes.
     */
    float aspect;
    
    void doPieces() {
        // For a landscape frame, e.g. width 640 and height 480, maxY is 0.75, so the code switches
        // to maxX = 1.333 and maxY = 1, keeping the shorter side at 1.
        maxX = 1; maxY = stableSize.height/stableSize.width;   // update maxY
        if (maxY < 1) { maxX = 1/maxY; maxY = 1; }
        
        // break texture into pieces

        aspect = stableSize.height/stableSize.width;
        groups = new ArrayList<ArrayList<JigsawPuzzlePiece>>();
        final int piecesX = 5, piecesY = 6;
        final boolean flipRight[][] = new boolean[piecesX][piecesY];
        final boolean flipUp[][] = new boolean[piecesX][piecesY];
        final float upr[][] = new float[piecesX][piecesY];
        final float rightr[][] = new float[piecesX][piecesY];
        // The whole puzzle spans ±0.8 of maxX and maxY; with a square frame each piece is 1.6/5 =
        // 0.32 wide and 1.6/6 ≈ 0.267 tall.
        float lensize = 0.8f;
        float lensizeY = lensize*maxY;
        lensize *= maxX;
        int i, j;
        
        final float[] st = new float[2*4];
        
        getTextureCoords(st, aspect, 1);
        
        // Random tab shape per grid edge: rightr/flipRight describe the horizontal edge above cell
        // (i,j), upr/flipUp the vertical edge to its right, with radius between 0.048 and 0.096.
        // Each edge is read by both pieces that share it, so the tabs interlock.
        for (i = 0; i != piecesX; i++) {
            for (j = 0; j != piecesY; j++) {
                flipUp[i][j] = (random() % 2 == 1);
                flipRight[i][j] = (random() % 2 == 1);
                upr[i][j] = (0.5f+0.5f*randomFloat())*.096f;
                rightr[i][j] = (0.5f+0.5f*randomFloat())*.096f;
            }
        }

        // texture scale
        float xs = st[6]-0.5f, ys = st[7]-0.5f;
        
        for (i = 0; i != piecesX; i++) {
            for (j = 0; j != piecesY; j++) {
                VertexArray t = new VertexArray();
                // a is the cell's top-left corner and b its bottom-right, in y-up coordinates.
                CGPoint a = CGPoint.Make(-lensize + 2*lensize*(i+0)/piecesX,
                                         -lensizeY + 2*lensizeY*(j+1)/piecesY);
                CGPoint b = CGPoint.Make(-lensize + 2*lensize*(i+1)/piecesX,
                                         -lensizeY + 2*lensizeY*(j+0)/piecesY);
                // The outline runs clockwise from the top-left corner, inserting an arc in the
                // middle of each edge except on the puzzle's outer border; the flip flag picks the
                // sweep direction, so the same edge bulges out of one piece and into its
                // neighbour.
                t.addVert(a.x, a.y);
                if (j != piecesY-1)
                    t.addArc((a.x+b.x)/2, a.y, rightr[i][j], 180, (flipRight[i][j]) ? 360 : 0);
                t.addVert(b.x, a.y);
                if (i != piecesX-1)
                    t.addArc(b.x, (a.y+b.y)/2, upr[i][j], 90, (flipUp[i][j]) ? -90 : 270);
                t.addVert(b.x, b.y);
                // The bottom edge reuses the random values of the piece below (j-1) with the sweep
                // reversed, so both pieces trace the same curve.
                if (j > 0)
                    t.addArc((a.x+b.x)/2, b.y, rightr[i][j-1], 0, (flipRight[i][j-1]) ? -180 : 180);
                t.addVert(a.x, b.y);
                if (i > 0)
                    t.addArc(a.x, (a.y+b.y)/2, upr[i-1][j], 270, (flipUp[i-1][j]) ? 90+360 : 90);
                Vector2dVector triangles = new Vector2dVector();
                Triangulate.Process(t, triangles);
                // The triangulation stores three points per triangle, so size() counts vertices
                // and n counts triangles.
                int n = triangles.size()/3;
                
                // create texture coords
                final float[] ta = triangles.getArray();
                Vector2dVector tc = new Vector2dVector();
                int k;
                // Maps outline x from [-lensize, lensize] onto [0.5 - xs, 0.5 + xs] in the
                // texture, with xs and ys taken from the last corner of st, so the assembled
                // puzzle shows the whole image.
                for (k = 0; k != n*3; k++) {
                    tc.add(0.5f+ta[k*2]*xs/lensize, 0.5f+ta[k*2+1]*ys/lensizeY);
                }
                JigsawPuzzlePiece piece = new JigsawPuzzlePiece();
                piece.triangles = triangles;
                piece.tcoords = tc;
                // The piece centre lands at a random point within ±0.8 of maxX and maxY; trans is
                // the offset from the cell centre to that point.
                float xm = -.8f*maxX + maxX*2*.8f*randomFloat();
                float ym = -.8f*maxY + maxY*2*.8f*randomFloat();
                piece.transX = xm - (a.x+b.x)*.5f;
                piece.transY = ym - (a.y+b.y)*.5f;
                
                // rect is the untranslated cell without its tabs, origin at the bottom-left; a.y >
                // b.y keeps the height positive. It is used for hit tests and adjacency.
                piece.rect = CGRect.Make(a.x, b.y, b.x-a.x, a.y-b.y);
                piece.nx = i;
                piece.ny = j;
                ArrayList<JigsawPuzzlePiece> group = new ArrayList<JigsawPuzzlePiece>();
                group.add(piece);
                groups.add(group);
            }
        }
    }
    
    /**
     * On release, merges the dragged group into the first other group with a piece adjacent to one
     * of its pieces, then clears the drag.
     */
    void dragDone(float x, float y) {
        if (dragGroup == null)
            return;
        synchronized(this) {
            for (ArrayList<JigsawPuzzlePiece> group : groups) {
                // don't merge with self
                if (group == dragGroup)
                    continue;
                // check if in range
                boolean near = false;
                for (JigsawPuzzlePiece gp : group) {
                    for (JigsawPuzzlePiece dp : dragGroup) {
                        if (gp.adjacentTo(dp)) {
                            near = true; break;
                        }
                    }
                }
                if (near) {
                    // The merged group moves to the end of the list so it draws on top; the loop
                    // breaks right after because the list was changed under the for-each iterator.
                    group.addAll(dragGroup);
                    groups.remove(dragGroup);
                    groups.remove(group);
                    groups.add(group);
                    // peg each group member to last one so they all move together
                    JigsawPuzzlePiece last = group.get(group.size()-1);
                    // addAll appended the dragged pieces, so last is one of them and the resting
                    // group snaps to the dragged group's offset, a shift of under 0.05 on each
                    // axis.
                    for (JigsawPuzzlePiece gp : group) {
                        gp.transX = last.transX;
                        gp.transY = last.transY;
                    }
                    break;
                }
            }
        }
        dragGroup = null;
    }
    
    /**
     * Shifts every piece of the dragged group by the finger's movement since the previous call,
     * then remembers the new point.
     */
    void dragToPoint(CGPoint p) {
        if (dragGroup == null)
            return;
        synchronized(this) {
            for (JigsawPuzzlePiece piece : dragGroup) {
                piece.transX += p.x-dragPoint.x;
                piece.transY += p.y-dragPoint.y;
            }
        }
        dragPoint = p;
    }
                
    
    void draw() {
        loadAttribs();
        
        synchronized(this) {
        
            if (groups == null && maxX != 0) {
                // wait until maxX has been set
                doPieces();
            }
            
            // Rebuilds and reshuffles the puzzle when the frame's height/width ratio differs from
            // the one the pieces were built for.
            if (stableSize.height/stableSize.width != aspect)
                doPieces();
            
            CGPoint last = CGPoint.Zero();
            
            for (ArrayList<JigsawPuzzlePiece> group : groups) {
                for (JigsawPuzzlePiece piece : group) {
                    // Only the change from the previous piece's offset is passed, starting from
                    // zero, so the translations add up to this piece's own transX/transY.
                    translate(piece.transX-last.x, piece.transY-last.y);
                    last.x = piece.transX;
                    last.y = piece.transY;
                    loadPositionAndTcoord(piece.triangles.getArray(), piece.tcoords.getArray());
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, piece.triangles.size());
                }
            }
        }
    }
    
    void returnToMenu() {
        // return to one big piece
        synchronized(this) {
            // When every piece is in one group, i.e. the puzzle is solved, builds and scatters a
            // fresh set.
            if (groups.size() == 1) {
                doPieces();
            }
        }
    }
    
    void tapAtPoint(CGPoint p) {
        // record grab point
        // move object to top of current list
        scene.disableUI();
        // walk backwards to deal with top objects first
        for (int k = groups.size()-1; k >= 0; k--) {
            ArrayList<JigsawPuzzlePiece> group = groups.get(k);
            for (JigsawPuzzlePiece piece : group) {
                // The touch is moved into the piece's untranslated frame and tested against its
                // grid cell, so tabs reaching outside the cell are not hit.
                if (CGRect.ContainsPoint(piece.rect, CGPoint.Make(p.x-piece.transX, p.y-piece.transY))) {
                    dragPoint = p;
                    dragGroup = group;
                    // move object to top of list
                    synchronized(this) {
                        groups.remove(dragGroup);
                        groups.add(dragGroup);
                    }
                    return;
                }
            }
        }
    }

}
