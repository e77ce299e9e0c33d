/*
 * Writes a bitmap into the shared MediaStore images collection and returns its content Uri. A null
 * context or bitmap, a failed insert, a missing stream, a failed compression or any exception
 * while writing makes the result null.
 */
package com.velsadex.slib.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.velsadex.slib.android.SBuild;

import java.io.OutputStream;

/**
 * Files that the app keeps or shares.
 */
public class SFileManager {
    /**
     * Saves the bitmap as a PNG in the shared pictures collection; null when that fails.
     */
    public static Uri savePublicImage(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null) return null;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // The millisecond timestamp gives each save its own display name.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "share_" + SDateTime.ms() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // RELATIVE_PATH is only recognised from Android 10 on. Before that, the Pictures folder is
        // not requested and the MediaStore picks the location.
        if (SBuild.isQ()) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return null;
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            if (out == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
        } catch (Exception e) {
            return null;
        }
        return uri;
    }
}
