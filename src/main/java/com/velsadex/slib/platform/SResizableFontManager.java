/*
 * Pairs view ids with three font sizes, one per level, and applies one level's sizes to matching
 * text views. The addItem overloads all end in the array overload, which appends to a shared list;
 * update walks that list, finds each id under an Activity or View and sets its text size.
 * getInstance lazily creates one shared manager.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SResizableFontManager {
    private static final String TAG = "SResizableFontManager";
    private static final boolean DEBUG = false;
    private static final int FONT_SIZE_MAX_IN_DP = 100;
    private static final int FONT_SIZE_MIN_IN_DP = 6;
    private static final int FONT_SIZE_DEF_IN_DP = 16;
    private static final int FONT_SIZE_STEP_IN_DP = 2;

    private static SResizableFontManager sInstance = null;

    public static SResizableFontManager getInstance() {
        if (sInstance == null) {
            sInstance = new SResizableFontManager();
        }
        return sInstance;
    }

    private static void log(String msg) {
    }

    public static class FontItem {
        public int id = 0;
        public int[] fontSize = new int[3];
    }

    private final ArrayList<FontItem> mFontItemList = new ArrayList<>();

    public SResizableFontManager() {
        mFontItemList.clear();
    }

    /**
     * Returns the index of the first item with this id, or -1; removeItem therefore drops only
     * that first match.
     */
    private int findItem(int id) {
        for (int i = 0; i < mFontItemList.size(); ++i) {
            FontItem item = mFontItemList.get(i);
            if (item.id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Ignores an id already registered; the array overload it calls does not check.
     */
    public void addItem(int id, int dpSize0, int dpSize1, int dpSize2) {
        if (findItem(id) < 0) {
            addItem(id, new int[] {dpSize0, dpSize1, dpSize2});
        }
    }

    /**
     * The small level is defDp less minStep, the large level defDp plus maxStep, each kept within
     * minDp and maxDp.
     */
    public void addItem(int id, int minDp, int maxDp, int defDp, int minStep, int maxStep) {
        // With the defaults from addItem(id): max(6, 16-2)=14, 16, min(100, 16+2)=18 give levels
        // 0, 1 and 2.
        addItem(id, Math.max(minDp, defDp - minStep), defDp, Math.min(maxDp, defDp + maxStep));
    }

    public void addItem(int id) {
        addItem(id, FONT_SIZE_MIN_IN_DP, FONT_SIZE_MAX_IN_DP, FONT_SIZE_DEF_IN_DP,
                FONT_SIZE_STEP_IN_DP, FONT_SIZE_STEP_IN_DP);
    }

    public void addItem(int id, int[] szs) {
        FontItem item = new FontItem();
        item.id = id;
        item.fontSize = szs;
        mFontItemList.add(item);
    }

    public void removeItem(int id) {
        int i = findItem(id);
        if (i >= 0) {
            mFontItemList.remove(i);
        }
    }

    public void update(Object o, int lv) {
        if (o == null) return;
        // Clamps the level into 0..2, so -1 becomes 0 and 5 becomes 2.
        if (lv < 0) lv = 0;
        if (lv >= 3) lv = 3 - 1;

        for (int i = 0; i < mFontItemList.size(); ++i) {
            FontItem item = mFontItemList.get(i);
            if (item.id == 0) continue;
            // A null or short size array yields 0, which the range check below rejects.
            int dpSize = (item.fontSize != null && item.fontSize.length > lv) ? item.fontSize[lv] : 0;
            if (dpSize < FONT_SIZE_MIN_IN_DP || dpSize > FONT_SIZE_MAX_IN_DP) continue;
            TextView tv = null;
            // A view that is not a TextView throws on the cast; the exception goes to log and the
            // loop moves on to the next item.
            try {
                if (o instanceof Activity) {
                    tv = (TextView) ((Activity) o).findViewById(item.id);
                } else if (o instanceof View) {
                    tv = (TextView) ((View) o).findViewById(item.id);
                }
                // setTextSize(float) reads the value as scaled pixels.
                if (tv != null) tv.setTextSize(dpSize);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }
}
