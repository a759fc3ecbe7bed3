// Stand-in for the Facebook Android SDK's LoginManager (not available to this build): no account can
// sign in here, so every login answers the registered callback with onCancel.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager is ignored here, while the SDK registers the callback with it; here
        // the last callback registered answers every login.
        this.callback = callback;
    }

    public void logOut() {
        // nobody is signed in
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // onCancel runs here inside the login call itself, while the SDK answers later through
        // onActivityResult.
        if (callback != null)
            callback.onCancel();
    }
}
