/*
 * Shows a message dialog with one button, built from the "one_button_dialog" layout. The
 * constructor configures the window before setContentView. showMessage fills in the texts, wires
 * the button to run the caller's listener and then dismiss, and shows the dialog.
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
import android.widget.TextView;

public class OneButtonDialog extends Dialog {
	private TextView tv;
	private Button bt ;
	
	public OneButtonDialog(Context context) {
		super(context);
        
        Window dlgwin = getWindow();
        dlgwin.setGravity(Gravity.CENTER);
        // requestFeature must come before setContentView, or the platform throws.
        dlgwin.requestFeature(Window.FEATURE_NO_TITLE); 				//去掉窗口标题   
        dlgwin.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        dlgwin.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 	//当窗口出现时，其他背景变暗  
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With dimAmount 0.0, FLAG_DIM_BEHIND has no visible effect on the content behind.
        lp.dimAmount = 0.0f;
        lp.alpha = 1.0f; 												//窗口透明度  
        lp.format = PixelFormat.RGBA_8888;
        dlgwin.setAttributes(lp);
        // The dialog spans the full width and is only as tall as its content.
        dlgwin.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        View view = Utility.inflateView(context, "one_button_dialog");

        setContentView(view);

        tv = (TextView) Utility.getViewByName(view, "tv_speaker_dialog");
        bt = (Button) Utility.getViewByName(view, "bt_speaker_dialog");
	}
	
	public void showMessage(String message,String button,final View.OnClickListener listener){
		tv.setText(message);
		bt.setText(button);
		
		// Each call replaces the previous click handler; a null listener just dismisses the
		// dialog.
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null)
					listener.onClick(v);
				OneButtonDialog.this.dismiss();
			}
		});
		OneButtonDialog.this.show();
	}
}
