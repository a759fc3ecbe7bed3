/*
 * Builds a ten-column grid of the 80 emoji in the Emoticons block and reports the tapped one to a
 * listener. The constructor fills the string array once. The adapter's getView draws each string
 * as large, centred white text in a TextView it builds itself, and it reuses recycled cells. The
 * click handler reads the item back from the adapter and passes it on, so
 * setEmojiInputActionListener must be called before the first tap.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * A grid of emoji characters; a tap hands the character to the listener.
 */
public class EmojiInputMenu extends GridView {

    public interface EmojiInputActionListener {
        void onEmojiSelected(String emoji);
    }

    /**
     * The Unicode "Emoticons" block, U+1F600 to U+1F64F.
     */
    private static final int FIRST_EMOJI = 0x1F600;
    /**
     * Eighty code points, 0x1F600 through 0x1F600 + 79 = 0x1F64F, fill eight rows of the
     * ten-column grid.
     */
    private static final int EMOJI_COUNT = 80;

    private EmojiInputActionListener listener;

    public EmojiInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        String[] emojis = new String[EMOJI_COUNT];
        for (int i = 0; i < EMOJI_COUNT; i++) {
            // Character.toChars gives a surrogate pair for these code points because all of them
            // lie above U+FFFF, so each item is a two-char string.
            emojis[i] = new String(Character.toChars(FIRST_EMOJI + i));
        }
        setNumColumns(10);
        // The resource id is 0 because the getView override builds its own views and never
        // inflates a layout.
        setAdapter(new ArrayAdapter<String>(context, 0, emojis) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView) convertView;
                if (textView == null) {
                    textView = new TextView(parent.getContext());
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                    textView.setTextColor(Color.WHITE);
                }
                textView.setText(getItem(position));
                return textView;
            }
        });
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onEmojiSelected((String) parent.getItemAtPosition(position));
            }
        });
    }

    public void setEmojiInputActionListener(EmojiInputActionListener listener) {
        this.listener = listener;
    }
}
