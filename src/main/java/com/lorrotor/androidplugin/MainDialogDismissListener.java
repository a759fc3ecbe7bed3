package com.lorrotor.androidplugin;

import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

class MainDialogDismissListener implements DialogInterface.OnDismissListener {
    private final String callbackObj;

    MainDialogDismissListener(String str) {
        this.callbackObj = str;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // Skipped when no main dialog exists; otherwise reports its current channel and session to
        // Unity.
        if (UnityChatPlugin.chatDialog != null) {
            UnityChatPlugin.refreshLastThreeMessage();
            UnityChatPlugin.chatDialog.getChannelType();
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("channel", UnityChatPlugin.chatDialog.getChannelType());
                jSONObject.put("session_id", UnityChatPlugin.chatDialog.getCurrentSessionId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sent even if building the JSON stopped partway.
            UnityPlayer.UnitySendMessage(this.callbackObj, "OnNativeWindowClosed", jSONObject.toString());
        }
    }
}
