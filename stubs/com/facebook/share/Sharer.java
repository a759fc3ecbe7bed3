// Stand-in for the Facebook Android SDK's Sharer (not available to this build).
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
