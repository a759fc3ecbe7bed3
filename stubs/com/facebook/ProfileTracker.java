// Stand-in for the Facebook Android SDK's ProfileTracker (not available to this build): the current
// profile never changes here, so a tracker is only started and stopped.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
    }

    public void stopTracking() {
    }
}
