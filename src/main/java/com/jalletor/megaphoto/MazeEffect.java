/*
 * Renders a randomly generated 12 by 12 maze in first-person 3D and lets the viewer walk through
 * it, either by dragging or by an automatic wall-following walk. generateMaze builds the wall bits
 * in maze and the list of wall segments. draw batches those segments into textured quads grouped
 * by their assigned effect and then calls update, which advances turning and walking by the frame
 * time. Heading is kept in rotation as quarter turns, and position is kept as a cell in
 * locationX/locationY plus a fractional moveStep along (moveDx, moveDy); setViewpoint turns these
 * into the camera position used by loadMvpMatrix. draw and returnToMenu synchronize on this
 * object, so the maze is not rebuilt while it is being drawn.
 */
package com.jalletor.megaphoto;

import android.opengl.GLES20;

import java.util.ArrayList;

public class MazeEffect extends StandardEffect {
	/**
	 * One upright wall panel between grid points (x1, y1) and (x2, y2); effect is the shader drawn
	 * on it, or null for the plain texture.
	 */
	static class MazeWall {
		int x1, y1, x2, y2;
		StandardEffect effect;
		float dist;
	}
	ArrayList<MazeWall> walls;

	/**
	 * Count of embeddable shaders when effects were last given to walls; generateMaze sets it to
	 * -1 so the next draw reassigns them.
	 */
	int lastEffectCount;

	/**
	 * rotation is in quarter turns (angle rotation*PI/2); moveStep is the offset in cells along
	 * the unit heading (moveDx, moveDy), held between moveMin and moveMax.
	 */
	float rotation, rotationSpeed, moveDx, moveDy, moveStep, moveSpeed;
	CGPoint viewpoint;
	int locationX, locationY, moveMin, moveMax;
	CGPoint lastPoint;
	boolean rotating, justRotated, moving, automoving;

	final int MAZE_WIDTH = 12;
	final int MAZE_HEIGHT = 12;
	final float MOVEMULT = 0.7F;
	// bit 1: wall below the cell, bit 2: wall to the right of the cell
	int maze[][];

	/**
	 * Checks that one step by (dx, dy) from cell (x, y) stays on the grid and crosses no wall.
	 * Each cell records only its right and lower walls, so a step left or up reads the neighbor's
	 * bit: from (3, 5) with dx = -1 it tests bit 2 of maze[5][2].
	 */
	boolean canMovePx(int x, int y, int dx, int dy) {
		if (y < 0 || y >= MAZE_HEIGHT || x < 0 || x >= MAZE_WIDTH ||
			y+dy < 0 || y+dy >= MAZE_HEIGHT || x+dx < 0 || x+dx >= MAZE_WIDTH)
			return false;
		if (dx > 0 && (maze[y][x] & 2) != 0)
			return false;
		if (dx < 0 && (maze[y][x-1] & 2) != 0)
			return false;
		if (dy > 0 && (maze[y][x] & 1) != 0)
			return false;
		if (dy < 0 && (maze[y-1][x] & 1) != 0)
			return false;
		return true;
	}

	/**
	 * A fling keeps its speed, but a slow one is raised to 1.5 so the motion always finishes.
	 * Turning then heads for the nearest whole quarter turn (0.3 rolls back toward 0, 0.7 on to
	 * 1), while walking keeps its sign.
	 */
	@Override void dragDone(float vel_x, float vel_y) {
		if (rotating) {
			rotationSpeed = -vel_x;
			if (Math.abs(rotationSpeed) < 1.5F)
				rotationSpeed = (Math.round(rotation) < rotation) ? -1.5F : 1.5F;
		}
		if (moving) {
			moveSpeed = MOVEMULT*-vel_y;
			if (Math.abs(moveSpeed) < 1.5F)
				moveSpeed = (moveSpeed < 0) ? -1.5F : 1.5F;
		}
	}

