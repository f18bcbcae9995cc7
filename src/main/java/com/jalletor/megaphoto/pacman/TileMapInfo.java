/*
 * Loads PacMan.tmx with libGDX and answers grid questions for the characters: walls, dots, pills,
 * intersections and a fixed box region. Pixel positions and tile coordinates convert through
 * toTileCoordinate and toSpritePosition, and the sprite-position methods resolve the tile first,
 * then apply the tile check. One instance is shared by the player and every ghost, and eating
 * items edits its layers in place.
 */
package com.jalletor.megaphoto.pacman;

import com.jalletor.megaphoto.CGPoint;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.maps.MapLayer;

import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;

public class TileMapInfo {
	final int DOT_ID = 27;
	final int PILL_ID = 28;

	public TiledMap tiledMap;
	public int tileWidth;
	public int tileHeight;
	TiledMapTileLayer wallLayer;
	public int mapWidth, mapHeight;
	TiledMapTileLayer collectableLayer;
	TiledMapTileLayer pillsLayer;
	MapLayer objects;
	public int[] allButPillIndices;

	TileMapInfo() {
		tiledMap = new TmxMapLoader().load("PacMan.tmx");
		tileWidth = (Integer) tiledMap.getProperties().get("tilewidth", Integer.class);
		tileHeight = (Integer) tiledMap.getProperties().get("tileheight", Integer.class);
		wallLayer = (TiledMapTileLayer) tiledMap.getLayers().get("Walls");
		mapWidth = wallLayer.getWidth();
		mapHeight = wallLayer.getHeight();
		collectableLayer = (TiledMapTileLayer) tiledMap.getLayers().get("Collectables");
		pillsLayer = (TiledMapTileLayer) tiledMap.getLayers().get("Pills");
		objects =  tiledMap.getLayers().get("Objects");

		List<MapLayer> layers = new ArrayList<MapLayer>();
		// The array is sized one less than the layer count, so the map must hold the Pills layer
		// exactly once. It then lists every other layer index in order.
		allButPillIndices = new int[tiledMap.getLayers().size()-1];
		int z = 0;
		for (int i = 0; i != tiledMap.getLayers().size(); i++) {
			if (tiledMap.getLayers().get(i) != pillsLayer)
				allButPillIndices[z++] = i;
		}
	}

