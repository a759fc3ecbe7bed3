package com.lorrotor.androidplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
    private static final int EMOJI_COUNT = 80;

    private String[] emojis = new String[EMOJI_COUNT];
    private EmojiInputActionListener listener;

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return emojis.length;
        }

        @Override
        public Object getItem(int position) {
            return emojis[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = new TextView(parent.getContext());
                textView.setGravity(Gravity.CENTER);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                textView.setTextColor(0xFFFFFFFF);
            }
            textView.setText(emojis[position]);
            return textView;
        }
    };

    public EmojiInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < EMOJI_COUNT; i++) {
            emojis[i] = new String(Character.toChars(FIRST_EMOJI + i));
        }
        setNumColumns(10);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiSelected(emojis[position]);
                }
            }
        });
    }

    public void setEmojiInputActionListener(EmojiInputActionListener listener) {
        this.listener = listener;
    }
}
