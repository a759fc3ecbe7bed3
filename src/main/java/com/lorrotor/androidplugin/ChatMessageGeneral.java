/*
 * A chat message that shares a general, exposing its id, star level, name and icon URL from
 * message.General. Its text is a localized prompt followed by the general's name on a new line.
 * When sent, it runs the base step and then hands the whole General content to UnityChatPlugin.
 * Translation is disabled.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageGeneral extends ChatMessage {


	public ChatMessageGeneral(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}

	public int GeneralId() {
		return message.General.generalId;
	}

	public int StarLevel() {
		return message.General.starLevel;
	}

	public String Name() {
		return message.General.name;
	}

	public String Icon() {
		return message.General.iconUrl;
	}

	@Override
	public String getText() {
		return UnityChatPlugin.getLanguage("send_alliance_general_push_message") + "\r\n" + message.General.name;
	}

	@Override
	public void sendMessage() {
		super.sendMessage();
	}

	@Override
	protected void doSendMessage() {
		super.doSendMessage();
		UnityChatPlugin.sendGeneralChatMessage(channelType, sessionId, getClientId(), message.General);
	}

	@Override
	public boolean isTranslateable() {
		return false;
	}
}
