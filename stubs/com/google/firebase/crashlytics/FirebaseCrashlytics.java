// Stand-in for Firebase Crashlytics: messages and recorded exceptions go to the log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

	private static FirebaseCrashlytics instance;

	public static synchronized FirebaseCrashlytics getInstance() {
		if (instance == null)
			instance = new FirebaseCrashlytics();
		return instance;
	}

	public void log(String message) {
		// This stub only writes to logcat and uploads nothing.
		Log.i("Crashlytics", message);
	}

	public void recordException(Throwable throwable) {
		Log.w("Crashlytics", "recorded exception", throwable);
	}
}
