/*
 * Handles GCM broadcasts. Registration events are ignored. A received message is shown only when
 * its "owner" extra equals the stored user id, so pushes for another account are dropped, and
 * showNotification then shows it only while the app is in the background.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GCMReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {

		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			Bundle data = intent.getExtras();
			String owner = data.getString("owner");
			// The stored id is never null, so a message without an owner never matches.
			if (EvonyNotificationManager.getGCMUserid(context).equals(owner)) {
				EvonyNotificationManager.showNotification(context, data.getString("message"));
			}
		}
	}
}
