package com.jalletor.megaphoto.util;

import android.app.Activity;
import android.view.View;

/**
 * Common base of the platform hiders; SystemUiHiderHoneycomb supplies the platform calls.
 */
public abstract class SystemUiHiderBase extends SystemUiHider {

	/**
	 * The constructor is protected, so only subclasses create one; all three arguments go to
	 * SystemUiHider unchanged.
	 */
	protected SystemUiHiderBase(Activity activity, View anchorView, int flags) {
		super(activity, anchorView, flags);
	}
}
