package com.jalletor.megaphoto;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Drains a VideoEncoderCore on its own thread, started here. Each frame asks for a drain; the
 * stop request ends the stream and releases the encoder, which completes the file.
 */
public class TextureMovieEncoder2 implements Runnable {
	private static final String TAG = "TextureMovieEncoder2";

	private final VideoEncoderCore mVideoEncoder;
	// false: drain, true: end of stream
	private final LinkedBlockingQueue<Boolean> mRequests = new LinkedBlockingQueue<Boolean>();
	private final Thread mThread;
	private volatile boolean mStopped;

	public TextureMovieEncoder2(VideoEncoderCore encoder) {
		mVideoEncoder = encoder;
		mThread = new Thread(this, TAG);
		// A daemon thread does not keep the process alive if recording never stops.
		mThread.setDaemon(true);
		mThread.start();
	}

	/** Called before a frame is drawn into the input surface; does not block. */
	public void frameAvailableSoon() {
		if (!mStopped)
			mRequests.offer(Boolean.FALSE);
	}

	/**
	 * Synchronized so only one end marker is queued.
	 */
	public synchronized void stopRecording() {
		if (!mStopped) {
			mStopped = true;
			mRequests.offer(Boolean.TRUE);
		}
	}

	/** Returns once the encoder is released and the file written. */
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
			// take blocks until a request comes; each false drains once, true leaves the loop.
			while (!mRequests.take())
				mVideoEncoder.drainEncoder(false);
			mVideoEncoder.drainEncoder(true);
		} catch (Exception e) {
			Log.e(TAG, "video encoding failed", e);
		} finally {
			// Set on failure too, so later frames queue no drain requests.
			mStopped = true;
			mVideoEncoder.release();
		}
	}
}
