/*
 * Stand-in for the AppsFlyer tracker: it logs (tag AppsFlyer) the start of tracking and each tracked
 * event with its values, sorted by name.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
	static final String TAG = "AppsFlyer";
	private static final AppsFlyerLib instance = new AppsFlyerLib();
	private String gcmProjectNumber;

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void setGCMProjectNumber(String projectNumber) {
		gcmProjectNumber = projectNumber;
	}

	public void startTracking(Application application, String devKey) {
		Log.i(TAG, "startTracking " + application.getPackageName() + " key " + devKey + " gcm " + gcmProjectNumber);
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i(TAG, eventName + " " + new TreeMap<String, Object>(eventValues));
	}
}
