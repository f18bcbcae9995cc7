package com.jalletor.megaphoto.pacman;

import com.jalletor.megaphoto.CGPoint;

import java.util.ArrayList;
import java.util.List;

import s0.d_2;

import u0.b_2;
import u0.f_2;
import u0.i_2;

public class TileMapInfo {
	/**
	 * These are compared with the ID of the tile found on the collectable and pills layers.
	 */
	final int DOT_ID = 27;
	final int PILL_ID = 28;

	public b_2 tiledMap;
	public int tileWidth;
	public int tileHeight;
	f_2 wallLayer;
	public int mapWidth, mapHeight;
	f_2 collectableLayer;
	f_2 pillsLayer;
	d_2 objects;
	public int[] allButPillIndices;

	TileMapInfo() {
		// The map must have layers named "Walls", "Collectables", "Pills" and "Objects".
		tiledMap = new i_2().y("PacMan.tmx");
		tileWidth = (Integer) tiledMap.b().b("tilewidth", Integer.class);
		tileHeight = (Integer) tiledMap.b().b("tileheight", Integer.class);
		wallLayer = (f_2) tiledMap.a().f("Walls");
		// Map size comes from the wall layer. Every scan assumes the other layers match it.
		mapWidth = wallLayer.x();
		mapHeight = wallLayer.u();
		collectableLayer = (f_2) tiledMap.a().f("Collectables");
		pillsLayer = (f_2) tiledMap.a().f("Pills");
		objects =  tiledMap.a().f("Objects");

		List<d_2> layers = new ArrayList<d_2>();
		// The array is one shorter than the layer count. Exactly one layer must be pillsLayer by
		// identity, or the last write runs past the end.
		allButPillIndices = new int[tiledMap.a().size()-1];
		int z = 0;
		for (int i = 0; i != tiledMap.a().size(); i++) {
			if (tiledMap.a().e(i) != pillsLayer)
				allButPillIndices[z++] = i;
		}
	}

	boolean areAllCollectablesTaken() {
		// This scans every cell of both layers, but it only runs after a pickup.
		for (int x = 0; x < mapWidth; x++) {
			for (int y = 0; y < mapHeight; y++) {
				if (collectableLayer.t(x, y) != null)
					return false;
				if (pillsLayer.t(x,y) != null)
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
		// Coordinates from toTileCoordinate are already whole, so the casts only change type.
		int x = (int)tc.x, y = (int)tc.y;
		collectableLayer.y(x, y, null);
		pillsLayer.y(x, y, null);
	}

	float floorf(float a) {
		return (float) Math.floor(a);
	}

	boolean isCollectableAtSpritePosition(CGPoint position) {
		CGPoint tc = toTileCoordinate(position);
		return isCollectableAtTileCoordinate(tc);
	}

	boolean isCollectableAtTileCoordinate(CGPoint tc) {
		f_2.a_2 dl = collectableLayer.t((int)tc.x, (int)tc.y);
		f_2.a_2 pl = pillsLayer.t((int)tc.x, (int)tc.y);

		return dl != null || pl != null;
	}

	boolean isDotAtSpritePosition(CGPoint position) {
		return isDotAtTileCoordinate(toTileCoordinate(position));
	}

	boolean isDotAtTileCoordinate(CGPoint tc) {
		f_2.a_2 dl = collectableLayer.t((int)tc.x, (int)tc.y);
		return dl != null && dl.d().a() == DOT_ID;
	}

	boolean isIntersectionAtSpritePosition(CGPoint position) {
		return isIntersectionAtTileCoordinate(toTileCoordinate(position));
	}

	boolean isIntersectionAtTileCoordinate(CGPoint tc) {
		boolean left = (tc.x > 0 ? isNavigableAtTileCoordinate(ccp(tc.x-1, tc.y)) : false);
		boolean right = (tc.x < mapWidth ? isNavigableAtTileCoordinate(ccp(tc.x+1, tc.y)) : false);
		boolean down = (tc.y > 0 ? isNavigableAtTileCoordinate(ccp(tc.x, tc.y-1)) : false);
		boolean up = (tc.y < mapHeight ? isNavigableAtTileCoordinate(ccp(tc.x, tc.y+1)) : false);

		// An intersection needs a navigable neighbour on both the horizontal and vertical axis.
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
		f_2.a_2 pl = pillsLayer.t((int)tc.x, (int)tc.y);
		return pl != null && pl.d().a() == PILL_ID;
	}

	boolean isWallAtSpritePosition(CGPoint position) {
		CGPoint tc = toTileCoordinate(position);
		return isWallAtTileCoordinate(tc);
	}

	boolean isWallAtTileCoordinate(CGPoint tc) {
		f_2.a_2 wl = wallLayer.t((int)tc.x, (int)tc.y);
		return wl != null;
	}

	/**
	 * Probes half a tile out on each side and snaps that axis to the tile centre when it hits a
	 * wall. With 16-wide tiles, x=43 probes 51; a wall there snaps x to 40. Later probes use the
	 * already snapped position.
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
		// The box spans tile columns 10 to 17 and rows mapHeight-17 to mapHeight-13, inclusive.
		// With mapHeight 31, that is rows 14 to 18.
		return !(tc.x < 10 || tc.x > 17 ||
				tc.y < mapHeight-17 || tc.y > mapHeight-13);
	}

	CGPoint toSpritePosition(CGPoint tc) {
		// With 16x16 tiles, tile (2,3) centres at (40,56).
		return ccp((tc.x+0.5f)*tileWidth, (tc.y+0.5f)*tileHeight);
	}

	CGPoint toTileCoordinate(CGPoint position) {
		// Floor, not truncation, so a position at -1 maps to tile -1 rather than 0.
		return ccp(floorf(position.x/tileWidth), floorf(position.y/tileHeight));
	}
}
