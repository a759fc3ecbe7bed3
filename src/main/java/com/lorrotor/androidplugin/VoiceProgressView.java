/*
 * Progress bar for voice playback that ignores touches. onTouchEvent always returns false, so
 * users cannot drag it and only code moves it.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VoiceProgressView extends SeekBar {
    public VoiceProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        return false;
    }
}