	@Override void dragToPoint(CGPoint pt) {
		// The first drag event only records the starting point.
		if (lastPoint == null) {
			lastPoint = pt;
			return;
		}
		float dx = pt.x-lastPoint.x;
		float dy = pt.y-lastPoint.y;

		// The first real movement locks the gesture: a mostly horizontal drag turns, and a mostly
		// vertical one walks along the current heading, whose step range is computed once here.
		if (!moving && !rotating) {
			if (Math.abs(dx) > Math.abs(dy))
				rotating = true;
			else {
				moving = true;
				moveDx = (float) Math.cos(rotation*(float)Math.PI/2);
				moveDy = -(float) Math.sin(rotation*(float)Math.PI/2);
				setMoveBounds();
			}
		}

		lastPoint = pt;
		if (rotating)
			rotation -= dx;
		if (moving) {
			// Dragging up (negative dy) walks forward, and the step is held within the wall limits
			// found by setMoveBounds.
			moveStep -= MOVEMULT*dy;
			moveStep = clamp(moveStep, moveMin, moveMax);
			setViewpoint();
		}
	}

	@Override void draw() {
	    // Held while walls are read, so returnToMenu cannot replace the maze during drawing.
	    synchronized (this) {
		loadAttribs();

		int count = 0;
		int count2 = 0;
		int c = StandardEffect.embeddableShaders.size();
		// Effects are reassigned only when the shader count changes. Every third wall gets the
		// next shader in round-robin order and the rest stay plain; with no shaders, all walls are
		// plain.
		if (c != lastEffectCount) {
		    for (MazeWall wa : walls) {
			if ((count++ % 3) != 0) {
			    wa.effect = null;
			} else if (c == 0) {
			    wa.effect = null;
			} else {
			    wa.effect = StandardEffect.embeddableShaders.get(count2);
			    count2 = (count2+1) % c;
			}
		    }
		}
		lastEffectCount = c;

		// Each wall adds two triangles of 9 position floats and 6 texture floats, so these buffers
		// hold 80 triangles before they must be flushed.
		float[] verts	 = new float[80*9];
		float[] texcords = new float[80*6];

		// Walls have 3D positions and need depth testing so that nearer walls hide farther ones.
		posDimension = 3;
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		PanelGrouper grouper = PanelGrouper.panelGrouperWithCount(walls.size(), this);
		count = 0;
		// count is read before count++ runs, so both the first and last arguments are the wall's
		// index.
		for (MazeWall wa : walls)
		    grouper.addPanel(count, wa.effect, count++);

		// Each pass draws the walls that share one effect and one set of texture corners, then
		// reloads this effect's attributes before the next group.
		while (grouper.nextGroup(-1)) {
			StandardEffect effect = grouper.effectForGroup();
			float[] tcords = new float[8];
			grouper.getTextureCoords(tcords);
			int group = grouper.currentGroup;

			int vp = 0;
			int p;
			
			while (grouper.nextPanel(group)) {
				MazeWall wa = walls.get(grouper.currentPanel);

				// vp counts triangles, so each triangle advances 9 position floats and 6 texture
				// floats.
				int vout = vp*9;
				int cout = vp*6;
				// First triangle: the top of the first end, its floor point, then the top of the
				// second end; walls run from height 0 up to maxY.
				verts[vout+0] = (float) wa.x1;
				verts[vout+1] = (float) wa.y1;
				verts[vout+2] = (float) maxY;
				verts[vout+3] = (float) wa.x1;
				verts[vout+4] = (float) wa.y1;
				verts[vout+5] = (float) 0;
				verts[vout+6] = (float) wa.x2;
				verts[vout+7] = (float) wa.y2;
				verts[vout+8] = (float) maxY;

				// The second triangle reuses the last two vertices of the first and adds the floor
				// point of the second end, completing the quad.
				verts[vout+9] = verts[vout+3];
				verts[vout+10] = verts[vout+4];
				verts[vout+11] = verts[vout+5];
				verts[vout+12] = verts[vout+6];
				verts[vout+13] = verts[vout+7];
				verts[vout+14] = verts[vout+8];
				verts[vout+15] = (float) wa.x2;
				verts[vout+16] = (float) wa.y2;
				verts[vout+17] = (float) 0;

				// The four corners in tcords are used in the order 0, 2, 1 and then 2, 1, 3,
				// matching the vertex order above.
				texcords[cout+0] = tcords[0];
				texcords[cout+1] = tcords[1];
				texcords[cout+2] = tcords[4];
				texcords[cout+3] = tcords[5];
				texcords[cout+4] = tcords[2];
				texcords[cout+5] = tcords[3];
				texcords[cout+6] = tcords[4];
				texcords[cout+7] = tcords[5];
				texcords[cout+8] = tcords[2];
				texcords[cout+9] = tcords[3];
				texcords[cout+10] = tcords[6];
				texcords[cout+11] = tcords[7];
				vp += 2;

				// When the buffer is full, its 240 vertices are drawn and refilling starts from
				// zero.
				if (vp == 80) {
					p = vp*3;
					if (effect != null)
						effect.drawVertices(verts, 3, texcords, 4, p, this);
					else {
						loadPositionAndTcoord(verts, texcords);
						GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, p);
					}
					vp = 0;
				}		
			}

			// Draws whatever remains of the group.
			if (vp > 0) {
				p = vp*3;
				if (effect != null)
					effect.drawVertices(verts, 3, texcords, 4, p, this);
				else {
					loadPositionAndTcoord(verts, texcords);
					GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, p);
				}
			}
			loadAttribs();
		}
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
	    }
	    update();
	}

	/**
	 * Carves the maze by a randomized depth-first search over a (2W+1) by (2H+1) byte grid, where
	 * even positions are cells and odd positions are the walls between them. In used, 1 marks an
	 * unvisited cell or a standing wall, 0 an opened one, and 2 or more a visited cell that stores
	 * its entry direction plus 2.
	 */
	void generateMaze() {
		viewpoint = CGPoint.Make(2.5f, 2.5f);
		locationX = locationY = 2;

		walls = new ArrayList<MazeWall>();
		lastEffectCount = -1;

		final int a_size = (MAZE_WIDTH*2+1)*(MAZE_HEIGHT*2+1);
		// Index of the wall below the bottom-right cell, opened after carving as the exit that
		// returnToMenu checks for.
		final int maxindex = (MAZE_WIDTH*2+1)*(MAZE_HEIGHT*2-1) + MAZE_WIDTH*2-2;

		byte used[] = new byte[a_size];
		maze = new int[MAZE_HEIGHT][MAZE_WIDTH];

		// Only interior positions start at 1; the border ring stays 0, so the search never
		// mistakes it for an unvisited neighbor.
		for (int y = 1; y != MAZE_HEIGHT*2; y++)
			for (int x = 1; x != MAZE_WIDTH*2; x++)
				used[(x)+(MAZE_WIDTH*2+1)*y] = 1;

		// Offsets to the cell two positions right, left, down and up; backtracking relies on this
		// index order.
		int adjs[] = {2, -2, 2*(MAZE_WIDTH*2+1), -2*(MAZE_WIDTH*2+1)};

		int cur = 2*(MAZE_WIDTH*2+1) + 2;
		used[cur] = 0;
		while (true) {
			// Tries the four directions, starting from a random one, and takes the first unvisited
			// neighbor.
			int start = random() % 4;
			int dir = start;
			int i = 0;
			for (i = 0; i != 4; i++) {
				if (used[ cur + adjs[dir] ] == 1)
					break;
				dir++;
				dir %= 4;
			}

			if (i < 4) {
				int next = cur + adjs[dir];
				// Half the offset lands on the wall between the two cells, which is opened.
				int curdiff = (next - cur)/2;
				used[cur + curdiff] = 0;
				cur += adjs[dir];
				// Storing dir+2 records how the cell was entered and keeps that value apart from 0
				// and 1.
				used[cur] = (byte) (dir+2);
			} else {
				// backtrack along the direction stored when the cell was entered
				int back = used[cur];
				// Only the start cell holds a value below 2, so the search ends when it backtracks
				// there with no unvisited neighbors.
				if (back < 2)
					break;
				back -= 2;
				cur -= adjs[back];
			}
		}

		used[maxindex] = 0;

		// Converts the byte grid into per-cell bits: the position one row below grid cell (2x, 2y)
		// gives bit 1, and the position one column to its right gives bit 2.
		for (int y = 0; y != MAZE_HEIGHT; y++)
			for (int x = 0; x != MAZE_WIDTH; x++) {
				maze[y][x] = 0;
				if (used[x*2+(MAZE_WIDTH*2+1)+(MAZE_WIDTH*2+1)*(y*2)] != 0)
					maze[y][x] = 1;
				if (used[x*2+1+(MAZE_WIDTH*2+1)*(y*2)] != 0)
					maze[y][x] |= 2;
			}

		for (int y = 0; y != MAZE_HEIGHT; y++)
			for (int x = 0; x != MAZE_WIDTH; x++) {
				// The lower wall of cell (x, y) is the segment from (x, y+1) to (x+1, y+1).
				if ((maze[y][x] & 1) != 0) {
					MazeWall wa = new MazeWall();
					wa.x1 = x;
					wa.x2 = x+1;
					wa.y1 = wa.y2 = y+1;
					walls.add(wa);
				}
			}
		for (int y = 0; y != MAZE_HEIGHT; y++)
			for (int x = 0; x != MAZE_WIDTH; x++) {
				// Here maze is indexed [x][y], so x is the row and y the column, and the segment
				// runs from (y+1, x) to (y+1, x+1); both loops cover the same range because both
				// sizes are 12.
				if ((maze[x][y] & 2) != 0) {
					MazeWall wa = new MazeWall();
					wa.y1 = x;
					wa.y2 = x+1;
					wa.x1 = wa.x2 = y+1;
					walls.add(wa);
				}
			}
	}

	@Override void loadMvpMatrix() {
		// Perspective with angle PI/4, near 0.1 and far 50, rotated a quarter turn about X and
		// rotation+1 quarter turns about Z, with the eye placed at the viewpoint at half the wall
		// height maxY.
		Mat4f.LoadPerspective((float) Math.PI/4, maxX/maxY, 0.1f, 50.0f, mvpMatrix);
		Mat4f.MultScaleInPlace(mvpMatrix, 1, 1, 5);
		Mat4f.MultXRotationInPlace(mvpMatrix, -(float)Math.PI/2);
		Mat4f.MultZRotationInPlace(mvpMatrix, (rotation+1)*(float)Math.PI/2);
		Mat4f.MultTranslationInPlace(mvpMatrix, -viewpoint.x, -viewpoint.y, -maxY/2);
		flipYMatrix();
	}

	@Override void returnToMenu() {
		automoving = true;
		// Leaving through the exit, the last-row cell with no lower wall, builds a fresh maze.
		if (locationY == MAZE_WIDTH-1 && (maze[locationY][locationX] & 1) == 0) {
		    synchronized (this) {
				try {
					generateMaze();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Steps from the current cell along the rounded heading while the way is open, giving moveMax
	 * for the cells ahead and a negative moveMin for the cells behind; with two open cells ahead
	 * and one behind, moveMax is 2 and moveMin is -1.
	 */
	void setMoveBounds() {
		int dx = Math.round(moveDx);
		int dy = Math.round(moveDy);

		int x = locationX, y = locationY, dist;

		dist = 0;
		while (canMovePx(x, y, dx, dy)) {
			x += dx;
			y += dy;
			dist++;
		}
		moveMax = dist;

		x = locationX;
		y = locationY;
		dist = 0;
		while (canMovePx(x, y, -dx, -dy)) {
			x -= dx;
			y -= dy;
			dist--;
		}
		moveMin = dist;

	}

	void setViewpoint() {
		// Cell centers sit at +0.5, and moveStep slides the camera along the heading.
		viewpoint.x = locationX + 0.5f + moveStep*moveDx;
		viewpoint.y = locationY + 0.5f + moveStep*moveDy;
	}

	@Override void setup() {
		super.setup();

		try {
			generateMaze();
		} catch (Exception e) {
		}

		// Walks by itself until the first tap.
		automoving = true;
	}

	/**
	 * A touch stops the automatic walk and any momentum; if nothing is in progress, rotation snaps
	 * to a whole quarter turn and the step is reset.
	 */
	@Override void tapAtPoint(CGPoint pt) {
		automoving = false;
		lastPoint = pt;
		moveSpeed = rotationSpeed = 0;
		
		if (!moving && !rotating) {
			rotation = Math.round(rotation);
			moveStep = 0;
		}
	}

	void update() {
		// Caps the frame time so that a long pause does not jump the camera several cells.
		if (dt > 0.2f)
			dt = 0.2f;

		// The automatic walk follows one wall: it turns toward heading rotation+1 if that way is
		// open, otherwise goes straight if open, and otherwise turns the other way.
		if (automoving && !rotating && !moving) {
			float inc = 0.001f;
			if (!justRotated) {
				moveDx = (float) Math.cos((rotation+1)*(float)Math.PI/2);
				moveDy = -(float) Math.sin((rotation+1)*(float)Math.PI/2);
				if (canMovePx(locationX, locationY, Math.round(moveDx), Math.round(moveDy))) {
					rotating = true;
					rotationSpeed = 3;
					// The 0.001 nudge moves rotation off an integer, because the turn below stops
					// as soon as the ceiling changes. From exactly 1, one step to 1.15 would end
					// at once; from 1.001 the turn continues until it passes 2.
					rotation += 0.001;
				} else {
					moveDx = (float) Math.cos(rotation*(float)Math.PI/2);
					moveDy = -(float) Math.sin(rotation*(float)Math.PI/2);
					if (canMovePx(locationX, locationY, Math.round(moveDx), Math.round(moveDy)))
						justRotated = true;
					else {
						rotating = true;
						rotationSpeed = -3;
						rotation -= 0.001;
					}
				}
			}

			// Right after a turn, the walk goes forward one cell without checking the side again,
			// so it does not keep turning in place; if the way is blocked, the flag is cleared and
			// nothing more happens this frame.
			if (justRotated) {
				moveDx = (float) Math.cos(rotation*(float)Math.PI/2);
				moveDy = -(float) Math.sin(rotation*(float)Math.PI/2);
				if (!canMovePx(locationX, locationY, Math.round(moveDx), Math.round(moveDy))) {
					justRotated = false;
					return;
				}

				moving = true;
				// Starts slightly above 0 for the same ceiling-based stop, and moveMin and moveMax
				// limit the walk to one cell.
				moveStep = inc;
				moveSpeed = 3;
				moveMin = 0;
				moveMax = 1;
			}
		}
		// Stays set while a turn is in progress, so the frame after the turn ends goes straight.
		justRotated = rotating;

		if (rotating) {
			float rot2 = rotation + rotationSpeed*dt;
			// A turn ends when rotation crosses an integer and is snapped to it: at 0.9 with speed
			// 3 and dt 0.05, rot2 is 1.05, so rotation becomes 1.
			if (Math.ceil(rot2) != Math.ceil(rotation)) {
				rotating = false;
				rotation = (float) ((rotationSpeed < 0) ? Math.ceil(rot2) : Math.floor(rot2));
			} else
				rotation = rot2;
		}

		if (moving) {
			float ms2 = moveStep + dt*moveSpeed;
			if (Math.ceil(ms2) != Math.ceil(moveStep)) {
				moving = false;
				moveStep = Math.round(ms2);
			} else
				moveStep = ms2;

			moveStep = clamp(moveStep, moveMin, moveMax);
			// Reaching either limit also ends the move.
			if (moveStep == moveMin || moveStep == moveMax)
				moving = false;
			setViewpoint();

			if (!moving) {
				// The cell changes only when the move ends; the int cast turns tiny heading
				// components, such as the cosine of a quarter turn, into 0.
				locationX += (int) (moveStep*moveDx);
				locationY += (int) (moveStep*moveDy);
			}
		}
	}

	float clamp(float el, float min, float max) {
		if (el < min)
			return (min);
		if (el > max)
			return (max);
		return el;
	}

	@Override boolean needInterFrames() { return true; }
}
