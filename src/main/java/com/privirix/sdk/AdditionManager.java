/*
 * Holds the static list of addition modules for the host activity and routes everything to them.
 * onCreate must run first: it records the activity in ToolUtil and builds the list from the class
 * names in the QCAdditions manifest entry. After that, init, call and the lifecycle methods loop
 * over the list in creation order. Additions report back through handleEvent, which forwards to
 * the game's single EventHandler.
 */
package com.privirix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privirix.sdk.Toolkit.ToolUtil;
import com.privirix.sdk.addition.IAuthSupport;
import com.privirix.sdk.addition.IDataAnalyzeSupport;
import com.privirix.sdk.addition.IPurchaseSupport;
import com.privirix.sdk.addition.IShareSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDK入口: 游戏把Activity生命周期和函数调用交给这里, 结果以事件回调给游戏
 */
public class AdditionManager {

	public interface EventHandler {
		void handle(String event, int code, Map<String, String> params);
	}

	/**
	 * Static, so it is cleared and refilled on each onCreate rather than kept per activity.
	 */
	private static final List<QCAddition> additions = new ArrayList<QCAddition>();
	private static EventHandler eventHandler;

	public static void setEventHandler(EventHandler handler) {
		eventHandler = handler;
	}

	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		// Recorded before the manifest lookup below, which reads meta-data through this activity.
		ToolUtil.currentActivity = activity;
		additions.clear();
		String names = ToolUtil.FindManifestData("QCAdditions");
		// Entries are comma-separated, fully qualified class names; surrounding spaces are
		// trimmed.
		for (String name : names.split(",")) {
			try {
				// Each class needs a public no-argument constructor. A class that fails to load or
				// construct is logged and skipped while the rest still load. An addition whose own
				// onCreate throws stays in the list.
				QCAddition addition = (QCAddition) Class.forName(name.trim()).newInstance();
				additions.add(addition);
				addition.onCreate(savedInstanceState);
			} catch (Exception e) {
				QCLogger.w(e);
			}
		}
	}

	public static boolean init(Map<String, String> options) {
		boolean ret = true;
		for (QCAddition addition : additions) {
			// Uses &= rather than && so every addition still gets onInit after one returns false.
			// The result is true only if all return true, and it is true for an empty list.
			ret &= addition.onInit(options);
		}
		return ret;
	}

	/**
	 * Every matching addition receives the call, in list order. An unknown function name reaches
	 * none of them.
	 */
	public static void call(String function, Map<String, String> options) {
		QCLogger.d("call " + function + " " + options);
		for (QCAddition addition : additions) {
			if (addition instanceof IAuthSupport) {
				if ("auth".equals(function)) {
					((IAuthSupport) addition).auth(options);
				} else if ("autoAuth".equals(function)) {
					((IAuthSupport) addition).autoAuth(options);
				} else if ("cancelAuth".equals(function)) {
					((IAuthSupport) addition).cancelAuth(options);
				}
			}
			if (addition instanceof IPurchaseSupport && "purchase".equals(function)) {
				((IPurchaseSupport) addition).purchase(options);
			}
			if (addition instanceof IDataAnalyzeSupport && "recordEvent".equals(function)) {
				((IDataAnalyzeSupport) addition).recordEvent(options);
			}
			if (addition instanceof IShareSupport && "share".equals(function)) {
				((IShareSupport) addition).share(options);
			}
		}
	}

	public static void onStart() {
		for (QCAddition addition : additions) {
			addition.onStart();
		}
	}

	public static void onStop() {
		for (QCAddition addition : additions) {
			addition.onStop();
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (QCAddition addition : additions) {
			addition.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onDestroy() {
		for (QCAddition addition : additions) {
			addition.onDestroy();
		}
	}

	/**
	 * Keys and values alternate. A trailing key without a value is dropped, and a repeated key
	 * keeps its last value. For example, uid, 42, token gives {uid=42}.
	 */
	public static void handleEvent(String event, int code, String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int ix = 0; ix + 1 < keyValues.length; ix += 2) {
			params.put(keyValues[ix], keyValues[ix + 1]);
		}
		handleEvent(event, code, params);
	}

	public static void handleEvent(String event, int code, Map<String, String> params) {
		QCLogger.d("event " + event + " " + code + " " + params);
		// With no handler registered, the event is only logged.
		if (eventHandler != null) {
			eventHandler.handle(event, code, params);
		}
	}
}
