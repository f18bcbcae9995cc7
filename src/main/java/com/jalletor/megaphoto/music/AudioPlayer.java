package com.jalletor.megaphoto.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The one MediaPlayer behind the music soundtrack and ControllerView. Errors are logged and leave
 * it not playing; times are in milliseconds.
 */
public class AudioPlayer {
	private static final String TAG = "AudioPlayer";

	/** Called on the main thread. */
	public interface OnEventListener {
		void onStarted();
		void onPaused();
	}

	private static AudioPlayer sPlayer;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mMediaPlayer;
	private boolean mPrepared;
	private OnEventListener mListener;

	/**
	 * Later calls keep the first player. player() returns null until init runs.
	 */
	public static synchronized void init(Context ctx) {
		if (sPlayer == null)
			sPlayer = new AudioPlayer();
	}

	public static synchronized AudioPlayer player() {
		return sPlayer;
	}

	/** Loads and prepares path at once. */
	public synchronized void setPath(String path) {
		// This is cleared first, so a failed load leaves every other call a no-op.
		mPrepared = false;
		try {
			if (mMediaPlayer == null)
				mMediaPlayer = new MediaPlayer();
			else
				mMediaPlayer.reset();
			mMediaPlayer.setDataSource(path);
			// prepare runs synchronously and blocks the caller while the file is opened.
			mMediaPlayer.prepare();
			mPrepared = true;
		} catch (Exception e) {
			Log.e(TAG, "cannot play " + path, e);
		}
	}

	/** ms is clamped to the track. */
	public synchronized void seekTo(int ms) {
		if (mPrepared)
			mMediaPlayer.seekTo(Math.max(0, Math.min(ms, mMediaPlayer.getDuration())));
	}

	public synchronized void play() {
		if (!mPrepared)
			return;
		mMediaPlayer.start();
		notifyListener(true);
	}

	public void start() {
		play();
	}

	public synchronized void pause() {
		if (!mPrepared)
			return;
		if (mMediaPlayer.isPlaying())
			mMediaPlayer.pause();
		// The listener hears onPaused even if the player was already paused.
		notifyListener(false);
	}

	/** False once the track has ended. */
	public synchronized boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	public synchronized int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/** -1 when nothing is loaded. */
	public synchronized int getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	/** null clears it. */
	public synchronized void setOnEventListener(OnEventListener l) {
		mListener = l;
	}

	private void notifyListener(final boolean started) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				OnEventListener l;
				// The listener is read under the lock but called outside it, so it may call back
				// into the player.
				synchronized (AudioPlayer.this) {
					l = mListener;
				}
				if (l == null)
					return;
				if (started)
					l.onStarted();
				else
					l.onPaused();
			}
		});
	}
}
