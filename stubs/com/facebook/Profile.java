// Stand-in for the Facebook Android SDK's Profile (not available to this build): without a signed-in
// account there is no current profile and nothing to fetch.
package com.facebook;

public final class Profile {
    private static Profile currentProfile;

    private final String name;

    private Profile(String name) {
        this.name = name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void fetchProfileForCurrentAccessToken() {
        // there is no current access token to fetch a profile for
    }

    public String getName() {
        return name;
    }
}
