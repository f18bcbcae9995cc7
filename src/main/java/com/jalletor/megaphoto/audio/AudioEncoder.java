package com.jalletor.megaphoto.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.jalletor.megaphoto.VideoWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Encodes the microphone's 16-bit mono PCM (44.1 kHz, the first rate VideoWriter tries) as AAC
 * into an M4A file, on its own thread. Input offered after stop() is dropped, so the wake-up
 * buffer VideoWriter sends then is never encoded. If no sample was encoded, no file is left.
 */
public class AudioEncoder implements Runnable {
	private static final String TAG = "AudioEncoder";
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 64000;
	private static final long TIMEOUT_USEC = 10000;
	// give up after this many empty waits of TIMEOUT_USEC
	private static final int MAX_TRIES = 100;

	private static class Pcm {
		final byte[] data;	// null ends the stream
		final long ptsUs;

		Pcm(byte[] data, long ptsUs) {
			this.data = data;
			this.ptsUs = ptsUs;
		}
	}

	private final File mAudioFile;
	private MediaCodec mEncoder;
	private MediaMuxer mMuxer;
	private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
	private final LinkedBlockingQueue<Pcm> mQueue = new LinkedBlockingQueue<Pcm>();
	private final Thread mThread;
	private VideoWriter mVideoWriter;
	private int mTrackIndex = -1;
	private boolean mMuxerStarted;
	private int mSamplesWritten;
	private long mNextPtsUs;
	private volatile boolean mStopped;

	public AudioEncoder(Context ctx) {
		mAudioFile = FileUtils.createTempFileInRootAppStorage(ctx, "audio.m4a");
		MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
		try {
			mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
			mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			mEncoder.start();
			mMuxer = new MediaMuxer(mAudioFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException | RuntimeException e) {
			release();
			throw new RuntimeException(e);
		}
		mThread = new Thread(this, TAG);
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Consumed PCM arrays go back to w through recycleInputBuffer. */
	public void setVideoWriter(VideoWriter w) {
		mVideoWriter = w;
	}

	public File getAudioFile() {
		return mAudioFile;
	}

	/** Queues pcm, all of it, to be encoded at ptsNanos; does not block. */
	public synchronized void offerAudioEncoder(byte[] pcm, long ptsNanos) {
		// Synchronized with stop, so no buffer can be queued behind the end marker.
		if (!mStopped)
			mQueue.offer(new Pcm(pcm, ptsNanos / 1000));
	}

	/** Ends the input; the worker then finishes the file. */
	public synchronized void stop() {
		if (!mStopped) {
			mStopped = true;
			mQueue.offer(new Pcm(null, 0));
		}
	}

	/** Returns once the file is finished (or the encoder gave up). */
	public void waitUntilDone() {
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void run() {
		try {
			Pcm pcm;
			while ((pcm = mQueue.take()).data != null) {
				feed(pcm.data, pcm.ptsUs, 0);
				drain(false);
				// feed has copied the bytes into codec buffers, so the array can go back for
				// reuse.
				if (mVideoWriter != null)
					mVideoWriter.recycleInputBuffer(pcm.data);
			}
			// An empty buffer carrying only the end flag, timed just after the last sample fed.
			feed(null, mNextPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			drain(true);
		} catch (Exception e) {
			Log.e(TAG, "audio encoding failed", e);
		} finally {
			mStopped = true;
			release();
			// Deleted only after release has stopped and freed the muxer.
			if (mSamplesWritten == 0)
				mAudioFile.delete();
		}
	}

	// Queues data (null for none) over as many input buffers as it needs; the last carries flags.
	private void feed(byte[] data, long ptsUs, int flags) {
		// With data null, len is 0, so one empty buffer carrying flags is queued.
		int len = data == null ? 0 : data.length;
		int offset = 0;
		// tries counts empty waits in a row: a queued buffer sets it to -1, which the loop turns
		// to 0. 100 waits of 10 ms without room throw.
		for (int tries = 0; tries < MAX_TRIES; tries++) {
			int index = mEncoder.dequeueInputBuffer(TIMEOUT_USEC);
			if (index < 0) {
				// Draining frees output space, which the codec may need before it gives back an
				// input buffer.
				drain(false);
				continue;
			}
			ByteBuffer buf = mEncoder.getInputBuffer(index);
			buf.clear();
			int n = Math.min(len - offset, buf.remaining());
			if (n > 0)
				buf.put(data, offset, n);
			// 2 bytes a sample
			long pts = ptsUs + (offset / 2) * 1000000L / SAMPLE_RATE;
			offset += n;
			// Time of the first sample not yet fed, used for the end-of-stream buffer.
			mNextPtsUs = ptsUs + (offset / 2) * 1000000L / SAMPLE_RATE;
			mEncoder.queueInputBuffer(index, 0, n, pts, offset < len ? 0 : flags);
			if (offset >= len)
				return;
			tries = -1;
		}
		throw new IllegalStateException("encoder takes no input");
	}

	// Writes the pending output; at the end of stream, waits for the last buffer.
	private void drain(boolean endOfStream) {
		int idle = 0;
		while (true) {
			// Outside the end of stream this never waits, so the feeding loop is not held up.
			int index = mEncoder.dequeueOutputBuffer(mInfo, endOfStream ? TIMEOUT_USEC : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (!endOfStream || ++idle >= MAX_TRIES)
					return;
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
				mMuxer.start();
				mMuxerStarted = true;
			} else if (index >= 0) {
				idle = 0;
				ByteBuffer data = mEncoder.getOutputBuffer(index);
				if ((mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					mInfo.size = 0;
				if (mInfo.size != 0 && mMuxerStarted) {
					data.position(mInfo.offset);
					data.limit(mInfo.offset + mInfo.size);
					mMuxer.writeSampleData(mTrackIndex, data, mInfo);
					// Counts written output buffers; zero means the file has no audio and is
					// deleted.
					mSamplesWritten++;
				}
				mEncoder.releaseOutputBuffer(index, false);
				if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					return;
			}
		}
	}

	private void release() {
		if (mEncoder != null) {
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
