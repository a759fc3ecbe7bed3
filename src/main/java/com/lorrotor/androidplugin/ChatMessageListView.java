/*
 * A ListView that shows one chat session, identified by the type and sessionId given to init. init
 * styles the list transparent, adds a loading header, attaches the adapter and sets a scroll
 * listener that requests older history when scrolling stops at the top. On a session-change
 * callback, the view reloads the adapter and either jumps to the last message or keeps the first
 * visible message at the same offset. init must run before touches or callbacks arrive, because
 * action, adapter and the header are unset until then.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public class ChatMessageListView extends ListView implements ChatMessageManager.ChatSessionListener, FriendsManager.BlackListChangeListener {

    public interface ChatMessageListAction {
        public void hideMenuAndKeyboard();
    }

    private View headerView;
    private View headerViewPb;

    private int type;
    private int sessionId;

    private ChatMessageAdapter adapter;
    private ChatMessageListAction action;

    public ChatMessageListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ChatMessageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);



    }

    public void init(int type, int sessionId, ChatMessageAdapter adapter, ChatMessageListAction action) {
        this.type = type;
        this.sessionId = sessionId;
        this.action = action;
        this.adapter = adapter;




        setScrollingCacheEnabled(false);
        // With NORMAL transcript mode, the list follows new data to the bottom only when it is
        // already scrolled to the bottom.
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
        setHeaderDividersEnabled(false);
        setFooterDividersEnabled(false);
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        setDividerHeight(0);
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setCacheColorHint(Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
        headerView = Utility.inflateView(getContext(), "load_more_progress");
        headerViewPb = headerView.findViewById(Utility.getId(getContext(), "chat_header_content"));
        // Adds the header before setAdapter, which older Android versions require for header
        // views.
        this.addHeaderView(headerView);
        this.setAdapter(adapter);
        updateHeadView();
        setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // A value of 0 or less means the header or the first message is on screen.
                    if (getFirstVisiblePosition() - getHeaderViewsCount() <= 0) {
                        boolean canLoadMore = ChatMessageManager.getInstance().canChatSessionLoadMore(type, sessionId);
                        boolean loadingMore = ChatMessageManager.getInstance().isChatSessionLoadingMore(type, sessionId);
                        // Skips the request while one is already running or when the session has
                        // no more history, so scrolling cannot queue duplicate loads.
                        if (!loadingMore && canLoadMore)
                        {
                            ChatMessageManager.getInstance().getChatHistory(type, sessionId);
                            updateHeadView();
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            action.hideMenuAndKeyboard();
        }
        return super.dispatchTouchEvent(ev);
    }

    private void updateHeadView() {

        ChatMessageManager manager = ChatMessageManager.getInstance();
        boolean loadingMore = manager.isChatSessionLoadingMore(type, sessionId);
        boolean canLoadMore = manager.canChatSessionLoadMore(type, sessionId);
        // The spinner is shown only while a load is running; both other branches hide it.
        if (loadingMore) {
            headerViewPb.setVisibility(View.VISIBLE);
        } else if (canLoadMore) {
            headerViewPb.setVisibility(View.GONE);
        } else {
            headerViewPb.setVisibility(View.GONE);

        }

    }

    @Override
    public void onChatSessionChange(int new_type, int new_session, boolean isNew) {
        if (new_type == type && new_session == sessionId) {
            updateHeadView();
            int index = getFirstVisiblePosition(); // 第一个可见的位置
            Object first_item = adapter.getItem(index);
            int headerCount = getHeaderViewsCount(); // header view的个数
            // The top offset of the first row is captured before the data is swapped, so it can be
            // restored after older messages are inserted above.
            View first = getChildAt(headerCount); // 第一个条目视图
            int firstTop = 0;
            if (first != null) {
                firstTop = first.getTop();
            }
            adapter.setData(new_type, new_session, ChatMessageManager.getInstance().getChatMessageList(new_type, new_session));
            adapter.notifyDataSetChanged();
            if (isNew) {
                showLastChatMessage();
            } else {
                // 转换到锁住的位置
                if (first_item != null) {
                    // For example, if 20 older messages were loaded, an item at index 0 moves to
                    // 20 and is placed back at its old offset; −1 means the item is gone, and the
                    // position is left as it is.
                    int new_position = adapter.indexOf(first_item);
                    if (new_position != -1) {
                        setSelectionFromTop(headerCount + new_position, firstTop); // 加上header view的个数
                    }
                }
            }
        }
    }

    /**
     * Unregisters the list from the message and blacklist listeners, once its page is destroyed.
     */
    public void release() {
        ChatMessageManager.getInstance().setListener(type, sessionId, null);
        FriendsManager.getInstance().removeBlackListener(this);
    }

    public void showLastChatMessage() {
        // Posting defers the jump until the list has laid out the new data, so getCount covers the
        // new rows.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setSelection(getCount() - 1);
            }
        });
    }

    @Override
    public void OnBlackListChanged() {
        // Reloads the session's full message list from the manager whenever the blacklist changes.
        adapter.setData(type, sessionId, ChatMessageManager.getInstance().getChatMessageList(type, sessionId));
        adapter.notifyDataSetChanged();
    }
}
