/*
 * Draws a radio button with an optional red-dot unread badge near its top. The badge drawable and
 * dp offsets are resolved at construction. onLayout positions the dot relative to the horizontal
 * centre, and onDraw paints it only while showUnread is set.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RadioButton;

public class RadioButtonWithUnread extends RadioButton {
	private Drawable redDot;
	private int marginTop;
	private int offsetMidToRight;
	private boolean showUnread = false;

	public RadioButtonWithUnread(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		redDot = context.getResources().getDrawable(Utility.getDrawableId(context, "ico_noti"));
		// Converts 5 dp and 20 dp to pixels; at density 2 these become 10 and 40 px.
		marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
		offsetMidToRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		int width = getWidth();
		int dotWidth = redDot.getIntrinsicWidth();
		int dotHeight = redDot.getIntrinsicHeight();
		
		// Example: width 200, offset 40, margin 10 and a 16x16 dot give bounds (140, 10, 156, 26),
		// with the left edge 20 dp right of centre.
		redDot.setBounds(width/2 + offsetMidToRight, marginTop, width/2 + offsetMidToRight + dotWidth, marginTop + dotHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(showUnread) {
			redDot.draw(canvas);
		}
	}
	
	public synchronized void setShowUnread(boolean showUnread) {
		this.showUnread = showUnread;
		// invalidate requests a redraw, so the change appears without a layout pass.
		invalidate();
	}
}
