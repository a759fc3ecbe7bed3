/*
 * Dismiss listener for the main chat window. If the shared main dialog exists, it refreshes the
 * preview and sends the window's channel and session id as JSON to the Unity object's
 * OnNativeWindowClosed.
 */
package com.lorrotor.androidplugin;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class MainDialogDismissListener implements DialogInterface.OnDismissListener {
    private final String callbackObj;

    MainDialogDismissListener(String callbackObj) {
        this.callbackObj = callbackObj;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        if (UnityChatPlugin.chatDialog != null) {
            UnityChatPlugin.refreshLastThreeMessage();
            JSONObject json = new JSONObject();
            try {
                // Values come from the static field at the moment of dismissal, so they include
                // any channel switch made while the window was open.
                json.put("channel", UnityChatPlugin.chatDialog.getChannelType());
                json.put("session_id", UnityChatPlugin.chatDialog.getCurrentSessionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage(this.callbackObj, "OnNativeWindowClosed", json.toString());
        }
    }
}
