package com.jalletor.megaphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and days in its own preferences and, once both minimums are met, asks the user
 * to rate the app. "Not now" starts the count again with the second pair of minimums; rating or
 * "no thanks" ends the asking.
 */
public class RateMeMaybe {
	/**
	 * All state lives in this one private file, apart from the app's default preferences.
	 */
	private static final String PREFS = "RateMeMaybe";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final Activity activity;
	private final SharedPreferences prefs;
	private int minLaunches, minDays, minLaunchesAgain, minDaysAgain;

	public RateMeMaybe(Activity activity) {
		this.activity = activity;
		prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
	}

	/** The first pair counts from the first launch, the second from the last "not now". */
	public void setPromptMinimums(int minLaunches, int minDays, int minLaunchesAgain, int minDaysAgain) {
		this.minLaunches = minLaunches;
		this.minDays = minDays;
		this.minLaunchesAgain = minLaunchesAgain;
		this.minDaysAgain = minDaysAgain;
	}

	/** Counts this launch and asks when it is due. */
	public void run() {
		if (prefs.getBoolean("done", false))
			return;
		long now = System.currentTimeMillis();
		int launches = prefs.getInt("launches", 0) + 1;
		// Only the first counted launch stores now. Every later run reads that stored time, so
		// days count from the first launch, or from the last "not now".
		long since = prefs.getLong("since", now);
		// The count and start are saved before the check, so the launch that shows the dialog is
		// counted too.
		prefs.edit().putInt("launches", launches).putLong("since", since).apply();
		boolean askedBefore = prefs.getBoolean("askedBefore", false);
		// DAY is a long, so the product is computed in long; 3 days gives 259200000 ms. If
		// setPromptMinimums is never called, all minimums are 0 and the first run asks.
		if (launches >= (askedBefore ? minLaunchesAgain : minLaunches)
				&& now - since >= (askedBefore ? minDaysAgain : minDays) * DAY)
			ask();
	}

	private void ask() {
		new AlertDialog.Builder(activity)
				.setTitle(AppResources.string.rate_this_app)
				.setPositiveButton(AppResources.string.ok, (d, w) -> rate())
				.setNeutralButton(AppResources.string.not_now, (d, w) -> notNow())
				.setNegativeButton(AppResources.string.no_thanks, (d, w) -> prefs.edit().putBoolean("done", true).apply())
				.setOnCancelListener(d -> notNow())
				.show();
	}

	/**
	 * Cancelling with back or outside the dialog counts as "not now" and restarts both counts.
	 */
	private void notNow() {
		prefs.edit().putBoolean("askedBefore", true).putInt("launches", 0)
				.putLong("since", System.currentTimeMillis()).apply();
	}

	/** Opens the store page the way MainActivity.upgrade does. */
	private void rate() {
		// Asking ends as soon as OK is pressed, before the store is opened.
		prefs.edit().putBoolean("done", true).apply();
		String p = activity.getPackageName();
		if (MainActivity.isKindle()) {
			open("amzn://apps/android?p=" + p, "http://www.amazon.com/gp/mas/dl/android?p=" + p);
		} else {
			open("market://details?id=" + p, "http://play.google.com/store/apps/details?id=" + p);
		}
	}

	private void open(String app, String web) {
		try {
			// The store app's own scheme is tried first. Without a handler for it, the web page
			// opens instead.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app)));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		}
	}
}
