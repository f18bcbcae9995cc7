/*
 * Connects a row of playback controls to an AudioPlayer that is handed in through attach(). The
 * controls are a pause/play button, skip buttons and a 0–1000 progress bar. Touching the bar seeks
 * the player to the matching share of the track's duration. While the player is attached, running
 * and playing, and the bar is not being dragged, a SHOW_PROGRESS message re-posts itself about
 * once per second to refresh the bar and the time labels. The player's start and pause events only
 * swap the button icon. release() detaches the listener and stops the refresh loop.
 */
package com.jalletor.megaphoto.music;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalletor.megaphoto.AppResources;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class ControllerView extends FrameLayout {

  private AudioPlayer mPlayer;

  /**
   * True between the start and end of a touch on the seek bar. While set, setProgress() leaves the
   * views alone and the handler does not re-post, so timed refreshes cannot move the thumb under
   * the finger.
   */
  private boolean mDragging;
  /**
   * Set by run() and cleared only by release(). The handler re-posts SHOW_PROGRESS only while this
   * is true.
   */
  private boolean mRunning;

  private ProgressBar mProgress;
  private TextView mEndTime;
  private TextView mCurrentTime;
  /**
   * Shared buffer for mFormatter. stringForTime() empties it before each use, so one pair serves
   * every label.
   */
  private StringBuilder mFormatBuilder;
  private Formatter mFormatter;
  private static final int SHOW_PROGRESS = 1;

  private ImageButton mPauseButton;
  private ImageButton mFfwdButton;
  private ImageButton mRewButton;


  public ControllerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ControllerView(Context context) {
    super(context);
    init(context);
  }

  /**
   * Holds the view only through a WeakReference, so a queued delayed message does not keep the
   * view reachable.
   */
  private Handler mHandler = new MessageHandler(this);

  private View.OnClickListener mPauseListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doPauseResume();
        // After the toggle, this refreshes the icon and posts an immediate progress update, which
        // restarts the one-second loop if playback just resumed.
        run();
      }
    };

  private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        run();
        mDragging = true;
        // Drops any queued refresh so a pending tick does not land while the user drags.
        mHandler.removeMessages(SHOW_PROGRESS);
      }

      @Override
      public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
        if (mPlayer == null) {
          return;
        }

        if (!fromuser) {
          // We're not interested in programmatically generated changes to
          // the progress bar's position.
          return;
        }

        // The bar runs from 0 to 1000, so progress is a fraction in thousandths. Example: duration
        // 200000 ms at progress 250 gives 50000 ms. The long math keeps duration * progress from
        // overflowing int on long tracks.
        long newposition = (long)mPlayer.getDuration() * progress / 1000L;
        mPlayer.seekTo((int)newposition);
        if (mCurrentTime != null) {
          // The label is set here directly because setProgress() returns early while dragging.
          mCurrentTime.setText(stringForTime((int)newposition));
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        // The flag must be cleared first, otherwise setProgress() would return without updating
        // the bar and labels.
        mDragging = false;
        setProgress();
        updatePausePlay();
        run();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
      }
    };

  private View.OnClickListener mRewListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPlayer == null) {
          return;
        }
        int pos = mPlayer.getCurrentPosition();
        // No clamping is done here: at position 3000 this gives -2000, which is passed to seekTo
        // as is.
        pos -= 5000; // milliseconds
        mPlayer.seekTo(pos);
        setProgress();
        run();
      }
    };

  private View.OnClickListener mFfwdListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPlayer == null) {
          return;
        }
        int pos = mPlayer.getCurrentPosition();
        // As with rewind, the target is not limited to the track's duration before seekTo.
        pos += 15000; // milliseconds
        mPlayer.seekTo(pos);
        setProgress();
        run();
      }
    };

  private void doPauseResume() {
    if (mPlayer == null)
      return;

    if (mPlayer.isPlaying())
      mPlayer.pause();
    else
      mPlayer.start();

    updatePausePlay();
  }

  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing true attaches the inflated children to this FrameLayout, which is why findViewById
    // on this view finds the buttons below.
    inflater.inflate(AppResources.layout.view_controller, this, true);

    mPauseButton = (ImageButton)findViewById(AppResources.id.pause);
    mPauseButton.requestFocus();
    mPauseButton.setOnClickListener(mPauseListener);

    mFfwdButton = (ImageButton)findViewById(AppResources.id.ffwd);
    mFfwdButton.setOnClickListener(mFfwdListener);

    mRewButton = (ImageButton)findViewById(AppResources.id.rew);
    mRewButton.setOnClickListener(mRewListener);

    mProgress = (ProgressBar)findViewById(AppResources.id.mediacontroller_progress);
    // The progress view is optional, and only a SeekBar accepts drags. A max of 1000 sets the
    // thousandths scale shared by setProgress() and onProgressChanged().
    if (mProgress != null) {
      if (mProgress instanceof SeekBar) {
        SeekBar seeker = (SeekBar)mProgress;
        seeker.setOnSeekBarChangeListener(mSeekListener);
      }
      mProgress.setMax(1000);
    }

    mEndTime = (TextView)findViewById(AppResources.id.time);
    mCurrentTime = (TextView)findViewById(AppResources.id.time_current);
    mFormatBuilder = new StringBuilder();
    mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
  }

  /**
   * The player must be non-null, because it is dereferenced at once. This replaces the player's
   * event listener and starts the refresh loop.
   */
  public void attach(AudioPlayer player) {
    mPlayer = player;
    mPlayer.setOnEventListener(new AudioPlayerEventListener());
    run();
  }

  /**
   * Needs an attached player, since it is dereferenced before being cleared. Removing queued
   * messages and clearing mRunning keeps the handler from posting again.
   */
  public void release() {
    mPlayer.setOnEventListener(null);
    mPlayer = null;
    try {
      mHandler.removeMessages(SHOW_PROGRESS);
    } catch (IllegalArgumentException ex) {
      // ignore
    }
    mRunning = false;
  }

  /**
   * Only the first call after creation or release() does the initial refresh and focus request.
   * Every call updates the icon and posts an immediate SHOW_PROGRESS.
   */
  private void run() {
    if (!mRunning) {
      setProgress();
      if (mPauseButton != null)
        mPauseButton.requestFocus();
      mRunning = true;
    }
    updatePausePlay();

    mHandler.sendEmptyMessage(SHOW_PROGRESS);
  }

  public boolean isRunning() {
    return mRunning;
  }

  public long getCurrentTime() {
    return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
  }

  @Override
  public void setEnabled(boolean enabled) {
    if (mPauseButton != null)
      mPauseButton.setEnabled(enabled);
    if (mFfwdButton != null)
      mFfwdButton.setEnabled(enabled);
    if (mRewButton != null)
      mRewButton.setEnabled(enabled);
    if (mProgress != null)
      mProgress.setEnabled(enabled);
    super.setEnabled(enabled);
  }

  /**
   * Returns the position in ms, or 0 when detached or dragging. The handler uses this value to
   * time the next tick. Example: position 90000 with duration 360000 sets the bar to 250. When
   * duration is 0, the bar keeps its value and the end label reads 00:00.
   */
  private int setProgress() {
    if (mPlayer == null || mDragging) {
      return 0;
    }

    int position = mPlayer.getCurrentPosition();
    int duration = mPlayer.getDuration();
    if (mProgress != null) {
      if (duration > 0) {
        // use long to avoid overflow
        long pos = 1000L * position / duration;
        mProgress.setProgress((int)pos);
      }
      mProgress.setSecondaryProgress(0);
    }

    if (mEndTime != null)
      mEndTime.setText(stringForTime(duration));
    if (mCurrentTime != null)
      mCurrentTime.setText(stringForTime(position));

    return position;
  }

  /**
   * Example: 3725000 ms is 3725 s, which gives "1:02:05". 65000 ms has no hours and gives "01:05".
   */
  private String stringForTime(int timeMs) {
    int totalSeconds = timeMs / 1000;
    int seconds = totalSeconds % 60;
    int minutes = (totalSeconds / 60) % 60;
    int hours   = totalSeconds / 3600;

    // Formatter appends to the builder, so without this reset each string would contain every
    // earlier one.
    mFormatBuilder.setLength(0);
    if (hours > 0) {
      return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }
  }

  public void updatePausePlay() {
    if (mPauseButton == null)
      return;
    if (mPlayer == null)
      return;
    if (mPlayer.isPlaying())
      mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
    else
      mPauseButton.setImageResource(android.R.drawable.ic_media_play);
  }

  private static class MessageHandler extends Handler {

    private final WeakReference<ControllerView> mView;

    MessageHandler(ControllerView view) {
      mView = new WeakReference<ControllerView>(view);
    }

    @Override
    public void handleMessage(Message msg) {
      ControllerView view = mView.get();
      if (view == null || view.mPlayer == null) {
        return;
      }

      int pos;
      switch (msg.what) {
      case SHOW_PROGRESS:
        pos = view.setProgress();
        if (!view.mDragging && view.mRunning && view.mPlayer.isPlaying()) {
          msg = obtainMessage(SHOW_PROGRESS);
          // Aligns the next tick with the next whole second of playback. At pos 4300 the delay is
          // 700 ms, and at pos 0 it is 1000 ms.
          sendMessageDelayed(msg, 1000 - (pos % 1000));
        }
        break;
      }
    }
  }

  /**
   * Keeps the icon in step when the player starts or pauses from outside these buttons.
   */
  private class AudioPlayerEventListener implements AudioPlayer.OnEventListener {

    @Override
    public void onStarted() {
      updatePausePlay();
    }

    @Override
    public void onPaused() {
      updatePausePlay();
    }
  }
}
