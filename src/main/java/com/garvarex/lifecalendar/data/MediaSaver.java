/*
 * Creates a gallery entry through the ContentResolver, then writes the bitmap into that entry as a
 * PNG. Any exception in either step is logged, the new entry is deleted if one was made, and null
 * is returned.
 */
package com.garvarex.lifecalendar.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/**
 * Saves images to the device's gallery.
 */
public class MediaSaver {

    /**
     * Adds the bitmap to the gallery as a PNG with the given title and description. Returns the
     * new image's Uri, or null if it could not be saved.
     */
    public static Uri saveImage(ContentResolver resolver, Bitmap bitmap, String title, String description) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title + ".png");
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Uri uri = null;
        try {
            // The insert must come first because it yields the Uri that the output stream opens.
            // Once uri is set, a later failure can find the row and remove it.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            try {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                // Closing in the finally block releases the stream even when compress throws. The
                // exception still reaches the catch, which deletes the entry.
                out.close();
            }
            return uri;
        } catch (Exception e) {
            Log.e("MediaSaver", "" + e.getMessage());
            // Leave no empty entry behind in the gallery.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            return null;
        }
    }
}
