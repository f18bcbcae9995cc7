/*
 * Checks that an AudioEncoder stopped before any real sample still finishes, with waitUntilDone
 * returning inside the 20 s timeout, and leaves no audio file behind.
 */
package com.jalletor.megaphoto.audio;

import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

	@Test(timeout = 20000)
	public void stoppedBeforeAnySampleItFinishesAndLeavesNoFile() {
		// Robolectric's fake AAC encoder copies each input buffer to its output, so no real codec
		// is needed.
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
				new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		AudioEncoder encoder = new AudioEncoder(RuntimeEnvironment.getApplication());
		File file = encoder.getAudioFile();
		// as VideoWriter ends its microphone thread: stop, then the wake-up buffer with pts 0
		encoder.stop();
		encoder.offerAudioEncoder(new byte[10], 0);
		encoder.waitUntilDone();
		assertFalse(file.exists());
	}
}
