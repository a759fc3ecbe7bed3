// Stand-in for the Facebook Android SDK's FacebookException (not available to this build).
package com.facebook;

public class FacebookException extends RuntimeException {
}
