/*
 * Base for Robolectric tests that drive AdditionManager the way a host game does. Before each test
 * it builds an activity and starts a GameServer loaded from the purchases.json asset. It also
 * points the four URL settings in the application meta-data at that server, and records every SDK
 * event as a string in events. A subclass then binds a billing service with bindStore, calls
 * startGame and waits for results with await or awaitToast, both of which keep idling the main
 * looper while they poll. After each test the SDK is destroyed and the server stopped.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;

import gameserver.GameServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the SDK as a game does: its server stand-in, an activity, the settings in the meta-data,
 * and the events the SDK hands back, as "event code {params}".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected GameServer server;
	protected Activity activity;
	/**
	 * A CopyOnWriteArrayList lets the handler add events from any thread while await iterates and
	 * removes; each iterator works on a snapshot, so removing inside the for-each never throws
	 * ConcurrentModificationException.
	 */
	protected final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The \A delimiter makes next() return the whole asset as one string.
		server = new GameServer(new Scanner(activity.getAssets().open("purchases.json")).useDelimiter("\\A").next());
		// These settings are written here, before any test calls startGame.
		setting("PurchaseInfoFile", server.url("/catalog"));
		setting("PREPURCHASE_URL", server.url("/prepurchase"));
		setting("GOOGLE_NOTIFYURL", server.url("/notify"));
		setting("VERSION_MANAGER_URL", server.url("/version"));
		AdditionManager.setEventHandler(new AdditionManager.EventHandler() {
			@Override
			public void handle(String event, int code, Map<String, String> params) {
				// The TreeMap orders params by key, so the expected strings are stable, such as
				// "share 0 {target=facebook}".
				events.add(event + " " + code + " " + new TreeMap<String, String>(params));
			}
		});
	}

	@After
	public void stopServer() {
		AdditionManager.onDestroy();
		server.stop();
	}

	/**
	 * This edits the meta-data Bundle inside the package info that the shadow package manager
	 * keeps, so later reads of the application's metaData see the value.
	 */
	protected void setting(String key, String value) {
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData.putString(key, value);
	}

	/**
	 * A bindService with this action and package then connects to the given store object in the
	 * same process.
	 */
	protected void bindStore(PlayStore store) {
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "PlayStore"), store);
	}

	/**
	 * onCreate gets a null saved state, and init gets no options.
	 */
	protected void startGame() {
		AdditionManager.onCreate(activity, null);
		AdditionManager.init(new HashMap<String, String>());
	}

	/** Idles the main looper until done says so, ten seconds at the most. */
	protected void runUntil(Callable<Boolean> done) throws Exception {
		// 500 rounds of 20 ms sleep come to about ten seconds. done is checked before each idle,
		// and a timeout returns quietly, so the callers must check the outcome themselves.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs until an event that starts with prefix comes, and takes it. */
	protected String await(final String prefix) throws Exception {
		// A one-element array because the lambda can only capture effectively final locals.
		final String[] found = new String[1];
		runUntil(() -> {
			for (String event : events) {
				// The null check takes only the first match. For events ["share 0 {..}", "share 1
				// {..}"] and prefix "share", only the first is removed and the second stays for
				// the next await.
				if (found[0] == null && event.startsWith(prefix)) {
					events.remove(event);
					found[0] = event;
				}
			}
			return found[0] != null;
		});
		// On a timeout the test fails and the message lists the events left.
		assertNotNull("no event " + prefix + " in " + events, found[0]);
		return found[0];
	}

	/**
	 * This gives the latest toast, which may be one shown earlier; after a timeout it gives null
	 * without failing.
	 */
	protected String awaitToast() throws Exception {
		runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, and a
	 * repeated key keeps its last value.
	 */
	protected static Map<String, String> options(String... keyValues) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			options.put(keyValues[i], keyValues[i + 1]);
		}
		return options;
	}
}
