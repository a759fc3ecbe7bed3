/*
 * Bridges the Unity engine and the native chat windows. The engine writes the public static
 * settings and calls the static entry points. Those entry points decode nano protobuf bytes or
 * JSON on the calling thread and post any view work to UnityPlayer.currentActivity's UI thread,
 * often through task classes such as MainDialogTask. Outgoing calls go through sendToUnity, which
 * packs name/value pairs into one JSON object for UnitySendMessage. Nano messages travel as
 * unwrapped Base64 from toBase64, the same form parseUserList decodes. Until init supplies a
 * language table, getLanguage returns every key as itself.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import Msg.nano.Common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.lorrotor.thirdpart.ThirdPartManager;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's way in and out. The engine sets the public static settings and calls the entry
 * points below; those that touch views run on the UI thread. The plug-in answers with
 * UnitySendMessage to UNITY_OBJECT, the method being the Java method's name with a capital first
 * letter and the values a JSON object (nano messages as Base64 of their bytes).
 */
public class UnityChatPlugin {
    private static final String TAG = "UnityChatPlugin";
    /**
     * Every message to the engine goes to this game object; only the method name and the JSON body
     * change.
     */
    private static final String UNITY_OBJECT = "(singleton) ChatPluginAndroid";

    // Settings the engine sets.
    public static boolean arab = false;
    public static boolean isCN = false;
    public static boolean isIcp = false;
    /**
     * True until the game comes to the front: a process woken by an alarm has no game in front.
     * UnityActivity clears it in onResume and sets it in onPause.
     */
    public static boolean isInBackground = true;
    public static int PlayerServerId = 0;
    public static boolean enableGuildChannelAutoTranslate = false;
    public static boolean enableWorldChannelAutoTranslate = false;
    public static boolean enableGoogleTranslate = false;
    public static boolean enableBingTranslate = false;
    public static boolean enableGoogleSTT = false;
    public static boolean enableNuanceSTT = false;
    public static String[] preTranslateLanguage = new String[0];
    public static String HttpHost = "";
    public static String ChatHttpHost = "";
    public static String TransHttpHost = "";
    public static String GoogleApiKey = "";
    public static String NuanceAppId = "";
    public static String NuanceAppKey = "";
    public static String BingToken = "";
    /**
     * The user's language as a language tag with its region, e.g. "en-US", "zh-TW".
     */
    public static String userLanguage = "en-US";

    // Shared objects.
    public static Common.user_summary myself;
    /**
     * Set outside this class; setMyself notifies the main window only when this is non-null.
     */
    static ChatDialogMain chatDialog;
    static ChatDialogFriend chatFriendDialog;
    static VoiceRecorder voiceRecorder;

    /**
     * Set by init and never cleared, so it tells only whether a language table has arrived.
     */
    private static boolean isInit = false;
    /**
     * Replaced whole by init rather than merged, so a second init drops keys the new table lacks.
     */
    private static HashMap<String, String> languageMap = new HashMap<String, String>();
    /**
     * Keyed by the id as a string because JSON object keys are strings; SkinBubbleName converts
     * its int to match.
     */
    private static HashMap<String, String> skinBubbleNames = new HashMap<String, String>();

    // ---- engine to plug-in ----

    /**
     * Takes the language table, a JSON object of key to text.
     */
    public static void init(String languageJson) {
        languageMap = parseMap(languageJson);
        isInit = true;
    }

    public static boolean isInit() {
        return isInit;
    }

    /**
     * Takes the skin bubble names, a JSON object of skin type id to bubble name.
     */
    public static void setSkinBubbleNames(String json) {
        skinBubbleNames = parseMap(json);
    }

