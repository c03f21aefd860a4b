/*
 * Static helpers for the SDK, most of which work through currentActivity, set by
 * AdditionManager.onCreate. They cover manifest meta-data lookup, package name and version,
 * UI-thread posting and toasts. The network helpers block on the Apache HTTP client, so they need
 * background threads. They log failures and return an empty string or null instead of throwing,
 * and ParseJsonToMap returns a partial or empty map.
 */
package com.privirix.sdk.Toolkit;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.privirix.sdk.QCLogger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ToolUtil {
	/**
	 * Set by AdditionManager.onCreate. Most helpers call methods on it directly.
	 */
	public static Activity currentActivity;

	/**
	 * Returns the string meta-data value for key, or null when there is no meta-data, no such key,
	 * the value is not a string, or the lookup throws.
	 */
	public static String FindManifestData(String key) {
		try {
			Bundle metaData = currentActivity.getPackageManager().getApplicationInfo(currentActivity.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(key);
		} catch (Exception e) {
			QCLogger.w(e);
			return null;
		}
	}

	public static String GetBundleIdentifier() {
		return currentActivity.getPackageName();
	}

	private static PackageInfo GetPackageInfo() throws PackageManager.NameNotFoundException {
		return currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);
	}

	/**
	 * Version name from the package info, or an empty string if the lookup fails.
	 */
	public static String GetBundleVersion() {
		try {
			return GetPackageInfo().versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Version code, or 0 if the lookup fails.
	 */
	public static int GetBundleVersionCode() {
		try {
			return GetPackageInfo().versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 以表单提交参数, 失败时返回""
	 */
	public static String ToWebService(String url, String method, List<NameValuePair> params) {
		try {
			HttpUriRequest request;
			// Any method other than POST, compared case-insensitively, is sent as GET.
			if ("POST".equalsIgnoreCase(method)) {
				HttpPost post = new HttpPost(url);
				post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				request = post;
			} else {
				// Parameters follow & if the URL already has a query, else ?. For example, a URL
				// ending in ?a=1 with pair b=2 ends in ?a=1&b=2.
				request = new HttpGet(url + (url.contains("?") ? "&" : "?") + URLEncodedUtils.format(params, "UTF-8"));
			}
			HttpResponse response = new DefaultHttpClient().execute(request);
			// The body is returned whatever the HTTP status; only an exception gives the empty
			// string.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			QCLogger.w(e);
			return "";
		}
	}

	/**
	 * Copies each top-level key's string value. If parsing fails, the map keeps the entries read
	 * so far, so an empty or malformed reply gives an empty map.
	 */
	public static Map<String, String> ParseJsonToMap(String json) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, obj.getString(key));
			}
		} catch (Exception e) {
			QCLogger.w(e);
		}
		return map;
	}

	/**
	 * Activity.runOnUiThread runs the action at once when already on the UI thread, otherwise
	 * queues it.
	 */
	public static void runOnUIThread(Runnable action) {
		currentActivity.runOnUiThread(action);
	}

	public static void ShowMessage(final String msg) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(currentActivity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Downloads and decodes an image. Returns null on any exception, and decodeStream also returns
	 * null for data it cannot decode.
	 */
	public static Bitmap GetWebPng(String url) {
		try {
			InputStream is = new DefaultHttpClient().execute(new HttpGet(url)).getEntity().getContent();
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (Exception e) {
			QCLogger.w(e);
			return null;
		}
	}
}
