/*
 * Moves a sprite along a tiled map one axis at a time. The constructor finds the map object named
 * after the character plus "SpawnPoint" and offsets it to get the spawn position. update(dt) moves
 * the sprite along its direction by speed*dt, limited to one tile width, and snaps the other axis
 * to the tile center. When a step crosses a tile center, it wraps the sprite through edge tunnels
 * or runs the intersection hook. It then probes half a tile ahead for a wall. processIntersection
 * and processCollision are hooks that subclasses override to steer.
 */
package com.jalletor.megaphoto.pacman;

import com.jalletor.megaphoto.CGPoint;

import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;

public class Character
{
    TileMapInfo tileMapInfo;
    
    public int index;
    String name;
    
    public CGPoint position;
    CGPoint spawnPosition;

    public enum Direction { kUp, kDown, kLeft, kRight, kNone };
    Direction direction;
    
    /**
     * Tile coordinates of position, recomputed at the end of update() and in restart().
     */
    CGPoint currentTile;
    
    /**
     * Used by Ghost as the distance to spawn that counts as arrived.
     */
    final int SPRITE_SIZE = 32;
    
    float speed;

    Character(String characterName, int characterIndex, TileMapInfo descriptor, float initialSpeed)
    {
        name = characterName;
        index = characterIndex;
        
        tileMapInfo = descriptor;
        
        MapProperties properties = descriptor.tiledMap.getProperties();
        int tileWidth = (Integer) properties.get("tilewidth", Integer.class);
        int tileHeight = (Integer) properties.get("tileheight", Integer.class);

        String spawnPointString = name + "SpawnPoint";
        MapObject obj = descriptor.objects.getObjects().get(spawnPointString);
        // A map without this named object fails construction.
        if (obj == null) throw new AssertionError(spawnPointString+" not found");

        // The spawn point is the object's coordinates shifted by one full tile width in x and half
        // a tile height in y.
        float x = ((Float) obj.getProperties().get("x", Float.class)) + tileWidth;
        float y = ((Float) obj.getProperties().get("y", Float.class)) + (tileHeight / 2);
        spawnPosition = new CGPoint(x, y);
        
        currentTile = tileMapInfo.toTileCoordinate(spawnPosition);
    }

    static CGPoint ccp(float x, float y)
    {
    	return new CGPoint(x, y);
    }
    
    /**
     * Unit step for a direction. kUp is +y, so y grows upward here. kNone gives the zero vector.
     */
    static CGPoint directionVector (Direction direction)
    {
        switch (direction)
        {
        case kUp:
            return ccp(0, 1);
        case kDown:
            return ccp(0, -1);
        case kLeft:
            return ccp(-1, 0);
        case kRight:
            return ccp(1, 0);
        case kNone:
            return ccp(0, 0);
        }
		return ccp(0, 0);
    }

    CGPoint ccpAdd(CGPoint point1, CGPoint point2)  {
    	return new CGPoint(point1.x + point2.x,
    					   point1.y + point2.y);
    }
    
    CGPoint ccpMult(CGPoint v, float s) {
    	return new CGPoint(v.x*s, v.y*s);
    }
    
    
    /**
     * True when point2 lies exactly on its tile's center, or when point1 and point2 are on
     * opposite sides of it along the vector's main axis (negative product). Example: center x 48
     * and a move from 46 to 50 give 2 * -2 = -4, so true. A zero vector falls through to the y
     * test.
     */
    boolean isTraversingCenter(CGPoint point1, CGPoint point2, CGPoint vector)
    {
        CGPoint center = tileMapInfo.tileCenterAtSpritePosition(point2);
        
        if (center.x == point2.x  &&  center.y == point2.y)
            return true;
        
        float dx = (point2.x - center.x);
        float dy = (point2.y - center.y);
        
        float dot = 0;
        if (Math.abs(vector.x) > Math.abs(vector.y))
            dot = dx * (point1.x - center.x);
        else
            dot = dy * (point1.y - center.y);
        
        return dot < 0;
    }
    
    /**
     * Locks the sprite to the tile-center line of its axis: vertical moves keep the center x,
     * horizontal moves keep the center y. kNone returns p unchanged.
     */
    CGPoint positionCleanup(CGPoint p, Direction direction)
    {
        CGPoint center = tileMapInfo.tileCenterAtSpritePosition(p);
        
        switch (direction)
        {
        case kUp:
            return ccp(center.x, p.y);
        case kDown:
            return ccp(center.x, p.y);
        case kLeft:
            return ccp(p.x, center.y);
        case kRight:
            return ccp(p.x, center.y);
        }
        
        return p;
    }

    // hooks that subclasses may override
    CGPoint processIntersection(CGPoint position)    { return position; }
    /**
     * The default stops the character and returns the center of the tile under the current
     * position, not the candidate position.
     */
    CGPoint processCollision(CGPoint position)    { direction = Direction.kNone; return tileMapInfo.tileCenterAtSpritePosition(this.position); }
    
    void restart()
    {
        position = spawnPosition;
        currentTile = tileMapInfo.toTileCoordinate(spawnPosition);    
    }

    void update(float dt)
    {
        CGPoint vector = directionVector(direction);
        int tileWidth = tileMapInfo.tileWidth;
        
        float delta = speed * dt;
        // Caps the step so a long frame cannot jump past a tile. With 32-pixel tiles, speed 100
        // and dt 0.5 give 50, which is cut to 32.
        delta = delta > tileWidth ? tileWidth : delta;
        
        CGPoint newPosition = positionCleanup(ccpAdd(position, ccpMult(vector, delta)), direction);
        
        if (isTraversingCenter(position, newPosition, vector)) 
        {
            // Check if character is at tunnel and adjust position if necessary
            CGPoint tile = tileMapInfo.toTileCoordinate(newPosition);
            // Tunnel: crossing a center in column 0 moves the sprite to the last column of the
            // same row, and the last column moves it to column 0.
            if (tile.x == 0)
            {
                newPosition = tileMapInfo.toSpritePosition(ccp(tileMapInfo.mapWidth - 1, tile.y));
            }
            else if (tile.x == tileMapInfo.mapWidth - 1)
            {
                newPosition = tileMapInfo.toSpritePosition(ccp(0, tile.y));
            }
            else if (tileMapInfo.isIntersectionAtSpritePosition(newPosition))            
                newPosition = processIntersection(newPosition);
        }
        
        // A stopped character gets the hook every frame, so it can pick a direction.
        if (direction == Direction.kNone)
            newPosition = processIntersection(newPosition);
        
        // Recomputed because processIntersection may have changed direction.
        CGPoint vector1 = directionVector(direction);
        // Probes half a tile ahead in the new direction. With 32-pixel tiles moving right, that is
        // newPosition.x + 16.
        CGPoint collisionPoint = ccp (newPosition.x + 0.5f * tileMapInfo.tileWidth * vector1.x,
                                         newPosition.y + 0.5f * tileMapInfo.tileHeight * vector1.y);
        if (tileMapInfo.isWallAtSpritePosition(collisionPoint)) 
            newPosition = processCollision(newPosition);
        
        currentTile = tileMapInfo.toTileCoordinate(newPosition);
        position = newPosition;
    }
   
}
