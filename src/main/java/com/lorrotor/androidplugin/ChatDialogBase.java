/*
 * Builds a full-screen, untitled chat dialog from the "chat_view" layout and routes what the user
 * does in it to the chat, friends and plugin services. The constructor calls setupView, which
 * wires the input bar, the emoji and more-option menus and the back button, then hands the
 * ViewPager to the subclass through setupViewPager. Sending, photo, mail, coordinate and equipment
 * sharing all read the active channel type and session id from the subclass's abstract getters. A
 * long press on a message builds a context menu whose items depend on the message type and on
 * whether the current user sent it.
 */
package com.lorrotor.androidplugin;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.unity3d.player.UnityPlayer;

public abstract class ChatDialogBase extends Dialog implements ChatInputBar.ChatInputActionListener, ChatMessageListView.ChatMessageListAction {




    protected ChatInputBar chatInputBar;
    protected EmojiInputMenu faceMenu;
    protected MoreOptionMenu moreMenu;
    protected ViewPager viewPager;


    /**
     * setupView runs inside this constructor, so a subclass override of it runs before that
     * subclass's own field initializers do.
     */
    public ChatDialogBase(Context context) {
        super(context);
        Window win = getWindow();
        win.setGravity(Gravity.TOP | Gravity.LEFT);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android needs requestFeature before setContentView, so this must stay ahead of the
        // inflate below.
        win.requestFeature(Window.FEATURE_NO_TITLE);
        // The keyboard stays hidden when the dialog opens, and the window resizes rather than pans
        // when it appears.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        win.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        View view = Utility.inflateView(context, "chat_view");
        setContentView(view);
        // Set after setContentView so the dialog fills the screen instead of wrapping its content.
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        win.setWindowAnimations(0);
        setupView(view);
    }

    protected abstract void setupViewPager(ViewPager viewPager);

    @Override
    public void dismiss() {
        chatInputBar.hideSoftKeyboard();
        super.dismiss();
    }

    @Override
    public void hide() {
        chatInputBar.hideSoftKeyboard();
        super.hide();
    }

