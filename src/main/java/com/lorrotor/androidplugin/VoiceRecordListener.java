package com.lorrotor.androidplugin;

import com.unity3d.player.UnityPlayer;

/**
 * Forwards recorder events to the Unity singleton chat object.
 */
class VoiceRecordListener implements VoiceRecorder.VoiceRecorderListener {
    private final int typeIndex;
    private long lastNotifyTime = -1;

    VoiceRecordListener(int i) {
        this.typeIndex = i;
    }

    public void onSendVoiceMessage(String str, String str2, float f) {
        // Type 1 targets the guild id; every other type targets the server id.
        int i = this.typeIndex;
        if (i == 1) {
            i = UnityChatPlugin.myself.GuildId;
        } else {
            i = UnityChatPlugin.myself.ServerId;
        }
        ChatMessageManager.getInstance().sendVoiceChatMessage(this.typeIndex, i, str, str2, f);
    }

    public void onRecordTimeChanged(long j) {
        UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnRecordingUpdateTime", new StringBuilder(String.valueOf(j)).toString());
    }

    public void onRecordAutoEnd() {
        UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnRecordingStopped", "");
    }

    public void onRecordingDBLevel(float f) {
        // Level updates are forwarded at most once per second
        if (this.lastNotifyTime < 0) {
            this.lastNotifyTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.lastNotifyTime < 1000) {
            return;
        }
        // Set on every forwarded update, so the one-second window counts from the last send.
        this.lastNotifyTime = System.currentTimeMillis();
        UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnRecordingUpdateRank", "" + f);
    }
}
