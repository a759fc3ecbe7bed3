/*
 * Opens or updates the main chat window from a request that carries channel, session, speaker and
 * attack settings. The dialog is held in a static plugin field, so the dismiss listener and later
 * requests see the same instance. The previous instance is kept briefly so that a -1 request can
 * copy its channel and session.
 */
package com.lorrotor.androidplugin;

import com.unity3d.player.UnityPlayer;

class MainDialogTask implements Runnable {
    /**
     * Unity object name handed to the dismiss listener; it is used only when a new dialog is
     * built.
     */
    private final String callbackObj;
    private final int channelType;
    private final boolean showAttack;
    private final int sessionId;
    private final boolean useSpeaker;

    MainDialogTask(int channelType, int sessionId, boolean useSpeaker, boolean showAttack, String callbackObj) {
        this.channelType = channelType;
        this.sessionId = sessionId;
        this.useSpeaker = useSpeaker;
        this.showAttack = showAttack;
        this.callbackObj = callbackObj;
    }

    public void run() {
        // A window still open is reused; a closed one is built anew, registering its listeners and
        // taking this call's callback object (with -1 it opens on the closed window's channel).
        if (UnityChatPlugin.chatDialog == null || !UnityChatPlugin.chatDialog.isShowing()) {
            ChatDialogMain closed = UnityChatPlugin.chatDialog;
            UnityChatPlugin.chatDialog = new ChatDialogMain(UnityPlayer.currentActivity);
            UnityChatPlugin.chatDialog.setOnDismissListener(new MainDialogDismissListener(this.callbackObj));
            if (this.channelType == -1 && closed != null) {
                UnityChatPlugin.chatDialog.setChannelType(closed.getChannelType(), closed.getCurrentSessionId(), this.useSpeaker);
            }
        }
        // An explicit channel is applied to new and reused windows alike, and it replaces any
        // channel copied from the closed window.
        if (this.channelType != -1) {
            UnityChatPlugin.chatDialog.setChannelType(this.channelType, this.sessionId, this.useSpeaker);
        }
        // Attack visibility is set on every call, so a reused window can switch it either way.
        if (this.showAttack) {
            UnityChatPlugin.chatDialog.showAttack();
        } else {
            UnityChatPlugin.chatDialog.hideAttack();
        }
        UnityChatPlugin.chatDialog.show();
    }
}
