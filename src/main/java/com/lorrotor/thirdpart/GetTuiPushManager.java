/*
 * Starts the igexin PushManager for the game through the IThirdPart hooks. All of its work is in
 * activityCreate, which initializes push with the application context. Every other hook is empty
 * or returns a fixed value, so login, purchases and lifecycle events have no effect here.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;

public class GetTuiPushManager implements IThirdPart
{
    public GetTuiPushManager(){}
    @Override
    public String[] PermissionsList(Context context) {
        // Returns null, so this manager adds no runtime permissions of its own.
        return null;
    }

    @Override
    public boolean isSupport() {
        // Support depends only on whether the PushManager class is packaged; a
        // ClassNotFoundException means false.
        try {
            Class.forName("com.igexin.sdk.PushManager");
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

    }

    @Override
    public void applicationAttachBaseContext(Application app, Context baseContext) {

    }

    @Override
    public void activityCreate(Activity activity) {
        // The application context outlives the activity, so push setup is not bound to this
        // activity's lifetime.
        PushManager.getInstance().initialize(activity.getApplicationContext());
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

    }

    @Override
    public void activityNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public boolean OnMoveTaskToBack() {
        // Always false: this manager starts no quit flow of its own.
        return false;
    }

    @Override
    public void OnReportData(int datatype, String userInfo) {

    }

    @Override
    public void OngetUserSummary() {

    }

    @Override
    public void autoBind() {

    }

    @Override
    public void login() {

    }

    @Override
    public void purchaseItem(String uin, String serverId, String itemId, String itemName, String itemPrice, String specialItemId) {

    }
    @Override
    public void getItemPrice(ArrayList<String> productidlist) {

    }
}
