/*
 * Wraps one chat message's content and adds translation, sender display data, ordering and the
 * send sequence shared by all message kinds. The constructor seeds a per-language translation
 * cache from the content's multilingual JSON and, for others' untranslated messages, requests a
 * translation into the user's language. sendMessage requests pre-translations and starts a
 * timeout; onTranslateFinish or the timeout then calls doSendMessage once, guarded by isSend, and
 * subclasses override doSendMessage to pass the message on. Sender accessors read the current
 * user's profile for own messages and the content's Sender otherwise. Equality follows client or
 * message id, and ordering follows message id.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import Msg.nano.Common;

import android.content.Context;

import com.lorrotor.androidplugin.network.HttpTask;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements HttpTask.TranslateCallback so that both translate and preTranslate can pass this
 * object as the receiver of their results.
 */
public abstract class ChatMessage implements Comparable<ChatMessage>,HttpTask.TranslateCallback {
	public interface MessageTranslateCallback {
		public void onMessageTranslated(ChatMessage message);
	}
	protected int sessionId;
	/**
	 * The content is shared, not copied: setMessageId and setSourceLanguage in subclasses write
	 * into it, and equals reads other messages' content fields directly.
	 */
	protected Chatmessage.message_content message;
	/**
	 * Keyed by language code, holding the text in that language; filled from the multilingual JSON
	 * and by every translation result, so a later result for the same language overwrites an
	 * earlier one.
	 */
	protected HashMap<String, String> translateCache = new HashMap<String, String>();
	private MessageTranslateCallback translateCallback;
	private boolean isShowTranslate = false;
	/**
	 * Set by doSendMessage and never cleared, so the base class sends a message at most once
	 * however many translations or timeouts arrive.
	 */
	private boolean isSend = false;
	protected int channelType;
	/**
	 * The cache is seeded before the auto-translate check so that text already delivered in the
	 * user's language makes isTranslateFinished true and no request is made.
	 */
	protected ChatMessage(int channelType, int sessionId, Chatmessage.message_content message) {
		this.channelType = channelType;
		this.sessionId= sessionId;
		this.message = message;
		
		// Overridable methods called from this constructor run before the subclass's own field
		// initializers, so overrides must not rely on subclass fields.
		String multiText = getMultiLanTextJsonData();
		if (multiText != null){
			try {
			  // Expected shape is an object of language to text; each pair seeds the translation
			  // cache. A parse error keeps the pairs already added, and an empty object yields no
			  // names and ends in the catch.
			  JSONObject multiLanObj = new JSONObject(multiText);
			  JSONArray names = multiLanObj.names();
			  for (int i = 0; i < names.length(); i++) {
			    String lang = names.getString(i);
			    String content = multiLanObj.getString(lang);
			    translateCache.put(lang, content);
			  }
			} catch (Exception e) {}
		}
		
		// channel type 1 is the guild channel
		boolean autoTranslate = channelType == 1 ? UnityChatPlugin.enableGuildChannelAutoTranslate : UnityChatPlugin.enableWorldChannelAutoTranslate;
		// Translation is shown only when the user's language differs from the source,
		// auto-translate is on for this channel, and the message is not the user's own.
		isShowTranslate =!UnityChatPlugin.getUserLanguageForGoogle().equals(getSourceLanguage()) && autoTranslate&& !isMyMessage();
		
		//통역체크
		if(AutoTranslate())
		{
			// The request does not depend on isShowTranslate, so the result is cached even when
			// the translation is hidden.
			translate();
		}
	}
	/**
	 * Decides whether the constructor requests a translation; all four conditions must fail for
	 * true.
	 */
	public boolean AutoTranslate()
	{
		// Type 2 messages, own messages and text already cached in the user's language never
		// trigger a request.
		if(isTranslateFinished() || isMyMessage() || message.Type == 2 || !isTranslateable())
		{
			return false;
		}
		return true;
	}
	/**
	 * None by default; subclasses return the content's JSON. Called from the constructor, so
	 * overrides may read only the content.
	 */
	public String getMultiLanTextJsonData() {
		return null;
	}
	/**
	 * translate and preTranslate call toString on the result, so it must not be null when they
	 * run.
	 */
	public abstract CharSequence getText();
	/**
	 * Own messages take the name from the current user's profile rather than from the Sender copy
	 * in the content.
	 */
	public String getName() {
		if (isMyMessage()) {
			return UnityChatPlugin.myself.Name;
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return "";
		}
		return sender.Name;
	}
	/**
	 * 0 when the content has no sender.
	 */
	public int getSenderId() {
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return 0;
		}
		return sender.UserId;	
	}
	public int getSenderServerId() {
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return 0;
		}
		return sender.ServerId;	
	}
	/**
	 * -1 marks a missing sender, which getTitleTypeImage maps to "p0".
	 */
	public int getTitleType() {
		Common.user_summary sender = message.Sender;
			if (sender == null) {
				return -1;
			}
		return sender.JobTitleType;	
		}
	public int getTitleTypeImage(Context context) {
		 // Title types 1 to 20 map to "p0" to "p19" (for example 7 gives "p6"). A missing sender
		 // (-1) also gives "p0", and any other value, 0 included, gives "p20".
		 switch (getTitleType()) {
		 case -1 : 
		 return Utility.getDrawableId(context, "p0");
		 case 1 : 
		 	return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 2 : 
		 	return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 3 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 4 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 5 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 6 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 7 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 8 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 9 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 10 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		
		 case 11 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 12 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 13 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 14 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 15 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 16 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 17 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 18 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 19 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 case 20 : 
			 return Utility.getDrawableId(context, "p" + (getTitleType() - 1));
		 default:
			 return Utility.getDrawableId(context, "p20");			 
		 }
	}
	// bubble name of the first active, unexpired skin
	public String getTitleType2() {
		Common.user_summary sender = message.Sender;
		// For own messages the current user's profile replaces Sender, so skins show even if the
		// content has no sender.
		if(isMyMessage()){
			sender = UnityChatPlugin.myself;
		}
		if (sender == null) {
			return "";
		}
	
			if (sender.SkinData != null && sender.SkinData.length > 0)
			{  
				for (int i = 0; i < sender.SkinData.length; i++)
				{
					// EndTime is compared in seconds; the first skin with Status 1 that has not
					// expired wins, even if its bubble name is null or empty.
					if(sender.SkinData[i].Status == 1 && sender.SkinData[i].EndTime > (System.currentTimeMillis()/1000))
					{
						return UnityChatPlugin.SkinBubbleName(sender.SkinData[i].TypeId);	
					}
				}
				// Skins exist but none is active and unexpired.
				return "";
			}
			return "";
	       
		}

	/**
	 * Frame 0 is returned both for no sender and when the sender has no frame.
	 */
	public int getAvatarFrameId() {
		if (isMyMessage()) {
			return UnityChatPlugin.myself.AvatarFrame;	
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return 0;
		}
		return sender.AvatarFrame;
	}
	public String getAvatarUrl() {
		if (isMyMessage()) {
			return UnityChatPlugin.myself.AvatarUrl;		
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return "";
		}
		return sender.AvatarUrl;
	}
	public String getAvatarFrameUrl() {
		if (isMyMessage()) {
			// Keeps the URL up to the first "roleavatar": ".../roleavatar/a.png" with frame 4
			// gives ".../roleavatar/frame_base_4.png". With no "roleavatar" the suffix is appended
			// to the whole URL.
			return UnityChatPlugin.myself.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_base_" + UnityChatPlugin.myself.AvatarFrame + ".png";
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return "";
		}
		// Same rule as for own messages, applied to the sender's URL and frame.
		return sender.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_base_" + sender.AvatarFrame + ".png";
		}
	
	/**
	 * Like getAvatarFrameUrl but with the "frame_graph_" prefix.
	 */
	public String getAvatarGraphUrl() {
		if (isMyMessage()) {
			// Frame 0 means no frame, so no graph URL.
			if (UnityChatPlugin.myself.AvatarFrame != 0) {
				return UnityChatPlugin.myself.AvatarUrl.split("roleavatar")[0]+ "roleavatar/frame_graph_" + UnityChatPlugin.myself.AvatarFrame + ".png";
			}
			else
			{
				return "";
			}
			}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return "";
		}
		if (sender.AvatarFrame != 0) {
			return sender.AvatarUrl.split("roleavatar")[0]+"roleavatar/frame_graph_" + sender.AvatarFrame + ".png";
		}
		else
		{
			return "";
			}
		}

	
	public String getGuildName() {
		if (isMyMessage()) {
			return UnityChatPlugin.myself.GuildBaseName;		
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return "";
		}
		return sender.GuildBaseName;
	}
	/**
	 * A GuildId of 0 means no guild.
	 */
	public boolean hasGuild() {
		if (isMyMessage()) {
			return UnityChatPlugin.myself.GuildId == 0 ? false: true;			
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return false;
		}
		return sender.GuildId == 0 ? false : true;
	}

	public int getVipLevel() {
		if (isMyMessage()) {
			return UnityChatPlugin.myself.Vip;
			
		}
		Common.user_summary sender = message.Sender;
		if (sender == null) {
			return 0;
		}
		return sender.Vip;
	}
	/**
	 * The sender and UserId accessors all hang on this check; when it is false they read Sender,
	 * and true guarantees the current user is known.
	 */
	public boolean isMyMessage() {
		Common.user_summary sender = message.Sender;		
		if (sender == null) {
			return false;
		}
		if (UnityChatPlugin.myself == null) {
			return false;
		}
		return sender.UserId == UnityChatPlugin.myself.UserId;
	}
	/**
	 * True for own messages in non-Arabic layout and for others' messages in Arabic layout. False
	 * whenever the sender or the current user is unknown.
	 */
	public boolean getSide() {
		Common.user_summary sender = message.Sender;		
		if (sender == null) {
			return false;
		}
		if (UnityChatPlugin.myself == null) {
			return false;
		}
		if(sender.UserId == UnityChatPlugin.myself.UserId){
			return !UnityChatPlugin.arab;
		}
		else if(UnityChatPlugin.arab)
		{
			return true;
		}
		return false;
	}
	public String bubbleName()
	{
		Common.user_summary sender = message.Sender;
		if(isMyMessage())
			sender = UnityChatPlugin.myself;
		
		if (sender == null) {
			return "";
		}
		
		String res ="";
		// An empty or missing skin list yields "" without calling SkinBubbleName.
		if (sender.SkinData != null && sender.SkinData.length > 0)
		{
			for (int i = 0; i < sender.SkinData.length; i++)
			{
				// Unlike getTitleType2, this skips skins whose bubble name is null or empty and
				// returns the last name looked up if none is usable.
				if(sender.SkinData[i].Status == 1 && sender.SkinData[i].EndTime > (System.currentTimeMillis()/1000))
				{
					 res = UnityChatPlugin.SkinBubbleName(sender.SkinData[i].TypeId);
					if (res !=null && !res.isEmpty() )
					{
						return res;
					}
				
				}
			}
			return res;
		}
		else
		{
			return "";
		}
	
	}
	public int getChannelType()
	{
		return channelType;
	}
	public int getMessageType() {
		return message.Type;
	}
	public long getTime() {
		return message.CreateTime;
	}
	public long getMessageId() {
		return message.MessageId;
	}
	public String getClientId() {
		return message.ClientId;
	}
	
	public int getMessageSenderType()
	{
		return message.SenderType;	
	}
	
	/**
	 * Writes into the shared content; once nonzero, isAsyncMessageProcessFinish returns true and
	 * compareTo sorts the message among sent ones.
	 */
	public void setMessageId(long messageId) {
		message.MessageId = messageId;
	}
	public void sendMessage() {
		// Pre-translation requests are sent on every call. The message goes out only once, after
		// all pre-translate languages are cached, on timeout, or at once if it already has a
		// server ID.
		if (isTranslateable()) {
			preTranslate();
		}
		// An earlier call that already sent, or pending pre-translations, stop here; pending ones
		// finish through onTranslateFinish or the timeout.
		if (!isAsyncMessageProcessFinish() || isSend) {
			return;
		}
		doSendMessage();
	}
	/**
	 * Overrides call super first so isSend is set and the callback dropped before the message
	 * leaves.
	 */
	protected void doSendMessage(){
		// Dropping the callback stops translation results that arrive after sending from
		// notifying.
		isSend = true;
		translateCallback = null;
	}
	public boolean isAsyncMessageProcessFinish() {
		// A nonzero ID means the server already holds the message, so there is nothing to wait
		// for. An empty pre-translate list also counts as finished.
		if (message.MessageId != 0) {
			return true;
		}
		if (!isTranslateable()) {
			return true;
		}
		// Example: with pre-translate languages "en" and "fr" and only "en" cached, finish ends
		// false.
		boolean finish = true;
		for (String language : UnityChatPlugin.preTranslateLanguage) {
			finish &= translateCache.containsKey(language);
		}
		return finish;
	}
	/**
	 * True by default; returning false skips preTranslate and makes isAsyncMessageProcessFinish
	 * true at once.
	 */
	public boolean isTranslateable() {
		return true;
	}
	public void setTranslateCallback(MessageTranslateCallback callback) {
		translateCallback = callback;
	}
	protected void preTranslate() {	
		for (String language : UnityChatPlugin.preTranslateLanguage) {
			// Each request passes 0 as the message id, whereas translate passes getMessageId().
			HttpTask.getInstance().translateTextByGoogle(0, language, getText().toString(), this);
		}
		// Whichever comes first, the last translation or this timeout, sends the message; isSend
		// keeps it to one send.
		HttpTask.getInstance().startTimeoutTask(5000,new HttpTask.TimeoutCallback() {		
			@Override
			public void onTimeout() {
				// Without this check a timeout after a completed send would send again.
				if (!isSend) {
					doSendMessage();	
				}
			}
		});
	}
	/**
	 * Asks for the text in the user's language; the result reaches onTranslateFinish, which caches
	 * it.
	 */
	public void translate() {
		String userLanguage = UnityChatPlugin.getUserLanguageForGoogle();
		HttpTask.getInstance().translateTextByGoogle(getMessageId(), userLanguage, getText().toString(), this);
	}
	@Override
	public void onTranslateFinish(String text, String sourceLanguage,	String targetLanguage) {
		String oriLanguage = getSourceLanguage();
		// The language reported with the first result fills in an empty or null source language.
		if("".equals(oriLanguage) || oriLanguage ==null ){
			setSourceLanguage(sourceLanguage);
		}
		// Every result is cached, whether it came from translate or preTranslate.
		translateCache.put(targetLanguage, text);
		// For own messages the callback fires only once all pre-translations are in. For others it
		// fires for the first result and is then cleared.
		if (isMyMessage()) {
			if (isAsyncMessageProcessFinish()) {
				if (translateCallback != null) {
					translateCallback.onMessageTranslated(this);
				}
				// A timeout may already have sent; isSend keeps this to one send.
				if (!isSend) {
					doSendMessage();
				}
			}
		} else {
			if (translateCallback != null) {
				translateCallback.onMessageTranslated(this);
			}
			// Cleared even when already null, so later results for this message never notify.
			translateCallback = null;
		}
	}
	/**
	 * Decided once in the constructor; setShowTranslate can change it afterwards.
	 */
	public boolean isShowTranslate() {
		return isShowTranslate;
	}
	public void setShowTranslate(boolean showTranslate) {
		isShowTranslate = showTranslate;
	}
	/**
	 * Empty rather than null when the user's language is not cached yet.
	 */
	public CharSequence getTranslateText() {
		String userLanguage = UnityChatPlugin.getUserLanguageForGoogle();
		String text = translateCache.get(userLanguage);
		return text == null ?"" : text;
	}
	/**
	 * Only the user's language counts; pre-translated languages do not.
	 */
	public boolean isTranslateFinished() {
		String userLanguage = UnityChatPlugin.getUserLanguageForGoogle(); 
		return translateCache.containsKey(userLanguage);
	}
	/**
	 * The base class stores no source language, so "" is returned and setSourceLanguage discards
	 * its value; subclasses keep it in the content.
	 */
	public String getSourceLanguage() {
		return "";
	}
	public void setSourceLanguage(String language) {

	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String clientId = getClientId();
		// The message ID stays out: an unsent message equals its echo, which has one.
		result = prime * result + ((clientId == null) ? 0 : clientId.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		// Read before the identity and type checks, so both reads run on every call.
		String clientId = getClientId();
		long messageId = getMessageId();
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ChatMessage other = (ChatMessage) obj;
		// A matching client ID alone makes two messages equal. Otherwise only a nonzero matching
		// message ID does, so two unsent messages with different client IDs differ.
		if (clientId == null) {
			// Two null client IDs fall through to the message ID check.
			if (other.message.ClientId != null)
				return false;
		} else if (clientId.equals(other.message.ClientId)) {
			return true;
		}
		if (messageId == 0) {
			return false;
		}
		return messageId == other.message.MessageId;
	}
	@Override
	public int compareTo(ChatMessage another) {
		long lId = getMessageId();
		long rId = another.getMessageId();
		// Messages with IDs sort ascending and before unsent ones (ID 0). For example, IDs 5, 0
		// and 3 order as 3, 5, 0. Two unsent messages compare equal.
		if (lId != 0 && rId != 0 ) {
			if (lId > rId) {
				return 1;
			}
			if (lId < rId) {
				return -1;
			}
			return 0;
		}
		if (lId == 0 && rId == 0) {
			return 0;
		}
		return lId != 0 ? -1 : 1; 	
	}
	
	/**
	 * The subclass is chosen before its constructor runs the translation checks, which call that
	 * subclass's getText and language hooks.
	 */
	public static ChatMessage buildFromMessageContent(int channelType, int sessionId, Chatmessage.message_content message)
	{
		// Types 0, 2 and any unlisted type build a text message.
		switch(message.Type)
		{
	        default :        	
	        	return new ChatMessageText(channelType, sessionId, message);
	        case 1:
	        	return new ChatMessageVoice(channelType, sessionId, message);
	        case 3:
	        	return new ChatMessagePhoto(channelType, sessionId, message);
	        case 5:
	        	return new ChatMessageCoord(channelType, sessionId, message);
	        case 4:
	        	return new ChatMessageMail(channelType, sessionId, message);
	        case 6:
	        	return new ChatMessageEquip(channelType, sessionId, message);
	        case 7: 
	        	return new ChatMessageGeneral(channelType, sessionId, message);
	        	
		}
	}

}
