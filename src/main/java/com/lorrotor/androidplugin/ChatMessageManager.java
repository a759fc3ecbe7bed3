/*
 * Keeps every chat session's messages in memory, keyed by channel type and session id, and
 * notifies listeners when a session changes. Received messages, history replies and the player's
 * own messages all enter through mergeMessage, which replaces an equal message or adds a new one
 * and re-sorts the list. Sessions also track an unread flag and whether older history is loading
 * or can still load. Sending builds a message from content filled in with the player's profile,
 * lists it, then calls its sendMessage; history requests go to UnityChatPlugin, and the reply must
 * come back through chatHistoryFetchReply.
 */
package com.lorrotor.androidplugin;

import ChatMessage.nano.Chatmessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

/**
 * Single instance, created lazily on the first getInstance call. Holds the messages of every
 * chat session, kept in ChatMessage's own order without duplicates. Listeners are called on the
 * thread that changes the sessions.
 */
public class ChatMessageManager {
    /**
     * Not synchronized; getInstance creates it on first use.
     */
    static private ChatMessageManager instance;

    static public ChatMessageManager getInstance() {
        if (instance == null) {
            instance = new ChatMessageManager();
        }
        return instance;
    }

    public interface ChatSessionListener {
        /**
         * isNew is true only when addChatMessage triggers the call.
         */
        void onChatSessionChange(int type, int sessionId, boolean isNew);
    }

    public interface ChatSessionListListener {
        void onChatSessionListChange();
    }

    /**
     * A session: channel type (0 world, 1 alliance, 2 friend, 4 cross-server) and session id.
     */
    public static class SessionKey {
        public final int type;
        public final int sessionId;

        SessionKey(int type, int sessionId) {
            this.type = type;
            this.sessionId = sessionId;
        }

