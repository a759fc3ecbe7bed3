/*
 * Drives UnityChatPlugin's static entry points under Robolectric and checks what they do through
 * the plugin's static fields and the UnityPlayer.sentMessages record of engine calls. setUp gives
 * every test the same start: the ChatMessageManager singleton is cleared, the dialog and recorder
 * fields are nulled, the language is reset, an activity is built, and the player is set to user 1
 * in guild 7 before the engine log is emptied. Work posted to the main looper runs only when
 * idle() drains it, so each call that shows a window or sends to the engine is followed by idle()
 * before asserting. The voice test also starts a local GameServer, which tearDown stops.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;
import Msg.nano.Common;

import android.os.Looper;
import android.util.Base64;

import com.google.protobuf.nano.MessageNano;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UnityChatPluginTest {
    /**
     * Engine object that the plugin's own engine calls are addressed to; window-closed notices go
     * instead to the callback object passed in, here "Cb".
     */
    private static final String ENGINE = "(singleton) ChatPluginAndroid";
    /**
     * Only the voice test sets this; tearDown stops it when present.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // The singleton is reset through reflection on its private field. Without this, message
        // lists from an earlier test would carry over and the counts checked below, such as four
        // world messages, would be off.
        Field field = ChatMessageManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        UnityChatPlugin.chatDialog = null;
        UnityChatPlugin.chatFriendDialog = null;
        UnityChatPlugin.voiceRecorder = null;
        UnityChatPlugin.preTranslateLanguage = new String[0];
        UnityChatPlugin.userLanguage = "en-US";
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The player is in guild 7, which matches the channel 1 session 7 used by the window,
        // history and voice tests.
        UnityChatPlugin.setMyself(bytes(user(1, 7)));
        // Cleared after setMyself so that engine calls made during setup are never matched by
        // find().
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Summary with the name "user<id>" on server 5; a guildId of 0 is passed for users outside any
     * guild.
     */
    private static Common.user_summary user(int id, int guildId) {
        Common.user_summary user = new Common.user_summary();
        user.UserId = id;
        user.Name = "user" + id;
        user.ServerId = 5;
        user.GuildId = guildId;
        return user;
    }

    /**
     * Text message from user 2, so it is never the player's own; the client id is built from the
     * message id, so 4 gives "c4".
     */
    private static Chatmessage.message_content text(long messageId, String text) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Sender = user(2, 0);
        content.MessageId = messageId;
        content.ClientId = "c" + messageId;
        content.Text = text;
        return content;
    }

    /**
     * The plugin's entry points take messages as serialized protobuf nano bytes.
     */
    private static byte[] bytes(MessageNano message) {
        return MessageNano.toByteArray(message);
    }

    /**
     * Runs every task queued on the main looper; Robolectric leaves posted work pending until this
     * is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message sent to the engine object with this method, as JSON; null if none. */
    private static JSONObject find(String object, String method) throws Exception {
        // Locked on the list because background threads, such as the voice upload, may append to
        // it during the scan.
        synchronized (UnityPlayer.sentMessages) {
            // Scans from the end so the newest match wins; after two windows close, the second
            // OnNativeWindowClosed is returned.
            for (int i = UnityPlayer.sentMessages.size() - 1; i >= 0; i--) {
                String[] sent = UnityPlayer.sentMessages.get(i);
                if (sent[0].equals(object) && sent[1].equals(method)) {
                    return new JSONObject(sent[2]);
                }
            }
        }
        return null;
    }

    /**
     * Same as find, but fails the test with the method name when nothing was sent.
     */
    private static JSONObject last(String object, String method) throws Exception {
        JSONObject json = find(object, method);
        assertNotNull(method, json);
        return json;
    }

    @Test
    public void windowsOpenOnTheAskedChannelAndReportClosing() throws Exception {
        // Opens channel 1, session 7, with "Cb" as the object that later gets the closing notice.
        UnityChatPlugin.showChatView(1, 7, false, true, "Cb");
        idle();
        assertTrue(UnityChatPlugin.chatDialog.isShowing());
        assertEquals(1, UnityChatPlugin.chatDialog.getChannelType());
        UnityChatPlugin.chatDialog.dismiss();
        idle();
        // Closing reports the window's channel and session back to the callback object given when
        // it was opened.
        JSONObject closed = last("Cb", "OnNativeWindowClosed");
        assertEquals(1, closed.getInt("channel"));
        assertEquals(7, closed.getInt("session_id"));

        // Friend windows report channel 2 and use the friend's user id as the session.
        UnityChatPlugin.showFriendChatView(bytes(user(42, 0)), "Cb");
        idle();
        ChatDialogFriend first = UnityChatPlugin.chatFriendDialog;
        UnityChatPlugin.showFriendChatView(bytes(user(43, 0)), "Cb");
        idle();
        // a window kept for another friend is not reused
        assertNotSame(first, UnityChatPlugin.chatFriendDialog);
        // Opening a friend window also registers that friend with FriendsManager.
        assertNotNull(FriendsManager.getInstance().getFriend(43));
        UnityChatPlugin.chatFriendDialog.dismiss();
        idle();
        closed = last("Cb", "OnNativeWindowClosed");
        assertEquals(2, closed.getInt("channel"));
        assertEquals(43, closed.getInt("session_id"));

        // The black list arrives as a JSON array of Base64 user summaries encoded without line
        // wraps.
        String blocked = Base64.encodeToString(bytes(user(9, 0)), Base64.NO_WRAP);
        UnityChatPlugin.setBlackListData("[\"" + blocked + "\"]");
        idle();
        assertTrue(FriendsManager.getInstance().isInBlackList(9));
    }

    @Test
    public void receivedMessagesAreListedAndTheLastThreeGoToTheEngine() throws Exception {
        // Four world messages, ids 1 to 4, on channel 0 session 5.
        for (int i = 1; i <= 4; i++) {
            UnityChatPlugin.receiveChatMessage(0, 5, bytes(text(i, "m" + i)));
        }
        // History for channel 1 session 7, the player's guild, fills the engine summary's alliance
        // list.
        Chatmessage.chat_history_reply reply = new Chatmessage.chat_history_reply();
        reply.ChannelType = 1;
        reply.SessionId = 7;
        reply.MessageList = new Chatmessage.message_content[]{text(9, "old")};
        UnityChatPlugin.onChatHistoryReply(bytes(reply));
        idle();
        // The local list keeps all four messages in arrival order; only the engine summary is cut
        // to three.
        assertEquals(4, ChatMessageManager.getInstance().getChatMessageList(0, 5).size());
        assertEquals("m4", ChatMessageManager.getInstance().getChatMessageList(0, 5).get(3).getText().toString());

        // With m1 to m4 received, the world array holds the last three in order, so index i
        // carries m(i+2): m2, m3, m4.
        JSONObject lastThree = last(ENGINE, "RefreshLastThreeMessage");
        JSONArray world = lastThree.getJSONArray("world");
        assertEquals(3, world.length());
        for (int i = 0; i < 3; i++) {
            // Each entry is a Base64 message_content.
            byte[] message = Base64.decode(world.getString(i), Base64.NO_WRAP);
            assertEquals("m" + (i + 2), Chatmessage.message_content.parseFrom(message).Text);
        }
        byte[] old = Base64.decode(lastThree.getJSONArray("alliance").getString(0), Base64.NO_WRAP);
        assertEquals("old", Chatmessage.message_content.parseFrom(old).Text);
    }

    @Test
    public void aShareIsSentBackToTheEngine() throws Exception {
        // In these tests type 6 carries an equip_content and type 4 a mail_content.
        Chatmessage.message_content equip = new Chatmessage.message_content();
        equip.Type = 6;
        equip.Equip = new Chatmessage.equip_content();
        equip.Equip.itemId = 9;
        equip.Equip.name = "Sword";
        Chatmessage.message_content mail = new Chatmessage.message_content();
        mail.Type = 4;
        mail.Mail = new Chatmessage.mail_content();
        mail.Mail.MailId = 77;
        mail.Mail.MailTitle = "Report";
        UnityChatPlugin.shareChatMessage(0, 5, bytes(equip));
        UnityChatPlugin.shareChatMessage(1, 7, bytes(mail));
        idle();

        // The shared message is also added to the local list. Its client id is what ties the
        // engine's send to that list entry.
        JSONObject sentEquip = last(ENGINE, "SendEquipChatMessage");
        assertEquals(0, sentEquip.getInt("channel"));
        assertEquals(5, sentEquip.getInt("session_id"));
        assertEquals(ChatMessageManager.getInstance().getChatMessageList(0, 5).get(0).getClientId(), sentEquip.getString("client_id"));
        Chatmessage.equip_content parsed = Chatmessage.equip_content.parseFrom(Base64.decode(sentEquip.getString("equip"), Base64.NO_WRAP));
        assertEquals(9, parsed.itemId);
        assertEquals("Sword", parsed.name);
        // Mail share on channel 1 session 7; mail_id and title are taken from the mail content.
        JSONObject sentMail = last(ENGINE, "SendMailChatMessage");
        assertEquals(7, sentMail.getInt("session_id"));
        assertEquals(77, sentMail.getLong("mail_id"));
        assertEquals("Report", sentMail.getString("title"));
    }

    @Test
    public void aRecordingStartedAndStoppedSendsAVoiceMessage() throws Exception {
        // The local server takes the voice upload at chat/Upload.
        server = GameServer.start();
        UnityChatPlugin.ChatHttpHost = server.url();
        UnityChatPlugin.startVoiceRecord(1);
        idle();
        assertTrue(UnityChatPlugin.voiceRecorder.isVoiceRecording());
        // Recording for half a second makes the clip's length positive.
        Thread.sleep(500);
        UnityChatPlugin.stopVoiceRecord();
        idle();
        assertFalse(UnityChatPlugin.voiceRecorder.isVoiceRecording());
        // the upload and the dictation run on background threads
        for (int i = 0; i < 100 && find(ENGINE, "SendVoiceChatMessage") == null; i++) {
            // Polls up to 100 times, 100 ms apart, which is about ten seconds, and drains the
            // looper each round so results posted back to the main thread are delivered.
            Thread.sleep(100);
            idle();
        }
        JSONObject voice = last(ENGINE, "SendVoiceChatMessage");
        // channel 1 goes to the player's guild
        assertEquals(1, voice.getInt("channel"));
        assertEquals(7, voice.getInt("session_id"));
        // The engine gets a non-empty hash id, and the server counts exactly one upload.
        assertFalse(voice.getString("hash_id").isEmpty());
        assertTrue(voice.getDouble("length") > 0);
        assertEquals(1, server.count("chat/Upload"));
    }

    @Test
    public void languageTablesAndForms() {
        // init takes a JSON table of display strings; a key missing from it comes back as the key
        // itself, as "join" shows.
        UnityChatPlugin.init("{\"chat\":\"Chat\"}");
        assertTrue(UnityChatPlugin.isInit());
        assertEquals("Chat", UnityChatPlugin.getLanguage("chat"));
        assertEquals("join", UnityChatPlugin.getLanguage("join"));
        // Bubble names are keyed by the skin id as a string; an unknown id gives an empty string.
        UnityChatPlugin.setSkinBubbleNames("{\"3\":\"gold\"}");
        assertEquals("gold", UnityChatPlugin.SkinBubbleName(3));
        assertEquals("", UnityChatPlugin.SkinBubbleName(4));

        // With userLanguage "en-US", Google translate gets the base code, Google speech the full
        // tag, and Nuance a three-letter form.
        assertEquals("en", UnityChatPlugin.getUserLanguageForGoogle());
        assertEquals("en-US", UnityChatPlugin.getUserLanguageForGoogleSTT());
        assertEquals("eng-USA", UnityChatPlugin.getUserLanguageForNuance());
        assertEquals("French", UnityChatPlugin.getGoogleLanguageName("fr"));
        // Chinese keeps its region: "zh-TW" stays whole for Google and becomes "zho-TWN" for
        // Nuance, while bare "zh" becomes "zh-CN" for Google but "zho" for Nuance.
        UnityChatPlugin.userLanguage = "zh-TW";
        assertEquals("zh-TW", UnityChatPlugin.getUserLanguageForGoogle());
        assertEquals("zho-TWN", UnityChatPlugin.getUserLanguageForNuance());
        UnityChatPlugin.userLanguage = "zh";
        assertEquals("zh-CN", UnityChatPlugin.getUserLanguageForGoogle());
        assertEquals("zho", UnityChatPlugin.getUserLanguageForNuance());
    }
}
