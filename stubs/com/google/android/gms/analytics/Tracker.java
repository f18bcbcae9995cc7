// Stand-in for a Google Analytics tracker: each hit goes to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		// This stub only logs the hit and sends nothing.
		Log.i("Analytics", trackingId + " " + hit);
	}
}
