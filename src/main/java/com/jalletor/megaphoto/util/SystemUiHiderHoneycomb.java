/*
 * Turns the client flags into View system-UI flags in the constructor. hide() and show() apply
 * those flags to the anchor view. After setup() registers the listener, system callbacks keep
 * mVisible current and notify the client. Until then, isVisible() stays true whatever hide() has
 * done.
 */
package com.jalletor.megaphoto.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SystemUiHiderHoneycomb extends SystemUiHiderBase {

	private boolean mVisible = true;
	private View.OnSystemUiVisibilityChangeListener mSystemUiVisibilityChangeListener = new View.OnSystemUiVisibilityChangeListener() {
		@Override
		public void onSystemUiVisibilityChange(int flags) {
			// Report the new visibility; when the system UI comes back,
			// restore the "shown" flags.
			if ((flags & mTestFlags) != 0) {
				mOnVisibilityChangeListener.onVisibilityChange(false);
				mVisible = false;
			} else {
				// The show flags are applied again so the layout flags survive the system bringing
				// its UI back.
				mAnchorView.setSystemUiVisibility(mShowFlags);
				mOnVisibilityChangeListener.onVisibilityChange(true);
				mVisible = true;
			}
		}
	};

	/**
	 * Field initializers run after super() and before the constructor body, so the body builds on
	 * these starting values; hide and test flags share the same base bit.
	 */
	private int mShowFlags = 0;
	private int mHideFlags = 0x1;
	private int mTestFlags = 0x1;

	protected SystemUiHiderHoneycomb(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);

		// Because FLAG_HIDE_NAVIGATION carries the fullscreen bit, this branch also runs whenever
		// navigation hiding is requested.
		if ((mFlags & FLAG_FULLSCREEN) != 0) {
			// If the client requested fullscreen, add flags relevant to hiding
			// the status bar.
			mShowFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if ((mFlags & FLAG_HIDE_NAVIGATION) != 0) {
			// If the client requested hiding navigation also, add it.
			mShowFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			mHideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			// The test mask gains the navigation bit, so the UI is also reported hidden when only
			// navigation is hidden.
			mTestFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}

	@Override
	public void hide() {
		mAnchorView.setSystemUiVisibility(mHideFlags);
	}

	@Override
	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public void setup() {
		mAnchorView.setOnSystemUiVisibilityChangeListener(mSystemUiVisibilityChangeListener);
	}

	@Override
	public void show() {
		mAnchorView.setSystemUiVisibility(mShowFlags);
	}
}
