/*
 * Drives sign-in through AdditionManager.call and onActivityResult, using the request code of the
 * screen each call opens. A Facebook sign-in reports code 0 with the access token and id, 2 on
 * cancel, and 1 when an error extra comes back; both failures name platform en. A Google sign-in
 * uses request code 9001 and reports token google, and on cancel it names platform google.
 * autoAuth repeats the last successful sign-in type and does nothing before one exists.
 */
package com.privirix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;

import org.junit.Test;

public class AuthTest extends GameTest {
	static final Intent ACCOUNT = new Intent().putExtra("id", "42").putExtra("name", "Ann").putExtra("email", "ann@example.com");

	/**
	 * Request code of the screen the last auth call started, so each result goes back with the
	 * code the addition expects.
	 */
	int signInScreen() {
		return shadowOf(activity).getNextStartedActivityForResult().requestCode;
	}

	@Test
	public void facebookSignInSucceedsCancelsOrFails() throws Exception {
		startGame();
		AdditionManager.call("auth", options("type", "facebook"));
		AdditionManager.onActivityResult(signInScreen(), Activity.RESULT_OK, ACCOUNT);
		String token = AccessToken.getCurrentAccessToken().getToken();
		assertEquals("auth 0 {3rdplatform=facebook, token=" + token + ", uid=42}", await("auth"));

		AdditionManager.call("auth", options("type", "facebook"));
		// Starting a new Facebook sign-in clears the previous access token before the screen
		// returns.
		assertNull(AccessToken.getCurrentAccessToken());
		AdditionManager.onActivityResult(signInScreen(), Activity.RESULT_CANCELED, null);
		assertEquals("auth 2 {3rdplatform=en}", await("auth"));

		AdditionManager.call("auth", options("type", "facebook"));
		AdditionManager.onActivityResult(signInScreen(), Activity.RESULT_OK, new Intent().putExtra("error", "network"));
		assertEquals("auth 1 {3rdplatform=en}", await("auth"));
	}

	@Test
	public void googleSignInSucceedsOrCancels() throws Exception {
		startGame();
		AdditionManager.call("auth", options("type", "google"));
		assertEquals(9001, signInScreen());
		AdditionManager.onActivityResult(9001, Activity.RESULT_OK, ACCOUNT);
		assertEquals("auth 0 {3rdplatform=google, token=google, uid=42}", await("auth"));

		AdditionManager.call("auth", options("type", "google"));
		AdditionManager.onActivityResult(signInScreen(), Activity.RESULT_CANCELED, null);
		assertEquals("auth 2 {3rdplatform=google}", await("auth"));
	}

	@Test
	public void autoAuthSignsInAgainWithTheLastType() throws Exception {
		startGame();
		AdditionManager.call("autoAuth", options());
		AdditionManager.call("auth", options("type", "steam"));
		// Neither autoAuth with no earlier sign-in nor an unsupported type starts a sign-in
		// screen.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		AdditionManager.call("auth", options("type", "google"));
		AdditionManager.onActivityResult(signInScreen(), Activity.RESULT_OK, ACCOUNT);
		await("auth 0");
		AdditionManager.call("auth", options("type", "steam"));
		// The unsupported type does not replace the remembered one, so autoAuth reopens the Google
		// screen.
		AdditionManager.call("autoAuth", options());
		assertEquals(9001, signInScreen());
	}
}