        @Override
        public int hashCode() {
            // Matches equals; for example, type 2 and session 7 give 31 * 2 + 7 = 69.
            return 31 * type + sessionId;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof SessionKey)) {
                return false;
            }
            SessionKey other = (SessionKey) obj;
            return type == other.type && sessionId == other.sessionId;
        }
    }

    /**
     * canLoadMore starts true so a new session may fetch history until an empty reply arrives.
     */
    private static class ChatSession {
        ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
        boolean unread = false;
        boolean loadingMore = false;
        boolean canLoadMore = true;
    }

    private HashMap<SessionKey, ChatSession> sessions = new HashMap<SessionKey, ChatSession>();
    /**
     * At most one listener per session; a listener present also stops incoming messages from
     * marking the session unread.
     */
    private HashMap<SessionKey, ChatSessionListener> listeners = new HashMap<SessionKey, ChatSessionListener>();
    private ChatSessionListListener sessionListListener;

    private ChatMessageManager() {
    }

    /**
     * Unlike the plain lookups elsewhere, this creates and stores an empty session when none
     * exists.
     */
    private ChatSession getSession(int type, int sessionId) {
        SessionKey key = new SessionKey(type, sessionId);
        ChatSession session = sessions.get(key);
        if (session == null) {
            session = new ChatSession();
            sessions.put(key, session);
        }
        return session;
    }

    /**
     * A null listener removes the entry instead of storing null.
     */
    public void setListener(int type, int sessionId, ChatSessionListener listener) {
        if (listener == null) {
            listeners.remove(new SessionKey(type, sessionId));
        } else {
            listeners.put(new SessionKey(type, sessionId), listener);
        }
    }

    public void setChatSessionListListener(ChatSessionListListener listener) {
        sessionListListener = listener;
    }

    private void notifySessionChange(int type, int sessionId, boolean isNew) {
        ChatSessionListener listener = listeners.get(new SessionKey(type, sessionId));
        if (listener != null) {
            listener.onChatSessionChange(type, sessionId, isNew);
        }
        // Only friend sessions (type 2) make up the session list.
        if (type == 2 && sessionListListener != null) {
            sessionListListener.onChatSessionListChange();
        }
    }

    /**
     * Never null; a session not yet held gives an empty list.
     */
    public ArrayList<ChatMessage> getChatMessageList(int type, int sessionId) {
        ChatSession session = sessions.get(new SessionKey(type, sessionId));
        if (session == null) {
            return new ArrayList<ChatMessage>();
        }
        // The session's own list, so later merges and sorts show up in it.
        return session.messages;
    }

    /**
     * Friend sessions holding messages, the one with the newest last message first.
     */
    public ArrayList<SessionKey> getChatSessionList() {
        ArrayList<SessionKey> list = new ArrayList<SessionKey>();
        for (SessionKey key : sessions.keySet()) {
            // Empty sessions are left out, which also keeps lastMessageTime from reading an empty
            // list.
            if (key.type == 2 && sessions.get(key).messages.size() > 0) {
                list.add(key);
            }
        }
        Collections.sort(list, new Comparator<SessionKey>() {
            @Override
            public int compare(SessionKey l, SessionKey r) {
                long lTime = lastMessageTime(sessions.get(l));
                long rTime = lastMessageTime(sessions.get(r));
                // Newest first: times 10 and 20 order as 20, 10.
                return lTime > rTime ? -1 : (lTime < rTime ? 1 : 0);
            }
        });
        return list;
    }

    private static long lastMessageTime(ChatSession session) {
        // Reads the last element under ChatMessage ordering, which is the last unsent message if
        // any, else the highest message id; the list must be non-empty.
        return session.messages.get(session.messages.size() - 1).getTime();
    }

    /**
     * An equal message already held is replaced; the list is then sorted again. Collections.sort
     * is stable, so unsent messages keep the order they were added in.
     */
    private void mergeMessage(ChatSession session, ChatMessage message) {
        // indexOf uses ChatMessage.equals, so the server's copy of an own message, with the same
        // client id, replaces the local one instead of being added.
        int index = session.messages.indexOf(message);
        if (index >= 0) {
            session.messages.set(index, message);
        } else {
            session.messages.add(message);
        }
        // Sorted after every merge, so a history reply of n messages sorts n times.
        Collections.sort(session.messages);
    }

    /**
     * Lists a received message in its session. A message from someone else makes the session
     * unread while no listener shows it.
     */
    public void addChatMessage(ChatMessage message) {
        int type = message.getChannelType();
        ChatSession session = getSession(type, message.sessionId);
        mergeMessage(session, message);
        // The player's own messages never set unread.
        if (!message.isMyMessage() && listeners.get(new SessionKey(type, message.sessionId)) == null) {
            session.unread = true;
        }
        notifySessionChange(type, message.sessionId, true);
    }

    /**
     * Clears unread without telling the session's own listener; only the friend session list is
     * notified.
     */
    public void MarkRead(int type, int sessionId) {
        ChatSession session = sessions.get(new SessionKey(type, sessionId));
        if (session == null || !session.unread) {
            return;
        }
        session.unread = false;
        if (type == 2 && sessionListListener != null) {
            sessionListListener.onChatSessionListChange();
        }
    }

    public boolean hasUnreadMessage(int type, int sessionId) {
        ChatSession session = sessions.get(new SessionKey(type, sessionId));
        // False for a session that is not held.
        return session != null && session.unread;
    }

    /**
     * True when any friend session is unread.
     */
    public boolean hasPersonUnreadMessage() {
        for (SessionKey key : sessions.keySet()) {
            if (key.type == 2 && sessions.get(key).unread) {
                return true;
            }
        }
        return false;
    }

    public void removeChatSession(int type, int sessionId) {
        // Removing the session also drops its unread and loading state, so it counts as able to
        // load more again.
        if (sessions.remove(new SessionKey(type, sessionId)) != null) {
            notifySessionChange(type, sessionId, false);
        }
    }

    /**
     * Removes the player's own message with this client id.
     */
    public void markMessageDelete(int channelType, int sessionId, String clientId) {
        ChatSession session = sessions.get(new SessionKey(channelType, sessionId));
        if (session == null) {
            return;
        }
        for (int i = 0; i < session.messages.size(); i++) {
            ChatMessage message = session.messages.get(i);
            if (message.isMyMessage() && clientId.equals(message.getClientId())) {
                session.messages.remove(i);
                notifySessionChange(channelType, sessionId, false);
                return;
            }
        }
    }

    public boolean canChatSessionLoadMore(int type, int sessionId) {
        ChatSession session = sessions.get(new SessionKey(type, sessionId));
        // A session not held counts as able to load more.
        return session == null || session.canLoadMore;
    }

    public boolean isChatSessionLoadingMore(int type, int sessionId) {
        ChatSession session = sessions.get(new SessionKey(type, sessionId));
        return session != null && session.loadingMore;
    }

    /**
     * Asks the engine for the messages before the oldest one held (message id 0 when none has
     * one); the reply comes back through chatHistoryFetchReply.
     */
    public void getChatHistory(int type, int sessionId) {
        // getSession creates the session so loadingMore can be recorded before any reply.
        ChatSession session = getSession(type, sessionId);
        session.loadingMore = true;
        // Index 0 holds the smallest message id after sorting, for example ids 12, 15 and an
        // unsent 0 give 12; a list of only unsent messages gives 0.
        long oldestId = session.messages.size() > 0 ? session.messages.get(0).getMessageId() : 0;
        UnityChatPlugin.getChatHistory(type, sessionId, oldestId);
    }

    /**
     * Adds older messages; an empty reply ends loading more for the session.
     */
    public void chatHistoryFetchReply(Chatmessage.chat_history_reply reply, ChatMessage.MessageTranslateCallback callback) {
        // The reply's channel type and session id choose the session, not the request that led to
        // it.
        ChatSession session = getSession(reply.ChannelType, reply.SessionId);
        for (Chatmessage.message_content content : reply.MessageList) {
            ChatMessage message = ChatMessage.buildFromMessageContent(reply.ChannelType, reply.SessionId, content);
            // The callback is set after the constructor, so a translation requested there still
            // notifies it only if the result arrives later.
            message.setTranslateCallback(callback);
            mergeMessage(session, message);
        }
        session.loadingMore = false;
        // Any non-empty reply keeps loading more enabled.
        session.canLoadMore = reply.MessageList.length > 0;
        notifySessionChange(reply.ChannelType, reply.SessionId, false);
    }

    public void chatHistoryFetchAllReply(Chatmessage.chat_history_whole_reply wholeReply, ChatMessage.MessageTranslateCallback callback) {
        // Each reply is merged and notified on its own, as if it arrived separately.
        for (Chatmessage.chat_history_reply reply : wholeReply.ReplyList) {
            chatHistoryFetchReply(reply, callback);
        }
    }

    /**
     * Fills in the sender (the player), a new client id and the time, then builds the message.
     */
    private ChatMessage buildOwnMessage(int channelType, int sessionId, Chatmessage.message_content content) {
        // Modifies the caller's content, so the same content must not be reused for a second
        // message.
        content.Sender = UnityChatPlugin.myself;
        content.ClientId = UUID.randomUUID().toString();
        // CreateTime is set in milliseconds.
        content.CreateTime = System.currentTimeMillis();
        return ChatMessage.buildFromMessageContent(channelType, sessionId, content);
    }

    /**
     * Lists the player's message in its session and sends it.
     */
    private void listAndSend(ChatMessage message) {
        // Listed before sending so the message shows at once; the later server copy replaces it
        // through mergeMessage.
        addChatMessage(message);
        message.sendMessage();
    }

    /**
     * Sends a message of any type built by the caller, such as the engine's shares.
     */
    public ChatMessage sendChatMessage(int channelType, int sessionId, Chatmessage.message_content content) {
        ChatMessage message = buildOwnMessage(channelType, sessionId, content);
        listAndSend(message);
        return message;
    }

    /**
     * useSpeaker is the input bar's speaker state; SenderType 1 marks a speaker message.
     */
    public void sendTextChatMessage(int channelType, int sessionId, String text, boolean useSpeaker) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Type = 0;
        content.Text = text;
        content.SenderType = useSpeaker ? 1 : 0;
        sendChatMessage(channelType, sessionId, content);
    }

    /**
     * wbFile is uploaded and wavFile dictated before the engine is told.
     */
    public void sendVoiceChatMessage(int channelType, int sessionId, String wbFile, String wavFile, float seconds) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Type = 1;
        content.Voice = new Chatmessage.voice_content();
        content.Voice.Length = seconds;
        // The cast holds because buildFromMessageContent maps type 1 to ChatMessageVoice.
        ChatMessageVoice message = (ChatMessageVoice) buildOwnMessage(channelType, sessionId, content);
        // The files must be set before listAndSend, whose sendMessage uploads and dictates them.
        message.setAmrWbFile(wbFile);
        message.setWavFile(wavFile);
        listAndSend(message);
    }

    public void sendPhotoChatMessage(int channelType, int sessionId, String photoFile, int width, int height) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Type = 3;
        content.Photo = new Chatmessage.photo_content();
        content.Photo.Width = width;
        content.Photo.Height = height;
        // Type 3 maps to ChatMessagePhoto, which the cast relies on.
        ChatMessagePhoto message = (ChatMessagePhoto) buildOwnMessage(channelType, sessionId, content);
        message.setPhotoFile(photoFile);
        listAndSend(message);
    }
}
