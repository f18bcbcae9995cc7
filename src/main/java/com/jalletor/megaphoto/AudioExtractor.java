package com.jalletor.megaphoto;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Copies tracks of a media file into a new MP4 without re-encoding.
 */
public class AudioExtractor {
	private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Copies the audio and/or video tracks of srcPath from startMs to endMs into dstPath. A
	 * negative startMs starts at the beginning, a negative endMs runs to the end. The copy starts
	 * at the sync sample at or before startMs.
	 */
	public void genVideoUsingMuxer(String srcPath, String dstPath, int startMs, int endMs, boolean useAudio, boolean useVideo) throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		MediaMuxer muxer = null;
		try {
			extractor.setDataSource(srcPath);
			muxer = new MediaMuxer(dstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			HashMap<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
			// Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of the chosen tracks, so
			// readSampleData has room for any sample of them.
			int bufferSize = DEFAULT_BUFFER_SIZE;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime == null || !(useAudio && mime.startsWith("audio/") || useVideo && mime.startsWith("video/")))
					continue;
				extractor.selectTrack(i);
				// Maps the extractor's track index to the muxer's. The extractor only returns
				// samples from selected tracks, and each of those has an entry here.
				indexMap.put(i, muxer.addTrack(format));
				if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
					bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
				// The rotation hint has to be set before muxer.start().
				if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION))
					muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
			}
			if (indexMap.isEmpty())
				throw new IOException("no track to copy in " + srcPath);
			// The time is converted to microseconds in long, so a large startMs cannot overflow
			// int. Zero or negative startMs skips the seek.
			if (startMs > 0)
				extractor.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

			ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			muxer.start();
			while (true) {
				info.offset = 0;
				info.size = extractor.readSampleData(buffer, 0);
				if (info.size < 0)
					break;
				info.presentationTimeUs = extractor.getSampleTime();
				// The first sample past endMs ends the copy for every track, not just its own.
				if (endMs > 0 && info.presentationTimeUs > endMs * 1000L)
					break;
				info.flags = extractor.getSampleFlags();
				muxer.writeSampleData(indexMap.get(extractor.getSampleTrackIndex()), buffer, info);
				extractor.advance();
			}
			// Only reached on success; the finally block releases both objects on any failure too.
			muxer.stop();
		} finally {
			if (muxer != null)
				muxer.release();
			extractor.release();
		}
	}
}
