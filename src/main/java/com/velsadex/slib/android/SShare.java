/*
 * Starts the system share chooser for text, bitmaps, image resources and rendered views. Images
 * are first written to public storage by SFileManager and shared as a stream URI. The watermark
 * and view paths first refresh and check storage permission through SAppInfo, and share nothing
 * when it is missing.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SEffects;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SFileManager;

public class SShare {

    private static final boolean DEBUG = false;
    private static final String TAG = "SShare";

    private final Context mContext;
    /**
     * Needed only by shareImageWithWaterMark; it stays null with the one-argument constructor,
     * which makes that method return at once.
     */
    private SActivityBase mHost;

    public SShare(Context context) {
        mContext = context;
    }

    public SShare(Context context, SActivityBase host) {
        mContext = context;
        mHost = host;
    }

    public void share(String title, String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        // The title labels the chooser, not the shared content.
        mContext.startActivity(Intent.createChooser(shareIntent, title));
    }

    public static void shareImage(SActivityBase context, String title, Bitmap bitmap) {
        if (context == null) {
            return;
        }

        Uri shareFileUri = SFileManager.savePublicImage(context, bitmap);

        // A null URI means the save failed, and nothing is shared.
        if (shareFileUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
            shareIntent.setType("image/*");
            context.startActivity(Intent.createChooser(shareIntent, title));
        }
    }

    public static void shareImage(SActivityBase context, String title, int resId) {
        if (context == null) {
            return;
        }

        // Decoding errors are swallowed and only logged when DEBUG is on.
        try {
            shareImage(context, title, BitmapFactory.decodeResource(context.getResources(), resId));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public void shareImageWithWaterMark(String title, Bitmap bitmap, int markResId) {
        if (mHost == null || mContext == null) {
            return;
        }
        SAppInfo.updateStoragePermission(mHost);
        if (SAppInfo.hasStoragePermission()) {
            // Draws on a mutable ARGB_8888 copy, so the caller's bitmap is left unchanged.
            Bitmap target = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap markResource = BitmapFactory.decodeResource(mContext.getResources(), markResId, null);

            SEffects.printWaterMark(target, markResource);
            shareImage(mHost, title, target);
        }
    }

    public static void shareViewAsImage(SActivityBase context, String title, View view) {
        if (context == null) {
            return;
        }

        SAppInfo.updateStoragePermission(context);
        if (SAppInfo.hasStoragePermission()) {
            // Renders the view at its current laid-out size.
            Bitmap bitmap = SCanvas.convertViewToBitmap(view, view.getWidth(), view.getHeight());
            SShare shareTool = new SShare(context, context);
            shareImage(context, title, bitmap);
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
