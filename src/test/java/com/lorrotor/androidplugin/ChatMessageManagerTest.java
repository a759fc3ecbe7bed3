/*
 * Exercises ChatMessageManager through its public calls, with a fresh singleton for every test.
 * setUp() resets the singleton through reflection, makes user 1 the player and turns translation
 * and speech-to-text off, so sending goes out without waiting. Calls made to the engine are read
 * back from UnityPlayer.sentMessages as JSON by engine(). Listener callbacks are recorded in
 * changes and listChanges. The timeout test alone turns translation on, against a local socket
 * that never answers.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;
import Msg.nano.Common;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageManagerTest {
    private ChatMessageManager manager;
    /**
     * Each session callback is recorded as "type/session/isNew", in the order it fired.
     */
    private final List<String> changes = new ArrayList<String>();
    private int listChanges;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes getInstance() build a new manager, so no messages or
        // listeners carry over between tests.
        Field field = ChatMessageManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        manager = ChatMessageManager.getInstance();
        // Messages whose sender has id 1 count as the player's own.
        UnityChatPlugin.myself = user(1);
        UnityChatPlugin.preTranslateLanguage = new String[0];
        UnityChatPlugin.enableGoogleTranslate = false;
        UnityChatPlugin.enableGoogleSTT = false;
        UnityChatPlugin.enableNuanceSTT = false;
        // Empties the recorded engine calls so that engine() sees only this test's sends.
        UnityPlayer.sentMessages.clear();
    }

    private static Common.user_summary user(int id) {
        Common.user_summary user = new Common.user_summary();
        user.UserId = id;
        user.Name = "user" + id;
        return user;
    }

    private static Chatmessage.message_content content(int senderId, long messageId, String clientId, long time) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Sender = user(senderId);
        content.MessageId = messageId;
        content.ClientId = clientId;
        content.CreateTime = time;
        content.Text = "text " + messageId;
        return content;
    }

    private static ChatMessage received(int type, int session, int senderId, long messageId, String clientId, long time) {
        return ChatMessage.buildFromMessageContent(type, session, content(senderId, messageId, clientId, time));
    }

    private void listen(int type, int session) {
        manager.setListener(type, session, new ChatMessageManager.ChatSessionListener() {
            @Override
            public void onChatSessionChange(int t, int s, boolean isNew) {
                changes.add(t + "/" + s + "/" + isNew);
            }
        });
    }

    private List<Long> ids(int type, int session) {
        List<Long> ids = new ArrayList<Long>();
        for (ChatMessage message : manager.getChatMessageList(type, session)) {
            ids.add(message.getMessageId());
        }
        return ids;
    }

    private List<JSONObject> engine(String method) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (UnityPlayer.sentMessages) {
            // Each entry holds the method name at index 1 and its JSON payload at index 2.
            for (String[] sent : UnityPlayer.sentMessages) {
                if (sent[1].equals(method)) {
                    found.add(new JSONObject(sent[2]));
                }
            }
        }
        return found;
    }

    @Test
    public void messagesKeepOrderAndEchoReplacesOwnMessage() {
        listen(0, 1);
        // The player's own message has message id 0 until the server echoes it.
        manager.sendTextChatMessage(0, 1, "mine", false);
        ChatMessage mine = manager.getChatMessageList(0, 1).get(0);
        manager.addChatMessage(received(0, 1, 2, 5, "a", 100));
        manager.addChatMessage(received(0, 1, 3, 3, "b", 90));
        // an equal message (same server id) replaces, never duplicates
        manager.addChatMessage(received(0, 1, 2, 5, "c", 100));
        // Expected: message 3 (time 90) before message 5 (time 100), the own unsent message (id 0)
        // last, and only one entry for id 5.
        assertEquals(Arrays.asList(3L, 5L, 0L), ids(0, 1));

        Chatmessage.message_content echo = content(1, 7, mine.getClientId(), 110);
        ChatMessage echoed = ChatMessage.buildFromMessageContent(0, 1, echo);
        // The echo has a new message id but the same client id, and the test expects it to equal
        // and hash like the local message.
        assertTrue(new HashSet<ChatMessage>(Arrays.asList(mine)).contains(echoed));
        manager.addChatMessage(echoed);
        assertEquals(Arrays.asList(3L, 5L, 7L), ids(0, 1));
        // The echo object itself takes the local message's last position.
        assertSame(echoed, manager.getChatMessageList(0, 1).get(2));
        // Five callbacks, all with isNew true: the send, the two received messages, the duplicate
        // and the echo.
        assertEquals(Arrays.asList("0/1/true", "0/1/true", "0/1/true", "0/1/true", "0/1/true"), changes);
    }

    @Test
    public void unreadUntilMarkReadAndFriendSessionsNewestFirst() {
        manager.setChatSessionListListener(new ChatMessageManager.ChatSessionListListener() {
            @Override
            public void onChatSessionListChange() {
                listChanges++;
            }
        });
        manager.addChatMessage(received(2, 9, 9, 1, "a", 100));
        assertTrue(manager.hasUnreadMessage(2, 9));
        assertTrue(manager.hasPersonUnreadMessage());
        // The first message of a new session notifies the session list listener once.
        assertEquals(1, listChanges);

        // own messages and sessions on screen stay read
        manager.addChatMessage(ChatMessage.buildFromMessageContent(2, 8, content(1, 2, "b", 200)));
        // A listener on 2/7 counts as the session being on screen, so its message is not unread.
        listen(2, 7);
        manager.addChatMessage(received(2, 7, 7, 3, "c", 50));
        manager.addChatMessage(received(0, 1, 7, 4, "d", 300));
        assertFalse(manager.hasUnreadMessage(2, 8));
        assertFalse(manager.hasUnreadMessage(2, 7));
        assertTrue(manager.hasUnreadMessage(0, 1));
        // Only the three type-2 sessions (9, 8, 7) are expected to change the list; the type-0
        // message does not.
        assertEquals(3, listChanges);

        List<ChatMessageManager.SessionKey> list = new ArrayList<ChatMessageManager.SessionKey>(manager.getChatSessionList());
        assertEquals(3, list.size());
        // Newest last message first: session 8 (time 200), 9 (100), 7 (50).
        assertEquals(8, list.get(0).sessionId);
        assertEquals(9, list.get(1).sessionId);
        assertEquals(7, list.get(2).sessionId);

        manager.MarkRead(2, 9);
        assertFalse(manager.hasUnreadMessage(2, 9));
        assertFalse(manager.hasPersonUnreadMessage());
        // Marking read is expected to notify the list once more.
        assertEquals(4, listChanges);

        manager.removeChatSession(2, 8);
        assertEquals(2, manager.getChatSessionList().size());
        assertEquals(0, manager.getChatMessageList(2, 8).size());
    }

    @Test
    public void historyInsertsOlderMessagesAndEmptyReplyEndsLoadMore() throws Exception {
        manager.addChatMessage(received(1, 4, 2, 10, "a", 100));
        listen(1, 4);
        assertTrue(manager.canChatSessionLoadMore(1, 4));
        manager.getChatHistory(1, 4);
        assertTrue(manager.isChatSessionLoadingMore(1, 4));
        // The history request is anchored on the oldest known message, id 10.
        assertEquals(10, engine("GetChatHistory").get(0).getLong("message_id"));

        Chatmessage.chat_history_reply reply = new Chatmessage.chat_history_reply();
        reply.ChannelType = 1;
        reply.SessionId = 4;
        reply.MessageList = new Chatmessage.message_content[] {content(2, 8, "b", 80), content(3, 9, "c", 90)};
        manager.chatHistoryFetchReply(reply, null);
        assertEquals(Arrays.asList(8L, 9L, 10L), ids(1, 4));
        assertFalse(manager.isChatSessionLoadingMore(1, 4));
        assertTrue(manager.canChatSessionLoadMore(1, 4));
        // Listening began after the first message, so the history insert is the only callback,
        // with isNew false.
        assertEquals(Arrays.asList("1/4/false"), changes);

        // the whole reply carries every session; an empty one ends loading more
        Chatmessage.chat_history_reply other = new Chatmessage.chat_history_reply();
        other.ChannelType = 0;
        other.SessionId = 1;
        other.MessageList = new Chatmessage.message_content[] {content(2, 20, "d", 80)};
        // The reused reply now has no messages, which the test expects to end loading more for
        // 1/4.
        reply.MessageList = new Chatmessage.message_content[0];
        Chatmessage.chat_history_whole_reply whole = new Chatmessage.chat_history_whole_reply();
        whole.ReplyList = new Chatmessage.chat_history_reply[] {reply, other};
        manager.chatHistoryFetchAllReply(whole, null);
        assertFalse(manager.canChatSessionLoadMore(1, 4));
        assertEquals(Arrays.asList(20L), ids(0, 1));
        // The empty reply leaves the three messages of 1/4 in place.
        assertEquals(3, manager.getChatMessageList(1, 4).size());
    }

    @Test
    public void deleteRemovesOnlyThePlayersMessage() {
        manager.sendTextChatMessage(2, 5, "mine", false);
        String clientId = manager.getChatMessageList(2, 5).get(0).getClientId();
        manager.addChatMessage(received(2, 5, 5, 3, "theirs", 100));
        listen(2, 5);
        // "theirs" is the client id of another user's message; deleting it is expected to do
        // nothing.
        manager.markMessageDelete(2, 5, "theirs");
        assertEquals(2, manager.getChatMessageList(2, 5).size());
        manager.markMessageDelete(2, 5, clientId);
        assertEquals(Arrays.asList(3L), ids(2, 5));
        // Only the deletion of the player's own message notifies, with isNew false.
        assertEquals(Arrays.asList("2/5/false"), changes);
    }

    @Test
    public void textGoesOutOnceAtThePreTranslateTimeout() throws Exception {
        // a translation host that never answers: only the 5 s timeout sends the message
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        UnityChatPlugin.enableGoogleTranslate = true;
        UnityChatPlugin.TransHttpHost = "http://127.0.0.1:" + silent.getLocalPort() + "/";
        UnityChatPlugin.preTranslateLanguage = new String[] {"fr"};
        manager.sendTextChatMessage(0, 1, "hi", true);
        ChatMessage message = manager.getChatMessageList(0, 1).get(0);
        // After 4 s, with the main looper's queued tasks run, nothing may have been sent yet.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(engine("SendTextChatMessage").isEmpty());
        // Polls for up to 5 more seconds, running the paused main looper so the timeout's task can
        // send.
        for (long end = System.currentTimeMillis() + 5000; engine("SendTextChatMessage").isEmpty()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject sent = engine("SendTextChatMessage").get(0);
        assertEquals("hi", sent.getString("text"));
        assertTrue(sent.getBoolean("use_speaker"));
        // The message goes out with no translations, since none had arrived.
        assertEquals(0, sent.getJSONObject("translations").length());

        // the late translation (failed: the host is gone) is cached but sends nothing again
        silent.close();
        for (long end = System.currentTimeMillis() + 5000; !message.translateCache.containsKey("fr")
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(message.translateCache.containsKey("fr"));
        // The late result must not send the message a second time.
        assertEquals(1, engine("SendTextChatMessage").size());
    }

    @Test
    public void voiceGoesOutOnlyAfterUploadAndDictation() throws Exception {
        final List<String> reports = new ArrayList<String>();
        // The file names do not exist; upload and dictation results are given by the calls below.
        manager.sendVoiceChatMessage(0, 1, "missing.wb+", "missing.wav", 2.5f);
        ChatMessageVoice voice = (ChatMessageVoice) manager.getChatMessageList(0, 1).get(0);
        assertFalse(voice.isUploaded() || voice.isDictationed());
        voice.setVoiceSendCallback(new ChatMessageVoice.VoiceMessageSendCallback() {
            public void onDictationFinish(ChatMessageVoice v) {
                reports.add("dictated " + v.getText());
            }
            public void onVoiceUploadFinish(ChatMessageVoice v) {
                reports.add("uploaded");
            }
            public void onUploadProgress(ChatMessageVoice v, float progress) {
                reports.add("progress " + progress);
            }
        });
        // the HttpTask answers stay queued on the paused main looper; the test answers in their place
        voice.onVoiceUploadProgress(0.5f);
        voice.onVoiceUploaded("hash1");
        // An upload alone does not send a voice message.
        assertTrue(engine("SendVoiceChatMessage").isEmpty());
        voice.onDictationFinish("hello");
        // Callbacks fire in the order their events were delivered.
        assertEquals(Arrays.asList("progress 0.5", "uploaded", "dictated hello"), reports);
        JSONObject sent = engine("SendVoiceChatMessage").get(0);
        assertEquals("hash1", sent.getString("hash_id"));
        assertEquals("hello", sent.getString("transcript"));
        // The length passed to sendVoiceChatMessage, 2.5 s, is sent unchanged.
        assertEquals(2.5, sent.getDouble("length"), 0.001);
        assertEquals(voice.getClientId(), sent.getString("client_id"));
    }
}
