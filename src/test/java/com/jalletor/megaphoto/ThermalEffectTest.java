/*
 * Tests ThermalEffect.paletteColor with three palette stops (black, red, blue), both in plain mode
 * and with sandin set.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ThermalEffectTest {

	@Test
	public void plainPaletteRunsFirstToLastAndCyclicWrapsToTheFirst() {
		float colors[] = { 0, 0, 0,   1, 0, 0,   0, 0, 1,   9, 9, 9 };
		ThermalEffect e = new ThermalEffect(colors, 3);
		float rgb[] = new float[3];

		e.paletteColor(.5f, rgb);
		assertArrayEquals(new float[] { 1, 0, 0 }, rgb, 1e-5f);
		e.paletteColor(1, rgb);
		assertArrayEquals(new float[] { 0, 0, 1 }, rgb, 1e-5f);

		e.sandin = true;
		// Cyclic mode has three segments of 1/3 each, so .5 lies halfway between red at 1/3 and
		// blue at 2/3, giving (.5, 0, .5).
		e.paletteColor(.5f, rgb);
		assertArrayEquals(new float[] { .5f, 0, .5f }, rgb, 1e-5f);
		// past the last of the unique stops the strip blends back into the first
		e.paletteColor(5/6f, rgb);
		assertArrayEquals(new float[] { 0, 0, .5f }, rgb, 1e-5f);
	}
}
