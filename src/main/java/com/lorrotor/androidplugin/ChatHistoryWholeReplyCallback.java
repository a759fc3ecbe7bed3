package com.lorrotor.androidplugin;

/**
 * Refreshes the last three messages after each history message translation completes.
 */
class ChatHistoryWholeReplyCallback implements ChatMessage_2.MessageTranslateCallback {
    final ChatHistoryWholeReplyTask outer;

    public void onMessageTranslated(ChatMessage_2 chatMessage) {
        UnityChatPlugin.refreshLastThreeMessage();
    }

    ChatHistoryWholeReplyCallback(ChatHistoryWholeReplyTask chatHistoryWholeReplyTask) {
        outer = chatHistoryWholeReplyTask;
    }
}
