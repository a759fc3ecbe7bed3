// Stand-in for the Facebook Android SDK's ProfileTracker (not available to this build): the current
// profile never changes here, so a tracker is only started and stopped.
package com.facebook;

public abstract class ProfileTracker {
    private boolean tracking;

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }
}
