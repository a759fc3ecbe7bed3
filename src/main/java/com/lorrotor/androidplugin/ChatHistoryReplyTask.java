/*
 * Runnable that passes one history reply to the chat message manager with a refresh-on-translate
 * callback. It then refreshes the preview right away when the reply carried any messages.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

class ChatHistoryReplyTask implements Runnable {
    private final Chatmessage.chat_history_reply data;

    ChatHistoryReplyTask(Chatmessage.chat_history_reply reply) {
        this.data = reply;
    }

    public void run() {
        ChatMessageManager.getInstance().chatHistoryFetchReply(this.data, new ChatHistoryReplyCallback(this));
        if (this.data.MessageList != null && this.data.MessageList.length > 0) {
            UnityChatPlugin.refreshLastThreeMessage();
        }
    }
}
