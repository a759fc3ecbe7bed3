/*
 * Lists chat sessions as rows, holding a snapshot of session keys copied from ChatMessageManager
 * when the adapter is built and again on each onChatSessionListChange call. getView inflates
 * "chat_list_item" only when no recycled view is passed and attaches a holder. The holder is
 * chosen by the session type of the row that first creates the view: type 2 gets a FriendsHolder,
 * and other types get a BaseHolder whose setData and onClick are empty. FriendsHolder fills the
 * row from FriendsManager and ChatMessageManager and requests avatar images through HttpTask. It
 * records each requested URL in a view tag, so a finished download is applied only if the row
 * still wants that URL.
 */
package com.lorrotor.androidplugin;

import Msg.nano.Common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotor.androidplugin.network.HttpTask;

import java.util.ArrayList;

public class ChatListAdapter extends BaseAdapter {

    /**
     * Snapshot of the manager's session list; changes made in the manager show only after
     * onChatSessionListChange copies it again.
     */
    private ArrayList<ChatMessageManager.SessionKey> data = new ArrayList<ChatMessageManager.SessionKey>();

    public ChatListAdapter()
    {
        data.addAll(ChatMessageManager.getInstance().getChatSessionList());
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatMessageManager.SessionKey key = data.get(position);
        BaseHolder holder;
        // A null convertView means a new row, so the layout is inflated and the holder's view
        // lookups run once; recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = Utility.inflateView(parent.getContext(), "chat_list_item");
            // session type 2 is a friend session
            if (key.type != 2) {
                holder = new BaseHolder(convertView);
            } else {
                holder = new FriendsHolder(convertView);
            }
            convertView.setTag(holder);
        } else {
            // The cast relies on every view this adapter hands out carrying a BaseHolder tag,
            // which the branch above always sets.
            holder = (BaseHolder) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so setData must overwrite everything a previous
        // session left in the row.
        holder.setData(key);

        return convertView;
    }

    /**
     * Replaces the whole snapshot rather than merging it, then notifyDataSetChanged makes the list
     * rebind its visible rows.
     */
    public void onChatSessionListChange()
    {
        data.clear();
        data.addAll(ChatMessageManager.getInstance().getChatSessionList());
        notifyDataSetChanged();
    }

    /**
     * Looks up six child views by resource name and registers itself as the row's click listener.
     */
    private class BaseHolder implements View.OnClickListener{
        protected ImageView avatar;
        protected ImageView avatar_graph;
        protected TextView name;
        protected TextView message;
        protected TextView time;
        protected ImageView unread;

        public BaseHolder(View baseView) {

            avatar = (ImageView) Utility.getViewByName(baseView, "iv_chat_list_avatar");
            avatar_graph = (ImageView) Utility.getViewByName(baseView, "iv_chat_list_avatar_graph");
            name = (TextView) Utility.getViewByName(baseView, "tv_chat_list_name");
            message = (TextView) Utility.getViewByName(baseView, "tv_chat_list_message");
            time = (TextView) Utility.getViewByName(baseView, "tv_chat_list_time");
            unread = (ImageView) Utility.getViewByName(baseView, "iv_chat_list_unread");
            baseView.setOnClickListener(this);
        }


        public void setData(ChatMessageManager.SessionKey key) {

        }

        @Override
        public void onClick(View v) {

        }
    }

    private class FriendsHolder extends BaseHolder  implements HttpTask.DownloadImageCallback{

