/*
 * Translation callback for a history reply: each message the manager reports as translated
 * triggers a refresh of the plugin's last-three-message preview.
 */
package com.lorrotor.androidplugin;

class ChatHistoryReplyCallback implements ChatMessage.MessageTranslateCallback {
    final ChatHistoryReplyTask outer;

    public void onMessageTranslated(ChatMessage chatMessage) {
        UnityChatPlugin.refreshLastThreeMessage();
    }

    ChatHistoryReplyCallback(ChatHistoryReplyTask chatHistoryReplyTask) {
        outer = chatHistoryReplyTask;
    }
}
