// Stand-in for Google Mobile Ads' interstitial: every load reports that no ad is available.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

	/**
	 * Fails at once, inside the call, unlike the library's load, which answers later.
	 */
	public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
		LoadAdError error = new LoadAdError("No ad available");
		Log.i("Ads", "interstitial " + adUnitId + ": " + error);
		callback.onAdFailedToLoad(error);
	}

	public abstract void show(Activity activity);
}
