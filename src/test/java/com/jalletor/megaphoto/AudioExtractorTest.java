/*
 * Tests that AudioExtractor copies one track of a media file into a new file, starting at a sync
 * sample. The nested TimedExtractor stands in for the device's MediaExtractor and serves samples
 * from a table that the test fills before the call. Its per-instance cursor moves only through
 * samples of the tracks selected on that instance.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioExtractorTest.TimedExtractor.class)
public class AudioExtractorTest {

	/**
	 * The device's extractor for one file of timed samples: Robolectric's own shadow has no sample
	 * times, seeking or flags. Samples are {track, time in us, flags, byte}.
	 */
	@Implements(MediaExtractor.class)
	public static class TimedExtractor {
		/**
		 * Static, so every extractor the code under test creates reads the same table; the test
		 * must fill both arrays before the extraction runs.
		 */
		static MediaFormat[] tracks;
		static long[][] samples;
		final Set<Integer> selected = new HashSet<>();
		int pos;

		@Implementation
		protected void setDataSource(String path) {
		}

		@Implementation
		protected final int getTrackCount() {
			return tracks.length;
		}

		@Implementation
		protected MediaFormat getTrackFormat(int i) {
			return tracks[i];
		}

		@Implementation
		protected void selectTrack(int i) {
			selected.add(i);
			// Selecting a track moves the cursor back to the first sample of any selected track,
			// or to samples.length if there is none.
			pos = next(0);
		}

		/**
		 * Returns the first index at or after from whose track is selected, or samples.length when
		 * none is left; every other method steps the cursor only through this.
		 */
		int next(int from) {
			while (from < samples.length && !selected.contains((int) samples[from][0]))
				from++;
			return from;
		}

		@Implementation
		protected void seekTo(long timeUs, int mode) {
			// The mode is ignored: the cursor lands on the last sync sample of a selected track
			// whose time is not after timeUs, and stays put if there is none. With track 1
			// selected and timeUs 250000, the sync samples at index 1 (0 us) and index 4 (200000
			// us) qualify, so pos ends at 4.
			for (int i = next(0); i < samples.length && samples[i][1] <= timeUs; i = next(i+1))
				if ((samples[i][2] & MediaExtractor.SAMPLE_FLAG_SYNC) != 0)
					pos = i;
		}

		@Implementation
		protected int readSampleData(ByteBuffer buf, int offset) {
			if (pos >= samples.length)
				return -1;
			// clear lifts the limit to the capacity, so the absolute put at offset cannot fall
			// outside an old, shorter limit.
			buf.clear();
			buf.put(offset, (byte) samples[pos][3]);
			buf.position(offset).limit(offset+1);
			return 1;
		}

		@Implementation
		protected long getSampleTime() {
			return pos < samples.length ? samples[pos][1] : -1;
		}

		@Implementation
		protected int getSampleFlags() {
			return pos < samples.length ? (int) samples[pos][2] : -1;
		}

		@Implementation
		protected int getSampleTrackIndex() {
			return pos < samples.length ? (int) samples[pos][0] : -1;
		}

		@Implementation
		protected boolean advance() {
			pos = next(pos+1);
			return pos < samples.length;
		}
	}

	@Test
	public void copiesTheChosenTrackFromTheSyncSampleBeforeTheStartToTheEnd() throws Exception {
		int sync = MediaExtractor.SAMPLE_FLAG_SYNC;
		TimedExtractor.tracks = new MediaFormat[] {
				MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 64),
				MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1) };
		TimedExtractor.samples = new long[][] {
				{0, 0, sync, 90}, {1, 0, sync, 10}, {1, 100000, 0, 11}, {0, 100000, 0, 91},
				{1, 200000, sync, 12}, {1, 300000, sync, 13}, {1, 400000, 0, 14}, {1, 500000, sync, 15} };
		File dst = new File(RuntimeEnvironment.getApplication().getFilesDir(), "audio.mp4");

		// The expected 12, 13, 14 are the track 1 samples at 200000, 300000 and 400000 us: 200000
		// is the last sync sample of that track not after 250000, and 500000 lies past 400000; the
		// video bytes 90 and 91 never appear.
		new AudioExtractor().genVideoUsingMuxer("movie.mp4", dst.getPath(), 250, 400, true, false);

		// Robolectric's muxer writes the samples' bytes as they come
		assertArrayEquals(new byte[] { 12, 13, 14 }, Files.readAllBytes(dst.toPath()));
	}
}
