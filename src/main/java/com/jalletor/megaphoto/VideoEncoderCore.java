package com.jalletor.megaphoto;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface, muxed into an MP4 file. Only TextureMovieEncoder2's
 * worker thread drains and releases it.
 */
public class VideoEncoderCore {
	private static final String TAG = "VideoEncoderCore";
	private static final String MIME_TYPE = "video/avc";
	private static final int FRAME_RATE = 16;		// VideoWriter.frameRate
	private static final int IFRAME_INTERVAL = 1;	// seconds
	private static final long TIMEOUT_USEC = 10000;
	// At the end of stream, give up after this many empty waits of TIMEOUT_USEC.
	private static final int EOS_TRIES = 100;

	private Surface mInputSurface;
	private MediaMuxer mMuxer;
	private MediaCodec mEncoder;
	private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private int mTrackIndex = -1;
	private boolean mMuxerStarted;

	public VideoEncoderCore(int width, int height, int bitRate, File outputFile) {
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
		// Input comes from createInputSurface, which MediaCodec allows only between configure and
		// start, as called below.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		try {
			mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
			mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mInputSurface = mEncoder.createInputSurface();
			mEncoder.start();
			mMuxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException | RuntimeException e) {
			// release skips whatever was not created yet, so a failure at any step frees what
			// exists.
			release();
			throw new RuntimeException(e);
		}
	}

	public Surface getInputSurface() {
		return mInputSurface;
	}

	/**
	 * Writes all pending output to the muxer. With endOfStream, ends the input first and waits for
	 * the encoder's last buffer.
	 */
	void drainEncoder(boolean endOfStream) {
		if (endOfStream)
			mEncoder.signalEndOfInputStream();
		int idle = 0;
		while (true) {
			int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// Without endOfStream the first empty wait (up to 10 ms) ends the drain; with it,
				// 100 empty waits in a row, about 1 s, give up.
				if (!endOfStream || ++idle >= EOS_TRIES)
					break;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// The muxer must start exactly once, after its track is added; output before that
				// is dropped by the check below.
				if (mMuxerStarted)
					throw new IllegalStateException("format changed twice");
				mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
				mMuxer.start();
				mMuxerStarted = true;
			} else if (index >= 0) {
				idle = 0;
				ByteBuffer data = mEncoder.getOutputBuffer(index);
				// the codec config is already in the track format
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					mBufferInfo.size = 0;
				if (mBufferInfo.size != 0 && mMuxerStarted) {
					data.position(mBufferInfo.offset);
					data.limit(mBufferInfo.offset + mBufferInfo.size);
					mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
				}
				// Every dequeued buffer goes back to the codec, written or not, or the codec runs
				// out of output buffers.
				mEncoder.releaseOutputBuffer(index, false);
				if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					break;
			}
		}
	}

	/** Stops and releases the encoder and the muxer; the file is complete afterwards. */
	void release() {
		if (mEncoder != null) {
			// A failed stop is only logged, so release below still runs.
			try {
				mEncoder.stop();
			} catch (Exception e) {
				Log.w(TAG, "encoder stop failed", e);
			}
			mEncoder.release();
			mEncoder = null;
		}
		if (mMuxer != null) {
			try {
				// MediaMuxer.stop throws on a muxer that never started, so it is called only after
				// start.
				if (mMuxerStarted)
					mMuxer.stop();
			} catch (Exception e) {
				Log.w(TAG, "muxer stop failed", e);
			}
			mMuxer.release();
			mMuxer = null;
		}
	}
}
