/*
 * RelativeLayout that takes the width it is given and measures itself and its children as a square
 * of that size.
 */
package com.lorrotor.androidplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	public SquareLayout(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public SquareLayout(Context context) {
	    super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // With 0 as the default, an UNSPECIFIED width spec yields 0, and any other spec yields its
	    // size. So a 300px width spec gives a 300x300 layout whatever the height spec says.
	    final int defaultWidth = getDefaultSize(0, widthMeasureSpec);
	    final int defaultHeight = getDefaultSize(0, heightMeasureSpec);
	    setMeasuredDimension(defaultWidth, defaultHeight);
		
	    final int w = getMeasuredWidth();
	    
	    // Use the width for both dimensions to keep the layout square
	    int measuredDimension = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
	    super.onMeasure(measuredDimension, measuredDimension);
	}
}
