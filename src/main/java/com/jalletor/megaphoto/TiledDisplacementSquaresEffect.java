/*
 * Fills a 32-by-32 map with 40 randomly placed 9-by-9 blocks, or discs when squares is false, each
 * painted one colour near mid-grey. Each block therefore shifts its patch of the picture by one
 * constant offset. Tapping toggles scrolling.
 */
package com.jalletor.megaphoto;

public class TiledDisplacementSquaresEffect extends TiledDisplacementEffect {
	boolean squares = true;

	@Override
	void loadDisplacementTexture() {
		if (displacementTexture.nameCheck()>0)
			return;
		divisions = 4;
		int[] buf = new int[32*32];
		for (int i = 0; i != 32*32; i++) {
			buf[i] = 0xff000000 | (0x80<<8) | 0x80;
		}
		for (int i = 0; i != 40; i++) {
			int x = random() % 32;
			int y = random() % 32;
			int col = (113+random()%30) | ((113+random()%30)<<8) | 0xff000000;
			for (int yo = 0; yo <= 8; yo++) {
				for (int xo = 0; xo <= 8; xo++) {
					if (!squares && (float) Math.hypot(xo-4, yo-4) > 4)
						continue;
					buf[(xo+x&31) + (yo+y&31)*32] = col;
				}
			}
		}
		displacementTexture.loadWithPixels(buf, 32, 32);
	}
	
	@Override
	void tapAtPoint(CGPoint p) {
		moving = !moving;
	}
	
	void drawToPoint() {}
}
