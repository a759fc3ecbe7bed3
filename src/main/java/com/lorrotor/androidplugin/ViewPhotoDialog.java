/*
 * Builds a full-screen dialog from the named layout, finds the photo and progress views in it, and
 * starts the image load through the shared HttpTask from the constructor. The dialog is its own
 * download callback. When the bitmap arrives, the progress view is hidden and the photo is shown;
 * progress reports are ignored, so the progress view stays visible until then.
 * setFullScreenContent works on any Dialog passed to it.
 */
package com.lorrotor.androidplugin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lorrotor.androidplugin.network.HttpTask;

/**
 * Shows one photo, from a local path or a URL, over the whole screen. A tap closes it.
 */
public class ViewPhotoDialog extends Dialog implements HttpTask.DownloadImageCallback {
    private ImageView photoView;
    private View progressView;

    public ViewPhotoDialog(Context context, String pathOrUrl) {
        super(context);
        // The window must be set up before the views are looked up, because they come from the
        // layout that call inflates.
        View view = setFullScreenContent(this, "view_photo_dialog");
        photoView = (ImageView) Utility.getViewByName(view, "iv_view_photo");
        progressView = Utility.getViewByName(view, "pb_view_photo");
        // The listener sits on the root view, so a tap anywhere the child views don't take for
        // themselves dismisses the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Started last, so both views are already found when the callback runs.
        HttpTask.getInstance().downloadImage(pathOrUrl, this);
    }

    /**
     * Gives the dialog a full-screen black window without a title that shows the named layout,
     * and returns the layout's view. PickImageDialog's window is set up the same way.
     */
    static View setFullScreenContent(Dialog dialog, String layoutName) {
        Window win = dialog.getWindow();
        win.setGravity(Gravity.TOP | Gravity.LEFT);
        // requestFeature has to come before setContentView, because Android refuses it once
        // content has been added.
        win.requestFeature(Window.FEATURE_NO_TITLE);
        win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        win.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        View view = Utility.inflateView(dialog.getContext(), layoutName);
        dialog.setContentView(view);
        // Set after the content so that the window fills the screen instead of wrapping the
        // layout.
        win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }

    /**
     * Progress values are not shown; the progress view just stays visible until the image arrives.
     */
    @Override
    public void onImageDownloadProgress(String url, float current) {
    }

    @Override
    public void onImageDownloaded(String url, Bitmap bitmap) {
        // Called only for this dialog's picture, and only once it has loaded.
        progressView.setVisibility(View.GONE);
        photoView.setImageBitmap(bitmap);
    }
}
