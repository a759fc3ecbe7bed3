/*
 * Runnable that passes a whole-history reply and its translate callback to the chat message
 * manager. It then refreshes the preview even when the reply is empty.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

class ChatHistoryWholeReplyTask implements Runnable {
    private final Chatmessage.chat_history_whole_reply data;

    ChatHistoryWholeReplyTask(Chatmessage.chat_history_whole_reply reply) {
        this.data = reply;
    }

    public void run() {
        ChatMessageManager.getInstance().chatHistoryFetchAllReply(this.data, new ChatHistoryWholeReplyCallback(this));
        UnityChatPlugin.refreshLastThreeMessage();
    }
}
