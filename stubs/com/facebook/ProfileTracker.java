/*
 * Stand-in for the Facebook SDK, a tracker that hears the current profile change until it is stopped.
 */
package com.facebook;

public abstract class ProfileTracker {
	public ProfileTracker() {
		Profile.trackers.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		Profile.trackers.remove(this);
	}
}
