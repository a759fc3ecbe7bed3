/*
 * Declares the calls ThirdPartManager forwards to each SDK wrapper: the Application and Activity
 * lifecycle, and engine requests such as login, purchases and price lookups. isSupport decides
 * whether an implementation is used at all.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * One third-party SDK (login, push, payment) that ThirdPartManager hands the engine's and the
 * activity's calls on to.
 */
public interface IThirdPart {
    /**
     * May return null when the SDK needs no permissions; ThirdPartManager skips a null list.
     */
    String[] PermissionsList(Context context);

    boolean isSupport();

    void init(Activity activity);

    void applicationInit(Application app);

    void applicationAttachBaseContext(Application app, Context baseContext);

    void activityCreate(Activity activity);

    void activityDestroy(Activity activity);

    void activityResume(Activity activity);

    void activityPause(Activity activity);

    void activityStop(Activity activity);

    void activityStart(Activity activity);

    void activityRestart(Activity activity);

    void activityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void activityNewIntent(Activity activity, Intent intent);

    /**
     * True when this SDK handled the back move; ThirdPartManager ORs the answers together.
     */
    boolean OnMoveTaskToBack();

    void OnReportData(int datatype, String userInfo);

    void OngetUserSummary();

    void autoBind();

    void login();

    void purchaseItem(String uin, String serverId, String itemId, String itemName, String itemPrice, String specialItemId);

    void getItemPrice(ArrayList<String> productidlist);
}
