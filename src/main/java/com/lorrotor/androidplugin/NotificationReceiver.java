/*
 * Receives package-prefixed broadcasts from the alarm and delete intents built in
 * EvonyNotificationManager. A message action shows its body. A delete action clears the
 * notification and its text cache. After every action, including boot completed and unknown ones,
 * it schedules the next game alarm from the stored list, so the chain of alarms continues.
 */
package com.lorrotor.androidplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * These suffixes are appended to the package name to form actions; equals compares the full
     * string, so ".notification" never matches the delete action.
     */
    public static final String ACTION_MESSAGE = ".notification";
    public static final String ACTION_DELETE = ".notification.delete";

    public static final String DATA_BODY = "body";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = context.getPackageName();

        String action = intent.getAction();
        Log.d("tttt", "NotificationReceiver onReceive action =" + action);

        if ((packageName + ACTION_MESSAGE).equals(action)) {
            String body = intent.getStringExtra(DATA_BODY);
            Log.d("tttt", "NotificationReceiver onReceive body =" + body);
            EvonyNotificationManager.showNotification(context, body);
        } else if ((packageName + ACTION_DELETE).equals(action)) {
            EvonyNotificationManager.cancelNotification(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

        }

        // Rescheduling here also sets the alarm again after boot, because alarms do not survive a
        // reboot; entries already past are skipped.
        EvonyNotificationManager.setGameNotification(context, EvonyNotificationManager.getGameNotification(context));
    }
}
