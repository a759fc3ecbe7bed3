/*
 * Fans each application, activity and engine call out to every third-party wrapper that reports
 * support, one after another in the order the constructor lists them. The single instance is made
 * lazily under the class lock, and its list is filled once in the constructor and never changed
 * after. No call catches exceptions, so a throw from one wrapper reaches the caller and the
 * wrappers after it are skipped. Because every supported wrapper gets every call, login and
 * purchaseItem start a flow in each of them.
 */
package com.lorrotor.thirdpart;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Hands every application, activity and engine call on to the supported third parties
 * (Facebook, GeTui, Gionee), in that order.
 */
public class ThirdPartManager {
    public enum ThirdPart { Gionee }

    private static ThirdPartManager instance;

    private final ArrayList<IThirdPart> thirdParts = new ArrayList<IThirdPart>();

    /**
     * synchronized so that two threads asking at once still get one instance and one set of
     * wrappers.
     */
    public static synchronized ThirdPartManager getInstance() {
        if (instance == null)
            instance = new ThirdPartManager();
        return instance;
    }

    private ThirdPartManager() {
        // Every wrapper is constructed whether it is supported or not; only isSupport decides
        // which are kept.
        IThirdPart[] all = { new FacebookManager(), new GetTuiPushManager(), new GioneeManager() };
        for (IThirdPart thirdPart : all) {
            // Only the SDKs present in the build are kept
            boolean support = thirdPart.isSupport();
            Log.d("tttt", "ThirdPartManager " + thirdPart.getClass().getSimpleName() + " support=" + support);
            if (support)
                thirdParts.add(thirdPart);
        }
    }

    /** Never null: the permissions of all third parties, those that ask none adding nothing. */
    public String[] PermissionsList(Context context) {
        ArrayList<String> permissions = new ArrayList<String>();
        for (IThirdPart thirdPart : thirdParts) {
            String[] list = thirdPart.PermissionsList(context);
            if (list == null)
                continue;
            // Duplicates are kept: two wrappers asking for the same permission list it twice.
            for (String permission : list)
                permissions.add(permission);
        }
        return permissions.toArray(new String[0]);
    }

    public void init(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.init(activity);
    }

    /**
     * getInstance builds the wrappers on first use, so they exist before the first Application
     * call reaches them.
     */
    public void applicationInit(Application app) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.applicationInit(app);
    }

    public void applicationAttachBaseContext(Application app, Context baseContext) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.applicationAttachBaseContext(app, baseContext);
    }

    public void activityCreate(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityCreate(activity);
    }

    public void activityDestroy(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityDestroy(activity);
    }

    public void activityResume(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityResume(activity);
    }

    public void activityPause(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityPause(activity);
    }

    public void activityStop(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityStop(activity);
    }

    public void activityStart(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityStart(activity);
    }

    public void activityRestart(Activity activity) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityRestart(activity);
    }

    /**
     * Every wrapper sees every result, whatever its requestCode, and has to ignore the ones that
     * are not its own.
     */
    public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityResult(activity, requestCode, resultCode, data);
    }

    public void activityNewIntent(Activity activity, Intent intent) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.activityNewIntent(activity, intent);
    }

    /** True when one of the third parties handled the back move itself. */
    public boolean OnMoveTaskToBack() {
        boolean handled = false;
        // |= rather than || means every wrapper is called even after one handles the move: answers
        // of false, true, false call all three wrappers and give true.
        for (IThirdPart thirdPart : thirdParts)
            handled |= thirdPart.OnMoveTaskToBack();
        return handled;
    }

    public void OnReportData(int datatype, String userInfo) {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.OnReportData(datatype, userInfo);
    }

    public void OngetUserSummary() {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.OngetUserSummary();
    }

    public void autoBind() {
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.autoBind();
    }

    public void login() {
        // With two supported wrappers, both start a login.
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.login();
    }

    public void purchaseItem(String uin, String serverId, String itemId, String itemName, String itemPrice, String specialItemId) {
        // Every supported wrapper is asked to buy the item, not just one of them.
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.purchaseItem(uin, serverId, itemId, itemName, itemPrice, specialItemId);
    }

    public void getItemPrice(ArrayList<String> productidlist) {
        // The same list object goes to each wrapper, so a change made by one wrapper is seen by
        // the next.
        for (IThirdPart thirdPart : thirdParts)
            thirdPart.getItemPrice(productidlist);
    }
}