    public static void setMyself(byte[] userSummary) {
        try {
            // On bad bytes the previous myself is kept and no page change is posted.
            myself = Common.user_summary.parseFrom(userSummary);
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "", e);
            return;
        }
        // A joined guild or a cross-server match changes the main window's pages.
        if (chatDialog != null) {
            // notifyPageChange works on views, so it is posted to the UI thread like every other
            // view change here.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    chatDialog.notifyPageChange();
                }
            });
        }
    }

    /**
     * A channel type of -1 keeps the window's current channel.
     */
    public static void showChatView(int channelType, int sessionId, boolean useSpeaker, boolean showAttack, String callbackObj) {
        // All arguments go to MainDialogTask unchanged; the window work happens when the UI thread
        // runs it.
        UnityPlayer.currentActivity.runOnUiThread(new MainDialogTask(channelType, sessionId, useSpeaker, showAttack, callbackObj));
    }

    public static void showFriendChatView(byte[] userSummary, String callbackObj) {
        try {
            Common.user_summary friend = Common.user_summary.parseFrom(userSummary);
            // The friend is registered with FriendsManager on the calling thread before the window
            // task is queued.
            FriendsManager.getInstance().addFriendUserData(friend);
            UnityPlayer.currentActivity.runOnUiThread(new FriendDialogTask(friend, callbackObj));
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Lists a message from the server; the echo of the player's own message (same ClientId)
     * replaces it and brings its MessageId.
     */
    public static void receiveChatMessage(final int channelType, final int sessionId, byte[] messageContent) {
        try {
            // Decoding happens on the calling thread; only the list change is posted, with content
            // captured as a final local.
            final Chatmessage.message_content content = Chatmessage.message_content.parseFrom(messageContent);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ChatMessageManager.getInstance().addChatMessage(ChatMessage.buildFromMessageContent(channelType, sessionId, content));
                }
            });
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "", e);
        }
    }

    public static void onChatHistoryReply(byte[] reply) {
        try {
            // A reply that does not parse is logged and dropped, and no task is posted.
            UnityPlayer.currentActivity.runOnUiThread(new ChatHistoryReplyTask(Chatmessage.chat_history_reply.parseFrom(reply)));
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "", e);
        }
    }

    public static void onChatHistoryWholeReply(byte[] reply) {
        try {
            UnityPlayer.currentActivity.runOnUiThread(new ChatHistoryWholeReplyTask(Chatmessage.chat_history_whole_reply.parseFrom(reply)));
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * friendsJson: a JSON array of Base64 user_summary.
     */
    public static void setFriendsData(String friendsJson) {
        // Parsing happens before the post, so a malformed entry leaves a shorter list, which still
        // replaces the friends data.
        final ArrayList<Common.user_summary> list = parseUserList(friendsJson);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                FriendsManager.getInstance().SetFriendsData(list);
            }
        });
    }

    /**
     * blackListJson: a JSON array of Base64 user_summary.
     */
    public static void setBlackListData(String blackListJson) {
        // Parsed the same way as setFriendsData, so the list ends just before the first entry that
        // fails.
        final ArrayList<Common.user_summary> list = parseUserList(blackListJson);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                FriendsManager.getInstance().SetBlackListData(list);
            }
        });
    }

    /**
     * The engine's answer to showShareMailView / showShareCoordView / showShareEquipView: the
     * chosen mail, coordinate, equipment or general, sent as the player's message.
     */
    public static void shareChatMessage(final int channelType, final int sessionId, byte[] messageContent) {
        try {
            final Chatmessage.message_content content = Chatmessage.message_content.parseFrom(messageContent);
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ChatMessageManager.getInstance().sendChatMessage(channelType, sessionId, content);
                }
            });
        } catch (InvalidProtocolBufferNanoException e) {
            Log.e(TAG, "", e);
        }
    }

    public static void startVoiceRecord(int channelType) {
        UnityPlayer.currentActivity.runOnUiThread(new VoiceRecordTask(channelType));
    }

    /**
     * Ends the recording and sends it; the engine calls it on OnRecordingStopped too.
     */
    public static void stopVoiceRecord() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // If no recorder is set, the call does nothing.
                if (voiceRecorder != null) {
                    voiceRecorder.endAndSendVoiceRecord();
                }
            }
        });
    }

    public static void cancelVoiceRecord() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (voiceRecorder != null) {
                    voiceRecorder.cancelVoiceRecord();
                }
            }
        });
    }

    // ---- look-ups ----

    /**
     * The text for key from the language table, or the key itself when the table lacks it.
     */
    public static String getLanguage(String key) {
        // Before init the map is empty, so for example getLanguage("cancel") returns "cancel".
        String text = languageMap.get(key);
        return text == null ? key : text;
    }

    public static String SkinBubbleName(int typeId) {
        String name = skinBubbleNames.get(String.valueOf(typeId));
        // An unknown id gives an empty name rather than null.
        return name == null ? "" : name;
    }

    private static Locale getUserLocale() {
        // userLanguage is read on every call, so a change by the engine takes effect at once.
        return Locale.forLanguageTag(userLanguage);
    }

    /**
     * Google names Chinese by script, simplified "zh-CN" or traditional "zh-TW", and other languages by code.
     */
    public static String getUserLanguageForGoogle() {
        Locale locale = getUserLocale();
        if ("zh".equals(locale.getLanguage())) {
            String country = locale.getCountry();
            // Traced examples: "zh-Hant" and "zh-HK" give "zh-TW"; "zh-CN", "zh-SG" and plain "zh"
            // give "zh-CN".
            boolean traditional = "Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? "zh-TW" : "zh-CN";
        }
        // Every other language loses its region, so "pt-BR" gives "pt".
        return locale.getLanguage();
    }

    /**
     * Language and region, e.g. "en-US".
     */
    public static String getUserLanguageForGoogleSTT() {
        // Unlike getUserLanguageForGoogle, this keeps the region, so "pt-BR" stays "pt-BR".
        return getUserLocale().toLanguageTag();
    }

    /**
     * Three-letter language and region, e.g. "eng-USA".
     */
    public static String getUserLanguageForNuance() {
        Locale locale = getUserLocale();
        // Without a region only the three-letter language is sent, so "fr" gives "fra".
        if (locale.getCountry().isEmpty()) {
            return locale.getISO3Language();
        }
        return locale.getISO3Language() + "-" + locale.getISO3Country();
    }

    /**
     * The name of a language code in the user's language, e.g. "fr" gives "French" for "en-US".
     */
    public static String getGoogleLanguageName(String code) {
        return Locale.forLanguageTag(code).getDisplayName(getUserLocale());
    }

    // ---- plug-in to engine ----

    public static void sendTextChatMessage(int channelType, int sessionId, String clientId, String text, boolean useSpeaker, Map<String, String> translations, String sourceLanguage) {
        // The translations map becomes a nested JSON object under "translations".
        sendToUnity("SendTextChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "text", text, "use_speaker", useSpeaker, "translations", new JSONObject(translations),
                "source_language", sourceLanguage);
    }

    public static void sendVoiceChatMessage(int channelType, int sessionId, String clientId, String hashId, String transcript, float length) {
        sendToUnity("SendVoiceChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "hash_id", hashId, "transcript", transcript, "length", length);
    }

    public static void sendCoordChatMessage(int channelType, int sessionId, String clientId, int x, int y, int coordType, int level, String desc, String format, int serverId, int specialType, int massId) {
        // Keys differ from the parameter names here: coordType is sent as "type" and desc as
        // "des".
        sendToUnity("SendCoordChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "x", x, "y", y, "type", coordType, "level", level, "des", desc, "format", format,
                "server_id", serverId, "special_type", specialType, "mass_id", massId);
    }

    public static void sendMailChatMessage(int channelType, int sessionId, String clientId, long mailId, String title, String summary, String titleFormat, String summaryFormat) {
        sendToUnity("SendMailChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "mail_id", mailId, "title", title, "summary", summary, "title_format", titleFormat,
                "summary_format", summaryFormat);
    }

    public static void sendEquipChatMessage(int channelType, int sessionId, String clientId, Chatmessage.equip_content equip) {
        sendToUnity("SendEquipChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "equip", toBase64(equip));
    }

    public static void sendGeneralChatMessage(int channelType, int sessionId, String clientId, Chatmessage.general_content general) {
        sendToUnity("SendGeneralChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "general", toBase64(general));
    }

    public static void sendPhotoChatMessage(int channelType, int sessionId, String clientId, String hashId, int width, int height) {
        sendToUnity("SendPhotoChatMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "hash_id", hashId, "width", width, "height", height);
    }

    /**
     * messageId is the MessageId of the oldest message held, 0 when none.
     */
    public static void getChatHistory(int channelType, int sessionId, long messageId) {
        sendToUnity("GetChatHistory", "channel", channelType, "session_id", sessionId, "message_id", messageId);
    }

    /**
     * The last three messages (oldest first) of the world and the alliance sessions.
     */
    public static void refreshLastThreeMessage() {
        if (myself == null) {
            return;
        }
        // Channel 0 is keyed by the player's ServerId and channel 1 by the GuildId, and nothing is
        // sent until setMyself has set myself.
        sendToUnity("RefreshLastThreeMessage", "world", lastThreeMessage(0, myself.ServerId),
                "alliance", lastThreeMessage(1, myself.GuildId));
    }

    private static JSONArray lastThreeMessage(int channelType, int sessionId) {
        ArrayList<ChatMessage> list = ChatMessageManager.getInstance().getChatMessageList(channelType, sessionId);
        JSONArray messages = new JSONArray();
        // The start index keeps at most three messages: a list of 5 sends indices 2, 3 and 4, a
        // list of 2 sends both, and an empty list sends [].
        for (int i = Math.max(0, list.size() - 3); i < list.size(); i++) {
            messages.put(toBase64(list.get(i).message));
        }
        return messages;
    }

    public static void showMail(long mailId, String title) {
        sendToUnity("ShowMail", "mail_id", mailId, "title", title);
    }

    public static void showCoord(int serverId, int x, int y) {
        sendToUnity("ShowCoord", "server_id", serverId, "x", x, "y", y);
    }

    public static void onJoinUnionWar(String massId) {
        sendToUnity("OnJoinUnionWar", "mass_id", massId);
    }

    public static void showEquip(Chatmessage.equip_content equip) {
        sendToUnity("ShowEquip", "equip", toBase64(equip));
    }

    public static void showGeneral(Chatmessage.general_content general) {
        sendToUnity("ShowGeneral", "general", toBase64(general));
    }

    public static void showUserSummaryView(Common.user_summary user) {
        sendToUnity("ShowUserSummaryView", "user", toBase64(user));
    }

    public static void showShareMailView(int channelType, int sessionId) {
        sendToUnity("ShowShareMailView", "channel", channelType, "session_id", sessionId);
    }

    public static void showShareCoordView(int channelType, int sessionId) {
        sendToUnity("ShowShareCoordView", "channel", channelType, "session_id", sessionId);
    }

    public static void showShareEquipView(int channelType, int sessionId) {
        sendToUnity("ShowShareEquipView", "channel", channelType, "session_id", sessionId);
    }

    public static void showFriendsListView() {
        sendToUnity("ShowFriendsListView");
    }

    public static void showJoinGuid() {
        sendToUnity("ShowJoinGuid");
    }

    /**
     * Opens the chat with a friend from the chat list; its closing is told to UNITY_OBJECT.
     */
    public static void showFriendChatWindowByNative(Common.user_summary friend) {
        // UNITY_OBJECT is passed as the callback object, in the place where showFriendChatView
        // passes the engine's own.
        UnityPlayer.currentActivity.runOnUiThread(new FriendDialogTask(friend, UNITY_OBJECT));
    }

    public static void copyToClipboard(String text) {
        // Runs on the calling thread, and the clip carries the label "chat".
        ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", text));
    }

    /**
     * type: the reason chosen in ReportDialog, 0 to 4.
     */
    public static void reportMessage(long messageId, int type) {
        sendToUnity("ReportMessage", "message_id", messageId, "type", type);
    }

    public static void addToBlackList(Common.user_summary user) {
        sendToUnity("AddToBlackList", "user", toBase64(user));
    }

    public static void deleteFromBlackList(Common.user_summary user) {
        sendToUnity("DeleteFromBlackList", "user", toBase64(user));
    }

    public static void deleteMessage(int channelType, int sessionId, String clientId, long messageId) {
        sendToUnity("DeleteMessage", "channel", channelType, "session_id", sessionId, "client_id", clientId,
                "message_id", messageId);
    }

    public static void deleteSession(int sessionId) {
        sendToUnity("DeleteSession", "session_id", sessionId);
    }

    public static void stopBGM() {
        sendToUnity("StopBGM");
    }

    public static void resumeBGM() {
        sendToUnity("ResumeBGM");
    }

    /**
     * json: {"permissionName", "grantResult"}, handed on as it is.
     */
    public static void OnRequestPermissionsResult(String json) {
        // The JSON is sent as received and does not go through sendToUnity's packing.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnRequestPermissionsResult", json);
    }

    public static void notifyPaySuccess(String sku, String remark) {
        sendToUnity("NotifyPaySuccess", "sku", sku, "remark", remark);
    }

    /**
     * skuToPrice goes to the engine as one JSON object of sku to price.
     */
    public static void onGetSkuDetailPrice(HashMap<String, String> skuToPrice) {
        // The map's entries become the object's members directly, with no name/value pairs around
        // them.
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "OnGetSkuDetailPrice", new JSONObject(skuToPrice).toString());
    }

    /**
     * Empty id and name mean the login was cancelled or failed.
     */
    public static void notifyFacebookLogin(String userId, String name) {
        sendToUnity("NotifyFacebookLogin", "user_id", userId, "name", name);
    }

    public static void notifyThirdPardLogin(ThirdPartManager.ThirdPart thirdPart, String id, String token, String name) {
        // The enum constant is sent by its name().
        sendToUnity("NotifyThirdPardLogin", "third_part", thirdPart.name(), "id", id, "token", token, "name", name);
    }

    // ---- helpers ----

    /**
     * Sends method to the engine with the name/value pairs as one JSON object.
     */
    private static void sendToUnity(String method, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            // The loop stops at the last full pair: with five values, the fifth is a key without a
            // value and is dropped.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, method, json.toString());
    }

    /**
     * Base64 (no line breaks) of a nano message's bytes; "" for none.
     */
    private static String toBase64(MessageNano message) {
        if (message == null) {
            return "";
        }
        // NO_WRAP keeps the string on one line inside the JSON and matches the flag parseUserList
        // decodes with.
        return Base64.encodeToString(MessageNano.toByteArray(message), Base64.NO_WRAP);
    }

    /**
     * A JSON object of key to text as a map; what was read before an error is kept.
     */
    private static HashMap<String, String> parseMap(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            // keys() gives the members in no fixed order, and each value is read with getString.
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "", e);
        }
        return map;
    }

    private static ArrayList<Common.user_summary> parseUserList(String json) {
        ArrayList<Common.user_summary> list = new ArrayList<Common.user_summary>();
        try {
            JSONArray encodedUsers = new JSONArray(json);
            for (int i = 0; i < encodedUsers.length(); i++) {
                list.add(Common.user_summary.parseFrom(Base64.decode(encodedUsers.getString(i), Base64.NO_WRAP)));
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return list;
    }
}
