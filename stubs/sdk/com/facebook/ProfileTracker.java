// Stand-in for the Facebook Android SDK v4 (com.facebook). The profile never changes here.
package com.facebook;

public abstract class ProfileTracker {

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
	}
}
