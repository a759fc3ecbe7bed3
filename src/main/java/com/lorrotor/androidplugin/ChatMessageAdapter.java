/*
 * Feeds a chat ListView with rows for each kind of chat message. setData copies a channel's
 * messages, dropping blocked messages from other senders, and getView inflates a left, right or
 * centred row and binds it through a holder chosen by the message's type code. Holders read the
 * adapter's channelType to pick text styles and bubble backgrounds, and subclasses of
 * BaseChatItemHolder fill in avatar, name, time and translate controls before adding their own
 * content. Images, voice files, uploads and translations finish asynchronously and call back into
 * the holder, which compares the URL or message against what it currently shows before redrawing,
 * because ListView recycles rows. Voice playback is shared adapter state: one WBPlusLib player and
 * at most one playing message, driven by playVoice and stopPlayVoice.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrotor.androidplugin.network.HttpTask;
import com.lorrotor.wbplus.WBPlusLib;

import java.util.ArrayList;

public class ChatMessageAdapter extends BaseAdapter {
	/**
	 * Row kinds returned by getItemViewType run from 0 to 14 and must stay below getViewTypeCount,
	 * so ListView only hands a recycled row back to a message of the same kind and side.
	 */
	private static final int CHATITEM_LEFT_TEXT = 0;
	private static final int CHATITEM_RIGHT_TEXT = 1;
	private static final int CHATITEM_LEFT_VOICE = 2;
	private static final int CHATITEM_RIGHT_VOICE = 3;
	private static final int CHATITEM_SYSTEM_TEXT = 4;
	private static final int CHATITEM_LEFT_PHOTO = 5;
	private static final int CHATITEM_RIGHT_PHOTO = 6;
	private static final int CHATITEM_LEFT_MAIL = 7;
	private static final int CHATITEM_RIGHT_MAIL = 8;
	private static final int CHATITEM_LEFT_COORD = 9;
	private static final int CHATITEM_RIGHT_COORD = 10;
	private static final int CHATITEM_LEFT_EQUIP = 11;
	private static final int CHATITEM_RIGHT_EQUIP = 12;
	private static final int CHATITEM_LEFT_GENERAL = 13;
	private static final int CHATITEM_RIGHT_GENERAL = 14;
	
	
	/**
	 * Set by setData and read by every holder when styling: channel type 4 with a sender from
	 * another server switches rows to the war styles and bubbles, and type 1 drops the guild
	 * prefix from names.
	 */
	private int channelType;
	private int sessionId;
	/**
	 * Filtered copy of the caller's list; positions given to getItem, getItemId and getView index
	 * into this list, not the caller's.
	 */
	private ArrayList<ChatMessage> dataList = new ArrayList<ChatMessage>();
	
	/**
	 * Rebuilds dataList from list, keeping messages this user sent and dropping other senders'
	 * messages that FriendsManager says to block for that sender and time. It does not notify the
	 * ListView, so the caller must call notifyDataSetChanged afterwards. The list is cleared
	 * first, so a null list leaves the adapter empty and still holding the old channel and
	 * session.
	 */
	public void setData(int channel, int session, ArrayList<ChatMessage> list) {
		dataList.clear();
		for (int i = 0; i < list.size(); i++) {
			ChatMessage message = list.get(i);
			// Own messages are never filtered, whatever the block list says.
			if (!message.isMyMessage()) {
				if (FriendsManager.getInstance().shouldBlockChatMessage(message.getSenderId(), message.getTime())) {
					continue;
				}
			}
			dataList.add(message);
		}
		channelType = channel;
		sessionId = session;
	}
	
	/**
	 * Maps the message type code and side to one of the fifteen row kinds, with getSide true
	 * picking the right-hand kind. Codes 0 to 7 each have their own kinds, code 2 is centred
	 * system text whatever the side, and any other code falls back to the text kinds. Example:
	 * type 3 with getSide false gives CHATITEM_LEFT_PHOTO, which is 5.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage chat = dataList.get(position);
		int type = -1;
		switch (chat.getMessageType()) {
		case 0:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_TEXT;
			} else {
				type = CHATITEM_LEFT_TEXT;
			}
			break;
		case 3:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_PHOTO;
			} else {
				type = CHATITEM_LEFT_PHOTO;
			}
			break;
		case 4:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_MAIL;
			} else {
				type = CHATITEM_LEFT_MAIL;
			}
			break;
		case 2:
			type = CHATITEM_SYSTEM_TEXT;
			break;
		case 1:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_VOICE;
			} else {
				type = CHATITEM_LEFT_VOICE;
			}
			break;
		case 5:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_COORD;
			} else {
				type = CHATITEM_LEFT_COORD;
			}
			break;
		case 6:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_EQUIP;
			} else {
				type = CHATITEM_LEFT_EQUIP;
			}
			break;
		case 7:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_GENERAL;
			} else {
				type = CHATITEM_LEFT_GENERAL;
			}
			break;
		default:
			if (chat.getSide()) {
				type = CHATITEM_RIGHT_TEXT;
			} else {
				type = CHATITEM_LEFT_TEXT;
			}
			break;
		}
		return type;
	}
	
	public int getCount() {
		return dataList.size();
	}

	/**
	 * Range-checked, so an out-of-range position yields null here, while getItemId throws for the
	 * same position.
	 */
	public Object getItem(int position) {
		if (0 <= position && position < dataList.size()) {
			return dataList.get(position);
		} else {
			return null;
		}
	}

	/**
	 * Uses the message id as the row id; a position outside dataList throws from ArrayList.get.
	 */
	public long getItemId(int position) {
		return dataList.get(position).getMessageId();
	}
	
	/**
	 * Common binding entry point stored in each row's tag, so getView can rebind a recycled row
	 * without knowing its concrete holder class.
	 */
	private interface BaseHolder {
		void setChatData(ChatMessage chatMessage);
	}

	/**
	 * Builds a row only when ListView has none to recycle: the shell layout depends on side, or is
	 * the system layout for code 2, and the holder depends on the type code. Both mirror
	 * getItemViewType, so a recycled convertView carries a holder of the right class. Every call
	 * then rebinds data and resets the bubble background, because a recycled row still shows the
	 * previous message's.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage chat = dataList.get(position);
		int msgType = chat.getMessageType();
		BaseHolder holder;
		if (convertView == null) {
			if (msgType == 2) {
				convertView = Utility.inflateView(parent, "chatitem_system_mid", false);
			} else if (chat.getSide()) {
				convertView = Utility.inflateView(parent, "chatitem_base_right", false);
			} else {
				convertView = Utility.inflateView(parent, "chatitem_base_left", false);
			}
			switch (msgType) {
			case 4:
				holder = new MailChatItemHolder(convertView);
				break;
			case 3:
				holder = new PhotoChatItemHolder(convertView);
				break;
			case 2:
				holder = new SystemTextItemHolder(convertView);
				break;
			case 0:
				holder = new TextChatItemHolder(convertView);
				break;
			case 1:
				holder = new VoiceChatItemHolder(convertView);
				break;
			case 5:
				holder = new CoordChatItemHolder(convertView);
				break;
			case 6:
				holder = new EquipChatItemHolder(convertView);
				break;
			case 7:
				holder = new GeneralChatItemHolder(convertView);
				break;
			default:
				holder = new TextChatItemHolder(convertView);
				break;
			}
			// The else branch below reads this tag back, so it must be set whenever a new row is
			// built.
			convertView.setTag(holder);
		} else {
			holder = (BaseHolder) convertView.getTag();
		}
		holder.setChatData(chat);
		// The system layout has no bubble view, hence the null check.
		View popupView = Utility.getViewByName(convertView, "rl_chat_pop");
		if (null != popupView) {
			// Cross-server senders in channel type 4 get war bubbles regardless of sender type or
			// bubble name.
			if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
            	if(chat.isMyMessage()){
            		popupView.setBackgroundResource(Utility.getDrawableId(parent.getContext(), "pop_war_right"));
            	}else{
            		popupView.setBackgroundResource(Utility.getDrawableId(parent.getContext(), "pop_war_left"));
            	}
            }else {
            	String bubbleName = chat.bubbleName();
            	String popupFile = "";
            	// Sender type 1 picks the speaker bubble variant, and the message's bubble name is
            	// appended to form the drawable name; an own message from sender type 1 looks up
            	// pop_right_speaker followed by the bubble name.
            	if(chat.getMessageSenderType() == 1){
            		popupFile = chat.isMyMessage()?"pop_right_speaker":"pop_left_speaker";
            	}else {
            		popupFile = chat.isMyMessage()?"pop_right":"pop_left";            		
				}
                popupFile += bubbleName;
                popupView.setBackgroundResource(Utility.getDrawableId(parent.getContext(), popupFile));
			}
		}

		return convertView;
	}
	
	
	/**
	 * Plain text row; only the message text and its style are set here, and everything around it
	 * comes from BaseChatItemHolder.
	 */
	private class TextChatItemHolder extends BaseChatItemHolder {
		private TextView chatText;
		private String styleChatText;
		
		public TextChatItemHolder(View itemView) {
			super(itemView);
			itemView.setOnLongClickListener(longClickListener);
			// Found only after super has inflated chatitem_text into the content frame; a lookup
			// before that would find no view.
			chatText = (TextView) Utility.getViewByName(itemView, "tv_chat_text");
			
			// Base of the text style name; setChatData appends _serverwar or the bubble name to
			// pick the style resource.
			styleChatText = "normal";
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_text", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			ChatMessageText textMessage = (ChatMessageText) chat;
			// The translation replaces the original only once it is both requested and finished;
			// while it is pending the original text stays and the base class shows the progress
			// dots.
			if (textMessage.isShowTranslate() && textMessage.isTranslateFinished()) {
				chatText.setText(textMessage.getTranslateText());
			} else {
				chatText.setText(textMessage.getText());
			}
			if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
				int styleId = Utility.getStyleId(chatText.getContext(), styleChatText+"_serverwar");
				chatText.setTextAppearance(chatText.getContext(), styleId);
            }else {
            	String bubbleName = chat.bubbleName();
            	int styleId = Utility.getStyleId(chatText.getContext(), styleChatText+bubbleName);
				chatText.setTextAppearance(chatText.getContext(), styleId);
			}
		}
	}
	
	/**
	 * Voice row that is also the progress ticker (Runnable), the download callback and the
	 * dictation and upload callback. Binding either starts a download when no local file exists or
	 * arms the play controls. The adapter's playVoice and stopPlayVoice own the actual playback,
	 * and this holder only reads isPlaying and the start time to draw progress.
	 */
	private class VoiceChatItemHolder extends BaseChatItemHolder 
		implements View.OnClickListener, Runnable, HttpTask.DownloadVoiceCallback, ChatMessageVoice.VoiceMessageSendCallback {
		private TextView chatText;
		private TextView timeText;
		private ImageButton playButton;
		private VoiceProgressView progress;
		
		/**
		 * Created on the thread that builds the holder, so run is posted back to that thread, the
		 * UI thread when ListView calls getView.
		 */
		private Handler refreshHandler = new Handler();
		private ChatMessageVoice voiceMessage;

		private String styleChatText;
		private String styleTimeText;
		
		public VoiceChatItemHolder(View itemView) {
			super(itemView);
			itemView.setOnLongClickListener(longClickListener);
			chatText = (TextView) Utility.getViewByName(itemView, "tv_voice_text");
			progress = (VoiceProgressView) Utility.getViewByName(itemView, "sb_voice_progress");
			timeText = (TextView) Utility.getViewByName(itemView, "tv_voice_time");
			playButton = (ImageButton) Utility.getViewByName(itemView, "ib_voice_play_pause");
			styleChatText = "normal";
			styleTimeText = "vocie";
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_voice", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			// A recycled row may still be ticking for its old message; removing the pending run
			// first stops it from drawing that message's progress here.
			refreshHandler.removeCallbacks(this);

			voiceMessage = (ChatMessageVoice) chat;
			Context context = chatText.getContext();
			if (voiceMessage.isShowTranslate() && voiceMessage.isTranslateFinished()) {
				chatText.setText(voiceMessage.getTranslateText());
			} else {
				chatText.setText(voiceMessage.getText());
			}
			chatText.setVisibility(View.VISIBLE);
			chatItemProgress.setVisibility(View.GONE);
			// Duration is truncated to a whole number followed by a double quote, so 4.8 shows as
			// 4".
			timeText.setText((int) voiceMessage.getDurationTime() + "\"");
			

			String amrWbFile = voiceMessage.getAmrWbFile();
			String url = voiceMessage.getVoiceUrl();
			// No local file yet: playback is disabled and the download result comes back through
			// onVoiceDownloaded, which stores the file and rebinds into the else branch.
			if (TextUtils.isEmpty(amrWbFile)) {
				playButton.setEnabled(false);
				progress.setProgress(0);
				chatItemProgress.setVisibility(View.VISIBLE);
				HttpTask.getInstance().downloadVoiceFile(url, this);
			} else {
				// Only a message that is both dictated and uploaded drops its send callback.
				// Otherwise this holder listens so onDictationFinish or onVoiceUploadFinish can
				// rebind it, and the text stays hidden until dictation has produced something.
				if (voiceMessage.isDictationed() && voiceMessage.isUploaded()) {
					voiceMessage.setVoiceSendCallback(null);
					chatItemProgress.setVisibility(View.GONE);

				} else {
					voiceMessage.setVoiceSendCallback(this);
					chatItemProgress.setVisibility(View.VISIBLE);
					
					if (!voiceMessage.isDictationed()) {
						chatText.setVisibility(View.GONE);
					}
				}
				playButton.setEnabled(true);
				// The message may already be playing if this row was rebound while audio ran, so
				// the ticker is restarted to keep progress moving.
				if (voiceMessage.isPlaying()) {
					setProgress();
					playButton.setImageResource(Utility.getDrawableId(context, "btn_pause"));
					refreshHandler.post(this);
				} else {
					playButton.setImageResource(Utility.getDrawableId(context, "btn_play"));
					progress.setProgress(0);
				}
				playButton.setOnClickListener(this);

				if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
					int styleId = Utility.getStyleId(chatText.getContext(), styleChatText+"_serverwar");
					chatText.setTextAppearance(chatText.getContext(), styleId);
					int timeStyleId = Utility.getStyleId(timeText.getContext(), styleTimeText+"_serverwar");
					timeText.setTextAppearance(timeText.getContext(), timeStyleId);
				}else {
					String bubbleName = chat.bubbleName();
					int styleId = Utility.getStyleId(chatText.getContext(), styleChatText+bubbleName);
					chatText.setTextAppearance(chatText.getContext(), styleId);
					int timeStyleId = Utility.getStyleId(timeText.getContext(), styleTimeText+bubbleName);
					timeText.setTextAppearance(timeText.getContext(), timeStyleId);
				}
			}
		}
		
		/**
		 * Toggles playback. Starting pauses the background music, sets the pause icon and starts
		 * the ticker. If another message is playing, playVoice only stops that one, so the
		 * ticker's first pass finds this message not playing and resets the button to play.
		 */
		public void onClick(View v) {
			Context context = v.getContext();
			if (voiceMessage.isPlaying()) {
				UnityChatPlugin.resumeBGM();
				playButton.setImageResource(Utility.getDrawableId(context, "btn_play"));
				progress.setProgress(0);
				stopPlayVoice();
			} else {
				UnityChatPlugin.stopBGM();
				playButton.setImageResource(Utility.getDrawableId(context, "btn_pause"));
				playVoice(voiceMessage);
				refreshHandler.post(this);
			}
		}

		/**
		 * While playing, the ticker redraws progress and reposts itself with no delay, once per
		 * pass of the message loop. When playback ends, by a click or by the player finishing, the
		 * next pass resumes background music, clears progress, restores the play icon and stops
		 * reposting.
		 */
		public void run() {
			if (voiceMessage.isPlaying()) {
				setProgress();
				refreshHandler.post(this);
			} else {
				UnityChatPlugin.resumeBGM();
				progress.setProgress(0);
				playButton.setImageResource(Utility.getDrawableId(playButton.getContext(), "btn_play"));
			}
		}
		
		/**
		 * Progress is measured in milliseconds of wall-clock time since playVoice stamped the
		 * start. Example: a 2.5 second clip gives a max of 2500, and 1200 ms after the start the
		 * bar is at 1200.
		 */
		private void setProgress() {
			int totalTime = (int) (voiceMessage.getDurationTime() * 1000f);
			int currentTime = (int) (System.currentTimeMillis() - voiceMessage.getPlayStartTime());
			progress.setMax(totalTime);
			progress.setProgress(currentTime);
		}

		/**
		 * The row may have been rebound to another message while the download ran; comparing URLs
		 * keeps the file from being attached to the wrong message. The rebind then takes the
		 * playable branch.
		 */
		public void onVoiceDownloaded(String url, String amrWbFile) {
			if (!url.equals(voiceMessage.getVoiceUrl())) return;
			voiceMessage.setAmrWbFile(amrWbFile);
			setChatData(voiceMessage);
		}
		
		public void onVoiceDownloadProgress(String url, float progress) {
			if (!url.equals(voiceMessage.getVoiceUrl())) return;
		}

		/**
		 * These callbacks are registered on the message, so the equality check keeps a recycled
		 * row from redrawing for a message it no longer shows.
		 */
		public void onDictationFinish(ChatMessageVoice voice) {
			if (!voice.equals(voiceMessage)) return;
			setChatData(voice);
		}

		public void onVoiceUploadFinish(ChatMessageVoice voice) {
			if (!voice.equals(voiceMessage)) return;
			setChatData(voice);
		}

		public void onUploadProgress(ChatMessageVoice voice, float progress) {
			if (!voice.equals(voiceMessage)) return;
		}
	}

	/**
	 * Photo row: shows a grey placeholder sized to the scaled photo dimensions, then the
	 * downloaded bitmap, and opens ViewPhotoDialog when the photo is tapped.
	 */
	private class PhotoChatItemHolder extends BaseChatItemHolder 
			implements ChatMessagePhoto.PhotoMessageSendCallback{
		private ChatMessagePhoto photoMessage;
		private ImageView photoImage;
		
		private OnClickListener photoClick = new OnClickListener() {
			public void onClick(View view) {
				// A local file path, when present, takes priority over the remote URL, the same
				// choice setChatData makes for the thumbnail.
				String localFile = photoMessage.getPhotoFile();
				String url = photoMessage.getPhotoUrl();
				String loadFile = TextUtils.isEmpty(localFile) ? url : localFile;
				ViewPhotoDialog dialog = new ViewPhotoDialog(view.getContext(), loadFile);
				dialog.show();
			}
		};
		
		public PhotoChatItemHolder(View itemView) {
			super(itemView);
			photoImage = (ImageView) Utility.getViewByName(itemView, "iv_chat_photo");
			photoImage.setOnClickListener(photoClick);
			itemView.setOnLongClickListener(longClickListener);
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_photo", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			photoMessage = (ChatMessagePhoto) chat;
			String localFile = photoMessage.getPhotoFile();
			String url = photoMessage.getPhotoUrl();
			String loadFile = TextUtils.isEmpty(localFile) ? url : localFile;
			// The image tag holds the file last requested for this view. An unchanged value skips
			// the placeholder and download, so rebinding while scrolling does not reload the
			// photo.
			String currentUrl = (String) photoImage.getTag();
			int height = photoMessage.getHeight();
			int width = photoMessage.getWidth();
			
			// Width and height limits handed to Utility.scaleWidthAndHeight; its result sizes the
			// placeholder and the view until the bitmap arrives.
			int maxHeight = 360;
			int maxWidth = 270;
			
			int[] scaledSize = Utility.scaleWidthAndHeight(width, height, maxWidth, maxHeight);
			width = scaledSize[0];
			height = scaledSize[1];
			
			
			
			if (!loadFile.equals(currentUrl)) {
				photoImage.setTag(loadFile);
				ColorDrawable placeholder = new ColorDrawable(Color.LTGRAY);
				placeholder.setBounds(0, 0, width, height);
				photoImage.setImageDrawable(placeholder);
				photoImage.getLayoutParams().width = width;
				photoImage.getLayoutParams().height = height;
				// Only own photos still being processed register for upload completion, which
				// rebinds through onPhotoUploadFinish.
				if (!photoMessage.isAsyncMessageProcessFinish() && photoMessage.isMyMessage()) {
					photoMessage.setUploadCallback(this);
				}
				// This holder is also the avatar download callback, so onImageDownloaded tells
				// results apart by comparing URLs against tags.
				HttpTask.getInstance().downloadImage(loadFile, this);
			}
		}
		
		@Override
		public void onImageDownloadProgress(String url, float progress) {
		}
		
		/**
		 * Restores wrap_content sizing only when the bitmap is for the file this view still shows.
		 * It then passes the URL on to the base class, because avatar, frame and graph downloads
		 * arrive through this same method.
		 */
		@Override
		public void onImageDownloaded(String url, Bitmap bitmap) {
			if (url.equals(photoImage.getTag())) {
				photoImage.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
				photoImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				photoImage.setImageBitmap(bitmap);
			}
			super.onImageDownloaded(url, bitmap);
		}
		
		@Override
		public void onPhotoUploadFinish(ChatMessagePhoto photo) {
			if (photo.equals(photoMessage)) {
				setChatData(photo);
			}
		}
		
		@Override
		public void onUploadProgress(ChatMessagePhoto photo, float progress) {
			
		}
	}
	
	
	/**
	 * Shared report row: fixed tip text, title and summary; tapping it opens the mail by id and
	 * title through UnityChatPlugin.
	 */
	private class MailChatItemHolder extends BaseChatItemHolder {
		private ChatMessageMail mailMessage;
		private TextView mailTipsText;
		private TextView mailTitleText;
		private TextView mailDescText;
		private String styleMailTipsText;
		private String styleMailTitleText;
		private String styleMailDescText;
		private OnClickListener clickListener = new OnClickListener() {
			
			public void onClick(View v) {
				UnityChatPlugin.showMail(mailMessage.getMailId(), mailMessage.getMailTitle());
			}
		};
		
		public MailChatItemHolder(View itemView) {
			super(itemView);
			itemView.setOnLongClickListener(longClickListener);
			itemView.setOnClickListener(clickListener);
			mailTipsText = (TextView) Utility.getViewByName(itemView, "tv_mail_tips");
			mailTitleText = (TextView) Utility.getViewByName(itemView, "tv_mail_title");
			mailDescText = (TextView) Utility.getViewByName(itemView, "tv_mail_desc");

			styleMailTipsText = "normal";
			styleMailTitleText = "title";
			styleMailDescText = "normal";
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_mail", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			mailMessage = (ChatMessageMail) chat;
			mailTipsText.setText(UnityChatPlugin.getLanguage("share_report"));
			mailTitleText.setText(mailMessage.getMailTitle());
			mailDescText.setText(mailMessage.getMailSummary());
			System.err.println("分享侦查报告内容：" + mailMessage.getMailSummary() +":" + mailMessage.getMailTitle());
			
			if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
				int tipsStyleId = Utility.getStyleId(mailTipsText.getContext(), styleMailTipsText+"_serverwar");
				mailTipsText.setTextAppearance(mailTipsText.getContext(), tipsStyleId);
				int styleId = Utility.getStyleId(mailTitleText.getContext(), styleMailTitleText+"_serverwar");
				mailTitleText.setTextAppearance(mailTitleText.getContext(), styleId);
				int descStyleId = Utility.getStyleId(mailDescText.getContext(), styleMailDescText+"_serverwar");
				mailDescText.setTextAppearance(mailDescText.getContext(), descStyleId);

			}else {
				String bubbleName = chat.bubbleName();
				int tipsStyleId = Utility.getStyleId(mailTipsText.getContext(), styleMailTipsText+bubbleName);
				mailTipsText.setTextAppearance(mailTipsText.getContext(), tipsStyleId);
				int styleId = Utility.getStyleId(mailTitleText.getContext(), styleMailTitleText+bubbleName);
				mailTitleText.setTextAppearance(mailTitleText.getContext(), styleId);
				int descStyleId = Utility.getStyleId(mailDescText.getContext(), styleMailDescText+bubbleName);
				mailDescText.setTextAppearance(mailDescText.getContext(), descStyleId);

			}
		}
	
	}
	
	/**
	 * Coordinate row: builds a multi-coloured text and, on tap, either joins a rally or jumps to
	 * the coordinate.
	 */
	private class CoordChatItemHolder extends BaseChatItemHolder {
		private ChatMessageCoord coordMessage;
		private TextView coordTipsText;
		private String styleCoordTipsText;
		private OnClickListener clickListener = new OnClickListener() {
			
			// Special type 1 is a rally, joined by mass id converted to a string. Otherwise the
			// jump is refused with a tip dialog when exactly one of the target server and the
			// player's server is at or above BattleFieldBaseId. When both are below it, or both at
			// or above it, the click reaches showCoord.
			public void onClick(View view) {
				if (coordMessage.getSpecialType() == 1) {
					UnityChatPlugin.onJoinUnionWar(""+coordMessage.getMassId());
				} else {
					int serverId = coordMessage.getServerId();
					if (serverId >= ChatMessageCoord.BattleFieldBaseId
							&& UnityChatPlugin.PlayerServerId < ChatMessageCoord.BattleFieldBaseId) {
						OneButtonDialog oneDialog = new OneButtonDialog(view.getContext());
						oneDialog.showMessage(
								UnityChatPlugin.getLanguage("war_tips2"),
								UnityChatPlugin.getLanguage("confirm"), null);
						return;
					}
					if (serverId < ChatMessageCoord.BattleFieldBaseId
							&& UnityChatPlugin.PlayerServerId >= ChatMessageCoord.BattleFieldBaseId) {
						OneButtonDialog oneDialog = new OneButtonDialog(view.getContext());
						oneDialog.showMessage(
								UnityChatPlugin.getLanguage("war_tips1"),
								UnityChatPlugin.getLanguage("confirm"), null);
						return;
					}
					UnityChatPlugin.showCoord(coordMessage.getServerId(),
							coordMessage.getCoordX(), coordMessage.getCoordY());
				}
			}
		};

		
		public CoordChatItemHolder(View itemView) {
			super(itemView);
			itemView.setOnLongClickListener(longClickListener);
			itemView.setOnClickListener(clickListener);
			coordTipsText = (TextView) Utility.getViewByName(itemView, "tv_coord_tips");
			styleCoordTipsText = "normal";
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_coord", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			coordMessage = (ChatMessageCoord) chat;
			// The {0:S} placeholder is removed rather than filled. The description, the coordinate
			// and, for type 1, an action hint are then appended as separately coloured spans.
			String tipsFormat = coordMessage.message.Coord.SpecialType == 1
					? UnityChatPlugin.getLanguage("rally_chat_text")
					: UnityChatPlugin.getLanguage("share_coord");
			String tipstext = tipsFormat.replace("{0:S}", "");

			SpannableStringBuilder spannableString = new SpannableStringBuilder();
			spannableString.append(tipstext);

			String desc = coordMessage.getDesc();
			ForegroundColorSpan descColor = new ForegroundColorSpan(
					Color.parseColor("#8c461e"));
			SpannableString descSpan = new SpannableString(desc);
			descSpan.setSpan(descColor, 0, desc.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.append(descSpan);

			// Servers at or above BattleFieldBaseId show a battlefield title instead of the K:
			// server prefix. Example for ordinary server 12 at 100,200: (K:12, then the coord_x
			// text, 100, a comma, the coord_y text, 200 and a closing bracket.
			int serverId = coordMessage.getServerId();
			String cordString = "";
			if (serverId >= ChatMessageCoord.BattleFieldBaseId) {
				String titleFormat = UnityChatPlugin
						.getLanguage(battleFieldTitleKey(serverId))
						+ " "
						+ UnityChatPlugin.getLanguage("coord_x")
						+ "%d,"
						+ UnityChatPlugin.getLanguage("coord_y") + "%d)";
				cordString = String.format(titleFormat, coordMessage.getCoordX(),
						coordMessage.getCoordY());
			} else {
				String titleFormat = "(K:%d "
						+ UnityChatPlugin.getLanguage("coord_x") + "%d,"
						+ UnityChatPlugin.getLanguage("coord_y") + "%d)";
				cordString = String.format(titleFormat, serverId,
						coordMessage.getCoordX(), coordMessage.getCoordY());
			}
			ForegroundColorSpan colorblue = new ForegroundColorSpan(
					Color.parseColor("#0f6196"));
			SpannableString coordSpan = new SpannableString(cordString);
			coordSpan.setSpan(colorblue, 0, cordString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableString.append(coordSpan);

			if (coordMessage.getSpecialType() == 1) {
				String rallyString;
				// The sender is invited to view the rally and everyone else to join it.
				if (coordMessage.isMyMessage()) {
					rallyString = " " + UnityChatPlugin.getLanguage("click_view");
				} else {
					rallyString = " "
							+ UnityChatPlugin.getLanguage("join_now");
				}
				ForegroundColorSpan colorblue_2 = new ForegroundColorSpan(
						Color.parseColor("#0f6196"));
				SpannableString rallySpan = new SpannableString(rallyString);
				rallySpan.setSpan(colorblue_2, 0, rallyString.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannableString.append(rallySpan);
			}

			coordTipsText.setText(spannableString);
			if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
				int styleId = Utility.getStyleId(coordTipsText.getContext(), styleCoordTipsText+"_serverwar");
				coordTipsText.setTextAppearance(coordTipsText.getContext(), styleId);
			}else {
				String bubbleName = chat.bubbleName();
				int styleId = Utility.getStyleId(coordTipsText.getContext(), styleCoordTipsText+bubbleName);
				coordTipsText.setTextAppearance(coordTipsText.getContext(), styleId);
			}
		}
		
		
		/**
		 * The key suffix is the integer quotient, so every id from one multiple of
		 * BattleFieldBaseId up to just below the next shares a title; an id of twice the base
		 * gives battlefield_war_title2.
		 */
		private String battleFieldTitleKey(int serverId) {
			return "battlefield_war_title" + (serverId / ChatMessageCoord.BattleFieldBaseId);
		}
	}
	
	/**
	 * Equipment share row: name plus a five-star rating; tapping it shows the equipment.
	 */
	private class EquipChatItemHolder extends BaseChatItemHolder {
		private ChatMessageEquip equipMessage;
		private TextView equipTipsText;
		private TextView equipNameText;
        private String styleEquipTipsText;
        private String styleEquipNameText;
		/**
		 * Five star slots; setChatData caps star levels at the array length.
		 */
		private ImageView[] listStarView = new ImageView[5];
		private OnClickListener clickListener = new OnClickListener() {

			public void onClick(View view) {
				UnityChatPlugin.showEquip(equipMessage.message.Equip);
			}
		};
		
		public EquipChatItemHolder(View itemView) {
			super(itemView);
			itemView.setOnLongClickListener(longClickListener);
			itemView.setOnClickListener(clickListener);
			equipTipsText = (TextView) Utility.getViewByName(itemView, "tv_equip_tips");
			equipNameText = (TextView) Utility.getViewByName(itemView, "tv_equip_title");
			listStarView[0] = (ImageView) Utility.getViewByName(itemView, "ico_star1");
			listStarView[1] = (ImageView) Utility.getViewByName(itemView, "ico_star2");
			listStarView[2] = (ImageView) Utility.getViewByName(itemView, "ico_star3");
			listStarView[3] = (ImageView) Utility.getViewByName(itemView, "ico_star4");
			listStarView[4] = (ImageView) Utility.getViewByName(itemView, "ico_star5");

            styleEquipTipsText = "normal";
            styleEquipNameText = "title";
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_equip", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			equipMessage = (ChatMessageEquip) chat;
			equipTipsText.setText(UnityChatPlugin.getLanguage("send_alliance_equipment_push_message"));
			equipNameText.setText(equipMessage.Name());
			// Fills stars from the left: level 3 gives three ico_star_1 and two ico_star_2, level
			// 7 is capped to five filled, and zero or below leaves all five as ico_star_2. Every
			// slot is reset because a recycled row keeps the previous rating.
			int maxlevel = Math.min(equipMessage.StarLevel(), listStarView.length);
			int index = 0;
			for(; index < maxlevel; index++){
				ImageView imageView = listStarView[index];
				imageView.setImageResource(Utility.getDrawableId(imageView.getContext(), "ico_star_1"));
			}
			for(; index < listStarView.length; index++){
				ImageView imageView = listStarView[index];
				imageView.setImageResource(Utility.getDrawableId(imageView.getContext(), "ico_star_2"));
			}
            if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
                int styleId = Utility.getStyleId(equipTipsText.getContext(), styleEquipTipsText+"_serverwar");
                equipTipsText.setTextAppearance(equipTipsText.getContext(), styleId);
                int nameStyleId = Utility.getStyleId(equipNameText.getContext(), styleEquipNameText+"_serverwar");
                equipNameText.setTextAppearance(equipNameText.getContext(), nameStyleId);
            }else {
                String bubbleName = chat.bubbleName();
                int styleId = Utility.getStyleId(equipTipsText.getContext(), styleEquipTipsText+bubbleName);
                equipTipsText.setTextAppearance(equipTipsText.getContext(), styleId);
                int nameStyleId = Utility.getStyleId(equipNameText.getContext(), styleEquipNameText+bubbleName);
                equipNameText.setTextAppearance(equipNameText.getContext(), nameStyleId);
            }
		}
	}
	/**
	 * General share row: the same star and style logic as the equipment row, plus an icon view;
	 * taps show the general.
	 */
	private class GeneralChatItemHolder extends BaseChatItemHolder {
		private ChatMessageGeneral generalMessage;
		private TextView generalTipsText;
		private TextView generalNameText;
        private ImageView generaliconImage;
        private String styleGeneralTipsText;
        private String styleGeneralNameText;
		private ImageView[] listStarView = new ImageView[5];
		private OnClickListener clickListener = new OnClickListener() {

			public void onClick(View view) {
				UnityChatPlugin.showGeneral(generalMessage.message.General);
			}
		};
		
		public GeneralChatItemHolder(View itemView) {
			super(itemView);
			itemView.setOnLongClickListener(longClickListener);
			itemView.setOnClickListener(clickListener);
			generalTipsText = (TextView) Utility.getViewByName(itemView, "tv_general_tips");
			generalNameText = (TextView) Utility.getViewByName(itemView, "tv_general_title");
			listStarView[0] = (ImageView) Utility.getViewByName(itemView, "ico_star1");
			listStarView[1] = (ImageView) Utility.getViewByName(itemView, "ico_star2");
			listStarView[2] = (ImageView) Utility.getViewByName(itemView, "ico_star3");
			listStarView[3] = (ImageView) Utility.getViewByName(itemView, "ico_star4");
			listStarView[4] = (ImageView) Utility.getViewByName(itemView, "ico_star5");
            generaliconImage = (ImageView) Utility.getViewByName(itemView, "ib_general_icon");

            styleGeneralTipsText = "normal";
            styleGeneralNameText = "title";
		}
		
		@Override
		protected void addChatContentView(FrameLayout parent) {
			Utility.inflateView(parent, "chatitem_general", true);
		}
		
		public void setChatData(ChatMessage chat) {
			super.setChatData(chat);
			generalMessage = (ChatMessageGeneral) chat;
			generalTipsText.setText(UnityChatPlugin.getLanguage("send_alliance_general_push_message"));
			generalNameText.setText(generalMessage.Name());
			int maxlevel = Math.min(generalMessage.StarLevel(), listStarView.length);
			int index = 0;
			for(; index < maxlevel; index++){
				ImageView imageView = listStarView[index];
				imageView.setImageResource(Utility.getDrawableId(imageView.getContext(), "ico_star_1"));
			}
			for(; index < listStarView.length; index++){
				ImageView imageView = listStarView[index];
				imageView.setImageResource(Utility.getDrawableId(imageView.getContext(), "ico_star_2"));
			}
            if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
                int styleId = Utility.getStyleId(generalTipsText.getContext(), styleGeneralTipsText+"_serverwar");
                generalTipsText.setTextAppearance(generalTipsText.getContext(), styleId);
                int nameStyleId = Utility.getStyleId(generalNameText.getContext(), styleGeneralNameText+"_serverwar");
                generalNameText.setTextAppearance(generalNameText.getContext(), nameStyleId);
            }else {
                String bubbleName = chat.bubbleName();
                int styleId = Utility.getStyleId(generalTipsText.getContext(), styleGeneralTipsText+bubbleName);
                generalTipsText.setTextAppearance(generalTipsText.getContext(), styleId);
                int nameStyleId = Utility.getStyleId(generalNameText.getContext(), styleGeneralNameText+bubbleName);
                generalNameText.setTextAppearance(generalNameText.getContext(), nameStyleId);
            }
            
            String generalUrl = generalMessage.Icon();
                if(!generalUrl.equals("")){
                	generalMessage.Icon();
                }
		}
	}
	
	/**
	 * Centred system notice: it bypasses BaseChatItemHolder, so it has no avatar, name, translate
	 * control or progress, and only sets the text.
	 */
	private class SystemTextItemHolder implements BaseHolder {
		private TextView chatText;
		
		public SystemTextItemHolder(View itemView) {
			chatText = (TextView) Utility.getViewByName(itemView, "tv_chat_text");
		}
		
		public void setChatData(ChatMessage chat) {
			ChatMessageText textMessage = (ChatMessageText) chat;
			chatText.setText(textMessage.getText());
		}
	}
	
	
	/**
	 * Shared row shell: finds the avatar, name, time, title, translate and progress views,
	 * inflates subclass content into fl_chat_content and binds sender details. It is its row's
	 * translate callback and image download callback, and the callbacks that draw check identity
	 * or tag first, because the row may already show another message.
	 */
	private abstract class BaseChatItemHolder implements BaseHolder, ChatMessage.MessageTranslateCallback, HttpTask.DownloadImageCallback {
		protected ChatMessage3PointProgress chatItemProgress;
		private ImageView avatarImage;
		private ImageView avatarGraphImage;
		private TextView nameText;
		private TextView timeText;
		private TextView translateText;
		private FrameLayout content;
		private ImageView titleImage;
		private String styleNameText;
		private String styleTimeText;
		private String styleTranslateText;
		/**
		 * The currently bound message; the listeners read it at click time, so they act on the
		 * latest binding rather than the one present when they were created.
		 */
		private ChatMessage chatMessage;
		
		private OnClickListener avatarClickListener = new OnClickListener() {
			
			public void onClick(View view) {
				UnityChatPlugin.showUserSummaryView(chatMessage.message.Sender);
			}
		};
		
		private OnClickListener translateListener = new OnClickListener() {
			
			// Toggles translation display; turning it on requests a translation only if none has
			// finished yet. The immediate rebind shows the original with progress dots until
			// onMessageTranslated rebinds again.
			public void onClick(View view) {
				if (chatMessage.isShowTranslate()) {
					chatMessage.setShowTranslate(false);
				} else {
					chatMessage.setShowTranslate(true);
					if (!chatMessage.isTranslateFinished()) {
						chatMessage.translate();
					}
				}
				setChatData(chatMessage);
			}
		};
		
		// Long press opens the list's context menu for this item
		protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			
			public boolean onLongClick(View view) {
				// The cast fails when the row's parent is not a ListView; the exception is
				// swallowed and the press still counts as handled by returning true.
				try {
					((ListView) view.getParent()).showContextMenuForChild(view);
				} catch (Exception e) {
				}
				return true;
			}
		};
		
		
		
		public BaseChatItemHolder(View itemView) {
			avatarImage = (ImageView) Utility.getViewByName(itemView, "iv_avatar");
			avatarGraphImage = (ImageView) Utility.getViewByName(itemView, "iv_graph");
			nameText = (TextView) Utility.getViewByName(itemView, "tv_name");
			timeText = (TextView) Utility.getViewByName(itemView, "tv_time");
			translateText = (TextView) Utility.getViewByName(itemView, "tv_translate");
			content = (FrameLayout) Utility.getViewByName(itemView, "fl_chat_content");
			titleImage = (ImageView) Utility.getViewByName(itemView, "img_title");
			chatItemProgress = (ChatMessage3PointProgress) Utility.getViewByName(itemView, "cv_chatmessage_progress");			
			// Runs inside this constructor, before subclass field initialisers and constructor
			// bodies, so overrides must only inflate and not touch their own fields. Subclasses
			// then find their views in the inflated content.
			addChatContentView(content);
            styleNameText = "tvname";
            styleTimeText = "timer";
            styleTranslateText = "timer";
		}
		
		protected abstract void addChatContentView(FrameLayout parent);
		
		public void setChatData(ChatMessage chat) {
			chatMessage = chat;
			
			// Channel type 1 never shows the guild tag; elsewhere a guild member appears as
			// [guild]name.
			if (channelType != 1 && chat.hasGuild()) {
				nameText.setText("[" + chat.getGuildName() + "]" + chat.getName());
			} else {
				nameText.setText(chat.getName());
			}
			
			// Titles of type zero or below are hidden, so a recycled row does not keep a previous
			// sender's title.
			if (chat.getTitleType() <= 0) {
				titleImage.setVisibility(View.GONE);
			} else {
				titleImage.setVisibility(View.VISIBLE);
				titleImage.setImageResource(chat.getTitleTypeImage(titleImage.getContext()));
			}
			
			// VIP level n puts drawable vipn to the left of the name, so level 3 uses vip3; level
			// 0 or below clears it, which matters for recycled rows.
			if (chat.getVipLevel() > 0) {
				nameText.setCompoundDrawablesWithIntrinsicBounds(
						Utility.getDrawableId(nameText.getContext(), "vip" + chat.getVipLevel()), 0, 0, 0);
			} else {
				nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			timeText.setText(Utility.getTimeString(chat.getTime()));
			
			// Progress dots: own messages show them until async processing ends, and others'
			// translatable messages show them while a requested translation is unfinished. In
			// those cases this holder registers as the translate callback so onMessageTranslated
			// can redraw.
			if (chat.isMyMessage() && !chat.isAsyncMessageProcessFinish()) {
				chatItemProgress.setVisibility(View.VISIBLE);
				this.chatMessage.setTranslateCallback(this);
			} else if (!chat.isMyMessage() && chat.isTranslateable()) {
				if (!chat.isTranslateFinished() && chat.isShowTranslate()) {
					chatItemProgress.setVisibility(View.VISIBLE);
					this.chatMessage.setTranslateCallback(this);
					
				} else {
					chatItemProgress.setVisibility(View.GONE);
					this.chatMessage.setTranslateCallback(null);
				}
			} else {
				chatItemProgress.setVisibility(View.GONE);
			}
			// Not every row layout has a translate control, so it may be null.
			if (translateText != null) {
				String lang = this.chatMessage.getSourceLanguage();
				if (this.chatMessage.isShowTranslate()) {
					if (TextUtils.isEmpty(lang)) {
						translateText.setText(UnityChatPlugin.getLanguage("unknown_language"));
					} else {
						String langName = UnityChatPlugin.getGoogleLanguageName(lang);
						String langText = UnityChatPlugin.getLanguage("translate_from");
						// Turns the {0:S} placeholder into %s for String.format; a template From
						// {0:S} with langName French would become From French.
						langText = langText.replace("{0:S}", "%s");
						langText = String.format(langText, langName);
						translateText.setText(langText);
					}
					translateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, Utility.getDrawableId(translateText.getContext(), "btn_translate_none"), 0);
				} else {
					translateText.setText(UnityChatPlugin.getLanguage("translate"));
					translateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, Utility.getDrawableId(translateText.getContext(), "btn_translate_done"), 0);
				}
				translateText.setOnClickListener(translateListener);
				// The control is shown only for translatable messages whose source language
				// differs from the user's; an empty source language counts as different, so such
				// messages keep the control.
				if (chatMessage.isTranslateable() 
						&& !UnityChatPlugin.getUserLanguageForGoogle().equals(lang)) {
					translateText.setVisibility(View.VISIBLE);
				} else {
					translateText.setVisibility(View.GONE);
				}
			}
			
			
			// Avatar and frame share one ImageView, so their URLs are kept under separate keyed
			// tags. A URL equal to its tag is already shown or loading, and nothing is redone. A
			// new URL resets to the default image until onImageDownloaded matches it.
			String avatarUrl = chat.getAvatarUrl();
			if (!avatarUrl.equals(avatarImage.getTag(Utility.getId(avatarImage.getContext(), "avatar")))) {
				avatarImage.setTag(Utility.getId(avatarImage.getContext(), "avatar"), avatarUrl);
				avatarImage.setImageResource(Utility.getDrawableId(avatarImage.getContext(), "avatar_default"));
				HttpTask.getInstance().downloadImage(avatarUrl, this);
			}
			avatarImage.setOnClickListener(avatarClickListener);
			
			String avatarFrame = chat.getAvatarFrameUrl();
			if (!avatarFrame.equals(avatarImage.getTag(Utility.getId(avatarImage.getContext(), "avatar_frame")))) {
				avatarImage.setTag(Utility.getId(avatarImage.getContext(), "avatar_frame"), avatarFrame);
				avatarImage.setBackgroundResource(Utility.getDrawableId(avatarImage.getContext(), "avatar_frame"));
				HttpTask.getInstance().downloadImage(avatarFrame, this);
			}
			// The graph view uses its plain tag. An empty URL hides it but keeps its layout space,
			// and records the empty tag so a later non-empty URL counts as new.
			String avatarGraph = chat.getAvatarGraphUrl();
			if(avatarGraph.equals("")) {
				avatarGraphImage.setTag(avatarGraph);
				avatarGraphImage.setVisibility(View.INVISIBLE);
			}else if(!avatarGraph.equals(avatarGraphImage.getTag())) {
				avatarGraphImage.setVisibility(View.VISIBLE);
				avatarGraphImage.setTag(avatarGraph);
				avatarGraphImage.setImageResource(Utility.getDrawableId(avatarGraphImage.getContext(), "avatar_graph"));
				HttpTask.getInstance().downloadImage(avatarGraph, this);
			}

			if(channelType == 4 && UnityChatPlugin.myself.ServerId != chat.getSenderServerId()) {
				int styleId = Utility.getStyleId(nameText.getContext(), styleNameText+"_serverwar");
				nameText.setTextAppearance(nameText.getContext(), styleId);
				int timeStyleId = Utility.getStyleId(timeText.getContext(), styleTimeText+"_serverwar");
				timeText.setTextAppearance(timeText.getContext(), timeStyleId);
                if(translateText != null){
					int translateStyleId = Utility.getStyleId(translateText.getContext(), styleTranslateText+"_serverwar");
					translateText.setTextAppearance(translateText.getContext(), translateStyleId);
                }
			}else {
			String bubbleName = chat.bubbleName();
            int styleId = Utility.getStyleId(nameText.getContext(), styleNameText+bubbleName);
            nameText.setTextAppearance(nameText.getContext(), styleId);
			int timeStyleId = Utility.getStyleId(timeText.getContext(), styleTimeText+bubbleName);
            timeText.setTextAppearance(timeText.getContext(), timeStyleId);
            if(translateText != null){
				int translateStyleId = Utility.getStyleId(translateText.getContext(), styleTranslateText+bubbleName);
                translateText.setTextAppearance(translateText.getContext(), translateStyleId);
            }
			}
		}
		
		/**
		 * One download callback serves avatar, frame, graph and, in photo rows, the photo. Each
		 * target is updated only if its tag still equals the URL, so results for a message that
		 * has scrolled away are dropped, and a URL matching several tags updates all of them.
		 */
		public void onImageDownloaded(String url, Bitmap bitmap) {
			if (url.equals(avatarImage.getTag(Utility.getId(avatarImage.getContext(), "avatar")))) {
				avatarImage.setImageDrawable(new BitmapDrawable(bitmap));
			}
			if (url.equals(avatarImage.getTag(Utility.getId(avatarImage.getContext(), "avatar_frame")))) {
				avatarImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
			if(url.equals(avatarGraphImage.getTag())){
				avatarGraphImage.setImageDrawable(new BitmapDrawable(bitmap));
			}
		}
		public void onImageDownloadProgress(String url, float progress) {}
		
		/**
		 * Redraws only if the translated message is still the one bound to this row.
		 */
		public void onMessageTranslated(ChatMessage message) {
			if (chatMessage.equals(message)) {
				setChatData(chatMessage);
			}
		}
	}
	
	
	/**
	 * At most one voice message plays at a time across all rows; holders read its isPlaying flag
	 * and start time to draw progress.
	 */
	private ChatMessageVoice playingVoiceMessage;
	/**
	 * Created on first playback and reused afterwards.
	 */
	private WBPlusLib wbplusLib;
	
	/**
	 * The Handler is built without a Looper argument, so this must run on a thread with a Looper,
	 * and the player's state messages are delivered on that thread.
	 */
	private void createWbplusLib() {
		if (null != wbplusLib) return;
		wbplusLib = new WBPlusLib();
		wbplusLib.setStateHandler(new Handler(new Handler.Callback() {
			
			public boolean handleMessage(Message msg) {
				// playback finished. A playback that ended by itself resumes the music here too,
				// since the row that started it may have been rebound and no longer watches it.
				if (msg.what == 1) {
					if (null != playingVoiceMessage) {
						UnityChatPlugin.resumeBGM();
					}
					// Clearing the playing state here makes the ticker of any row still showing
					// the message see it as stopped on its next pass.
					stopPlayVoice();
				}
				return true;
			}
		}));
	}
	
	/**
	 * Works as a toggle: if any message is already playing, the call only stops it, and the given
	 * message is not started until a later call. Otherwise it stamps the start time used by
	 * setProgress, marks the message playing and plays its local file on the music stream.
	 */
	public void playVoice(ChatMessageVoice voiceMessage) {
		if (null != playingVoiceMessage) {
			stopPlayVoice();
		} else {
			playingVoiceMessage = voiceMessage;
			playingVoiceMessage.setPlayStartTime(System.currentTimeMillis());
			playingVoiceMessage.setPlaying(true);
			createWbplusLib();
			wbplusLib.play(voiceMessage.getAmrWbFile(), AudioManager.STREAM_MUSIC);
		}
	}
	
	/**
	 * Resets the flag and start time before stopping the player, so tickers see the stop even if
	 * the player sends no event. With nothing playing, it only tells an existing player to stop.
	 */
	public void stopPlayVoice() {
		if (null != playingVoiceMessage) {
			playingVoiceMessage.setPlayStartTime(0);
			playingVoiceMessage.setPlaying(false);
			playingVoiceMessage = null;
		}
		if (null != wbplusLib) {
			wbplusLib.stopPlay();
		}
	}

	/**
	 * Relies on ChatMessage equality and returns -1 for a message that setData filtered out or
	 * that is absent.
	 */
	public int indexOf(Object message) {
		return dataList.indexOf(message);
	}
	
	/**
	 * Must exceed the largest kind from getItemViewType, which is 14, so a new row kind means
	 * raising this count too.
	 */
	@Override
	public int getViewTypeCount() {
		return 15;
	}
}
