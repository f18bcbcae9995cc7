/*
 * Builds a 64-by-64 map that moves each cell's content along an inward square spiral, so the
 * picture looks coiled within each tile. Rotate gestures change zoom, and zoom sets how many tiles
 * span the view.
 */
package com.jalletor.megaphoto;

public class TiledSpiralEffect extends TiledDisplacementEffect {
	float zoom;
	@Override
	void loadDisplacementTexture() {
		// Set before the early return so that nearest filtering holds on every frame. Linear
		// filtering would blend unrelated neighbouring offsets.
		linear = false;
		if (displacementTexture.nameCheck()>0)
			return;
		int[] buf = new int[64*64];
		int[] tmp = new int[64*64];
		int i = 63;
		int ipos = 0;
		int istep = 1;
		int iwrap = 64;
		// walk the grid in an inward spiral, storing at each step the next cell in row order
		for (int j = 0; j != 64*64; j++) {
			tmp[ipos] = (j%64 + 64*(j/64));
			ipos += istep;
			--i;
			// After each leg the walk turns right (east, south, west, north). The leg shortens on
			// every second turn, so leg lengths run 63, 63, 63, 62, 62, 61, and so on.
			if (i == 0) {
				if (istep == 1) {
					--iwrap;
					istep = 64;
				} else if (istep == 64)
					istep = -1;
				else if (istep == -1) {
					--iwrap;
					istep = -64;
				} else
					istep = 1;
				i = iwrap;
			}
		}
		divisions = zoom*16;
		moving = false;
		for (i = 0; i != 64; i++)
			for (int j = 0; j != 64; j++)
				buf[i+j*64] = 0xff000000 | (0x80 + (tmp[i+j*64]%64 - i)*2) | ((0x80 + (tmp[i+j*64]/64 - j)*2)<<8);
		displacementTexture.loadWithPixels(buf, 64, 64);
	}
	@Override
	void rotateBy(float x, float y) {
		// Dragging up divides zoom by e per unit. zoom is clamped to 0.125..10, which gives
		// divisions between 2 and 160.
		zoom /= (float) Math.exp(y);
		if (zoom < .125)
			zoom = .125f;
		if (zoom > 10)
			zoom = 10;
		divisions = zoom*16;
	}
	@Override
	void setup() {
		super.setup();
		zoom = 1.8f;
	}
}
