/*
 * Shows a centred progress dialog of 160 by 120 density-independent pixels. Its style and layout
 * are looked up by name through Utility, and setMessage updates its text.
 */
package com.lorrotor.bill;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrotor.androidplugin.Utility;
import com.unity3d.player.UnityPlayer;

public class PaymentProgressDialog extends Dialog {

	private static int default_width = 160;
	private static int default_height = 120;
	private TextView _message;

	public PaymentProgressDialog(Context context) {
		super(context, Utility.getStyleId(context, "theme_payment_progress_dialog"));
		LayoutInflater infl = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated from Unity's current activity, not from the context that was
		// passed in.
		View dialogView = Utility.inflateView(UnityPlayer.currentActivity, "payment_progress_dialog");
		this.setContentView(dialogView);
		// setMessage relies on the layout containing a TextView named "message".
		_message = (TextView) Utility.getViewByName(dialogView, "message");

		// Make dialog size always 160x120
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		float scale = getDensity(context);
		// Sizes are scaled by screen density, so a density of 2.0 gives a window of 320 by 240
		// pixels.
		params.width = (int) (default_width * scale);
		params.height = (int) (default_height * scale);
		params.gravity = Gravity.CENTER;
		window.setAttributes(params);
	}

	private float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public void setMessage(String message) {
		_message.setText(message);
	}
}
