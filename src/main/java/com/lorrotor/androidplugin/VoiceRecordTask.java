/*
 * Starts a voice recording for a channel. It stores a fresh recorder in the plugin's static field
 * so that later stop or cancel calls reach it.
 */
package com.lorrotor.androidplugin;

class VoiceRecordTask implements Runnable {
    private final int channelType;

    VoiceRecordTask(int channelType) {
        this.channelType = channelType;
    }

    public void run() {
        UnityChatPlugin.voiceRecorder = new VoiceRecorder(UnityApplication.application, new VoiceRecordListener(this.channelType));
        UnityChatPlugin.voiceRecorder.beginVoiceRecord();
    }
}
