/*
 * Fills a 64-by-64 map with the offset from each point to that point rotated about the centre by
 * 0.98 minus its distance. The centre turns most, and points beyond 0.98 do not turn. Each offset
 * is stored as 128 plus 127 times the vector.
 */
package com.jalletor.megaphoto;

public class TiledSwirlEffect extends TiledDisplacementEffect {
	@Override
	void loadDisplacementTexture() {
		if (displacementTexture.nameCheck()>0)
			return;
		int tw = 64, th = 64;
		int[] buf = new int[tw*th];
		float xc = tw/2, yc = th/2;
		for (int i = 0; i != tw; i++) {
			for (int j = 0; j != th; j++) {
				float cx = (i-xc)/xc;
				float cy = (j-yc)/yc;
				double a = (float) Math.atan2(cy, cx);
				float d = (float) Math.hypot(cx, cy);
				if (d <= 0.98f)
					a = (float) a + (0.98f-d)*1f;
				float dx = (float) Math.cos(a)*d-cx, dy = (float) Math.sin(a)*d-cy;
				int r = 128, g = 128;
				r = (int) (dx*127)+128;
				g = (int) (dy*127)+128;
				buf[i+j*tw] = 0xff000000 | r | (g<<8);
			}
		}
		displacementTexture.loadWithPixels(buf, tw, th);
	}
}
