/*
 * Gives two menu variants, discs and squares, that each paint 300 random 9-by-9 patches into a
 * 32-by-32 map, wrapping across its edges with &31.
 */
package com.jalletor.megaphoto;

public class TiledDotsEffect extends TiledDisplacementEffect {
	boolean squares;
	TiledDotsEffect(boolean s) {
		squares = s;
	}
	
	public static StandardEffect[] multiEffectList() {
		return new StandardEffect[] { new TiledDotsEffect(false), new TiledDotsEffect(true) };
	}

	@Override
	void loadDisplacementTexture() {
		if (displacementTexture.nameCheck()>0)
			return;
		int[] buf = new int[32*32];
		for (int i = 0; i != 300; i++) {
			int x = random() % 32;
			int y = random() % 32;
			for (int yo = 0; yo <= 8; yo++) {
				for (int xo = 0; xo <= 8; xo++) {
					if (!squares && (float) Math.hypot(xo-4, yo-4) > 4)
						continue;
					// The offset falls with distance from the patch's top-left corner: xo 0 gives
					// 128 and xo 8 gives 97. Each patch therefore samples a slightly shifted copy
					// of its surroundings.
					buf[(xo+x&31) + (yo+y&31)*32] = 0xff000000 | ((128-xo*127/32)) | ((128-yo*127/32)<<8);
				}
			}
		}
		displacementTexture.loadWithPixels(buf, 32, 32);
	}
	
	@Override
	void tapAtPoint(CGPoint p) {
		moving = !moving;
	}
	
	@Override
	void dragToPoint(CGPoint p) {}
}
