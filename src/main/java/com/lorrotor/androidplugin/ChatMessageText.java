/*
 * A plain text message that keeps its source language in the content and hands its text,
 * translations and speaker flag to UnityChatPlugin when sent.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import android.text.TextUtils;

public class ChatMessageText extends ChatMessage {

	public ChatMessageText(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}

	// The ChatMessage constructor calls the overrides below before this class's fields exist,
	// so they read only the message content.
	@Override
	public String getText() {
		return message.Text;
	}

	@Override
	public String getMultiLanTextJsonData() {
		if (TextUtils.isEmpty(message.MultiLanText)) {
			return null;
		}
		return message.MultiLanText;
	}

	@Override
	public String getSourceLanguage() {
		return message.SourceLanguage;
	}

	@Override
	public void setSourceLanguage(String language) {
		message.SourceLanguage = language;
	}

	@Override
	protected void doSendMessage() {
		// Called first so isSend is set and the translation callback dropped before the plugin
		// receives the message.
		super.doSendMessage();
		// SenderType 1 marks a speaker message.
		UnityChatPlugin.sendTextChatMessage(channelType, sessionId, getClientId(), getText(),
				getMessageSenderType() == 1, translateCache, getSourceLanguage());
	}
}
