/*
 * Feeds a 441 Hz sine sampled at 44100 Hz through processChunk and measures the output's pitch
 * from its rising zero crossings: a factor of 2 must give about 882 Hz, and 0.5 about 220.5 Hz.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PitchShifterTest {

	private static short[] sine(double freq, int rate, int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * freq * i / rate));
		return s;
	}

	/** Frequency from the rising zero crossings of the second half (past the shifter's latency). */
	private static double frequency(short[] s, int rate) {
		int first = -1, last = -1, count = 0;
		for (int i = s.length / 2; i < s.length - 1; i++) {
			if (s[i] < 0 && s[i + 1] >= 0) {
				if (first < 0) first = i; else count++;
				last = i;
			}
		}
		// count full cycles span last − first samples; e.g. 40 cycles over 2000 samples gives 40 *
		// 44100 / 2000 = 882 Hz.
		return count * (double) rate / (last - first);
	}

	@Test
	public void shiftsASineByTheGivenFactor() {
		int rate = 44100;
		short[] in = sine(441, rate, 32768);
		assertEquals(882, frequency(new PitchShifter(2.0f).processChunk(in, rate), rate), 20);
		assertEquals(220.5, frequency(new PitchShifter(0.5f).processChunk(in, rate), rate), 10);
	}
}
