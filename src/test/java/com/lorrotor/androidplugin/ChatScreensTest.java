/*
 * Drives the chat dialogs, the chat list and the UnityChatPlugin entry points under Robolectric.
 * Each test clicks or touches views found by resource name and then checks the calls recorded in
 * UnityPlayer.sentMessages or the lists held by ChatMessageManager. setUp clears the singletons of
 * ChatMessageManager and FriendsManager and the static dialog and user fields of UnityChatPlugin,
 * so messages, friends and listeners never carry over between tests. Most actions post work to the
 * main looper, so tests call idle() before asserting. Background work such as recording and photo
 * loading is awaited by polling with short sleeps under a fixed iteration cap.
 */
package com.lorrotor.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ChatMessage.nano.Chatmessage;
import Msg.nano.Common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.protobuf.nano.MessageNano;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * A bare Activity built in setUp. It becomes UnityPlayer.currentActivity and also serves as
     * the context for dialogs and for resource id lookups by name.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Nulls the private static field named exactly "instance" in each manager, so every test
        // gets empty managers. If either class renames that field, getDeclaredField throws
        // NoSuchFieldException and every test fails in setUp.
        for (Class<?> c : new Class<?>[] {ChatMessageManager.class, FriendsManager.class}) {
            Field field = c.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // setup() takes the activity through create, start and resume, so dialogs shown from it
        // have a live window to attach to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        UnityPlayer.sentMessages.clear();
        // After init, the dialog fields are nulled and myself is reset. The user made here has
        // GuildId 0, and the alliance-page assertions in mainWindowTabsSwitchPagesAndInputBar
        // depend on that.
        UnityChatPlugin.init("{}");
        UnityChatPlugin.chatDialog = null;
        UnityChatPlugin.chatFriendDialog = null;
        UnityChatPlugin.preTranslateLanguage = new String[0];
        UnityChatPlugin.myself = user(1, "me", 0);
    }

    /**
     * Every user gets ServerId 7 and GuildBaseName "ABC". The tests expect the friend title to
     * carry the "[ABC]" prefix only when guildId is non-zero, e.g. guild 3 gives "[ABC]bob" while
     * guild 0 gives plain "bob".
     */
    private static Common.user_summary user(int id, String name, int guildId) {
        Common.user_summary user = new Common.user_summary();
        user.UserId = id;
        user.Name = name;
        user.ServerId = 7;
        user.GuildId = guildId;
        user.GuildBaseName = "ABC";
        return user;
    }

    /**
     * ClientId is derived from the id, so id 42 gives "c42". CreateTime is the current wall-clock
     * time, so messages built one after another keep their build order.
     */
    private static Chatmessage.message_content content(Common.user_summary sender, long id, String text) {
        Chatmessage.message_content content = new Chatmessage.message_content();
        content.Sender = sender;
        content.MessageId = id;
        content.ClientId = "c" + id;
        content.CreateTime = System.currentTimeMillis();
        content.Text = text;
        return content;
    }

    /**
     * Takes the message type before the session id. In these tests type 0 uses session 7, type 2
     * uses the friend's user id as session, and type 4 uses session 0.
     */
    private static ChatMessage message(int type, int session, Common.user_summary sender, long id, String text) {
        return ChatMessage.buildFromMessageContent(type, session, content(sender, id, text));
    }

    /**
     * NO_WRAP keeps the encoded bytes on one line, so the string can be placed directly inside the
     * JSON array handed to setBlackListData.
     */
    private static String base64(MessageNano message) {
        return Base64.encodeToString(MessageNano.toByteArray(message), Base64.NO_WRAP);
    }

    /**
     * ListView.getCount includes header views, so subtracting them leaves only message rows.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount();
    }

    /**
     * Runs everything queued on the main looper; clicks, received messages and blacklist updates
     * only reach the views after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves the id from the resource name through Utility.getId. The cast is unchecked, so a
     * wrong target type only fails with ClassCastException where the result is assigned.
     */
    private static <T extends View> T view(Dialog dialog, String name) {
        return (T) dialog.findViewById(Utility.getId(dialog.getContext(), name));
    }

    /**
     * Looks up a view inside an arbitrary root, such as a ViewPager page or a list row, rather
     * than a whole dialog.
     */
    private static <T extends View> T view(View root, String name) {
        return (T) Utility.getViewByName(root, name);
    }

    /**
     * Each recorded entry is a String[] of target name, method name and JSON payload. Only the
     * payloads whose method matches are parsed, in the order they were sent. The list is locked
     * while iterating so that an add from another thread holding the same lock cannot interleave
     * with the scan.
     */
    private static List<JSONObject> engine(String method) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        synchronized (UnityPlayer.sentMessages) {
            for (String[] sent : UnityPlayer.sentMessages) {
                if (sent[1].equals(method)) {
                    found.add(new JSONObject(sent[2]));
                }
            }
        }
        return found;
    }

    /**
     * Idling after show lets the dialog finish its posted setup, such as building the pager pages,
     * before tests read views.
     */
    private ChatDialogMain openMain() {
        ChatDialogMain dialog = new ChatDialogMain(activity);
        dialog.show();
        idle();
        return dialog;
    }

    /**
     * Selects the tab whose radio button has the given resource name, then idles so the page
     * switch and input-bar changes are applied.
     */
    private void check(Dialog dialog, String tab) {
        ((RadioGroup) view(dialog, "rg_tab")).check(Utility.getId(activity, tab));
        idle();
    }

    /**
     * With no cross-server match the cross-kingdom tab stays hidden. The pager then has three
     * pages: kingdom at 0, alliance at 1 and chat list at 2.
     */
    @Test
    public void mainWindowTabsSwitchPagesAndInputBar() {
        ChatDialogMain dialog = openMain();
        ViewPager pager = view(dialog, "lv_content");
        View input = view(dialog, "cv_input");
        assertEquals(View.GONE, view(dialog, "bt_tab_cross_kingdom").getVisibility());
        assertEquals("world", ((TextView) view(dialog, "bt_tab_kingdom")).getText().toString());
        assertEquals(3, pager.getAdapter().getCount());

        // The setUp user has GuildId 0, so the alliance page shows the join tip and hides both the
        // input bar and the speaker toggle.
        check(dialog, "bt_tab_alliance");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, input.getVisibility());
        assertEquals(View.GONE, view(dialog, "bt_input_speaker").getVisibility());
        assertEquals("join_alliance_tips", ((TextView) view(pager, "tv_guild_join")).getText().toString());

        check(dialog, "bt_tab_chatlist");
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, input.getVisibility());

        // Returning to the kingdom page must restore the input bar and the speaker toggle that the
        // other pages hid.
        check(dialog, "bt_tab_kingdom");
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "bt_input_speaker").getVisibility());
    }

    /**
     * The third argument of setChannelType turns the speaker on, so the first send carries
     * use_speaker true together with session 7.
     */
    @Test
    public void sendTypesTextToEngineAndBlankSendsNothing() throws Exception {
        ChatDialogMain dialog = openMain();
        dialog.setChannelType(0, 7, true);
        EditText input = view(dialog, "et_input");
        input.setText("hello");
        view(dialog, "bt_input_send").performClick();
        idle();
        List<JSONObject> sent = engine("SendTextChatMessage");
        assertEquals(1, sent.size());
        assertEquals("hello", sent.get(0).getString("text"));
        assertEquals(7, sent.get(0).getInt("session_id"));
        assertTrue(sent.get(0).getBoolean("use_speaker"));
        // A successful send clears the input field.
        assertEquals("", input.getText().toString());

        // Whitespace-only text is neither sent nor cleared: the engine count stays at 1 and the
        // three spaces remain in the field.
        input.setText("   ");
        view(dialog, "bt_input_send").performClick();
        idle();
        assertEquals(1, engine("SendTextChatMessage").size());
        assertEquals("   ", input.getText().toString());

        // Clicking the speaker toggle turns it off, so the second send, at index 1, reports
        // use_speaker false.
        view(dialog, "bt_input_speaker").performClick();
        input.setText("bye");
        view(dialog, "bt_input_send").performClick();
        idle();
        assertFalse(engine("SendTextChatMessage").get(1).getBoolean("use_speaker"));
    }

    /**
     * Opening the emoji menu after the more menu must hide the more menu, so at most one of them
     * is visible.
     */
    @Test
    public void emojiPickGoesToCursorAndBackClosesMenuFirst() {
        ChatDialogMain dialog = openMain();
        View emoji = view(dialog, "cv_emoji_menu");
        View more = view(dialog, "cv_more_menu");
        view(dialog, "bt_input_more").performClick();
        view(dialog, "bt_input_emoji").performClick();
        assertEquals(View.VISIBLE, emoji.getVisibility());
        assertEquals(View.GONE, more.getVisibility());

        EditText input = view(dialog, "et_input");
        input.setText("ab");
        // With the cursor at 1, between "a" and "b", picking emoji item 0 inserts it at the cursor
        // rather than appending it.
        input.setSelection(1);
        EmojiInputMenu menu = (EmojiInputMenu) emoji;
        menu.performItemClick(null, 0, 0);
        assertEquals("a\uD83D\uDE00b", input.getText().toString());

        // The first back press only closes the open menu; the second one dismisses the dialog.
        dialog.onBackPressed();
        assertEquals(View.GONE, emoji.getVisibility());
        assertTrue(dialog.isShowing());
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    /**
     * Bob's message comes first and the user's own message second, both in kingdom session 7, so
     * the two rows get different long-press menus.
     */
    @Test
    public void longPressMenuAndReportSendsChosenType() throws Exception {
        ChatMessageManager.getInstance().addChatMessage(message(0, 7, user(2, "bob", 0), 42, "hi"));
        ChatMessageManager.getInstance().addChatMessage(message(0, 7, UnityChatPlugin.myself, 43, "mine"));
        ChatDialogMain dialog = openMain();
        ListView list = dialog.getCurrentChatMessageListView();
        assertEquals(2, list.getCount() - list.getHeaderViewsCount());

        List<String> theirs = longPress(list, 0);
        assertEquals(Arrays.asList("chat_copy", "chat_report", "chat_block"), theirs);
        assertEquals(Arrays.asList("chat_copy", "delete"), longPress(list, 1));

        longPress(list, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 in bob's menu is "chat_report", so this opens the report dialog.
        menu.getListView().performItemClick(null, 1, 1);
        idle();
        Dialog reportDialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) view(reportDialog, "rg_report_type")).check(Utility.getId(activity, "rb_report_type_3"));
        view(reportDialog, "bt_report_dialog_ok").performClick();
        JSONObject sent = engine("ReportMessage").get(0);
        assertEquals(42, sent.getLong("message_id"));
        assertEquals(3, sent.getInt("type"));
    }

    /**
     * Headers are children of the ListView too, so the row is found by offsetting the index by the
     * header count. This only works for rows that have been laid out as children. The menu titles
     * are read from the adapter of the newest dialog, whose items are MenuItems.
     */
    private List<String> longPress(ListView list, int index) {
        View row = list.getChildAt(list.getHeaderViewsCount() + index);
        row.performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * The fake recording source fills every read with the byte 9 and adds the read size to
     * recorded, which holdToTalk uses to wait until audio has actually been captured.
     */
    @Test
    public void holdToTalkSendsRecordingAndReleaseOutsideDropsIt() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (byte) 9);
                recorded.addAndGet(size);
                return size;
            }
        });
        View talk = view(openMain(), "bt_input_voice");
        // A release at x=1 lands on the button, so the recording is stored as a voice message in
        // kingdom session 7 with a file name ending in ".wb+".
        holdToTalk(talk, 1);
        List<ChatMessage> list = ChatMessageManager.getInstance().getChatMessageList(0, 7);
        assertEquals(1, list.size());
        assertTrue(((ChatMessageVoice) list.get(0)).getAmrWbFile().endsWith(".wb+"));

        // A release at x=-50 lies outside the button, so the recording is dropped and the list
        // still holds one message.
        holdToTalk(talk, -50);
        assertEquals(1, ChatMessageManager.getInstance().getChatMessageList(0, 7).size());
        ShadowAudioRecord.clearSource();
    }

    /**
     * Written by the recording thread through the fake source and read by the test thread, so it
     * needs atomic access. It is never reset; holdToTalk works from differences against a starting
     * value.
     */
    private final AtomicInteger recorded = new AtomicInteger();

    /**
     * Presses the button, then waits until at least 16000 more bytes have been read or 1000 polls
     * of 10 ms have passed, about ten seconds. It then releases at releaseX with y=1 and idles so
     * the send or discard completes.
     */
    private void holdToTalk(View talk, float releaseX) throws InterruptedException {
        int start = recorded.get();
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 1000 && recorded.get() < start + 16000; i++) {
            Thread.sleep(10);
        }
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, releaseX, 1, 0));
        idle();
    }

    /** The device's picture list: one row naming the file in MediaStore's DATA column. */
    public static class Pictures extends ContentProvider {
        /**
         * Set by the test before the provider is registered. Every query returns this one path
         * whatever the uri or selection.
         */
        static String file;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // MatrixCursor requires a value for every requested column, so this works only when
            // the caller asks for exactly one column; more columns make addRow throw
            // IllegalArgumentException.
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[] {file});
            return cursor;
        }
        /**
         * The remaining operations are no-ops, because the picker only reads.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void pickedPictureIsSentAsPhotoAndTapShowsItFullScreen() throws Exception {
        // A 30 by 20 PNG is written so that the width and height recorded on the photo message can
        // be checked against known numbers.
        File picture = File.createTempFile("pick", ".png");
        picture.deleteOnExit();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", picture);
        Pictures.file = picture.getPath();
        // Registering under the "media" authority routes the picker's MediaStore queries to
        // Pictures. The storage permission is granted so the picker does not stop at a permission
        // request.
        Robolectric.setupContentProvider(Pictures.class, "media");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatDialogMain dialog = openMain();
        dialog.startChoosePhoto();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((GridView) view(picker, "gv_pick_image")).performItemClick(null, 0, 0);
        idle();
        assertFalse(picker.isShowing());
        ChatMessagePhoto photo = (ChatMessagePhoto) ChatMessageManager.getInstance().getChatMessageList(0, 7).get(0);
        assertEquals(Pictures.file, photo.getPhotoFile());
        assertEquals(30, photo.getWidth());
        assertEquals(20, photo.getHeight());

        ListView list = dialog.getCurrentChatMessageListView();
        view(list.getChildAt(list.getHeaderViewsCount()), "iv_chat_photo").performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        ImageView shown = view(viewer, "iv_view_photo");
        // The full-screen image loads off the main thread, so this polls up to 500 times at 10 ms,
        // idling each time, until a drawable is set. The intrinsic width of 30 then confirms the
        // picked file was loaded.
        for (int i = 0; i < 500 && shown.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(30, shown.getDrawable().getIntrinsicWidth());
        ((View) shown.getParent()).performClick();
        assertFalse(viewer.isShowing());
    }

    @Test
    public void friendWindowTitleHasGuildPrefix() {
        FriendsManager.getInstance().addFriendUserData(user(5, "bob", 3));
        // Opens a type 2 chat with user 5. The title takes the guild prefix from bob's non-zero
        // guild, and the friend window has neither tabs nor a speaker toggle.
        ChatDialogFriend dialog = new ChatDialogFriend(activity, 2, 5);
        assertEquals("[ABC]bob", ((TextView) view(dialog, "tv_title")).getText().toString());
        assertEquals(View.GONE, view(dialog, "rg_tab").getVisibility());
        assertEquals(View.GONE, view(dialog, "bt_input_speaker").getVisibility());
    }

    @Test
    public void chatListShowsUnreadFriendSessionAndOpensIt() {
        Common.user_summary friend = user(5, "bob", 0);
        FriendsManager.getInstance().addFriendUserData(friend);
        // A type 2 message in session 5 from friend bob becomes a chat-list row showing his name,
        // the last text and the unread marker.
        ChatMessageManager.getInstance().addChatMessage(message(2, 5, friend, 9, "hey"));
        ChatDialogMain dialog = openMain();
        check(dialog, "bt_tab_chatlist");
        ListView list = view(dialog, "lv_chatlist");
        View row = list.getChildAt(0);
        assertEquals("bob", ((TextView) view(row, "tv_chat_list_name")).getText().toString());
        assertEquals("hey", ((TextView) view(row, "tv_chat_list_message")).getText().toString());
        assertEquals(View.VISIBLE, view(row, "iv_chat_list_unread").getVisibility());

        row.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChatDialogFriend);
        assertEquals("bob", ((TextView) view(ShadowDialog.getLatestDialog(), "tv_title")).getText().toString());
    }

    @Test
    public void chatListRowShowsOnlyTheFriendItIsBoundToAndOpensAfterDeleteIsCancelled() {
        Common.user_summary bob = user(5, "bob", 0);
        Common.user_summary cid = user(6, "cid", 0);
        cid.AvatarUrl = "x/roleavatar/6.png";
        cid.AvatarFrame = 3;
        FriendsManager.getInstance().addFriendUserData(bob);
        FriendsManager.getInstance().addFriendUserData(cid);
        ChatMessageManager.getInstance().addChatMessage(message(2, 5, bob, 9, "hey"));
        ChatMessageManager.getInstance().addChatMessage(message(2, 6, cid, 10, "yo"));
        ChatMessageManager.getInstance().addChatMessage(message(2, 8, user(8, "eve", 0), 11, "hi"));
        // The adapter's order is not assumed. The at array maps each session id (5, 6 or 8, hence
        // size 9) to its position, read from SessionKey.sessionId.
        ChatListAdapter adapter = new ChatListAdapter();
        int[] at = new int[9];
        for (int i = 0; i < adapter.getCount(); i++) {
            at[((ChatMessageManager.SessionKey) adapter.getItem(i)).sessionId] = i;
        }
        FrameLayout parent = new FrameLayout(activity);
        // The same row view is recycled for each binding. This checks that every field is reset
        // per friend: bob has no avatar URL, so the graph is invisible; cid has one and frame 3,
        // so it shows; eve is no friend, so the name is empty while her text still shows and the
        // graph is hidden again.
        View row = adapter.getView(at[5], null, parent);
        View graph = view(row, "iv_chat_list_avatar_graph");
        assertEquals(View.INVISIBLE, graph.getVisibility());
        adapter.getView(at[6], row, parent);
        assertEquals(View.VISIBLE, graph.getVisibility());
        adapter.getView(at[8], row, parent); // eve is no friend
        assertEquals("", ((TextView) view(row, "tv_chat_list_name")).getText().toString());
        assertEquals("hi", ((TextView) view(row, "tv_chat_list_message")).getText().toString());
        assertEquals(View.INVISIBLE, graph.getVisibility());

        // After rebinding the row to bob, cancelling the long-press dialog must leave the row
        // clickable, so a plain click still opens his chat window.
        adapter.getView(at[5], row, parent);
        row.performLongClick();
        ShadowDialog.getLatestDialog().cancel();
        idle();
        row.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ChatDialogFriend);
    }

    @Test
    public void windowsOpenedAgainShowNewMessagesDeleteBlockAndReportToTheLatestCallback() throws Exception {
        Common.user_summary bob = user(2, "bob", 0);
        // Reopening with channel -1 keeps the last type, 2. The close callback must then go to the
        // latest window name, "ChatWindowB", not to the first one.
        UnityChatPlugin.showChatView(2, 0, false, false, "ChatWindow");
        idle();
        UnityChatPlugin.chatDialog.onBackPressed();
        UnityChatPlugin.showChatView(-1, 0, false, false, "ChatWindowB");
        idle();
        assertEquals(2, UnityChatPlugin.chatDialog.getChannelType());
        ListView list = UnityChatPlugin.chatDialog.getCurrentChatMessageListView();
        // Messages received after the reopen must reach the reopened window's list. Deleting the
        // user's own row sends DeleteMessage for 43 and removes the row.
        UnityChatPlugin.receiveChatMessage(0, 7, MessageNano.toByteArray(content(bob, 42, "hi")));
        UnityChatPlugin.receiveChatMessage(0, 7, MessageNano.toByteArray(content(UnityChatPlugin.myself, 43, "mine")));
        idle();
        assertEquals(2, rows(list));
        assertEquals(Arrays.asList("chat_copy", "delete"), longPress(list, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(43, engine("DeleteMessage").get(0).getLong("message_id"));
        assertEquals(1, rows(list));
        // Blacklisting bob through his base64-encoded summary removes his remaining row from the
        // open list.
        UnityChatPlugin.setBlackListData("[\"" + base64(bob) + "\"]");
        idle();
        assertEquals(0, rows(list));
        UnityChatPlugin.chatDialog.onBackPressed();
        idle();
        // Index 0 of a sent entry is the target name and index 1 is the method name.
        String[] closed = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertEquals(Arrays.asList("ChatWindowB", "OnNativeWindowClosed"), Arrays.asList(closed[0], closed[1]));

        Common.user_summary cid = user(5, "cid", 0);
        // The friend window is closed and reopened the same way. New messages and blacklist
        // changes must reach the second instance's list.
        UnityChatPlugin.showFriendChatView(MessageNano.toByteArray(cid), "Friend");
        idle();
        UnityChatPlugin.chatFriendDialog.onBackPressed();
        UnityChatPlugin.showFriendChatView(MessageNano.toByteArray(cid), "Friend");
        idle();
        list = UnityChatPlugin.chatFriendDialog.getCurrentChatMessageListView();
        UnityChatPlugin.receiveChatMessage(2, 5, MessageNano.toByteArray(content(cid, 50, "yo")));
        idle();
        assertEquals(1, rows(list));
        UnityChatPlugin.setBlackListData("[\"" + base64(cid) + "\"]");
        idle();
        assertEquals(0, rows(list));
    }

    @Test
    public void aCrossServerMatchArrivingWhileOpenKeepsEachPageItsOwnList() throws Exception {
        Common.user_summary me = user(1, "me", 9);
        // Myself is in guild 9 with no match when the window opens on kingdom session 7 holding
        // bob's message.
        UnityChatPlugin.setMyself(MessageNano.toByteArray(me));
        ChatMessageManager.getInstance().addChatMessage(message(0, 7, user(2, "bob", 0), 42, "hi"));
        UnityChatPlugin.showChatView(0, 7, false, false, "ChatWindow");
        idle();
        ChatDialogMain dialog = UnityChatPlugin.chatDialog;
        // When the match id arrives while the window is open, the kingdom list, now at page 1,
        // must still hold only bob's message.
        me.CrossServerMatchId = 3;
        UnityChatPlugin.setMyself(MessageNano.toByteArray(me));
        idle();
        ViewPager pager = view(dialog, "lv_content");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, rows(dialog.getCurrentChatMessageListView()));
        check(dialog, "bt_tab_alliance");
        View talk = view(dialog, "bt_input_voice");
        // A press that ends in ACTION_CANCEL must not send anything, so the alliance list stays
        // empty.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        assertEquals(0, rows(dialog.getCurrentChatMessageListView()));

        check(dialog, "bt_tab_cross_kingdom");
        // A type 4 message in session 0 must appear only on the cross-kingdom page that was just
        // selected.
        UnityChatPlugin.receiveChatMessage(4, 0, MessageNano.toByteArray(content(user(3, "eve", 0), 44, "x")));
        idle();
        assertEquals(1, rows(dialog.getCurrentChatMessageListView()));

        // closing clears every page's listeners, the cross-server page's too
        dialog.dismiss();
        assertEquals(0, size(FriendsManager.getInstance(), "blackListenerList"));
        assertEquals(0, size(ChatMessageManager.getInstance(), "listeners"));
    }

    /**
     * Reads a private collection field by name. The field must be a Map or a List; any other type
     * throws ClassCastException.
     */
    private static int size(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(owner);
        return value instanceof Map ? ((Map<?, ?>) value).size() : ((List<?>) value).size();
    }

    @Test
    public void speakerFlagIsSentOnlyWhereTheToggleShows() throws Exception {
        // Myself is in guild 9 here, so the alliance tab has an input bar. Text sent there goes to
        // session 9 with use_speaker false, even though the window was opened with the speaker
        // flag true.
        UnityChatPlugin.myself = user(1, "me", 9);
        UnityChatPlugin.showChatView(0, 7, true, false, "ChatWindow");
        idle();
        check(UnityChatPlugin.chatDialog, "bt_tab_alliance");
        ((EditText) view(UnityChatPlugin.chatDialog, "et_input")).setText("to guild");
        view(UnityChatPlugin.chatDialog, "bt_input_send").performClick();
        idle();
        JSONObject sent = engine("SendTextChatMessage").get(0);
        assertEquals(9, sent.getInt("session_id"));
        assertFalse(sent.getBoolean("use_speaker"));
    }
}
