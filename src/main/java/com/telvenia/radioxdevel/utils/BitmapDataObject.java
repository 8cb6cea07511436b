/*
 * Wraps a Bitmap so it can be stored: the constructor encodes it once to Base64 PNG text, and
 * getBitmap decodes that text back on first use after the object is restored. The png text is what
 * gets saved; the Bitmap itself is only a cache.
 */
package com.telvenia.radioxdevel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * A Serializable holder of a Bitmap. The image is kept as Base64 PNG text, the form that both
 * Java serialization and Gson (AppConfig is saved with it) write and read back.
 */
public class BitmapDataObject implements Serializable {

    /**
     * png is the stored form; bitmap is transient, so it comes back null after deserialization and
     * is rebuilt from png.
     */
    private final String png;
    private transient Bitmap bitmap;

    /** A null bitmap (an image that could not be loaded) gives a holder of null. */
    public BitmapDataObject(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect and the pixels come back
            // unchanged.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // NO_WRAP writes the text as one line with no line breaks, and decode uses the same
            // flag.
            png = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } else {
            png = null;
        }
    }

    public Bitmap getBitmap() {
        // Decodes only when the cache is empty and text exists, so repeated calls reuse one Bitmap
        // and a null holder always returns null.
        if (bitmap == null && png != null) {
            byte[] bytes = Base64.decode(png, Base64.NO_WRAP);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        return bitmap;
    }
}
