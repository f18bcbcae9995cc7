// Stand-in for Google Mobile Ads' request configuration (test device ids).
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the test device ids, unlike the library's configuration, which also carries other
 * request settings.
 */
public class RequestConfiguration {

	final List<String> testDeviceIds;

	RequestConfiguration(List<String> testDeviceIds) {
		this.testDeviceIds = testDeviceIds;
	}

	public static class Builder {
		private List<String> testDeviceIds = new ArrayList<String>();

		public Builder setTestDeviceIds(List<String> ids) {
			testDeviceIds = new ArrayList<String>(ids);
			return this;
		}

		public RequestConfiguration build() {
			return new RequestConfiguration(testDeviceIds);
		}
	}
}
