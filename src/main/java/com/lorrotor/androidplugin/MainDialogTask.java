package com.lorrotor.androidplugin;

import com.unity3d.player.UnityPlayer;

class MainDialogTask implements Runnable {
    private final String callbackObj;
    private final int channelType;
    private final boolean isshowattack;
    private final int sessionId;
    private final boolean useSpeaker;

    MainDialogTask(int i, int i2, boolean z, boolean z2, String str) {
        this.channelType = i;
        this.sessionId = i2;
        this.useSpeaker = z;
        this.isshowattack = z2;
        this.callbackObj = str;
    }

    public void run() {
        int i = this.channelType;
        // A window still open is reused; a closed one is built anew, registering its listeners and
        // taking this call's callback object (with -1 it opens on the closed window's channel).
        if (UnityChatPlugin.chatDialog == null || !UnityChatPlugin.chatDialog.isShowing()) {
            ChatDialogMain closed = UnityChatPlugin.chatDialog;
            UnityChatPlugin.chatDialog = new ChatDialogMain(UnityPlayer.currentActivity);
            UnityChatPlugin.chatDialog.setOnDismissListener(new MainDialogDismissListener(this.callbackObj));
            if (i == -1 && closed != null) {
                UnityChatPlugin.chatDialog.setChannelType(closed.getChannelType(), closed.getCurrentSessionId(), this.useSpeaker);
            }
        }
        // A channel type of -1 keeps the dialog's current channel and session.
        if (i != -1) {
            UnityChatPlugin.chatDialog.setChannelType(i, this.sessionId, this.useSpeaker);
        }
        // Set on every call because the reused dialog keeps its previous attack state.
        if (this.isshowattack) {
            UnityChatPlugin.chatDialog.showAttack();
        } else {
            UnityChatPlugin.chatDialog.hideAttack();
        }
        UnityChatPlugin.chatDialog.show();
    }
}
