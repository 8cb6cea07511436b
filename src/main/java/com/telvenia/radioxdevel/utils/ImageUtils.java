/*
 * Gathers static helpers used across the screens: a Picasso transformation that caps image size, a
 * blocking bitmap download, unit and colour arithmetic, a landscape crop for full-window
 * backgrounds, and small view, network, JSON and HTML helpers. The methods share no state and may
 * be called in any order. The only thing read from outside is MainActivity.tabBarColor, which is
 * taken fresh on each call.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.text.HtmlCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Transformation;
import com.telvenia.radioxdevel.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Image, colour and small view helpers shared by the screens.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /**
     * A bound in pixels for the longer side of every image passed through imageTransformation.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    /**
     * Keeps the longer side of a loaded image at MAX_IMAGE_SIZE pixels at most, so big covers
     * and banners don't fill the memory.
     */
    private static final Transformation imageTransformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // Example: a 2048x1536 cover has longer side 2048, so scale is 0.5 and the result is
            // 1024x768. An 800x600 image is returned untouched.
            int longerSide = Math.max(source.getWidth(), source.getHeight());
            if (longerSide <= MAX_IMAGE_SIZE) {
                return source;
            }
            float scale = (float) MAX_IMAGE_SIZE / longerSide;
            Bitmap scaled = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
                    Math.round(source.getHeight() * scale), true);
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            // The unchanged branch above must not recycle it, because it returns the same object.
            source.recycle();
            return scaled;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache key, so it must change whenever the output
            // changes. Tying it to MAX_IMAGE_SIZE does that.
            return "maxSize" + MAX_IMAGE_SIZE;
        }
    };

    public static Transformation getImageTransformation() {
        return imageTransformation;
    }

    /**
     * Downloads on the calling thread; null when the image can't be had.
     */
    public static Bitmap getBitmapFromUrl(String url) {
        // The stream is closed by try-with-resources on both paths. Android throws
        // NetworkOnMainThreadException for this on the UI thread, so callers must be on a worker
        // thread. decodeStream also gives null for data it can't decode.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp on a screen of density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Multiplies the red, green and blue parts by factor (below 1 darker, above 1 brighter, each
     * capped at 255); alpha is kept.
     */
    public static int manipulateColor(int color, float factor) {
        // Example: 0xFF806040 with factor 0.5 gives 0xFF403020. A channel of 200 with factor 2
        // would give 400 and is capped to 255.
        return Color.argb(Color.alpha(color),
                Math.min(Math.round(Color.red(color) * factor), 255),
                Math.min(Math.round(Color.green(color) * factor), 255),
                Math.min(Math.round(Color.blue(color) * factor), 255));
    }

    /**
     * Multiplies the alpha by factor; the colour is kept.
     */
    public static int adjustAlpha(int color, float factor) {
        // Example: alpha 255 with factor 0.5 gives 127.5, which rounds to 128.
        return Color.argb(Math.round(Color.alpha(color) * factor),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Crops the middle of the bitmap to the proportions of the screen held in landscape, so a
     * background drawn over the whole window is not stretched.
     */
    public static Bitmap scaleForLandscape(Bitmap bitmap) {
        // The system metrics give the whole display, so taking longer over shorter gives the
        // landscape ratio whatever the current rotation. For 1920x1080 the ratio is about 1.78.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float ratio = (float) Math.max(metrics.widthPixels, metrics.heightPixels)
                / Math.min(metrics.widthPixels, metrics.heightPixels);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Example with ratio 1.78: a 1600x1600 bitmap is too tall, so a band 900 high is kept,
        // starting at y 350. A 4000x1000 bitmap is too wide, so a strip 1778 wide is kept,
        // starting at x 1111.
        if ((float) width / height < ratio) {
            int croppedHeight = Math.round(width / ratio);
            return Bitmap.createBitmap(bitmap, 0, (height - croppedHeight) / 2, width, croppedHeight);
        }
        int croppedWidth = Math.round(height * ratio);
        return Bitmap.createBitmap(bitmap, (width - croppedWidth) / 2, 0, croppedWidth, height);
    }

    public static void tintProgressBar(ProgressBar progressBar, int tintColor, int backgroundColor) {
        // Colours are given as plain ints and wrapped in single-state lists, so they apply in
        // every view state.
        progressBar.setProgressTintList(ColorStateList.valueOf(tintColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    /**
     * An unreadable answer gives an empty object, which the callers' parsers reject with a
     * JSONException.
     */
    public static JSONObject parseJson(String json) {
        try {
            // The caller gets an empty object on failure, never an exception.
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return new JSONObject();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static void showMessage(Context context, View view, String message) {
        Snackbar.make(context, view, message, Snackbar.LENGTH_LONG).show();
    }

    public static boolean isGifUrl(String url) {
        // Locale.ROOT keeps the lowercasing independent of the device language, so ".GIF" matches
        // on any locale.
        return url != null && url.toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    public static String fromHtml(String html) {
        // Legacy mode parses the tags, and toString then keeps only the text, so markup and
        // entities become plain characters.
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    /**
     * A new drawable on each call, since a drawable's state is shared by the views it is set on.
     */
    public static Drawable getMenuItemBackground() {
        // The colour is read at call time, so a tab bar colour changed later applies to drawables
        // made after the change.
        return new ColorDrawable(MainActivity.tabBarColor);
    }
}
