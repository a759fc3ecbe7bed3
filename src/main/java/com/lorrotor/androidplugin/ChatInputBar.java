/*
 * Builds the chat input bar from an inflated layout and routes what the user does in it to a
 * ChatInputActionListener. The constructor wires the touch and click handlers, but emojiMenu,
 * moreMenu and actionListener stay null until bindWithChatView runs, so that call must come before
 * the bar can be used. The emoji panel, the more-options panel and the soft keyboard are kept
 * mutually exclusive: opening a panel hides the keyboard and the other panel, and the keyboard
 * appearing hides both panels. Voice messages go through a VoiceRecorder created on demand, whose
 * callbacks update the button label and hand finished recordings to the listener.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

/**
 * The input bar under a chat window: text field, send, emoji and more-options toggles, speaker
 * toggle and a hold-to-talk button. Its children come from the "chat_input_bar" layout.
 */
public class ChatInputBar extends LinearLayout implements EmojiInputMenu.EmojiInputActionListener,
        KeyboardNotifyLayout.KeyboardShowingListener, VoiceRecorder.VoiceRecorderListener {

    /**
     * What the input bar asks of its chat window.
     */
    public interface ChatInputActionListener {
        void sendText(String text, boolean useSpeaker);

        void sendVoice(String amrFileName, String wavFileName, float duration);

        void beginVoiceRecord();

        void showLastChatMessage();

        void startChoosePhoto();

        void startChooseMail();

        void startChooseCoord();

        void startChooseEquip();

        int getChannelType();
    }

    private EditText inputText;
    private ToggleButton speakerButton;
    private Button voiceButton;
    /**
     * Keeps the label from the layout, so the button can get it back after showing a recording's
     * seconds.
     */
    private CharSequence voiceButtonText;

    private EmojiInputMenu emojiMenu;
    private MoreOptionMenu moreMenu;
    private ChatInputActionListener actionListener;
    /**
     * Created on the first press of the voice button and reused after that.
     */
    private VoiceRecorder voiceRecorder;

    public ChatInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Inflated with this bar as parent and attached to it, so the layout's views can be looked
        // up by name on the next lines.
        LayoutInflater.from(context).inflate(Utility.getLayoutId(context, "chat_input_bar"), this, true);

        inputText = (EditText) Utility.getViewByName(this, "et_input");
        speakerButton = (ToggleButton) Utility.getViewByName(this, "bt_input_speaker");
        voiceButton = (Button) Utility.getViewByName(this, "bt_input_voice");
        voiceButtonText = voiceButton.getText();

        Utility.getViewByName(this, "bt_input_send").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInputText();
            }
        });
        // Tapping the text field brings the keyboard, which replaces an open menu.
        inputText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hideMenus();
                }
                // Returning false lets the EditText handle the touch itself, so the cursor and
                // keyboard behave as usual.
                return false;
            }
        });
        Utility.getViewByName(this, "bt_input_emoji").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu(emojiMenu, moreMenu);
            }
        });
        Utility.getViewByName(this, "bt_input_more").setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu(moreMenu, emojiMenu);
            }
        });
        voiceButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onVoiceButtonTouch(v, event);
            }
        });
    }

    public void bindWithChatView(KeyboardNotifyLayout keyboardLayout, EmojiInputMenu emojiMenu,
                                 MoreOptionMenu moreMenu, ChatInputActionListener listener) {
        this.emojiMenu = emojiMenu;
        this.moreMenu = moreMenu;
        this.actionListener = listener;
        // Makes this bar receive keyboard changes through onKeyboardChanged.
        keyboardLayout.setListener(this);
    }

    public void setUseSpeaker(boolean useSpeaker) {
        speakerButton.setChecked(useSpeaker);
    }

    public void setShowSpeakerButton(boolean show) {
        speakerButton.setVisibility(show ? VISIBLE : GONE);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token picks the window whose keyboard is hidden; flag 0 adds no
        // condition.
        imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
    }

    public void hideMenuAndKeyboard() {
        hideMenus();
        hideSoftKeyboard();
    }

    private void hideMenus() {
        emojiMenu.setVisibility(GONE);
        moreMenu.setVisibility(GONE);
    }

    /**
     * Opens the menu (closing the other one and the keyboard), or closes it when it is open.
     */
    private void toggleMenu(View menu, View other) {
        if (menu.getVisibility() == VISIBLE) {
            menu.setVisibility(GONE);
        } else {
            hideSoftKeyboard();
            other.setVisibility(GONE);
            menu.setVisibility(VISIBLE);
            // The listener is told to show the last chat message only when a panel opens, not when
            // one closes.
            actionListener.showLastChatMessage();
        }
    }

    /**
     * Sends the typed text with the speaker toggle's state (off where the toggle is hidden). A
     * blank text sends nothing and stays in the field.
     */
    private void sendInputText() {
        String text = inputText.getText().toString();
        if (text.trim().length() == 0) {
            return;
        }
        actionListener.sendText(text, speakerButton.getVisibility() == VISIBLE && speakerButton.isChecked());
        // The field is cleared only after the listener has taken the text.
        inputText.setText("");
        actionListener.showLastChatMessage();
    }

    /**
     * Press starts a recording, release sends it, and a release outside the button or a cancel
     * drops it.
     */
    private boolean onVoiceButtonTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (voiceRecorder == null) {
                    // The recorder calls back into this bar as its VoiceRecorderListener.
                    voiceRecorder = new VoiceRecorder(getContext(), this);
                }
                hideMenus();
                // The listener is told of the recording before the recorder starts.
                actionListener.beginVoiceRecord();
                voiceRecorder.beginVoiceRecord();
                // Set by hand, because returning true consumes the touch and the button's own
                // press handling does not run.
                voiceButton.setPressed(true);
                return true;
            case MotionEvent.ACTION_UP:
                if (voiceRecorder != null && voiceRecorder.isVoiceRecording()) {
                    float x = event.getX();
                    float y = event.getY();
                    // The release point is in the button's own coordinates, and edges count as
                    // inside. On a 200x80 button, release at (150, 40) sends, while (150, -10)
                    // after sliding up cancels.
                    if (x >= 0 && y >= 0 && x <= v.getWidth() && y <= v.getHeight()) {
                        voiceRecorder.endAndSendVoiceRecord();
                    } else {
                        voiceRecorder.cancelVoiceRecord();
                    }
                }
                // Runs even when nothing was recording, so the pressed state and label always
                // return to normal.
                resetVoiceButton();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (voiceRecorder != null && voiceRecorder.isVoiceRecording()) {
                    voiceRecorder.cancelVoiceRecord();
                }
                resetVoiceButton();
                return true;
        }
        // Moves and other actions are consumed as well and do nothing.
        return true;
    }

    private void resetVoiceButton() {
        voiceButton.setPressed(false);
        voiceButton.setText(voiceButtonText);
    }

    @Override
    public void onRecordAutoEnd() {
        // At the 60 s limit the recording is sent as if the button had been released.
        if (voiceRecorder.isVoiceRecording()) {
            voiceRecorder.endAndSendVoiceRecord();
        }
        // The label is restored whether or not a recording was still running.
        resetVoiceButton();
    }

    @Override
    public void onRecordTimeChanged(long secs) {
        if (voiceRecorder.isVoiceRecording()) {
            // Shows the elapsed seconds followed by a double quote, e.g. 12 becomes 12". Ticks
            // that arrive after recording has stopped are ignored, so they cannot overwrite the
            // restored label.
            voiceButton.setText(secs + "\"");
        }
    }

    /**
     * Level updates are ignored; the bar shows no level meter.
     */
    @Override
    public void onRecordingDBLevel(float rank) {
    }

    @Override
    public void onSendVoiceMessage(String amrFileName, String wavFileName, float duration) {
        // The recorder's file names and duration are passed on unchanged, and the chat is then
        // asked to show its last message.
        actionListener.sendVoice(amrFileName, wavFileName, duration);
        actionListener.showLastChatMessage();
    }

    /**
     * Puts the picked emoji in place of the selection, or at the cursor.
     */
    @Override
    public void onEmojiSelected(String emoji) {
        Editable text = inputText.getText();
        // A selection offset of -1 (no selection) is clamped to 0, so the emoji goes at the start.
        // Min and max handle a selection made backwards, e.g. start 7 and end 3 replace characters
        // 3 to 7.
        int start = Math.max(inputText.getSelectionStart(), 0);
        int end = Math.max(inputText.getSelectionEnd(), 0);
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    @Override
    public void onKeyboardChanged(boolean showing, int keyboardHeight) {
        // Only the keyboard appearing matters here; its height and its hiding are ignored.
        if (showing) {
            hideMenus();
            actionListener.showLastChatMessage();
        }
    }
}
