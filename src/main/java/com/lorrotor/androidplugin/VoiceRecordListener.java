/*
 * Bridges recorder events to the chat server and the game. A finished recording is sent as a voice
 * message on the channel given at construction, and timing and level updates go to the Unity
 * object ChatPluginAndroid.
 */
package com.lorrotor.androidplugin;

import com.unity3d.player.UnityPlayer;

class VoiceRecordListener implements VoiceRecorder.VoiceRecorderListener {
    private final int channelType;
    private long lastNotifyTime = -1;

    VoiceRecordListener(int channelType) {
        this.channelType = channelType;
    }

    public void onSendVoiceMessage(String amrFileName, String wavFileName, float duration) {
        int sessionId;
        // Channel 1 sends to the player's guild; any other channel uses the player's server id.
        if (this.channelType == 1) {
            sessionId = UnityChatPlugin.myself.GuildId;
        } else {
            sessionId = UnityChatPlugin.myself.ServerId;
        }
        ChatMessageManager.getInstance().sendVoiceChatMessage(this.channelType, sessionId, amrFileName, wavFileName, duration);
    }

    public void onRecordTimeChanged(long secs) {
        UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnRecordingUpdateTime", String.valueOf(secs));
    }

    public void onRecordAutoEnd() {
        UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnRecordingStopped", "");
    }

    public void onRecordingDBLevel(float rank) {
        // Level updates are forwarded at most once per second
        if (this.lastNotifyTime < 0) {
            this.lastNotifyTime = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - this.lastNotifyTime < 1000) {
            return;
        }
        // The first level is sent at once, and later ones within 1000 ms of the last sent one are
        // dropped. For example, calls at 0, 400 and 1100 ms send the first and the third.
        this.lastNotifyTime = System.currentTimeMillis();
        UnityPlayer.UnitySendMessage("(singleton) ChatPluginAndroid", "OnRecordingUpdateRank", "" + rank);
    }
}
