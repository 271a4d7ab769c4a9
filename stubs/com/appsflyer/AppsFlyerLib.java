// Stand-in for the AppsFlyer SDK (an ad-measurement service, not served by a package registry): it
// sends nothing and only logs each tracked event with its values.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib _instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return _instance;
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i("AppsFlyer", eventName + " " + eventValues);
	}
}
