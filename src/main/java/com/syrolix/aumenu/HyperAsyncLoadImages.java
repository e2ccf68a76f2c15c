/*
 * Fetches one image over HTTP on a background thread, rounds its corners and puts the result on
 * the given view on the main thread. doInBackground opens the first URL, decodes the stream and
 * passes the bitmap through getRoundedCornerBitmap. onPostExecute then chooses where the bitmap
 * goes from type and the view's class, and last hands the bitmap and the ids map to the listener
 * when one was given. Any exception is logged and yields null, which leaves the view untouched and
 * skips the listener.
 */
package com.syrolix.aumenu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import tools.HyperLoadImagesListener;

/**
 * Downloads the image at the URL given to execute, rounds its corners and shows it on a view:
 * as the background ("ib", and by default) or as the content of an ImageView ("iv", and with a
 * listener, which also gets the bitmap and its ids back).
 */
public class HyperAsyncLoadImages extends AsyncTask<String, Void, Bitmap> {

    private View view;
    private int radius;
    private String type;
    private HyperLoadImagesListener listener;
    private Map<String, Integer> ids;

    public HyperAsyncLoadImages(View v_view, float v_radius) {
        this(v_view, v_radius, "");
    }

    public HyperAsyncLoadImages(View v_view, float v_radius, String v_type) {
        view = v_view;
        // The radius is rounded to whole pixels once, here: 12.4 becomes 12 and 12.5 becomes 13.
        radius = Math.round(v_radius);
        type = v_type;
    }

    public HyperAsyncLoadImages(HyperLoadImagesListener v_listener, ImageView v_view, float v_radius, Map<String, Integer> v_ids) {
        this(v_view, v_radius, "iv");
        listener = v_listener;
        ids = v_ids;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // Only urls[0] is read; any further URLs given to execute are ignored.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return getRoundedCornerBitmap(BitmapFactory.decodeStream(in), radius);
            } finally {
                // Runs after try-with-resources has closed the stream, on success and on failure
                // alike.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e("HYPERD", "Exception Loading Image : " + e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The listener constructor always sets type to "iv", but a view that is not an ImageView
        // still falls back to the background branch.
        if (type.equals("iv") && view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
        }
        if (listener != null) {
            listener.onImageLoaded(bitmap, ids);
        }
    }

    /**
     * A copy of the bitmap whose corners are rounded by v_radius pixels; null gives null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap v_bitmap, int v_radius) {
        if (v_bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(v_bitmap.getWidth(), v_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, v_bitmap.getWidth(), v_bitmap.getHeight());
        paint.setAntiAlias(true);
        // The opaque, anti-aliased rounded rectangle acts as a mask: with SRC_IN the bitmap drawn
        // next keeps only the pixels where the mask has alpha, so the corners stay transparent.
        canvas.drawRoundRect(new RectF(rect), v_radius, v_radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(v_bitmap, rect, rect, paint);
        return output;
    }
}
