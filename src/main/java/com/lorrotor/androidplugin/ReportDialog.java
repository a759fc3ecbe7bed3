/*
 * Shows a full-width, untitled dialog for reporting one chat message. The layout and its views are
 * looked up by resource name through Utility, and every label comes from
 * UnityChatPlugin.getLanguage. The confirm button turns the checked radio button into a report
 * type from 0 to 4, sends it with the stored message id through UnityChatPlugin.reportMessage, and
 * closes the dialog. Cancel only closes it.
 */
package com.lorrotor.androidplugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class ReportDialog extends Dialog {

	/**
	 * Kept from the constructor so the confirm listener can send it later through
	 * ReportDialog.this.
	 */
	private long messageId;
	public ReportDialog(final Context context, long messageId)  {
		super(context);
		this.messageId = messageId;
		Window window =  getWindow();
		window.setGravity(Gravity.CENTER);
		// A window feature has to be requested before setContentView below, or Android throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable( new ColorDrawable(Color.BLACK));
		// Dimming is switched on, but with an amount of 0, so whatever lies behind the dialog
		// keeps its full brightness.
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes(); 
		params.dimAmount=0.0f; 
		params.alpha = 1.0f; 
		params.format = PixelFormat.RGBA_8888;
		window.setAttributes(params);
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		View view = Utility.inflateView(context, "report_dialog");
		setContentView(view);		
		final RadioGroup rg = (RadioGroup) Utility.getViewByName(view, "rg_report_type");
		final Button bt_ok = (Button) Utility.getViewByName(view, "bt_report_dialog_ok");
		Button bt_cancel = (Button) Utility.getViewByName(view, "bt_report_dialog_cancel");
		RadioButton rb_0 = (RadioButton) Utility.getViewByName(view, "rb_report_type_0");
		RadioButton rb_1 = (RadioButton) Utility.getViewByName(view, "rb_report_type_1");
		RadioButton rb_2 = (RadioButton) Utility.getViewByName(view, "rb_report_type_2");
		RadioButton rb_3 = (RadioButton) Utility.getViewByName(view, "rb_report_type_3");
		RadioButton rb_4 = (RadioButton) Utility.getViewByName(view, "rb_report_type_4");
		// Labels are offset by one: the button with id suffix 0 shows report_type_1, and the one
		// with suffix 4 shows report_type_5.
		rb_0.setText(UnityChatPlugin.getLanguage("report_type_1"));
		rb_1.setText(UnityChatPlugin.getLanguage("report_type_2"));
		rb_2.setText(UnityChatPlugin.getLanguage("report_type_3"));
		rb_3.setText(UnityChatPlugin.getLanguage("report_type_4"));
		rb_4.setText(UnityChatPlugin.getLanguage("report_type_5"));
		bt_ok.setText(UnityChatPlugin.getLanguage("chat_report"));
		bt_cancel.setText(UnityChatPlugin.getLanguage("cancel"));
		bt_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays 0 when the first button is checked and also when no id matches, for
				// example when none is checked (-1). Checking rb_report_type_3 gives 3, although
				// that button's label came from report_type_4.
				int type = 0;
				int rid = rg.getCheckedRadioButtonId();
				if(rid != Utility.getId(v.getContext(), "rb_report_type_0")) {					
					if(rid == Utility.getId(v.getContext(), "rb_report_type_1")) {
						type = 1;
					} else if(rid == Utility.getId(v.getContext(), "rb_report_type_2")) {
						type = 2;
					} else if(rid == Utility.getId(v.getContext(), "rb_report_type_3")) {
						type = 3;
					} else if(rid == Utility.getId(v.getContext(), "rb_report_type_4")) {
						type = 4;
					}
				}
				Toast.makeText(v.getContext(), UnityChatPlugin.getLanguage("report_success_tips"), Toast.LENGTH_LONG).show();
				UnityChatPlugin.reportMessage(ReportDialog.this.messageId,type);
				ReportDialog.this.dismiss();
			}
		});
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ReportDialog.this.dismiss();
			}
		});
	}
}
