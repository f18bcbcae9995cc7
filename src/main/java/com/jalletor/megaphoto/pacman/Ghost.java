/*
 * Adds three ghost states to Character's movement, each with its own speed and target. At each
 * intersection, processIntersection checks the neighbour tiles that are not a reversal, not a wall
 * and not a barred box tile. It picks the one nearest the target, or the farthest one while
 * escaping. The target is a corner chosen by index while scattering in Normal, the spawn tile when
 * Dead, a fixed exit tile inside the box, and otherwise PacMan's tile. Escape timers run on the
 * shared EventScheduler under names suffixed with the index. Escape lasts 15 units, then 5 more
 * with almostFinished set, then returns to Normal.
 */
package com.jalletor.megaphoto.pacman;

import com.jalletor.megaphoto.CGPoint;
import com.jalletor.megaphoto.StandardEffect;

public class Ghost extends Character {

	  public enum GhostStateEnum { Normal, Escape, Dead };
    
    public GhostStateEnum activeState;
    
    /**
     * Read at every intersection, so it must be assigned before the ghost reaches one.
     */
    PacMan pacMan;
    
    float normalSpeed;

    public boolean almostFinished, visible;    

    /**
     * While true in the Normal state, the ghost heads for its corner. It is cleared on reaching
     * that corner tile and by restart(), and set again on revival.
     */
    boolean scattering;
    
    final float ESCAPE_SPEED_RATIO = 0.5f;
    final float DEAD_SPEED_RATIO = 2.0f;
    
    Ghost(String name, int index, TileMapInfo info, float speed)
    {
        super(name, index, info, speed);
    
        normalSpeed = speed;
        this.speed = normalSpeed;
        activeState = GhostStateEnum.Normal;
        
		// Picks one of the first four directions, kUp to kRight, when the random value modulo 4 is
		// 0 to 3.
		direction = Direction.values()[StandardEffect.random() % 4];
        
        scattering = true;
        visible = false;
        
        position = spawnPosition;
    }
    
    /**
     * kNone maps to kNone, so a stopped ghost excludes no direction as a reversal.
     */
    static Direction opposite(Direction direction)
    {
        switch (direction)
        {
        case kUp:
            return Direction.kDown;
        case kDown:
            return Direction.kUp;
        case kLeft:
            return Direction.kRight;
        case kRight:
            return Direction.kLeft;
        }
        
        return Direction.kNone;
    }
    
    float ccpDistance(CGPoint point1, CGPoint point2)
    {
    	float dx = point1.x-point2.x;
    	float dy = point1.y-point2.y;
        return (float)Math.hypot(dx, dy);
    }

    /**
     * schedule() creates recurring events, so this handler removes its own entry to fire once. It
     * then starts the last 5-unit stage.
     */
    void escapeAlmostFinished()
    {
        almostFinished = true;
        EventScheduler.theScheduler.unschedule("escapeAlmostFinished" + index);
    	EventScheduler.theScheduler.schedule("escapeEnded" + index, this::escapeEnded, 5.0);
    }

    /**
     * Also removes its own recurring entry so Normal is set only once.
     */
    void escapeEnded()
    {
        EventScheduler.theScheduler.unschedule("escapeEnded" + index);
        setActiveState(GhostStateEnum.Normal);
    }

