/*
 * Runs the main chat dialog: a ViewPager whose pages are a cross-server channel (only while a
 * cross-server match exists), the world channel, the alliance channel and a chat-list page, kept
 * in step with a radio-group tab bar. updateTabButton rebuilds the position-to-channel and session
 * tables and the page indices from UnityChatPlugin.myself, and the pager adapter, the tab and page
 * handlers and the getCurrent accessors all read those shared tables. onCheckedChanged and
 * onPageSelected each detach the other's listener while they move the pager or check a tab, so the
 * two handlers do not call back into each other. Message pages register with ChatMessageManager
 * and FriendsManager when created, and dismiss unregisters them and marks them read.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class ChatDialogMain extends ChatDialogBase implements ViewPager.OnPageChangeListener,
        RadioGroup.OnCheckedChangeListener, ChatMessageManager.ChatSessionListListener {
    // Indexed by channel type (0 world, 1 alliance, 4 cross-server), which a page keeps when a page
    // change moves it to another position.
    private ChatMessageAdapter[] adapters = new ChatMessageAdapter[5];
    /**
     * Uses the same channel-type indexing as adapters; re-creating a page overwrites its slot with
     * the new view.
     */
    private ChatMessageListView[] messageListViews = new ChatMessageListView[5];
    private ChatListAdapter chatListAdapter;
    private PagerAdapter pagerAdapter;
    /**
     * Indexed by pager position for message pages; updateTabButton replaces both arrays with three
     * fresh slots on each call.
     */
    private int[] channelTypes;
    private int[] sessionIds;
    private RadioGroup tabRadioGroup;
    private RadioButton rbCrossKingdom;
    private RadioButtonWithUnread tbChatList;
    /**
     * Positions of each page in the pager; crossServerPageIndex is -1 when there is no
     * cross-server page, so it never equals a real position.
     */
    private int chatListPageIndex;
    private int alliancePageIndex;
    private int worldPageIndex;
    private int crossServerPageIndex;

    private ImageView img_redwarning;

    public ChatDialogMain(Context context) {
        super(context);
        // dismiss clears this registration again, before the dialog goes away.
        ChatMessageManager.getInstance().setChatSessionListListener(this);
    }

    /**
     * Stored as each page view's tag so getItemPosition can tell which page a view is after the
     * layout changes.
     */
    private enum PageType {
        WorldChat,
        GuildChat,
        GuildChatEmpty,
        ChatList,
        CrossServerChat
    }

    /**
     * The chat-list page has no channel, so positions from chatListPageIndex up fall back to the
     * world slot; with a match, position 3 maps to index 1, which is channel 0.
     */
    protected int getCurrentChannelType() {
        int index = viewPager.getCurrentItem();
        if (index >= chatListPageIndex) {
            index = worldPageIndex;
        }

        return channelTypes[index];
    }

    protected int getCurrentSessionId() {
        int index = viewPager.getCurrentItem();
        if (index >= chatListPageIndex) {
            index = worldPageIndex;
        }

        return sessionIds[index];
    }

    /**
     * Adapters are looked up by channel type, not by pager position.
     */
    protected ChatMessageAdapter getCurrentChatMessageAdapter() {
        int index = viewPager.getCurrentItem();
        if (index >= chatListPageIndex) {
            index = worldPageIndex;
        }
        return adapters[channelTypes[index]];
    }

    protected ChatMessageListView getCurrentChatMessageListView() {
        int index = viewPager.getCurrentItem();
        if (index >= chatListPageIndex) {
            index = worldPageIndex;
        }
        return messageListViews[channelTypes[index]];
    }

    public void setChannelType(int channelType, int sessionId, boolean isSpeaker) {
        int index;
        // Without a guild, the alliance channel falls back to the kingdom channel
        if (UnityChatPlugin.myself.GuildId <= 0 && channelType == 1) {
            sessionId = UnityChatPlugin.myself.ServerId;
            channelType = 0;
        }

        // Any channel type other than 0, 1 or 4 opens the chat-list page.
        if (channelType == 1) {
            index = alliancePageIndex;
        } else if (channelType == 0) {
            index = worldPageIndex;
        } else if (channelType == 4) {
            index = crossServerPageIndex;
        } else {
            index = chatListPageIndex;
        }

        // With no cross-server match there is no cross-server page, so channel type 4 lands on
        // index -1 here, which the pager clamps to the world page; the page change is not
        // animated.
        viewPager.setCurrentItem(index, false);
        chatInputBar.setUseSpeaker(isSpeaker);
        // Without a match, channel type 4 gives index -1, which equals crossServerPageIndex, but
        // the index >= 0 test sends it on to the kingdom tab, matching the world page the pager
        // landed on. Checking a tab can trigger onCheckedChanged, which also sets the input bar's
        // visibility.
        if (index == alliancePageIndex) {
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_alliance"));
        } else if (index == chatListPageIndex) {
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_chatlist"));
        } else if (index == crossServerPageIndex && index >= 0) {
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_cross_kingdom"));
        } else {
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_kingdom"));
        }
    }

    /**
     * The world index is tested first; without a match crossServerPageIndex is -1 and never
     * matches, and the chat-list page gives 2.
     */
    public int getChannelType() {
        int currentIndex = viewPager.getCurrentItem();
        if (currentIndex == worldPageIndex) {
            return 0;
        } else if (currentIndex == crossServerPageIndex) {
            return 4;
        } else if (currentIndex == alliancePageIndex) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void dismiss() {
        // Dropping the session-list listener first stops onChatSessionListChange from reaching
        // this dialog while it is torn down.
        ChatMessageManager.getInstance().setChatSessionListListener(null);
        // Slots whose session id is not positive are skipped, but for the cross-server slot (0): the
        // -1 placeholder and a missing guild (0).
        for (int i = 0; i < channelTypes.length; i++) {
            if (sessionIds[i] > 0 || channelTypes[i] == 4) {
                ChatMessageManager.getInstance().setListener(channelTypes[i], sessionIds[i], null);
                FriendsManager.getInstance().removeBlackListener(messageListViews[channelTypes[i]]);
                ChatMessageManager.getInstance().MarkRead(channelTypes[i], sessionIds[i]);
            }
        }
        // The base dialog is dismissed only after every page's listeners are cleared and its
        // messages marked read.
        super.dismiss();
    }

    /**
     * Rebuilds the tables and indices, then makes the pager re-query getItemPosition, so pages
     * that no longer fit, such as the join page after a guild is joined, are destroyed and
     * rebuilt.
     */
    public void notifyPageChange() {
        updateTabButton();
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    protected void setupView(View view) {
        super.setupView(view);
        img_redwarning = (ImageView) Utility.getViewByName(view, "img_redwarning");
        Utility.getViewByName(view, "ib_friends").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UnityChatPlugin.showFriendsListView();
            }
        });

        tabRadioGroup = (RadioGroup) Utility.getViewByName(view, "rg_tab");
        rbCrossKingdom = (RadioButton) Utility.getViewByName(view, "bt_tab_cross_kingdom");
        RadioButton world = (RadioButton) Utility.getViewByName(view, "bt_tab_kingdom");
        RadioButton alliance = (RadioButton) Utility.getViewByName(view, "bt_tab_alliance");
        tbChatList = (RadioButtonWithUnread) Utility.getViewByName(view, "bt_tab_chatlist");

        // Tab labels come from the plugin's language strings, not from the layout.
        rbCrossKingdom.setText(UnityChatPlugin.getLanguage("cross_server_channel"));
        world.setText(UnityChatPlugin.getLanguage("world"));
        alliance.setText(UnityChatPlugin.getLanguage("alliance"));
        tbChatList.setText(UnityChatPlugin.getLanguage("chatlist"));
        // Must run after rbCrossKingdom is looked up, because updateTabButton sets that button's
        // visibility.
        updateTabButton();
        // The listener is attached last, so setting up the labels and tables fires no tab handler.
        tabRadioGroup.setOnCheckedChangeListener(this);
        TextView tv_title = (TextView) Utility.getViewByName(view, "tv_title");
        tv_title.setText(UnityChatPlugin.getLanguage("chat"));
    }

    /**
     * Makes the warning icon blink: alpha runs from 1 to 0 over 500 ms and then reverses,
     * endlessly, so one full blink takes a second. Any running animation is cleared before the new
     * one is set.
     */
    public void showAttack() {
        if (null != img_redwarning) {
            img_redwarning.setVisibility(View.VISIBLE);
            img_redwarning.clearAnimation();
            Animation anim = new AlphaAnimation(1.0f, 0.f);
            anim.setDuration(500);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.REVERSE);
            img_redwarning.setAnimation(anim);
        }
    }

    /**
     * INVISIBLE keeps the icon's space in the layout, and clearing the animation stops the endless
     * blink.
     */
    public void hideAttack() {
        if (null != img_redwarning) {
            img_redwarning.setVisibility(View.INVISIBLE);
            img_redwarning.clearAnimation();
        }
    }

    /**
     * If myself is null, both arrays stay all zero and the page indices keep their previous
     * values.
     */
    private void updateTabButton() {
        channelTypes = new int[3];
        sessionIds = new int[3];
        if (UnityChatPlugin.myself == null) {
            return;
        }

        // With a match the order is cross-server 0, world 1, alliance 2, chat list 3; the
        // cross-server slot uses session 0.
        if (UnityChatPlugin.myself.CrossServerMatchId != 0) {
            channelTypes[0] = 4;
            sessionIds[0] = 0;
            channelTypes[1] = 0;
            sessionIds[1] = UnityChatPlugin.myself.ServerId;// world index is 1
            channelTypes[2] = 1;
            sessionIds[2] = UnityChatPlugin.myself.GuildId;
            rbCrossKingdom.setVisibility(View.VISIBLE);
            chatListPageIndex = 3;
            alliancePageIndex = 2;
            worldPageIndex = 1;
            crossServerPageIndex = 0;
        } else {
            channelTypes[0] = 0;
            sessionIds[0] = UnityChatPlugin.myself.ServerId;
            channelTypes[1] = 1;
            sessionIds[1] = UnityChatPlugin.myself.GuildId;
            channelTypes[2] = -1;
            sessionIds[2] = -1;
            rbCrossKingdom.setVisibility(View.GONE);
            chatListPageIndex = 2;
            alliancePageIndex = 1;
            worldPageIndex = 0;
            crossServerPageIndex = -1;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int crossServerId = Utility.getId(getContext(), "bt_tab_cross_kingdom");
        int allianceId = Utility.getId(getContext(), "bt_tab_alliance");
        int chatListId = Utility.getId(getContext(), "bt_tab_chatlist");
        viewPager.setOnPageChangeListener(null);
        if (checkedId == chatListId) {
            chatInputBar.setVisibility(View.GONE);
            viewPager.setCurrentItem(chatListPageIndex, true);
        } else if (checkedId == allianceId) {
            // The alliance page takes input only when the player has a guild, and it never shows
            // the speaker button.
            if (UnityChatPlugin.myself != null && UnityChatPlugin.myself.GuildId > 0) {
                chatInputBar.setVisibility(View.VISIBLE);
            } else {
                chatInputBar.setVisibility(View.GONE);
            }
            chatInputBar.setShowSpeakerButton(false);

            viewPager.setCurrentItem(alliancePageIndex, true);
        } else if (checkedId == crossServerId) {
            chatInputBar.setVisibility(View.VISIBLE);
            chatInputBar.setShowSpeakerButton(true);
            viewPager.setCurrentItem(crossServerPageIndex, true);
        } else {
            chatInputBar.setVisibility(View.VISIBLE);
            chatInputBar.setShowSpeakerButton(true);
            viewPager.setCurrentItem(worldPageIndex, true);
        }

        // Reattached only after setCurrentItem has returned.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    protected void setupViewPager(ViewPager viewPager) {
        // Keeps two pages alive on each side of the current one; with four pages, from position 0
        // the chat list at 3 is destroyed and must be inflated again.
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new PagerAdapter() {

            @Override
            public int getCount() {
                if (UnityChatPlugin.myself != null && UnityChatPlugin.myself.CrossServerMatchId != 0)
                    return 4;
                else
                    return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view;

                if (position == chatListPageIndex) {
                    view = Utility.inflateView(container.getContext(), "chat_list");
                    ListView lvChatList = (ListView) Utility.getViewByName(view, "lv_chatlist");
                    View emptyView = Utility.getViewByName(view, "rl_chatlist_empty");
                    TextView textView = (TextView) Utility.getViewByName(view, "tv_chatlist_empty");
                    textView.setText(UnityChatPlugin.getLanguage("chat_list_empty_tips"));
                    lvChatList.setEmptyView(emptyView);
                    chatListAdapter = new ChatListAdapter();
                    lvChatList.setAdapter(chatListAdapter);
                    container.addView(view);
                    view.setTag(PageType.ChatList);
                } else if (position == alliancePageIndex && (UnityChatPlugin.myself == null || UnityChatPlugin.myself.GuildId <= 0)) {
                    view = Utility.inflateView(container.getContext(), "empty_guild_page");
                    TextView tips = (TextView) Utility.getViewByName(view, "tv_guild_join");
                    Button btn = (Button) Utility.getViewByName(view, "bt_guild_join");
                    tips.setText(UnityChatPlugin.getLanguage("join_alliance_tips"));
                    btn.setText(UnityChatPlugin.getLanguage("join"));
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UnityChatPlugin.showJoinGuid();
                        }
                    });
                    container.addView(view);
                    view.setTag(PageType.GuildChatEmpty);
                } else {
                    view = Utility.inflateView(container.getContext(), "chat_message_list");
                    // Only message pages reach this branch, so position is at most 2 and fits the
                    // three-slot channel and session arrays.
                    int channelType = channelTypes[position];
                    int sessionId = sessionIds[position];
                    // A re-created page replaces the earlier view and adapter in its channel's
                    // slot.
                    messageListViews[channelType] = (ChatMessageListView) view;
                    adapters[channelType] = new ChatMessageAdapter();

                    ChatMessageListView chatMessageListView = messageListViews[channelType];
                    ChatMessageAdapter chatMessageAdapter = adapters[channelType];

                    registerForContextMenu(chatMessageListView);

                    // The adapter starts with the messages the manager already holds for this
                    // channel and session.
                    chatMessageAdapter.setData(channelType, sessionId,
                            ChatMessageManager.getInstance().getChatMessageList(channelType, sessionId));

                    chatMessageListView.init(channelType, sessionId, chatMessageAdapter, ChatDialogMain.this);
                    // The listener is keyed by channel and session. destroyItem and dismiss clear
                    // it again.
                    ChatMessageManager.getInstance().setListener(channelType, sessionId, chatMessageListView);
                    // dismiss removes this black-list listener again.
                    FriendsManager.getInstance().addBlackListener(chatMessageListView);
                    container.addView(view);
                    // Scrolls to the newest message once the view is in the container.
                    chatMessageListView.showLastChatMessage();
                    if (position == worldPageIndex)
                        view.setTag(PageType.WorldChat);
                    else if (position == alliancePageIndex)
                        view.setTag(PageType.GuildChat);
                    else
                        view.setTag(PageType.CrossServerChat);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                if (object instanceof ChatMessageListView) {
                    ((ChatMessageListView) object).release();
                }
            }

            @Override
            public int getItemPosition(Object object) {
                PageType pageType = (PageType) ((View) object).getTag();
                switch (pageType) {
                    case WorldChat:
                        return worldPageIndex;
                    case GuildChat:
                        if (UnityChatPlugin.myself != null && UnityChatPlugin.myself.GuildId > 0)
                            return alliancePageIndex;
                        else
                            return POSITION_NONE;
                    case GuildChatEmpty:
                        if (UnityChatPlugin.myself == null || UnityChatPlugin.myself.GuildId <= 0)
                            return alliancePageIndex;
                        else
                            return POSITION_NONE;
                    case ChatList:
                        return chatListPageIndex;
                    case CrossServerChat:
                        // A null myself keeps the cross-server page in place instead of dropping
                        // it.
                        if (UnityChatPlugin.myself == null || UnityChatPlugin.myself.CrossServerMatchId != 0)
                            return crossServerPageIndex;
                        else
                            return POSITION_NONE;
                }
                // Reached only for a view with no known tag.
                return POSITION_NONE;
            }
        };

        viewPager.setAdapter(pagerAdapter);
        // Attached after the adapter is set, as in the other page handlers.
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        tabRadioGroup.setOnCheckedChangeListener(null);
        // Without a match crossServerPageIndex is -1, so this test never matches and the world
        // test comes next.
        if (position == crossServerPageIndex) {
            chatInputBar.setVisibility(View.VISIBLE);
            chatInputBar.setShowSpeakerButton(true);
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_cross_kingdom"));
        } else if (position == worldPageIndex) {
            chatInputBar.setVisibility(View.VISIBLE);
            chatInputBar.setShowSpeakerButton(true);
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_kingdom"));
        } else if (position == alliancePageIndex) {
            if (UnityChatPlugin.myself != null && UnityChatPlugin.myself.GuildId > 0) {
                chatInputBar.setVisibility(View.VISIBLE);
            } else {
                chatInputBar.setVisibility(View.GONE);
            }
            chatInputBar.setShowSpeakerButton(false);
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_alliance"));
        } else if (position == chatListPageIndex) {
            chatInputBar.setVisibility(View.GONE);
            tabRadioGroup.check(Utility.getId(getContext(), "bt_tab_chatlist"));
        }
        tabRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onChatSessionListChange() {
        if (null != chatListAdapter) {
            chatListAdapter.onChatSessionListChange();
        }
        tbChatList.setShowUnread(ChatMessageManager.getInstance().hasPersonUnreadMessage());
    }
}
