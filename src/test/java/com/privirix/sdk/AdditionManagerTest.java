/*
 * Starts the game against a fake store with one priced item. It checks the SKU list event and the
 * version request to the server, then routes a share call and a Google sign-in through
 * AdditionManager. The sign-in opens a screen with request code 9001, and passing that code to
 * onActivityResult completes the auth event with the returned id.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import java.util.Collections;

import org.junit.Test;

public class AdditionManagerTest extends GameTest {

	@Test
	public void startCreatesTheAdditionsAndHandsThemCallsAndLifeCycle() throws Exception {
		bindStore(new PlayStore(activity, Collections.singletonMap("gems_10", "$0.99")));
		startGame();
		assertEquals("getskulist 0 {gems_10=$0.99}", await("getskulist"));
		assertTrue(server.requests.toString().contains("/version bundle_id=com.privirix.sdk"));

		AdditionManager.call("share", options("target", "twitter", "descript", "Level 3!"));
		// The share event carries back only the target, not the description.
		assertEquals("share 0 {target=twitter}", await("share"));

		AdditionManager.call("auth", options("type", "google"));
		assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		AdditionManager.onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtra("id", "g-7"));
		assertEquals("auth 0 {3rdplatform=google, token=google, uid=g-7}", await("auth"));
	}
}
