/*
 * Opens the one-to-one chat window for a friend. The dialog lives in a static plugin field that it
 * shares with its dismiss listener. Each new dialog gets a listener that reports its closing to
 * the Unity object given here.
 */
package com.lorrotor.androidplugin;

import Msg.nano.Common;

import com.unity3d.player.UnityPlayer;

class FriendDialogTask implements Runnable {
    private final String callbackObj;
    private final Common.user_summary user;

    FriendDialogTask(Common.user_summary userSummary, String callbackObj) {
        this.user = userSummary;
        this.callbackObj = callbackObj;
    }

    public void run() {
        // Reused while open for the same friend; a closed window or another friend gets a new one.
        if (UnityChatPlugin.chatFriendDialog == null || !UnityChatPlugin.chatFriendDialog.isShowing()
                || UnityChatPlugin.chatFriendDialog.getCurrentSessionId() != this.user.UserId) {
            // Built with 2, the same value the dismiss listener reports as channel, and with the
            // friend's user id.
            UnityChatPlugin.chatFriendDialog = new ChatDialogFriend(UnityPlayer.currentActivity, 2, this.user.UserId);
            UnityChatPlugin.chatFriendDialog.setOnDismissListener(new FriendDialogDismissListener(this.callbackObj));
        }
        UnityChatPlugin.chatFriendDialog.show();
    }
}
