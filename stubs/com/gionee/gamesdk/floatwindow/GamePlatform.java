// Stand-in for the Gionee game SDK's GamePlatform (not available to this build). No account is signed
// in unless a test's own testSignIn call signs one in; login then answers onSuccess with it, else onCancel.
// The quit dialog always answers onCancel.
package com.gionee.gamesdk.floatwindow;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gionee.gsp.GnEFloatingBoxPositionModel;

public class GamePlatform {
    private static AccountInfo signedIn;

    public interface LoginListener {
        void onSuccess(AccountInfo accountInfo);

        void onError(Object exception);

        void onCancel();
    }

    public static void init(Application app, String key) {
        // the stand-in needs no set-up
    }

    public static void setFloatingBoxOriginPosition(GnEFloatingBoxPositionModel position) {
        // the stand-in shows no floating box
    }

    public static void requestFloatWindowsPermission(Activity activity) {
        // the stand-in shows no floating window
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // the stand-in starts no activity of its own
    }

    public static void quitGame(Activity activity, QuitGameCallback callback) {
        callback.onCancel();
    }

    public static void loginAccount(Activity activity, boolean autoLogin, LoginListener listener) {
        AccountInfo account;
        synchronized (GamePlatform.class) {
            account = signedIn;
        }
        if (account != null)
            listener.onSuccess(account);
        else
            listener.onCancel();
    }

    /** Stand-in only, for tests: signs the account in (null signs out). */
    public static synchronized void testSignIn(AccountInfo account) {
        signedIn = account;
    }
}
