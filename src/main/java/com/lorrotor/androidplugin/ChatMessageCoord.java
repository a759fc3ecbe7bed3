/*
 * A chat message that carries a map coordinate, reading each field from message.Coord. It shows as
 * the description followed by the coordinates and is never offered for translation. When sent, it
 * runs the base send step and then passes every coordinate field to UnityChatPlugin.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageCoord extends ChatMessage {

	public static final int BattleFieldBaseId = 10000000;
	
	public ChatMessageCoord(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}


	public int getCoordX() {
		return message.Coord.coordX;
	}

	public int getCoordY() {
		return message.Coord.coordY;
	}

	public int getCoordType() {
		return message.Coord.Type;
	}

	public int getLevel() {
		return message.Coord.Level;
	}

	public String getDesc() {
		return message.Coord.Des;
	}

	public String getFormat() {
		// A null Format becomes an empty string, so the send call never receives null here.
		if (message.Coord.Format == null) {
			return "";
		}
		return message.Coord.Format;
	}

	public int getServerId() {
		return message.Coord.serverId;
	}

	public int getSpecialType() {
		return message.Coord.SpecialType;
	}

	public int getMassId() {
		return message.Coord.MassId;
	}

	@Override
	public String getText() {
		// For example, Des "Camp" at 12, 34 gives "Camp ( 12,34 )".
		return message.Coord.Des + " ( " + getCoordX() + "," + getCoordY() + " )";
	}

	@Override
	protected void doSendMessage() {
		super.doSendMessage();
		UnityChatPlugin.sendCoordChatMessage(channelType, sessionId, getClientId(),
				getCoordX(), getCoordY(), getCoordType(), getLevel(),
				getDesc(), getFormat(), getServerId(), getSpecialType(), getMassId());
	}

	@Override
	public boolean isTranslateable() {
		return false;
	}
}