    /**
     * The input bar gets the keyboard notifier and both menus so it can switch between keyboard,
     * emoji and more-option input. Emoji picks go straight into the input bar, while the more
     * menu's choices come back to this dialog's startChoose methods.
     */
    protected  void setupView(View view)
    {
            faceMenu = (EmojiInputMenu) Utility.getViewByName(view, "cv_emoji_menu");
            moreMenu = (MoreOptionMenu) Utility.getViewByName(view, "cv_more_menu");
        KeyboardNotifyLayout notify = (KeyboardNotifyLayout)Utility.getViewByName(view, "keyboard_notify");
            chatInputBar = (ChatInputBar) Utility.getViewByName(view, "cv_input");
            chatInputBar.bindWithChatView(notify, faceMenu, moreMenu, this);
            faceMenu.setEmojiInputActionListener(chatInputBar);
            moreMenu.setInputAction(this);


            ImageButton backBtn = (ImageButton) Utility.getViewByName(view, "ib_back");
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });


            viewPager = (ViewPager) Utility.getViewByName(view, "lv_content");
            // Called last, once chatInputBar and the menus exist, because the subclass hook may
            // rely on them.
            setupViewPager(viewPager);
    }



    @Override
    public void sendText(String text, boolean useSpeaker) {
        int channelType = getCurrentChannelType();
        int sessionId = getCurrentSessionId();
        ChatMessageManager
                .getInstance()
                .sendTextChatMessage(channelType, sessionId, text, useSpeaker);
    }

    @Override
    public void sendVoice(String amrFileName, String wavFileName, float duration) {
        int channelType = getCurrentChannelType();
        int sessionId = getCurrentSessionId();
        ChatMessageManager
                .getInstance()
                .sendVoiceChatMessage(channelType, sessionId, amrFileName, wavFileName, duration);
    }

    @Override
    public void beginVoiceRecord() {
        ChatMessageAdapter adapter = getCurrentChatMessageAdapter();
        adapter.stopPlayVoice();
    }

    @Override
    public void showLastChatMessage() {
        // Any exception is swallowed, for example when the current list view is still null because
        // its pager page has not been built yet.
        try
        {
        ChatMessageListView listView  = getCurrentChatMessageListView();
        listView.showLastChatMessage();
        } catch (Exception e)
        {

        }
    }

    @Override
    public void hideMenuAndKeyboard() {
        chatInputBar.hideMenuAndKeyboard();
    }

    @Override
    public void onBackPressed() {
        if (faceMenu.getVisibility() == View.VISIBLE) {
            hideMenuAndKeyboard();
            return;
        } else if (moreMenu.getVisibility() == View.VISIBLE) {
            hideMenuAndKeyboard();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void startChoosePhoto() {
        final int RESULT_CODE_STARTSTORAGE = 10000;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {

            int channelType = getCurrentChannelType();
            int sessionId = getCurrentSessionId();
            PickImageDialog dialog = new PickImageDialog(getContext(), channelType, sessionId);
            dialog.show();

            hideMenuAndKeyboard();
        }
        else {
            String[] permissions = new String[]{permission};
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, RESULT_CODE_STARTSTORAGE);
        }


    }

    @Override
    public void startChooseMail() {
        UnityChatPlugin.showShareMailView(getCurrentChannelType(), getCurrentSessionId());
        hideMenuAndKeyboard();
    }

    @Override
    public void startChooseCoord() {
        UnityChatPlugin.showShareCoordView(getCurrentChannelType(),getCurrentSessionId());
        hideMenuAndKeyboard();
    }

    @Override
    public void startChooseEquip() {
        UnityChatPlugin.showShareEquipView(getCurrentChannelType(),getCurrentSessionId());
        hideMenuAndKeyboard();
    }

    @Override
    public int getChannelType()
    {
        return getCurrentChannelType();
    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ListView listView = (ListView)v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position;
        final ChatMessage chatMessage = (ChatMessage)listView.getItemAtPosition(position);
        // mail gift messages get no context menu
        if (chatMessage.getMessageType() == 2)
        {
            menu.close();
            return;
        }
        // text messages can be copied
        if (chatMessage.getMessageType() == 0)
        {
            final int COPY_INDEX = 0;
            MenuItem copy = menu.add(0, COPY_INDEX, COPY_INDEX, UnityChatPlugin.getLanguage("chat_copy"));
            copy.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    UnityChatPlugin.copyToClipboard(chatMessage.getText().toString());
                    return true;
                }
            });
        }


        // Messages from others get report and block or unblock; the user's own messages get
        // delete.
        if (chatMessage.isMyMessage() == false)
        {
            final int  REPORT_INDEX = 1;
            MenuItem report = menu.add(0, REPORT_INDEX, REPORT_INDEX, UnityChatPlugin.getLanguage("chat_report"));
            report.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    ReportDialog reportDialog = new ReportDialog(getContext(), chatMessage.getMessageId());
                    reportDialog.show();
                    return true;
                }
            });

            // Only one of unblock and block is added, depending on whether the sender is already
            // on the black list.
            if (FriendsManager.getInstance().isInBlackList(chatMessage.message.Sender.UserId))
            {
                // 解除拉黑
                final  int UNBLOCK_INDEX = 2;

                MenuItem unblock = menu.add(0, UNBLOCK_INDEX, UNBLOCK_INDEX, UnityChatPlugin.getLanguage("chat_unblock"));
                unblock.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        UnityChatPlugin.deleteFromBlackList(chatMessage.message.Sender);
                        return true;
                    }
                });
            }
            else {
                

                final int BLOCK_INDEX = 2;
                MenuItem blockMenuItem = menu.add(0, BLOCK_INDEX, BLOCK_INDEX, UnityChatPlugin.getLanguage("chat_block"));
                blockMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        UnityChatPlugin.addToBlackList(chatMessage.message.Sender);
                        return true;
                    }
                });

            }
            
        }
        else {
            final  int DELETE_INDEX = 1;
            MenuItem deleteMenuItem = menu.add(0, DELETE_INDEX, DELETE_INDEX, UnityChatPlugin.getLanguage("delete"));
            deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The message is marked deleted in the manager first, then the delete is
                    // passed on to the plugin with both its client id and its message id.
                    ChatMessageManager.getInstance().markMessageDelete(chatMessage.channelType, chatMessage.sessionId, chatMessage.getClientId());
                    UnityChatPlugin.deleteMessage(chatMessage.channelType, chatMessage.sessionId, chatMessage.getClientId(), chatMessage.getMessageId());
                    return true;
                }
            });
        }
    }


    protected abstract int getCurrentChannelType();
    protected abstract int getCurrentSessionId();
    protected abstract ChatMessageAdapter getCurrentChatMessageAdapter();
    protected abstract ChatMessageListView getCurrentChatMessageListView();

}
