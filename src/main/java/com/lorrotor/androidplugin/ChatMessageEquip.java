/*
 * A chat message that shares a piece of equipment. Its text is a localized prompt with the
 * equipment name on a second line. When sent, it runs the base send step and then passes the whole
 * Equip content to UnityChatPlugin. Translation is disabled.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageEquip extends ChatMessage {


	public ChatMessageEquip(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}

	public  int EquipId()
	{
		return message.Equip.itemId;
	}

	public int StarLevel()
	{
		return message.Equip.starLevel;
	}

	public  String Name()
	{
		return message.Equip.name;
	}


	@Override
	public String getText() {
		return UnityChatPlugin.getLanguage("send_alliance_equipment_push_message") + "\r\n" + message.Equip.name;
	}

	@Override
	public void sendMessage() {
		super.sendMessage();
	}

	@Override
	protected void doSendMessage() {
		super.doSendMessage();
		UnityChatPlugin.sendEquipChatMessage(channelType, sessionId, getClientId(), message.Equip);
	}

	@Override
	public boolean isTranslateable() {
		return false;
	}
}
