/*
 * Connects the Facebook SDK to the game through the IThirdPart hooks. applicationInit starts the
 * SDK, and activityCreate builds one CallbackManager that carries both the login and the share
 * callbacks. activityResult passes activity results into that manager, which is how those
 * callbacks are reached. login clears any session and starts a read-permission login. Its outcome
 * reaches UnityChatPlugin.notifyFacebookLogin as a user id and a name, or as two empty strings on
 * cancel or error. Because activityResult uses the manager field, activityCreate must run before
 * any activity result arrives.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.lorrotor.androidplugin.UnityChatPlugin;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

public class FacebookManager implements  IThirdPart {
    /**
     * Assigned only in activityCreate, so it is still null until that hook has run; the login
     * callbacks and the share callbacks both hang off this one instance.
     */
    private CallbackManager facebookCallbackManager;
    private ShareDialog shareDialog;
    public FacebookManager()
    {
    }
    @Override
    public String[] PermissionsList(Context context) {
        return null;
    }

    @Override
    public boolean isSupport() {
        // Support is decided by whether the SDK class can be loaded, so a build without the
        // Facebook SDK reports false instead of failing later.
        try {
            Class.forName("com.facebook.FacebookSdk");
        } catch (ClassNotFoundException e) {
            return  false;
        }
        return true;
    }

    @Override
    public void init(Activity activity) {

    }

    @Override
    public void applicationInit(Application app) {
        // Runs at application level, so the SDK is ready before activityCreate builds the callback
        // manager.
        FacebookSdk.sdkInitialize(app);
    }

    @Override
    public void applicationAttachBaseContext(Application app,Context baseContext) {
    }

    @Override
    public void activityCreate(final Activity activity) {
        try {
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.d("Facebook", "onSuccess: " + loginResult.toString()
                    );
                    // Right after login the current profile may not be loaded yet. When it is
                    // null, a fetch starts and a tracker waits for the profile before notifying,
                    // so the name is never sent as null from this branch.
                    final Profile profile = Profile.getCurrentProfile();
                    if(profile == null) {
                        Profile.fetchProfileForCurrentAccessToken();
                        new ProfileTracker() {
                            @Override
                            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
                                // Stopping on the first change makes the tracker one-shot, so each
                                // login produces a single notification.
                                stopTracking();
                                Log.d("Facebook", "onCurrentProfileChanged: "
                                );
                                // The id comes from the current access token, which the successful
                                // login has just set, because loginResult is not used inside the
                                // tracker.
                                UnityChatPlugin.notifyFacebookLogin(AccessToken.getCurrentAccessToken().getUserId(),newProfile.getName());
                            }
                        }.startTracking();
                    }
                    else
                        UnityChatPlugin.notifyFacebookLogin(loginResult.getAccessToken().getUserId(),profile.getName());
                }

                @Override
                public void onCancel() {
                    Log.d("Facebook", "onCancel"
                    );
                    // An empty id and name mark a login that did not complete; onError sends the
                    // same pair.
                    UnityChatPlugin.notifyFacebookLogin("", "");

                }

                @Override
                public void onError(FacebookException exception) {
                    Log.d("Facebook", "onError: " + exception.toString()
                    );
                    UnityChatPlugin.notifyFacebookLogin("", "");

                }
            });

            // The share dialog is tied to the Unity activity and reports through the same callback
            // manager, but its success, cancel and error handlers do nothing.
            shareDialog = new ShareDialog(UnityPlayer.currentActivity);
            shareDialog.registerCallback(
                    facebookCallbackManager,
                    new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {

                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException error) {

                        }
                    });
        } catch (Exception e) {

        }
    }

    @Override
    public void activityDestroy(Activity activity) {

    }

    @Override
    public void activityResume(Activity activity) {
    }

    @Override
    public void activityPause(Activity activity) {

    }

    @Override
    public void activityStop(Activity activity) {

    }

    @Override
    public void activityStart(Activity activity) {

    }

    @Override
    public void activityRestart(Activity activity) {

    }

    @Override
    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // CallbackManager routes the result to whichever login or share callback registered above
        // matches the request code.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void activityNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public boolean OnMoveTaskToBack() {
        return false;
    }

    @Override
    public void OnReportData(int datatype, String userInfo) {}

    @Override
    public void OngetUserSummary() {

    }

    @Override
    public void autoBind() {
    }

    @Override
    public void login() {
        try {
            // Logging out first makes each call start a fresh login instead of reusing a cached
            // session; any failure there is swallowed so the login below still starts.
            LoginManager.getInstance().logOut();
        }catch (Exception ignored){}
        // Only public_profile is requested, which covers the user id and name that onSuccess
        // reads.
        LoginManager.getInstance().logInWithReadPermissions(UnityPlayer.currentActivity, Arrays.asList("public_profile"));
    }

    @Override
    public void purchaseItem(String uin, String serverId, String itemId, String itemName, String itemPrice, String specialItemId) {

    }

    @Override
    public void getItemPrice(ArrayList<String> productidlist) {

    }

    public void shareToFacebook(final String url) {
        // When the dialog cannot show link content, nothing happens and the caller gets no result.
        if(ShareDialog.canShow(ShareLinkContent.class))
        {
            Log.d("share","shareToFacebook: ture");
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .build();
            // The link is parsed from the given url and shown over the current Unity activity.
            ShareDialog.show(UnityPlayer.currentActivity,linkContent);
        }
    }
}
