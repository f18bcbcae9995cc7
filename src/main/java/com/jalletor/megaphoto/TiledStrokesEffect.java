/*
 * Draws short, nearly diagonal strokes into a square map sized from the view width, with each
 * pixel offset back along its stroke so the strokes smear the picture. The map is flushed and
 * rebuilt whenever stableSize.width changes.
 */
package com.jalletor.megaphoto;

public class TiledStrokesEffect extends TiledDisplacementEffect {
	@Override
	void loadDisplacementTexture() {
		if (sizeForTexture != stableSize.width) {
			displacementTexture.flush();
			sizeForTexture = stableSize.width;
		}
		if (displacementTexture.nameCheck()>0)
			return;
		divisions = 5;
		moving = false;
		linear = false;
		// For example, width 360 at scale 3 gives 216, which rounds up to 256. Because s is a
		// power of two, &mask wraps coordinates. Above 128, the stroke count and length scale with
		// s/128, so 256 gives 1200 strokes of half-length 30.
		int s = roundUpToPowerOf2((int) (stableSize.width*scaleFactor/5));
		if (s < 64)
			s = 64;
		int[] buf = new int[s*s];
		int mask = s-1;
		int nlines = 600;
		int lineLength = 15;
		if (s > 128) {
			int f = s/128;
			nlines *= f;
			lineLength *= f;
		}
		for (int i = 0; i != nlines; i++) {
			int x = random() % s;
			int y = random() % s;
			double angle = (randomFloat()-.5f)*.4f+(float) (Math.PI/4);
			float cosa = (float) Math.cos(angle);
			float sina = (float) Math.sin(angle);
			for (int o = -lineLength; o <= lineLength; o++) {
				float xo = (o*cosa);
				float yo = (o*sina);
				buf[(((int) xo+x)&mask) + (((int) yo+y)&mask)*s] = 0xff000000 | (128-(int) xo*127/s) | ((128-(int) yo*127/s)<<8);
			}
		}
		displacementTexture.loadWithPixels(buf, s, s);
	}
}
