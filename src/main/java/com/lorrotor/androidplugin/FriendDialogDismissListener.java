/*
 * Dismiss listener for the friend chat window. When the shared friend dialog exists, it refreshes
 * the message preview and tells the Unity object named at construction that the window closed.
 */
package com.lorrotor.androidplugin;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class FriendDialogDismissListener implements DialogInterface.OnDismissListener {
    private final String callbackObj;

    FriendDialogDismissListener(String callbackObj) {
        this.callbackObj = callbackObj;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        if (UnityChatPlugin.chatFriendDialog != null) {
            UnityChatPlugin.refreshLastThreeMessage();
            JSONObject json = new JSONObject();
            try {
                // Channel is always 2, the value FriendDialogTask passes when it builds the
                // dialog. A failed put is only logged, and the message is still sent.
                json.put("channel", 2);
                json.put("session_id", UnityChatPlugin.chatFriendDialog.getCurrentSessionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage(this.callbackObj, "OnNativeWindowClosed", json.toString());
        }
    }
}
