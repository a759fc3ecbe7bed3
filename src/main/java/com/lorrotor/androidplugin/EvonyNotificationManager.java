/*
 * Keeps notification state in one private SharedPreferences file and shows incoming text as a
 * single system notification with id 0. showNotification posts only while
 * UnityChatPlugin.isInBackground is true. It puts each new message above the cached text, so the
 * notification builds up line by line, and saves the combined text back to the cache. Scheduled
 * game notifications are stored as a JSON array of JSON strings. setGameNotification sets one
 * alarm for the earliest future entry; that alarm reaches NotificationReceiver, which shows it and
 * schedules again from the stored list. cancelAllPushNotifications removes that alarm and clears
 * the shown notification and the text cache.
 */
package com.lorrotor.androidplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvonyNotificationManager {
    /**
     * The SharedPreferences file name shared by the user id, the notification text cache and the
     * stored game notification list.
     */
    static private final String NOTIFICATION_SP = "notification";
    static private final String KEY_GCM_USERID = "key_userid";
    static private final String KEY_NOTIFICATION = "key_notification";
    static private final String KEY_GAME_NOTIFICATION = "key_game_notification";

    /**
     * Returns an empty string when no user id has been stored; GCMReceiver compares this value
     * with a message's owner field.
     */
    static public String getGCMUserid(Context context) {
        return context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).getString(KEY_GCM_USERID, "");
    }

    static public void setGCMUserid(Context context, String userid) {
        // Concatenating with "" stores a null userid as the text "null" instead of null; commit
        // writes synchronously before returning.
        context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).edit().putString(KEY_GCM_USERID, "" + userid).commit();
    }

    /**
     * Holds the text of the notification currently shown, newest line first; it is empty after
     * cancelNotification.
     */
    static public String getNotificationTextCache(Context context) {
        return context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).getString(KEY_NOTIFICATION, "");
    }

    static public void setNotificationTextCache(Context context, String text) {
        context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE).edit().putString(KEY_NOTIFICATION, text).commit();
    }

    /**
     * The cache is cleared so the next showNotification starts fresh text rather than appending to
     * lines the user has dismissed; cancelAll removes every notification posted by this app, not
     * only id 0.
     */
    static public void cancelNotification(Context context) {
        setNotificationTextCache(context, "");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    /**
     * Posts or replaces notification id 0 with msg above the earlier cached lines. Example: with
     * cache "A", msg "B" shows "B\nA" and stores it, so a later "C" shows "C\nB\nA".
     */
    static public void showNotification(Context context, String msg) {
        if (!UnityChatPlugin.isInBackground) return;

        String contentStr = msg;

        String oldContent = getNotificationTextCache(context);
        if (!TextUtils.isEmpty(oldContent)) {
            contentStr = msg + "\n" + oldContent;
        }

        // The cache is saved before the notification is built, so the next message stacks on this
        // one.
        setNotificationTextCache(context, contentStr);

        // API 26 and later require a channel; calling createNotificationChannel for id "1" on
        // every message keeps any settings the user has already changed on that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "1";
            String CHANNEL_ONE_NAME = "Evony";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL_ONE_ID);
            // The title is the application label, read through its resource id.
            String contentTitle = context.getText(context.getApplicationInfo().labelRes).toString();

            builder.setSmallIcon(Utility.getDrawableId(context, "ic_notification"));
            builder.setContentText(contentStr);
            builder.setContentTitle(contentTitle);
            // The ticker carries only the newest message, while the body carries the accumulated
            // text.
            builder.setTicker(msg);

            builder.setAutoCancel(true);

            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVibrate(new long[]{290, 120, 30, 120});

            // BigTextStyle lets the expanded notification show all accumulated lines instead of
            // one truncated line.
            builder.setStyle(new Notification.BigTextStyle().bigText(contentStr).setBigContentTitle(contentTitle));

            // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity to the front instead
            // of stacking a new instance on tap.
            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            // When the user swipes the notification away, this explicit broadcast reaches
            // NotificationReceiver with the delete action, which calls cancelNotification and
            // empties the cache.
            Intent intentDelete = new Intent(context.getPackageName() + NotificationReceiver.ACTION_DELETE);
            intentDelete.setClassName(context.getPackageName(), "com.lorrotor.androidplugin.NotificationReceiver");
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 1000;  // 闪光时间，毫秒
            notification.ledOffMS = 1000; // 闪光时间，毫秒
            notification.flags |= notification.flags | Notification.FLAG_SHOW_LIGHTS;

            // The fixed id 0 makes each post replace the previous notification rather than add
            // another.
            manager.notify(0, notification);
        } else {
            // Before API 26 the same notification is built with the support library and no
            // channel, using the ic_launcher icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            String contentTitle = context.getText(context.getApplicationInfo().labelRes).toString();
            builder.setSmallIcon(Utility.getDrawableId(context, "ic_launcher"));

            builder.setContentText(contentStr);
            builder.setContentTitle(contentTitle);
            builder.setTicker(msg);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setVibrate(new long[]{290, 120, 30, 120});
            builder.setStyle(new NotificationCompat.BigTextStyle(builder).bigText(contentStr).setBigContentTitle(contentTitle));

            Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Intent intentDelete = new Intent(context.getPackageName() + NotificationReceiver.ACTION_DELETE);
            intentDelete.setClassName(context.getPackageName(), "com.lorrotor.androidplugin.NotificationReceiver");
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intentDelete, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification notification = builder.build();
            notification.ledARGB = Color.GREEN;
            notification.ledOnMS = 1000;  // 闪光时间，毫秒
            notification.ledOffMS = 1000; // 闪光时间，毫秒
            notification.flags |= notification.flags | Notification.FLAG_SHOW_LIGHTS;

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(0, notification);
        }
    }

    /**
     * Each string becomes one element of a JSON array, in order; getGameNotification reads the
     * array back.
     */
    static public void saveGameNotification(Context context, String[] notifications) {
        SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        JSONArray array = new JSONArray();
        for (String notification : notifications) {
            array.put(notification);
        }
        sp.edit().putString(KEY_GAME_NOTIFICATION, array.toString()).commit();
    }

    static public String[] getGameNotification(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_SP, Context.MODE_PRIVATE);
        // The default "[]" yields an empty array when nothing is saved; text that fails to parse
        // also yields an empty array.
        String store = sp.getString(KEY_GAME_NOTIFICATION, "[]");

        String[] result;
        try {
            JSONArray array = new JSONArray(store);
            result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.getString(i);
            }
        } catch (JSONException e) {
            result = new String[0];
        }

        return result;
    }

    /**
     * Schedules only the earliest future entry. Each entry must be a JSON object with "body" and
     * "rtc_milliseconds" in wall-clock epoch milliseconds. Example: now 1000, entries at 500, 3000
     * and 2000; 500 is skipped as past and 2000 is chosen with its body. One entry that fails to
     * parse throws JSONException and ends the method with no alarm set.
     */
    static public void setGameNotification(Context context, String[] notifications) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // -1 means no future entry has been found yet; if it is still -1 after the loop, the
            // method returns without touching an existing alarm.
            long nextTime = -1;
            long curTime = System.currentTimeMillis();
            String body = "";
            for (int i = 0; i < notifications.length; i++) {
                JSONObject json = new JSONObject(notifications[i]);
                String iBody = json.getString("body");
                long iMsec = json.getLong("rtc_milliseconds");

                if (iMsec <= curTime) {
                    continue;
                }
                // The strict comparison keeps the first entry when several share the earliest
                // time.
                if (nextTime == -1 || nextTime > iMsec) {
                    nextTime = iMsec;
                    body = iBody;
                }
            }
            if (nextTime == -1)
                return;

            String packageName = context.getPackageName();

            Intent intent = new Intent();
            intent.setClassName(packageName, "com.lorrotor.androidplugin.NotificationReceiver");
            intent.setAction(packageName + NotificationReceiver.ACTION_MESSAGE);
            intent.putExtra(NotificationReceiver.DATA_BODY, body);

            // Request code 0, the same component and the same action as cancelAllPushNotifications
            // make this the same PendingIntent; UPDATE_CURRENT replaces its body extra, and
            // setting an alarm with it replaces any earlier alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP wakes the device at that wall-clock time; the broadcast leads
            // NotificationReceiver to show the body and schedule the next future entry.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, sender);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored list is left in place, so any later broadcast to NotificationReceiver schedules
     * again from it.
     */
    static public void cancelAllPushNotifications(Context context) {
        // Must match the intent scheduled in setGameNotification for the alarm to be cancelled
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        intent.setClassName(packageName, "com.lorrotor.androidplugin.NotificationReceiver");
        intent.setAction(packageName + NotificationReceiver.ACTION_MESSAGE);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

        // Also clears the notification on screen and its text cache.
        EvonyNotificationManager.cancelNotification(context);
    }
}
