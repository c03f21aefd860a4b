/*
 * Thin wrappers that send debug, info and warning output to the Android log under one shared tag.
 */
package com.privirix.sdk;

import android.util.Log;

public class QCLogger {
	static final String TAG = "QCSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(Throwable e) {
		Log.w(TAG, e);
	}
}
