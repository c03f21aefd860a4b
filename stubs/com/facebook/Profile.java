/*
 * Stand-in for the Facebook SDK, the signed-in account's profile; setting it tells every ProfileTracker.
 */
package com.facebook;

import java.util.ArrayList;

public class Profile {
	static final ArrayList<ProfileTracker> trackers = new ArrayList<ProfileTracker>();
	private static Profile current;
	private final String id;
	private final String name;

	public Profile(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public static Profile getCurrentProfile() {
		return current;
	}

	public static void fetchProfileForCurrentAccessToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		Profile old = current;
		// Reads the profile from the token; the SDK fetches it with an asynchronous Graph request.
		current = token == null ? null : new Profile(token.account.getString("id"), token.account.getString("name"));
		for (ProfileTracker tracker : new ArrayList<ProfileTracker>(trackers)) {
			tracker.onCurrentProfileChanged(old, current);
		}
	}
}
