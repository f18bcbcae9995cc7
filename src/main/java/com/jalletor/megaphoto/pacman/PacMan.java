/*
 * Steers the player toward the latest tap, or at random while the current effect blocks
 * interaction. tapAtPoint stores the point and raises isNewTouch. update then calls
 * computeDirection, which turns the offset into one of four directions via adjustDirection, and
 * Character.update does the moving.
 */
package com.jalletor.megaphoto.pacman;

import com.jalletor.megaphoto.CGPoint;
import com.jalletor.megaphoto.PacManEffect;
import com.jalletor.megaphoto.StandardEffect;

public class PacMan extends Character {
	public float rotation;
	float accum=0;

	boolean isTouching, isNewTouch;
	CGPoint touchPoint;

	PacMan(String n, int z, TileMapInfo tmi, float spd) {
		super(n, z, tmi, spd);
		direction = Direction.kNone;
		isTouching = false;
		isNewTouch = false;
		touchPoint = CGPoint.Make(0, 0);
		position = spawnPosition;
		speed = spd;
	}

	static CGPoint ccpSub(CGPoint a, CGPoint b) {
		return CGPoint.Make(a.x-b.x, a.y-b.y);
	}

	void adjustDirection(float delta, CGPoint adjustment) {
		float adjx = Math.abs(adjustment.x);
		float adjy = Math.abs(adjustment.y);
		float newRot = 0;
		Direction newDir;
		// The larger component wins and ties go vertical. For example, adjustment (-0.9, 0.3)
		// gives kLeft with rotation 0.
		if (adjx > adjy) {
			if (adjustment.x < 0) {
				newDir = Direction.kLeft;
				newRot = 0;
			} else {
				newDir = Direction.kRight;
				newRot = 180;
			}
		} else {
			if (adjustment.y < 0) {
				newDir = Direction.kDown;
				newRot = 270;
			} else {
				newDir = Direction.kUp;
				newRot = 90;
			}
		}

		CGPoint v = directionVector(newDir);
		CGPoint p = ccpAdd(position, ccpMult(v, 10f));
		CGPoint ptc = tileMapInfo.toTileCoordinate(p);

		// check for collision
		isNewTouch = false;
		if (tileMapInfo.isWallAtTileCoordinate(ptc))
			return;
		if (tileMapInfo.tileCoordinateIsInBox(ptc))
			return;

		direction = newDir;
		rotation = newRot;
	}

	CGPoint ccpNormalize(CGPoint a) {
		double l = Math.hypot(a.x, a.y);
		return CGPoint.Make((float) (a.x/l), (float) (a.y/l));
	}
	void computeDirection(float delta) {
		CGPoint adjustment = ccpSub(touchPoint, position);
		if (!PacManEffect.currentEffect.canInteract()) {
			adjustment = CGPoint.Make(
					(StandardEffect.randomFloat()-.5f)*20,
					(StandardEffect.randomFloat()-.5f)*20);
		}

		// Offsets under 8 on both axes are ignored, which also keeps ccpNormalize from dividing by
		// a zero length.
		if (Math.abs(adjustment.x) < 8 && Math.abs(adjustment.y) < 8)
			return;

		adjustDirection(delta, ccpNormalize(adjustment));
	}

	// callbacks

	public void tapAtPoint(CGPoint point) {
		touchPoint = point;
		isNewTouch = true;
	}

	@Override
	void update(float delta) {
		if (!PacManEffect.currentEffect.canInteract()) {
			// Without interaction, a new random turn is requested once the accumulated time passes
			// one second.
			accum += delta;
			if (accum > 1) {
				accum = 0;
				isNewTouch = true;
			}
		}
		CGPoint tileCoord = tileMapInfo.toTileCoordinate(position);
		if (isNewTouch)
			computeDirection(delta);
		super.update(delta);
	}
}
