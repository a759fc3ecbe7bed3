/*
 * Translation callback for a whole-history reply: each message the manager reports as translated
 * triggers a refresh of the last-three-message preview.
 */
package com.lorrotor.androidplugin;

class ChatHistoryWholeReplyCallback implements ChatMessage.MessageTranslateCallback {
    final ChatHistoryWholeReplyTask outer;

    public void onMessageTranslated(ChatMessage chatMessage) {
        UnityChatPlugin.refreshLastThreeMessage();
    }

    ChatHistoryWholeReplyCallback(ChatHistoryWholeReplyTask chatHistoryWholeReplyTask) {
        outer = chatHistoryWholeReplyTask;
    }
}
