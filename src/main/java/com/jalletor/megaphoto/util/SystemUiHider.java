/*
 * Base type for showing and hiding the system UI around an anchor view. getInstance returns a
 * SystemUiHiderHoneycomb for every set of flags. Subclasses report visibility changes through the
 * listener field, and toggle() picks hide or show from isVisible().
 */
package com.jalletor.megaphoto.util;

import android.app.Activity;
import android.view.View;

public abstract class SystemUiHider {

	public static final int FLAG_LAYOUT_IN_SCREEN_OLDER_DEVICES = 0x1;

	public static final int FLAG_FULLSCREEN = 0x2;

	@SuppressWarnings("unused")
	public static final int FLAG_HIDE_NAVIGATION = 0x4 | FLAG_FULLSCREEN;

	public interface OnVisibilityChangeListener {

		void onVisibilityChange(boolean visible);
	}

	private static OnVisibilityChangeListener sDummyListener = new OnVisibilityChangeListener() {
		@Override
		public void onVisibilityChange(boolean visible) {
		}
	};

	protected Activity mActivity;
	protected View mAnchorView;
	protected int mFlags;
	protected OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

	protected SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHiderHoneycomb(activity, anchorView, flags);
	}

	public abstract void hide();

	public abstract boolean isVisible();

	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		// A null listener is replaced by the no-op one, so subclasses can call
		// mOnVisibilityChangeListener without checking for null.
		mOnVisibilityChangeListener = (listener == null) ? sDummyListener : listener;
	}

	public abstract void setup();

	public abstract void show();

	public void toggle() {
		if (isVisible())
			hide();
		else
			show();
	}
}
