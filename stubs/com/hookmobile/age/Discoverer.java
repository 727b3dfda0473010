// Stand-in for the Hook Mobile AGE SDK's Discoverer (com.hookmobile.age), an ad / invitation
// service, not rebuilt: activation and event tracking are accepted and go nowhere.
package com.hookmobile.age;

import android.content.Context;

public class Discoverer {
	private static final Discoverer sInstance = new Discoverer();

	private Discoverer() {
	}

	public static void activate(Context context, String appKey, String installReferral) {
	}

	public static Discoverer getInstance() {
		return sInstance;
	}

	public void trackEvent(String name, String value) {
	}
}
