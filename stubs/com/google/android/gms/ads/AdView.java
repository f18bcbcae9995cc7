// Stand-in for Google Mobile Ads' banner view: an empty view that shows and loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unlike the library's banner, this requests no ad and only logs.
	 */
	public void loadAd(AdRequest request) {
		Log.i("Ads", "banner: no ad available");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
