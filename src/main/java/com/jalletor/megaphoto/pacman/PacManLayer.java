/*
 * Runs one round: the player and four ghosts share a single TileMapInfo, and update moves them,
 * then tests ghost contact by distance and tile pickups. A loss or a win sets isGameOver, which
 * freezes update until a restart scheduled two seconds later. A loss resets only the characters,
 * while a win rebuilds through the current effect.
 */
package com.jalletor.megaphoto.pacman;

import com.jalletor.megaphoto.CGPoint;
import com.jalletor.megaphoto.PacManEffect;

import java.util.Arrays;
import java.util.List;

public class PacManLayer {

	static float PACMAN_SPEED = 1f*80.0f;

	public boolean pillsHidden;
	public TileMapInfo tileMapInfo;
	public PacMan pacMan;
	public List<Ghost> ghosts;
	boolean isGameOver;
	float ghostScore;

	public PacManLayer() {
		tileMapInfo = new TileMapInfo();

		// pac man
		pacMan = new PacMan("PacMan", 0, tileMapInfo, PACMAN_SPEED);
		pacMan.direction = Character.Direction.kNone;

		// ghosts
		ghosts = Arrays.asList(new Ghost[] {
				new Ghost("Inky", 0, tileMapInfo, PACMAN_SPEED * .8f),
				new Ghost("Pinky", 1, tileMapInfo, PACMAN_SPEED * .8f),
				new Ghost("Blinky", 2, tileMapInfo, PACMAN_SPEED * .8f),
				new Ghost("Clyde", 3, tileMapInfo, PACMAN_SPEED * .8f)
		});

		for (Ghost g : ghosts) {
			g.pacMan = pacMan;
		}

		isGameOver = false;
		EventScheduler.theScheduler.schedule("tick250ms", () -> tick250ms(), 0.25);
	}

	float ccpLength(CGPoint a) {
		return (float) Math.hypot(a.x,a.y);
	}

	void playerLost() {
		isGameOver = true;
		EventScheduler.theScheduler.schedule("restart", () -> restart(), 2.0);
	}

	void playerWins() {
		isGameOver = true;
		EventScheduler.theScheduler.schedule("restartGame", () -> restartGame(), 2.0);
	}

	void restart() {
		// It unschedules its own event so the reset runs once.
		EventScheduler.theScheduler.unschedule("restart");
		isGameOver = false;

		for (Ghost g : ghosts) {
			g.restart();
		}

		pacMan.restart();
	}

	public void restartGame() {
		PacManEffect.currentEffect.restartLayer();
	}

	void tick250ms() {
		pillsHidden = !pillsHidden;
	}

	public void update(float delta) {
		if (isGameOver)
			return;

		pacMan.update(delta);
		for (Ghost g : ghosts) {
			g.update(delta);
		}

		// check ghost collisions
		CGPoint ppc = pacMan.position;
		// The hit radius is half a tile's diagonal; 16x16 tiles give about 11.3.
		float ghostHitDistance = ccpLength(Character.ccp(
				tileMapInfo.tileWidth * .5f, tileMapInfo.tileHeight * 0.5f));

		for (Ghost g : ghosts) {
			CGPoint gcc = g.position;
			float d = ccpLength(PacMan.ccpSub(ppc, gcc));
			if (d < ghostHitDistance) {
				// Dead ghosts pass through and escaping ghosts are eaten for 200 points. Any other
				// touching ghost ends the round.
				if (g.activeState == Ghost.GhostStateEnum.Dead)
					continue;

				if (g.activeState == Ghost.GhostStateEnum.Escape) {
					// player eats ghost
					ghostScore += 200;
					g.setActiveState(Ghost.GhostStateEnum.Dead);
					continue;
				}

				playerLost();
			}
		}

		// check player pickup collision
		if (tileMapInfo.isCollectableAtSpritePosition(pacMan.position)) {
			// A pill switches every ghost to Escape and resets ghostScore. This runs before the
			// tile is cleared, so the pill test still sees the pill.
			if (tileMapInfo.isPillAtSpritePosition(pacMan.position)) {
				for (Ghost g : ghosts) {
					g.setActiveState(Ghost.GhostStateEnum.Escape);
					ghostScore = 0;
				}
			}
			tileMapInfo.clearCollectableAtSpritePosition(pacMan.position);
			if (tileMapInfo.areAllCollectablesTaken()) {
				// player wins
				playerWins();
			}
		}
	}
}
