package com.jalletor.megaphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VocoderTest {

	private static short[] sine(int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++)
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
		return s;
	}

	/** The Robot filter's chunks as a recording of 33075 samples gives them: a whole one, then one shorter than a hop. */
	@Test
	public void aShortLastChunkIsVocodedToItsLength() throws Exception {
		// as VideoWriter makes it for the Robot filter
		Vocoder v = new Vocoder(RuntimeEnvironment.getApplication(), 2048, 1024, 16, 1.0, true);
		// 33075 = 32768 + 307, so the last chunk holds 307 samples, fewer than the 1024 hop.
		short[] whole = v.processChunk(sine(32768), 44100);
		assertEquals(32768, whole.length);
		short[] last = v.processChunk(sine(307), 44100);
		assertEquals(307, last.length);
		int peak = 0;
		for (short s : whole)
			peak = Math.max(peak, Math.abs(s));
		// The whole chunk must not come out silent.
		assertTrue(peak > 0);
	}
}
