/*
 * Covers what happens on app and activity start and around notifications: storage paths and the
 * deploy_res folder, third-party SDK setup, permission results reported to the engine, the
 * persisted device id, alarm-driven timed notifications, GCM pushes and the test launcher screen.
 * setUp takes the Robolectric Application and the shadows of the alarm and notification services.
 * It marks UnityChatPlugin as in the background, the state in which these tests expect
 * notifications to be posted. Timed entries are built relative to the wall-clock time captured in
 * setUp, and alarms are fired only once that time has really passed.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.lorrotor.thirdpart.ThirdPartManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    /**
     * Wall-clock time captured once per test; every rtc_milliseconds value is an offset from it.
     */
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        UnityChatPlugin.isInBackground = true;
        UnityPlayer.sentMessages.clear();
        now = System.currentTimeMillis();
    }

    /**
     * Creates missing parent folders. The assertion fails if the file already exists, so each call
     * proves a fresh file was made.
     */
    private static void touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
    }

    /**
     * Builds a timed entry. The body is inserted without escaping, so it must not contain quotes
     * or backslashes.
     */
    private static String entry(String body, long at) {
        return "{\"body\":\"" + body + "\",\"rtc_milliseconds\":" + at + "}";
    }

    /**
     * Idling afterwards lets the receivers registered for the intent run before the test asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void push(String owner, String message) {
        broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("owner", owner).putExtra("message", message));
    }

    /**
     * Sleeps until one millisecond past the trigger time, so any receiver code that compares the
     * clock with the trigger sees it as due. It throws NullPointerException if no alarm is
     * scheduled.
     */
    private void fireNextAlarmOnTime() throws InterruptedException {
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis() + 1));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stacked messages share one notification, so exactly one is expected; its text holds all
     * stacked bodies.
     */
    private String shown() {
        List<Notification> all = notes.getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void appStartPreparesStorageWipesOncePerVersionAndStartsThirdParties() throws Exception {
        assertSame(app, UnityApplication.application);
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName());
        assertEquals(dir.getAbsolutePath(), UnityPlugin.writablePath);
        assertSame(app, FirebaseApp.getInstance().getApplicationContext());
        assertSame(app, FacebookSdk.getApplicationContext());
        SharedPreferences versions = app.getSharedPreferences("version_info", Context.MODE_PRIVATE);
        assertEquals(1, versions.getInt("opened_version", -1)); // build_version of version.txt

        // A pending deploy_res_ folder replaces deploy_res: "old" disappears and "new" moves in.
        // Because the version is unchanged, nothing else is wiped.
        File res = new File(dir, "deploy_res"), pending = new File(dir, "deploy_res_");
        touch(new File(res, "old"));
        touch(new File(pending, "new"));
        UnityPlugin.init(app);
        assertFalse(pending.exists());
        assertFalse(new File(res, "old").exists());
        assertTrue(new File(res, "new").exists()); // same version: no wipe

        // A stored version lower than 1 makes init delete deploy_res and record 1. A third init at
        // the same version then leaves new content alone.
        versions.edit().putInt("opened_version", 0).commit();
        UnityPlugin.init(app);
        assertFalse(res.exists());
        assertEquals(1, versions.getInt("opened_version", -1));
        touch(new File(res, "kept"));
        UnityPlugin.init(app);
        assertTrue(new File(res, "kept").exists());
    }

    @Test
    public void activityAsksListedPermissionsAndReportsEachResult() throws Exception {
        UnityActivity activity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // No request at all must match an empty permission list.
        assertArrayEquals(ThirdPartManager.getInstance().PermissionsList(activity),
                asked == null ? new String[0] : asked.requestedPermissions);

        UnityPlayer.sentMessages.clear();
        // Three names but only two results: one OnRequestPermissionsResult message is sent per
        // result, in order, and the name without a result is ignored.
        activity.onRequestPermissionsResult(10001, new String[] {"a.RECORD", "a.CAMERA", "a.NO_RESULT"}, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(2, UnityPlayer.sentMessages.size());
        String[] granted = UnityPlayer.sentMessages.get(0), denied = UnityPlayer.sentMessages.get(1);
        assertEquals("OnRequestPermissionsResult", granted[1]);
        assertEquals("a.RECORD", new JSONObject(granted[2]).getString("permissionName"));
        assertEquals("PERMISSION_GRANTED", new JSONObject(granted[2]).getString("grantResult"));
        assertEquals("PERMISSION_DENIED", new JSONObject(denied[2]).getString("grantResult"));
    }

    @Test
    public void deviceIdIsMadeOnceFromSdcardOrOwnFile() throws Exception {
        // The id must parse as a UUID and stay the same on later calls.
        String id = UnityApplication.getGcmDeviceId(app);
        UUID.fromString(id);
        assertEquals(id, UnityApplication.getGcmDeviceId(app));
        // Deleting the shared copy under DCIM and putting a directory at its path leaves it
        // unusable. A new id must then come from the app's own file and stay stable.
        File sdcard = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), ".thumbnails/.thumbnails.inf");
        assertTrue(sdcard.delete());

        touch(new File(sdcard, "x")); // the sdcard copy can be neither written nor read
        String own = UnityApplication.getGcmDeviceId(app);
        assertNotEquals(id, own);
        assertEquals(own, UnityApplication.getGcmDeviceId(app));

        // The login pair is written and read back as the same two strings, in the same order.
        UnityApplication.writeLoginDeviceIdAndUuid(id, "uuid-1");
        assertArrayEquals(new String[] {id, "uuid-1"}, UnityApplication.getLoginDeviceIdAndUuid());
    }

    @Test
    public void timedNotificationsChainFromTheEarliestFutureEntryAndStack() throws Exception {
        // Here nothing was saved first and one entry lacks rtc_milliseconds; no alarm is
        // scheduled.
        EvonyNotificationManager.setGameNotification(app, new String[] {entry("x", now + 1000), "{\"body\":\"bad\"}"});
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The past entry is skipped, and "first" at now+1000 is chosen even though it is listed
        // last, because the earliest future time goes first.
        String[] game = {entry("past", now - 1000), entry("second", now + 2000), entry("first", now + 1000)};
        EvonyNotificationManager.saveGameNotification(app, game);
        EvonyNotificationManager.setGameNotification(app, game);
        assertEquals(now + 1000, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Each firing shows its body and schedules the next future entry. Bodies stack newest
        // first, "second\nfirst", and after the last entry no alarm remains.
        fireNextAlarmOnTime();
        assertEquals("first", shown());
        assertEquals(now + 2000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fireNextAlarmOnTime();
        assertEquals("second\nfirst", shown());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void resumingCancelsAlarmAndNotificationsAndBootReschedules() {
        // A saved entry one hour (3600000 ms) ahead gives the boot broadcast something to
        // reschedule.
        String[] game = {entry("first", now + 3600000)};
        EvonyNotificationManager.saveGameNotification(app, game);
        EvonyNotificationManager.setGameNotification(app, game);
        EvonyNotificationManager.showNotification(app, "waiting");

        // Resuming the activity cancels the alarm and the shown notification. While in the
        // foreground, showNotification posts nothing.
        ActivityController<UnityActivity> activity = Robolectric.buildActivity(UnityActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(notes.getAllNotifications().isEmpty());
        EvonyNotificationManager.showNotification(app, "in game");
        assertTrue(notes.getAllNotifications().isEmpty());

        // After pausing, notifications show again. The boot broadcast rebuilds the alarm from the
        // saved entries, carrying the body in the DATA_BODY extra.
        activity.pause();
        EvonyNotificationManager.showNotification(app, "later");
        assertEquals("later", shown());
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + 3600000, alarm.triggerAtTime);
        assertEquals("first", shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationReceiver.DATA_BODY));
    }

    @Test
    public void pushShowsOnlyOwnMessagesAndDismissClearsTheStack() throws Exception {
        // Only pushes whose owner equals the stored user id "42" are shown; owner "7" is dropped.
        EvonyNotificationManager.setGCMUserid(app, "42");
        push("7", "not mine");
        assertTrue(notes.getAllNotifications().isEmpty());
        push("42", "a");
        assertEquals("a", shown());

        // Sending the delete intent clears the stacked text, so the next push shows "b" alone
        // rather than "b\na".
        notes.getAllNotifications().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notes.getAllNotifications().isEmpty());
        push("42", "b");
        assertEquals("b", shown());
    }

    @Test
    public void testMainButtonOpensMainChatWindow() {
        TestMain main = Robolectric.setupActivity(TestMain.class);
        UnityPlayer.currentActivity = main;
        ViewGroup root = main.findViewById(android.R.id.content);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChatDialogMain);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
