/*
 * Stand-in for the Facebook SDK, an access token: the signed-in account's fields (id, name, email)
 * as its sign-in screen gave them; setting the current token tells every AccessTokenTracker.
 */
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;

public class AccessToken {
	static final ArrayList<AccessTokenTracker> trackers = new ArrayList<AccessTokenTracker>();
	private static AccessToken current;
	private final String token;
	final Bundle account;

	public AccessToken(String token, Bundle account) {
		this.token = token;
		this.account = account;
	}

	public String getToken() {
		return token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		AccessToken old = current;
		current = token;
		for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(trackers)) {
			tracker.onCurrentAccessTokenChanged(old, token);
		}
	}
}
