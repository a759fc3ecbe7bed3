/*
 * Stand-alone test activity: a red full-screen frame holds one button, and tapping it logs a line
 * and opens a ChatDialogMain on this activity's context.
 */
package com.lorrotor.androidplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

public class TestMain extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which installs the window content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout fl = new FrameLayout(this);
		fl.setBackgroundColor(Color.RED);
		// MATCH_PARENT in both directions makes the button cover the whole frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		Button button = new Button(this);
		button.setText("test");
		fl.addView(button,params);
		setContentView(fl);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Log.d("tttt","test 2 click");
		// v is the button, so its context is this activity.
		ChatDialogMain main = new ChatDialogMain(v.getContext());
		main.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
}
