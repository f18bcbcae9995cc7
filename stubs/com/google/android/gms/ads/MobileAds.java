// Stand-in for Google Mobile Ads' global settings; the configuration only goes to the log.
package com.google.android.gms.ads;

import android.util.Log;

public class MobileAds {

	/**
	 * This only logs; the library applies the configuration to later requests.
	 */
	public static void setRequestConfiguration(RequestConfiguration configuration) {
		Log.i("Ads", "test devices " + configuration.testDeviceIds);
	}
}
