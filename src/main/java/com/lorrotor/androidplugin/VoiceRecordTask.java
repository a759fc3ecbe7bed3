package com.lorrotor.androidplugin;

class VoiceRecordTask implements Runnable {
    private final int typeIndex;

    VoiceRecordTask(int i) {
        this.typeIndex = i;
    }

    public void run() {
        // Each run replaces the shared recorder before recording begins.
        UnityChatPlugin.voiceRecorder = new VoiceRecorder(UnityApplication.application, new VoiceRecordListener(this.typeIndex));
        UnityChatPlugin.voiceRecorder.beginVoiceRecord();
    }
}
