package com.velsadex.slib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Image effects.
 */
public class SEffects {
    /**
     * Draws the mark in the bottom-right corner of the target, which must be mutable.
     */
    public static void printWaterMark(Bitmap target, Bitmap mark) {
        if (target == null || mark == null) return;
        new Canvas(target).drawBitmap(mark, target.getWidth() - mark.getWidth(),
                target.getHeight() - mark.getHeight(), null);
    }
}
