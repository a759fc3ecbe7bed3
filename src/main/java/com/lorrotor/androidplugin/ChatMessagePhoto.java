/*
 * A photo chat message that must finish a file upload before it can be sent. sendMessage clears
 * isUploaded and starts the upload through HttpTask. Upload progress goes to the optional
 * PhotoMessageSendCallback. When the upload finishes and the base class also reports its own
 * asynchronous work done, onPhotoUploaded calls doSendMessage, which sends the returned hashId and
 * the photo size to UnityChatPlugin.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import com.lorrotor.androidplugin.network.HttpTask;

public class ChatMessagePhoto extends ChatMessage implements HttpTask.UploadPhotoCallback {

	public interface PhotoMessageSendCallback {
		public void onUploadProgress(ChatMessagePhoto photoMessage, float progress);
		public void onPhotoUploadFinish(ChatMessagePhoto photoMessage);
	}

	private PhotoMessageSendCallback uploadCallback;

	private String photoFile;
	private String hashId;

	/**
	 * Starts true, so a message whose sendMessage never ran counts as uploaded.
	 */
	private boolean isUploaded = true;
	private float uploadProgress = 0;

	public ChatMessagePhoto(int type, int sessionId, Chatmessage.message_content content) {
		super(type, sessionId, content);
	}

	public void setUploadCallback(PhotoMessageSendCallback cb) {
		uploadCallback = cb;
	}

	@Override
	public String getText() {
		return UnityChatPlugin.getLanguage("send_a_photo");
	}

	public synchronized float getUploadProgress() {
		return uploadProgress;
	}

	public String getPhotoFile() {
		return photoFile;
	}

	public void setPhotoFile(String path) {
		photoFile = path;
	}

	public String getPhotoUrl() {
		return message.Photo.Url;
	}

	public int getHeight() {
		return message.Photo.Height;
	}

	public int getWidth() {
		return message.Photo.Width;
	}

	@Override
	public void sendMessage() {
		isUploaded = false;
		uploadProgress = 0;
		HttpTask.getInstance().uploadPhotoFile(photoFile, this);
		super.sendMessage();
	}

	@Override
	public boolean isAsyncMessageProcessFinish() {
		// Both the base class's pending work and the upload must be done before the message can go
		// out.
		return super.isAsyncMessageProcessFinish() && isUploaded;
	}

	@Override
	protected void doSendMessage() {
		super.doSendMessage();
		// Dropping the callback here means no further upload notices reach the sender's UI after
		// the message is sent.
		uploadCallback = null;
		UnityChatPlugin.sendPhotoChatMessage(channelType, sessionId, getClientId(), hashId, getWidth(), getHeight());
	}

	@Override
	public void onPhotoUploaded(String hashId) {

		isUploaded = true;
		this.hashId = hashId;
		if (uploadCallback != null) {
			uploadCallback.onPhotoUploadFinish(this);
		}
		// Sends only if the base class's part is also finished; otherwise sending waits for the
		// other path.
		if (isAsyncMessageProcessFinish()) {
			doSendMessage();
		}
	}

	@Override
	public void onPhotoUploadProgress(float progress) {
		uploadProgress = progress;
		if (uploadCallback != null) {
			uploadCallback.onUploadProgress(this, uploadProgress);
		}
	}

	@Override
	public boolean isTranslateable() {
		return false;
	}
}