	boolean areAllCollectablesTaken() {
		// This is a full scan of both item layers over the wall layer's size. PacManLayer calls it
		// only after an item is cleared.
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				if (collectableLayer.getCell(x, y) != null)
					return false;
				if (pillsLayer.getCell(x,y) != null)
					return false;
			}
		}
		return true;
	}

	CGPoint ccp(float x, float y) {
		return new CGPoint(x,y);
	}

	void clearCollectableAtSpritePosition(CGPoint position) {
		CGPoint tc = toTileCoordinate(position);
		clearCollectableAtTileCoordinate(tc);
	}
	void clearCollectableAtTileCoordinate(CGPoint tc) {
		int x = (int)tc.x, y = (int)tc.y;
		// Both layers are cleared, since a tile may hold its item in either.
		collectableLayer.setCell(x, y, null);
		pillsLayer.setCell(x, y, null);
	}

	float floorf(float a) {
		return (float) Math.floor(a);
	}

	boolean isCollectableAtSpritePosition(CGPoint position) {
		CGPoint tc = toTileCoordinate(position);
		return isCollectableAtTileCoordinate(tc);
	}

	boolean isCollectableAtTileCoordinate(CGPoint tc) {
		TiledMapTileLayer.Cell dl = collectableLayer.getCell((int)tc.x, (int)tc.y);
		TiledMapTileLayer.Cell pl = pillsLayer.getCell((int)tc.x, (int)tc.y);

		// Any cell in either layer counts, whatever its tile id, unlike the dot and pill checks.
		return dl != null || pl != null;
	}

	boolean isDotAtSpritePosition(CGPoint position) {
		return isDotAtTileCoordinate(toTileCoordinate(position));
	}

	boolean isDotAtTileCoordinate(CGPoint tc) {
		TiledMapTileLayer.Cell dl = collectableLayer.getCell((int)tc.x, (int)tc.y);
		return dl != null && dl.getTile().getId() == DOT_ID;
	}

	boolean isIntersectionAtSpritePosition(CGPoint position) {
		return isIntersectionAtTileCoordinate(toTileCoordinate(position));
	}

	boolean isIntersectionAtTileCoordinate(CGPoint tc) {
		boolean left = (tc.x > 0 ? isNavigableAtTileCoordinate(ccp(tc.x-1, tc.y)) : false);
		boolean right = (tc.x < mapWidth ? isNavigableAtTileCoordinate(ccp(tc.x+1, tc.y)) : false);
		boolean down = (tc.y > 0 ? isNavigableAtTileCoordinate(ccp(tc.x, tc.y-1)) : false);
		boolean up = (tc.y < mapHeight ? isNavigableAtTileCoordinate(ccp(tc.x, tc.y+1)) : false);

		// A tile is an intersection when at least one horizontal and one vertical neighbour are
		// open. Open left and up qualifies; a straight corridor does not.
		return (left || right) && (down || up);
	}

	boolean isNavigableAtSpritePosition(CGPoint position) {
		return !isWallAtSpritePosition(position);
	}

	boolean isNavigableAtTileCoordinate(CGPoint tc) {
		return !isWallAtTileCoordinate(tc);
	}

	boolean isPillAtSpritePosition(CGPoint position) {
		return isPillAtTileCoordinate(toTileCoordinate(position));
	}

	boolean isPillAtTileCoordinate(CGPoint tc) {
		TiledMapTileLayer.Cell pl = pillsLayer.getCell((int)tc.x, (int)tc.y);
		return pl != null && pl.getTile().getId() == PILL_ID;
	}

	boolean isWallAtSpritePosition(CGPoint position) {
		CGPoint tc = toTileCoordinate(position);
		return isWallAtTileCoordinate(tc);
	}

	boolean isWallAtTileCoordinate(CGPoint tc) {
		// libGDX returns null for coordinates outside the layer, so off-map tiles read as open.
		TiledMapTileLayer.Cell wl = wallLayer.getCell((int)tc.x, (int)tc.y);
		return wl != null;
	}

	/**
	 * Probes half a tile out on each side and, where a probe lands in a wall, snaps that axis to
	 * the centre of the current tile. With 16-pixel tiles, x 45 with a wall on the right becomes
	 * 40. The vertical probes use the already adjusted x.
	 */
	CGPoint resolveCollision(CGPoint position) {
		CGPoint tiletc = tileCenterAtSpritePosition(position);
		CGPoint spos = position;
		CGPoint p;

		// right side
		p = ccp(spos.x+tileWidth*.5f, spos.y);
		if (isWallAtSpritePosition(p))
			spos = ccp(tiletc.x, spos.y);

		// left side
		p = ccp(spos.x-tileWidth*.5f, spos.y);
		if (isWallAtSpritePosition(p))
			spos = ccp(tiletc.x, spos.y);

		// top side
		p = ccp(spos.x, spos.y+tileHeight*.5f);
		if (isWallAtSpritePosition(p))
			spos = ccp(spos.x, tiletc.y);

		// bottom side
		p = ccp(spos.x, spos.y-tileHeight*.5f);
		if (isWallAtSpritePosition(p))
			spos = ccp(spos.x, tiletc.y);

		return spos;
	}

	CGPoint tileCenterAtSpritePosition(CGPoint position) {
		return tileCenterAtTileCoordinate(toTileCoordinate(position));
	}

	CGPoint tileCenterAtTileCoordinate(CGPoint tc) {
		return toSpritePosition(tc);
	}

	boolean tileCoordinateIsInBox(CGPoint tc) {
		// True for x 10 to 17 and y from mapHeight-17 to mapHeight-13, inclusive; with mapHeight
		// 31 that is y 14 to 18.
		return !(tc.x < 10 || tc.x > 17 ||
				tc.y < mapHeight-17 || tc.y > mapHeight-13);
	}

	CGPoint toSpritePosition(CGPoint tc) {
		// Returns the tile's centre in pixels; tile (2,1) with 16-pixel tiles gives (40,24).
		return ccp((tc.x+0.5f)*tileWidth, (tc.y+0.5f)*tileHeight);
	}

	CGPoint toTileCoordinate(CGPoint position) {
		// Position (40,20) with 16-pixel tiles gives tile (2,1).
		return ccp(floorf(position.x/tileWidth), floorf(position.y/tileHeight));
	}
}
