/*
 * A voice message whose send first uploads one file and dictates another; the later of the two
 * callbacks starts the base send, which pre-translates the transcript and then hands the upload
 * hash and transcript to UnityChatPlugin. Because the upload and dictation flags start true, a
 * received voice message counts as finished and never waits on them.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import android.text.TextUtils;

import com.lorrotor.androidplugin.network.HttpTask;

/**
 * A received voice message carries its URL, length and transcript; its file is downloaded on
 * demand. One the player sends carries its local files until the upload and dictation finish.
 */
public class ChatMessageVoice extends ChatMessage implements HttpTask.UplpadVoiceCallback, HttpTask.DictationVoiceCallback {

	public interface VoiceMessageSendCallback {
		public void onDictationFinish(ChatMessageVoice voiceMessage);
		public void onVoiceUploadFinish(ChatMessageVoice voiceMessage);
		public void onUploadProgress(ChatMessageVoice voiceMessage, float progress);
	}

	private VoiceMessageSendCallback sendCallback;

	/**
	 * Upload source for sending; hashId is what the upload returns.
	 */
	private String amrWbFile;
	private String wavFile;
	private String hashId;

	/**
	 * True by default, so a voice message that is not being sent counts as finished; sendMessage
	 * clears both.
	 */
	private boolean isUploaded = true;
	private boolean isDictationed = true;

	/**
	 * Only stored here for playback state; nothing in this class reads them.
	 */
	private boolean isPlaying = false;
	private long playStartTime = 0;

	public ChatMessageVoice(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}

	public void setVoiceSendCallback(VoiceMessageSendCallback cb) {
		sendCallback = cb;
	}

	// The ChatMessage constructor calls getText and the language hooks before this class's
	// fields exist, so they read only the message content.
	@Override
	public String getText() {
		// For a message being sent this is the dictation result, which onDictationFinish writes
		// into the content.
		return message.Voice.Transcript;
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

	public float getDurationTime() {
		return message.Voice.Length;
	}

	public String getVoiceUrl() {
		return message.Voice.Url;
	}

	public String getAmrWbFile() {
		return amrWbFile;
	}

	public void setAmrWbFile(String path) {
		amrWbFile = path;
	}

	public void setWavFile(String path) {
		wavFile = path;
	}

	public boolean isUploaded() {
		return isUploaded;
	}

	public boolean isDictationed() {
		return isDictationed;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean playing) {
		isPlaying = playing;
	}

	public long getPlayStartTime() {
		return playStartTime;
	}

	public void setPlayStartTime(long time) {
		playStartTime = time;
	}

	@Override
	public void sendMessage() {
		// The transcript to pre-translate exists only after dictation, so the base sendMessage
		// runs once both the upload and the dictation have finished.
		isUploaded = false;
		isDictationed = false;
		// This override never calls super.sendMessage itself; onVoiceUploaded or onDictationFinish
		// does, whichever finishes second.
		HttpTask.getInstance().uploadVoiceFile(amrWbFile, this);
		HttpTask.getInstance().dictationVoiceFileByGoogle(wavFile, this);
	}

	@Override
	public boolean isAsyncMessageProcessFinish() {
		// All three must hold, so the timeout or a translation result cannot send before both
		// upload and dictation are done.
		return super.isAsyncMessageProcessFinish() && isUploaded && isDictationed;
	}

	@Override
	protected void doSendMessage() {
		super.doSendMessage();
		// hashId is the value received in onVoiceUploaded.
		UnityChatPlugin.sendVoiceChatMessage(channelType, sessionId, getClientId(), hashId, getText(), getDurationTime());
	}

	@Override
	public void onVoiceUploadProgress(float progress) {
		if (sendCallback != null) {
			sendCallback.onUploadProgress(this, progress);
		}
	}

	@Override
	public void onVoiceUploaded(String hashId) {
		isUploaded = true;
		// hashId must be set before doSendMessage, which sends it.
		this.hashId = hashId;
		if (sendCallback != null) {
			sendCallback.onVoiceUploadFinish(this);
		}
		if (isDictationed) {
			// Dictation already done, so the transcript exists for pre-translation.
			super.sendMessage();
		}
	}

	@Override
	public void onDictationFinish(String content) {
		isDictationed = true;
		// Stored in the content so getText returns it for pre-translation and for doSendMessage.
		message.Voice.Transcript = content;
		if (sendCallback != null) {
			sendCallback.onDictationFinish(this);
		}
		if (isUploaded) {
			super.sendMessage();
		}
	}
}
