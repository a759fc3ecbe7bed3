/*
 * Infers soft-keyboard visibility from changes in this layout's measured height. On each change it
 * tracks the largest and smallest heights seen and reports to the listener whether the keyboard is
 * shown, with max minus min as the keyboard height. setListener must be called before the first
 * height change, because onMeasure calls the listener directly.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class KeyboardNotifyLayout extends LinearLayout {
	private KeyboardShowingListener listener;
	private int maxHeight = -1;
	private int minHeight = Integer.MAX_VALUE;
	/**
	 * A 45 px fallback used when the platform status bar dimension is not found; it serves as the
	 * threshold for a keyboard drop.
	 */
	private int statusBarHeight = 45;
	private boolean isKeyBoardShowing = false;
    private int lastHeight = 0;

	public KeyboardNotifyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		Log.d("tttt", "KeyboardNotifyLayout class");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		Log.d("tttt", "KeyboardHeightLayout height=" + height + " " + View.MeasureSpec.getMode(heightMeasureSpec));
		// On the first measure lastHeight is 0, so any height is reported as hidden.
		if (lastHeight != height) {
			this.maxHeight = (this.maxHeight < height ? height : this.maxHeight);
			this.minHeight = (this.minHeight > height ? height : this.minHeight);

			// Example: with statusBarHeight 60 and lastHeight 1800, a height of 1000 (below 1738)
			// counts as shown; 1750 does not. Any change that is not such a drop is reported as
			// hidden.
			boolean keyboardShown = (height < lastHeight - statusBarHeight - 2);
			if (keyboardShown) {
				Log.d("tttt", "KeyboardHeightLayout show");
				isKeyBoardShowing = true;
				// After heights of 1800 and then 1000, the reported keyboard height is 800.
				listener.onKeyboardChanged(true, maxHeight - minHeight);
			} else {
				Log.d("tttt", "KeyboardHeightLayout hide");
				isKeyBoardShowing = false;
				listener.onKeyboardChanged(false, maxHeight - minHeight);
			}
			
			lastHeight = height;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public interface KeyboardShowingListener {
		public void onKeyboardChanged(boolean showing, int keyboardHeight);
	}

	public void setListener(KeyboardShowingListener listener) {
		this.listener = listener;
	}
	
	public boolean isKeyBoardShowing() {
		return isKeyBoardShowing;
	}
}