        private Common.user_summary friend;
        /**
         * True from a long press until the dialog closes by either button or by cancel; onClick
         * ignores taps while it is set.
         */
        private boolean showDelete = false;
        /**
         * The key bound most recently; the delete button reads it when pressed, not when the
         * dialog opens.
         */
        private ChatMessageManager.SessionKey _key;
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Any exception while building or showing the dialog is dropped, and the long
                // press still counts as handled.
                try {
                    // Set before the dialog is built; either button, back or a touch outside
                    // clears it.
                    showDelete = true;

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(UnityChatPlugin.getLanguage("confirm")).setMessage(
                            UnityChatPlugin.getLanguage("chat_delete_tips")).setPositiveButton(UnityChatPlugin.getLanguage("delete"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDelete = false;
                            ChatMessageManager.getInstance().removeChatSession(_key.type, _key.sessionId);
                            UnityChatPlugin.deleteSession(_key.sessionId);
                        }
                    }).setNegativeButton(UnityChatPlugin.getLanguage("cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showDelete = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showDelete = false;
                        }
                    }).show();
                }catch (Exception ex)
                {

                }

                // Returning true consumes the long press, so Android does not also perform the
                // row's click when the finger lifts.
                return true;
            }
        };
        public FriendsHolder(View baseView) {
            super(baseView);

            // Only friend rows get long-press deletion; BaseHolder rows register a click listener
            // only.
            baseView.setOnLongClickListener(longClickListener);
        }

        @Override
        public void setData(ChatMessageManager.SessionKey key) {
            _key = key;
            // May be null when FriendsManager has no entry for this session id, which the else
            // branch below handles.
            friend = FriendsManager.getInstance().getFriend(key.sessionId);

            if (friend != null) {
                // The tag keyed by the "avatar" id holds the URL last requested for this row; the
                // default image and a new download happen only when it changes, so rebinding the
                // same friend neither flickers nor downloads again.
                String old_url = (String)avatar.getTag((Utility.getId(avatar.getContext(), "avatar")));
                if (!friend.AvatarUrl.equals(old_url)) {
                    avatar.setTag(Utility.getId(avatar.getContext(), "avatar"), friend.AvatarUrl);
                    avatar.setImageResource(Utility.getDrawableId(avatar.getContext(), "avatar_default"));
                    HttpTask.getInstance().downloadImage(friend.AvatarUrl, this);
                }
                String old_frame = (String)avatar.getTag((Utility.getId(avatar.getContext(), "avatar_frame")));

                // AvatarFrame 0 means no frame and gives an empty URL.
                String avatar_frame_url = "";
                if (friend.AvatarFrame == 0) {
                    avatar_frame_url = "";
                } else {
                    // Keeps everything before the first "roleavatar" in the avatar URL and appends
                    // the frame file. For example, "a/b/roleavatar/7.png" with AvatarFrame 3 gives
                    // "a/b/roleavatar/frame_base_3.png". If the URL has no "roleavatar", split
                    // returns the whole string.
                    avatar_frame_url = friend.AvatarUrl.split("roleavatar")[0] + "roleavatar/frame_base_" + friend.AvatarFrame + ".png";
                }

                // The frame URL is stored under its own tag id, so onImageDownloaded can tell a
                // frame download from an avatar download on the same ImageView.
                if (!avatar_frame_url.equals(old_frame)) {
                    avatar.setTag(Utility.getId(avatar.getContext(), "avatar_frame"), avatar_frame_url);
                    avatar.setBackgroundResource(Utility.getDrawableId(avatar.getContext(), "avatar_frame"));
                    HttpTask.getInstance().downloadImage(avatar_frame_url, this);
                }

                // The graph overlay uses the view's plain tag, not a keyed one; an empty URL hides
                // the overlay instead of starting a download.
                String old_graph = (String)avatar_graph.getTag();

                String avatar_graph_url = "";
                if (friend.AvatarFrame == 0) {
                    avatar_graph_url = "";
                } else {
                    avatar_graph_url = friend.AvatarUrl.split("roleavatar")[0] + "roleavatar/frame_graph_" + friend.AvatarFrame + ".png";
                }

                if (!avatar_graph_url.equals(old_graph)) {
                    avatar_graph.setTag(avatar_graph_url);
                    if (avatar_graph_url.equals("")) {
                        avatar_graph.setVisibility(View.INVISIBLE);
                    } else {
                        avatar_graph.setVisibility(View.VISIBLE);
                        avatar_graph.setImageResource(Utility.getDrawableId(avatar_graph.getContext(), "avatar_graph"));
                        HttpTask.getInstance().downloadImage(avatar_graph_url, this);
                    }
                }

                // Friends in a guild show as "[GuildBaseName]Name", for example "[Wolves]Ann".
                if (friend.GuildId > 0) {
                    name.setText("[" + friend.GuildBaseName + "]" + friend.Name);
                } else {
                    name.setText(friend.Name);
                }
            } else {
                // Without friend data nothing of the row's previous friend stays, and a late
                // download for that friend no longer matches a tag.
                name.setText("");
                avatar.setTag(Utility.getId(avatar.getContext(), "avatar"), null);
                avatar.setTag(Utility.getId(avatar.getContext(), "avatar_frame"), null);
                avatar.setImageResource(Utility.getDrawableId(avatar.getContext(), "avatar_default"));
                avatar.setBackgroundResource(Utility.getDrawableId(avatar.getContext(), "avatar_frame"));
                avatar_graph.setTag("");
                avatar_graph.setVisibility(View.INVISIBLE);
            }
            // The last element of the session's list supplies the preview text and time; an empty
            // list clears both so a recycled row keeps no stale text.
            ArrayList<ChatMessage> messages = ChatMessageManager.getInstance().getChatMessageList(key.type, key.sessionId);
            if (messages.size() > 0) {
                ChatMessage msg = messages.get(messages.size() - 1);
                message.setText(msg.getText());
                time.setText(Utility.getTimeString(msg.getTime()));
            } else {
                message.setText("");
                time.setText("");
            }
            // GONE rather than INVISIBLE, so the unread mark gives up its space when there is
            // nothing unread.
            if (ChatMessageManager.getInstance().hasUnreadMessage(key.type, key.sessionId)) {
                unread.setVisibility(View.VISIBLE);
            } else {
                unread.setVisibility(View.GONE);
            }
        }

        @Override
        public void onImageDownloadProgress(String url, float progress) {

        }

        @Override
        public void onImageDownloaded(String url, Bitmap bmp) {

            // The three checks are independent, so one bitmap can fill every slot whose tag
            // matches. A download that finishes after the row was rebound matches no tag and is
            // dropped.
            if (url.equals(avatar.getTag((Utility.getId(avatar.getContext(), "avatar"))))) {
                avatar.setImageDrawable(new BitmapDrawable(bmp));
            }
            if (url.equals(avatar.getTag((Utility.getId(avatar.getContext(), "avatar_frame"))))) {
                avatar.setBackgroundDrawable(new BitmapDrawable(bmp));
            }
            if (url.equals(avatar_graph.getTag())) {
                avatar_graph.setImageDrawable(new BitmapDrawable(bmp));
            }
        }

        @Override
        public void onClick(View v) {
            // Opens the native friend chat only when friend data was found and no delete dialog is
            // pending.
            if (null != friend && !showDelete) {
                UnityChatPlugin.showFriendChatWindowByNative(friend);
            }
        }

    }
}
