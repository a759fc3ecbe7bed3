package com.lorrotor.androidplugin;

import Msg.nano.Common;

import com.unity3d.player.UnityPlayer;

class FriendDialogTask implements Runnable {
    private final String callbackObj;
    private final Common.user_summary user;

    FriendDialogTask(Common.user_summary userSummary, String str) {
        this.user = userSummary;
        this.callbackObj = str;
    }

    public void run() {
        // Reused for the same friend (keeping its first callback object); another friend gets a new window.
        if (UnityChatPlugin.chatFriendDialog == null || UnityChatPlugin.chatFriendDialog.getCurrentSessionId() != this.user.UserId) {
            UnityChatPlugin.chatFriendDialog = new ChatDialogFriend(UnityPlayer.currentActivity, 2, this.user.UserId);
            UnityChatPlugin.chatFriendDialog.setOnDismissListener(new FriendDialogDismissListener(this.callbackObj));
        }
        UnityChatPlugin.chatFriendDialog.show();
    }
}