    @Override
    CGPoint processIntersection(CGPoint position)
    {
        // Steers from the tile of the current position. The candidate position is returned
        // unchanged, and only direction is set.
        CGPoint currentTile = tileMapInfo.toTileCoordinate(this.position);
        Direction bestDirection = Direction.kDown;
        float bestValue = 100000000.0f;
    	   
       CGPoint pacManTile = tileMapInfo.toTileCoordinate(pacMan.position);
       // Chasing PacMan's tile is the default target, overridden below by scatter, death and box
       // rules in that order.
       CGPoint ghostTile = pacManTile;
        
        if (scattering  &&  activeState == GhostStateEnum.Normal)
        {
            // Corners by index: 0 goes to (1,1), 1 to (26,1), 2 to (26,29), and any other index to
            // (1,29).
            if (index == 0)
                ghostTile = CGPoint.Make(1, 1);
            else
            if (index == 1)
                ghostTile = CGPoint.Make(26, 1);
            else
            if (index == 2)
                ghostTile = CGPoint.Make(26, 29);
            else
                ghostTile = CGPoint.Make(1, 29);
            
            if (CGPoint.EqualToPoint(ghostTile, currentTile))
                scattering = false;
        }
        
        if (activeState == GhostStateEnum.Dead)
        {
            ghostTile = tileMapInfo.toTileCoordinate(spawnPosition);
        }
        
        boolean isInBox = tileMapInfo.tileCoordinateIsInBox(currentTile);
        // Inside the box, a living ghost aims for tile (14, mapHeight - 12), whatever target was
        // chosen above.
        if (isInBox  &&  activeState != GhostStateEnum.Dead)
        {
            ghostTile.x = 14;
            ghostTile.y = tileMapInfo.mapHeight - 12;
        }
        
        // Tries kUp, kDown, kLeft, kRight in order and stops at kNone. The strict < keeps the
        // earlier direction on ties, and if every move is barred the result stays kDown.
        for (Direction currentDirection: Direction.values()) 
        {
            float value = 0;
            if (currentDirection == Direction.kNone) 
                break;
            
            if (currentDirection == opposite(direction))
                continue;
            
            CGPoint vector = directionVector(currentDirection);
            // A candidate is skipped if it is a wall, or if it enters the box while the ghost is
            // alive and outside it.
            CGPoint nextTile = ccp(currentTile.x+vector.x, currentTile.y+vector.y);
            
            // ghost can't leave the box or pass through walls
            if (activeState != GhostStateEnum.Dead  &&  !isInBox  &&  tileMapInfo.tileCoordinateIsInBox(nextTile)  ||  tileMapInfo.isWallAtTileCoordinate(nextTile))
                continue;
            
            // Straight-line distance in tiles. Example: next tile (5,3) and target (8,7) give 5.
            value = (float)Math.hypot(currentTile.x+vector.x - ghostTile.x, currentTile.y+vector.y - ghostTile.y);
            
            // Negating makes the farthest tile win while escaping.
            if (activeState == GhostStateEnum.Escape) 
                value = -value;
                
            if (value < bestValue) 
            {
                bestDirection = currentDirection;
                bestValue = value;
            }
        }
        
        direction = bestDirection;
        
        return position;
    }

    @Override
    void restart()
    {
        // Cancels any escape timers and returns to Normal without scattering.
        super.restart();
        
        EventScheduler.theScheduler.unschedule("escapeAlmostFinished" + index);
        EventScheduler.theScheduler.unschedule("escapeEnded" + index);
        almostFinished = false;
        
        scattering = false;
        speed = normalSpeed;
        activeState = GhostStateEnum.Normal;
    }

    /**
     * Every accepted call resets almostFinished and sets the speed for the new state. Going from
     * Dead to Escape is ignored.
     */
    void setActiveState(GhostStateEnum newState)
    {
        // A dead ghost cannot switch to the escape state
        if (activeState == GhostStateEnum.Dead  &&  newState == GhostStateEnum.Escape)
            return;
        
        activeState = newState;
        almostFinished = false;
        
        switch (activeState)
        {
        case Normal:
            speed = normalSpeed;
            EventScheduler.theScheduler.unschedule("escapeAlmostFinished" + index);
            EventScheduler.theScheduler.unschedule("escapeEnded" + index);
            break;
        case Escape:
            speed = normalSpeed * ESCAPE_SPEED_RATIO;
            EventScheduler.theScheduler.unschedule("escapeEnded" + index);
            // A put under the same name replaces any pending event, so escaping again restarts the
            // 15-unit countdown.
            EventScheduler.theScheduler.schedule("escapeAlmostFinished" + index, this::escapeAlmostFinished, 15);
            break;
        case Dead:
            speed = normalSpeed * DEAD_SPEED_RATIO;
            EventScheduler.theScheduler.unschedule("escapeAlmostFinished" + index);
            EventScheduler.theScheduler.unschedule("escapeEnded" + index);
            break;
        }
    }
    
    @Override
    void update(float dt)
    {
        // Ghost must move to its spawnPoint before leaving the dead state
        if (activeState == GhostStateEnum.Dead  &&  ccpDistance(position, spawnPosition) <= SPRITE_SIZE)
        {
            // A dead ghost revives once within SPRITE_SIZE of its spawn, then scatters to its
            // corner again.
            setActiveState(GhostStateEnum.Normal);
            scattering = true;
        }
        
        super.update(dt);
    }
    
}
