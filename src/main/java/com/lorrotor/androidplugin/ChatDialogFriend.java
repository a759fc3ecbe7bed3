/*
 * Specialises the chat dialog to a single session given by a channel type and user id, with one
 * pager page holding its message list. The base constructor's setupView hides the tab bar, friends
 * button and speaker button and captures the title view. The constructor then stores the session
 * and sets the title from the friend's summary. The page built in instantiateItem loads the stored
 * messages and registers the list for message and black-list updates; dismiss undoes those
 * registrations and marks the session read.
 */
package com.lorrotor.androidplugin;

import Msg.nano.Common;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ChatDialogFriend extends ChatDialogBase {


    /**
     * Assigned in setupView during the base constructor, so it must keep no field initializer,
     * which would run afterwards and overwrite it.
     */
    private TextView titleView;

    private int channelType = 2;
    private int sessionId;
    private ChatMessageAdapter adapter;
    private ChatMessageListView messageListView;

    public ChatDialogFriend(Context context, int channelType, int userId) {
        super(context);
        this.channelType = channelType;
        this.sessionId = userId;
        // The title is set only for channel type 2 and a known friend; a friend in a guild gets it
        // as a prefix, e.g. GuildBaseName "Base" and Name "Ann" give "[Base]Ann".
        if (2 == channelType) {
            Common.user_summary userSummary = FriendsManager.getInstance().getFriend(userId);
            if (userSummary != null) {
                if (userSummary.GuildId > 0) {
                    titleView.setText("[" + userSummary.GuildBaseName + "]" + userSummary.Name);
                } else {
                    titleView.setText(userSummary.Name);
                }
            }
        }
    }

    @Override
    public void dismiss() {

        ChatMessageManager.getInstance().setListener(channelType, sessionId, null);
        FriendsManager.getInstance().removeBlackListener(messageListView);
        ChatMessageManager.getInstance().MarkRead(channelType, sessionId);
        super.dismiss();
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        View layout = Utility.getViewByName(view, "rg_tab");
        layout.setVisibility(View.GONE);

        View friend = Utility.getViewByName(view, "ib_friends");
        friend.setVisibility(View.GONE);

        chatInputBar.setShowSpeakerButton(false);
        this.titleView = (TextView) Utility.getViewByName(view, "tv_title");
    }

    @Override
    protected void setupViewPager(ViewPager viewPager) {
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public boolean isViewFromObject(View v, Object o) {
                return v == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {



                messageListView = (ChatMessageListView) Utility.inflateView(container.getContext(), "chat_message_list");
                adapter = new ChatMessageAdapter();

                ChatMessageListView listView = messageListView;
                registerForContextMenu(listView);

                ArrayList<ChatMessage> originData = ChatMessageManager.getInstance().getChatMessageList(channelType, sessionId);
                adapter.setData(channelType, sessionId, originData);
                listView.init(channelType, sessionId, adapter, ChatDialogFriend.this);


                ChatMessageManager.getInstance().setListener(channelType, sessionId, listView);
                FriendsManager.getInstance().addBlackListener(listView);



                container.addView(listView);
                listView.showLastChatMessage();
                return listView;
            }


            @Override
            public int getItemPosition(Object object) {
                return POSITION_UNCHANGED;
            }


            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                View view = (View) object;
                container.removeView(view);
            }
        });
    }

    @Override
    protected int getCurrentChannelType() {
        return channelType;
    }

    @Override
    protected int getCurrentSessionId() {
        return sessionId;
    }

    @Override
    protected ChatMessageAdapter getCurrentChatMessageAdapter() {
        return adapter;
    }

    @Override
    protected ChatMessageListView getCurrentChatMessageListView() {
        return messageListView;
    }
}
