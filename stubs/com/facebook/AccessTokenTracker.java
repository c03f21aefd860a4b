/*
 * Stand-in for the Facebook SDK, a tracker that hears the current token change until it is stopped.
 */
package com.facebook;

public abstract class AccessTokenTracker {
	public AccessTokenTracker() {
		AccessToken.trackers.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		AccessToken.trackers.remove(this);
	}
}
