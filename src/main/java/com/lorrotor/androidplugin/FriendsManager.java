/*
 * Holds in-memory friend and block lists of user_summary entries, keyed by UserId, in a singleton
 * created on first use. SetBlackListData replaces the block list and then notifies registered
 * listeners. SetFriendsData only adds friends whose ids are new and never removes any.
 * shouldBlockChatMessage compares a message's time with the block entry's BlockTime.
 */
package com.lorrotor.androidplugin;

import Msg.nano.Common.user_summary;

import java.util.ArrayList;

public class FriendsManager {
    static private FriendsManager instance;

    static public FriendsManager getInstance() {
        if(instance == null) {
            instance = new FriendsManager();
        }
        return instance;
    }

    private ArrayList<BlackListChangeListener> blackListenerList = new ArrayList<BlackListChangeListener>();

    private ArrayList<user_summary> friendsList = new ArrayList<user_summary>();
    private ArrayList<user_summary> blackList = new ArrayList<user_summary>();

    private FriendsManager() {
    }

    /**
     * Replaces the block list; duplicate ids in the input keep their first entry, and listeners
     * are called once, after the whole list is rebuilt.
     */
    public void SetBlackListData(ArrayList<user_summary> list) {
        blackList.clear();
        for(int i = 0; i < list.size(); ++i) {
            user_summary blackItem = list.get(i);
            if(!isInBlackList(blackItem.UserId)) {
                blackList.add(blackItem);
            }
        }

        notifyBlackListener();
    }

    /**
     * Merges into the existing list: a friend already present keeps its old data, and the new data
     * for that id is ignored.
     */
    public void SetFriendsData(ArrayList<user_summary> list) {
        for(int i = 0; i < list.size(); ++i) {
            user_summary friendItem = list.get(i);
            addFriendUserData(friendItem);
        }
    }

    /**
     * Linear scan that returns null when no friend has the id.
     */
    public user_summary getFriend(int UserId) {
        for (int searchIndex = 0; searchIndex < friendsList.size(); searchIndex++) {
            user_summary item = friendsList.get(searchIndex);
            if (item.UserId == UserId) {
                return item;
            }
        }
        return null;
    }
    public void addFriendUserData(user_summary user){
        if(getFriend(user.UserId) != null) return;
        friendsList.add(user);
    }

    public boolean isInBlackList(int UserId) {
        for (int searchIndex = 0; searchIndex < blackList.size(); searchIndex++) {
            user_summary item = blackList.get(searchIndex);
            if (item.UserId == UserId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides only messages sent at or after the block time, so earlier history stays visible.
     * Example: with BlockTime 5000, a message at 4000 shows, and messages at 5000 or 6000 are
     * blocked. Users not in the list are never blocked.
     */
    public boolean shouldBlockChatMessage(int userId, long chatMesssageUTCMilliSeconds) {
        for (int index = 0; index < blackList.size(); index++) {
            user_summary blackItem = blackList.get(index);
            if (blackItem.UserId == userId) {
                return blackItem.BlockTime <= chatMesssageUTCMilliSeconds;
            }
        }
        return false;
    }

    public interface BlackListChangeListener {
        void OnBlackListChanged();
    }

    public void addBlackListener(BlackListChangeListener listener) {
        blackListenerList.add(listener);
    }

    public void removeBlackListener(BlackListChangeListener listener) {
        blackListenerList.remove(listener);
    }

    /**
     * Listeners run in registration order on the calling thread.
     */
    private void notifyBlackListener() {
        for (int i = 0; i < blackListenerList.size(); ++i) {
            blackListenerList.get(i).OnBlackListChanged();
        }
    }
}
