/*
 * A chat message that carries a mail, exposing its id, title, summary and their format strings
 * from message.Mail. Its display text is the title and summary joined by a space. When sent, it
 * runs the base send step and then passes all five mail fields to UnityChatPlugin. Translation is
 * disabled.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

public class ChatMessageMail extends ChatMessage {


	public ChatMessageMail(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}

    public long getMailId()
    {
        return message.Mail.MailId;
    }

    public String getMailTitle()
    {
        return message.Mail.MailTitle;
    }

    public String getMailSummary()
    {
        return message.Mail.MailSummary;
    }

    /**
     * Private, because only doSendMessage needs the title format.
     */
    private String getMailTitleFormat()
    {
        return message.Mail.MailTitleFormat;
    }

    public String getMailSummaryFormat()
    {
        return message.Mail.MailSummaryFormat;
    }


	@Override
	public String getText() {
		return message.Mail.MailTitle + " " + message.Mail.MailSummary;
	}

	@Override
	public void sendMessage() {
		super.sendMessage();
	}

	@Override
	protected void doSendMessage() {
		super.doSendMessage();
		UnityChatPlugin.sendMailChatMessage(channelType, sessionId, getClientId(), getMailId(), getMailTitle(), getMailSummary(), getMailTitleFormat(), getMailSummaryFormat());
	}

	@Override
	public boolean isTranslateable() {
		return false;
	}
}
