/*
 * Shows the device's readable pictures, newest first, as a grid of thumbnails; a tap sends the
 * chosen file as a photo message to the conversation given at construction, then closes the
 * dialog. The constructor sets up the cancel button, fills imageFiles from MediaStore and only
 * then builds the grid's adapter over that list. getView shows a cached thumbnail or a grey
 * placeholder, and it starts at most one background decode per file through loadThumbnail, whose
 * result lands in thumbnails on the UI thread. The thumbnails map is touched only from getView and
 * onPostExecute, which both run on the UI thread.
 */
package com.lorrotor.androidplugin;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the player pick one of the pictures MediaStore lists on the device and sends it as a photo
 * message to the given conversation. No activity result can reach a dialog, so the picking
 * happens here rather than in the system picker.
 */
public class PickImageDialog extends Dialog {
    private static final String TAG = "PickImageDialog";

    private final int channelType;
    private final int sessionId;
    /**
     * Thumbnail cell height in pixels; it is also the smallest width and height loadThumbnail
     * keeps when it subsamples.
     */
    private final int thumbSize;
    private ArrayList<String> imageFiles = new ArrayList<String>();
    /**
     * Maps a file path to its decoded thumbnail. A key whose value is null means a decode is
     * running or gave nothing, so getView does not start another for that file.
     */
    private HashMap<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();

    public PickImageDialog(Context context, int channelType, int sessionId) {
        super(context);
        this.channelType = channelType;
        this.sessionId = sessionId;
        // 100 dp converted for this screen, e.g. 200 px at a density of 2.
        this.thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
        View view = ViewPhotoDialog.setFullScreenContent(this, "pick_image_dialog");

        Button cancel = (Button) Utility.getViewByName(view, "bt_pick_image_cancel");
        cancel.setText(UnityChatPlugin.getLanguage("cancel"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The list is filled before the adapter is built over it, so the grid has every entry from
        // its first layout.
        loadImageList(context);
        GridView grid = (GridView) Utility.getViewByName(view, "gv_pick_image");
        grid.setAdapter(new ArrayAdapter<String>(context, 0, imageFiles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(parent.getContext());
                    // Each cell spans its column's width and is thumbSize high, and the picture is
                    // cropped to fill it.
                    imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbSize));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                String file = getItem(position);
                // The tag records which file this possibly recycled view now shows; onPostExecute
                // compares against it before it sets a bitmap.
                imageView.setTag(file);
                Bitmap bitmap = thumbnails.get(file);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageDrawable(new ColorDrawable(Color.DKGRAY));
                    // A null entry marks a load already started (or a file that did not decode).
                    if (!thumbnails.containsKey(file)) {
                        thumbnails.put(file, null);
                        loadThumbnail(file, imageView);
                    }
                }
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Positions line up with imageFiles because the adapter was built over that list.
                sendImage(imageFiles.get(position));
            }
        });
    }

    /**
     * Newest pictures first; only entries whose file can be read are listed.
     */
    private void loadImageList(Context context) {
        Cursor cursor = null;
        try {
            // Only the DATA column, the file path, is requested, sorted by DATE_ADDED descending;
            // query may return null, which is checked below.
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String file = cursor.getString(0);
                    // Rows with no path, or whose file cannot be read, are skipped. Any failure
                    // keeps the paths gathered so far, and the cursor is closed in finally.
                    if (file != null && new File(file).canRead()) {
                        imageFiles.add(file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "image list failed", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void loadThumbnail(final String file, final ImageView imageView) {
        // The thread pool executor lets several thumbnails decode at once instead of queuing on
        // AsyncTask's serial default.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file, options);
                int sample = 1;
                // The sample doubles while both halved dimensions stay at least thumbSize. For a
                // 4000x3000 image and a thumbSize of 300, the sample goes 2, 4, 8 and stops before
                // 16 because 4000/16 = 250, so the image decodes at 500x375. If the bounds pass
                // fails, outWidth is negative and the sample stays 1.
                while (options.outWidth / (sample * 2) >= thumbSize && options.outHeight / (sample * 2) >= thumbSize) {
                    sample *= 2;
                }
                // Fresh options drop inJustDecodeBounds, so the second pass decodes pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                return BitmapFactory.decodeFile(file, options);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed decode leaves the null entry in place, so that file is not tried again
                // and keeps its placeholder.
                if (bitmap == null) {
                    return;
                }
                // The bitmap is cached even if the cell has moved on, so the next getView for this
                // file shows it at once.
                thumbnails.put(file, bitmap);
                // The cell may show another picture by now.
                if (file.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Width and height are read from the file; the photo message uploads and sends it.
     */
    private void sendImage(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        // When the bounds pass cannot read the file, the sizes stay non-positive; the dialog stays
        // open so that another picture can be chosen.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "not a picture: " + file);
            return;
        }
        ChatMessageManager.getInstance().sendPhotoChatMessage(channelType, sessionId, file, options.outWidth, options.outHeight);
        // The dialog closes only after the message has been handed to ChatMessageManager.
        dismiss();
    }
}
