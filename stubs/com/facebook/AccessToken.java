// Stand-in for the Facebook Android SDK's AccessToken (not available to this build): no account is
// ever signed in here, so there is no current token.
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;

    private final String userId;

    private AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public String getUserId() {
        return userId;
    }
}
