/*
 * Keeps a list of entries with d, w and t values, stored as a JSON array through SConfigsBase,
 * loaded once when the singleton is created and saved after each change. add creates placeholder
 * entries with w set to 0 for a date, and update fills in or moves entries for a date and widget.
 * clearEmpty removes every entry whose w or t is 0, on load and after delete, so placeholders
 * persist only until the next load or delete. Lookups scan the list in order and return the first
 * match, or 0.
 */
package com.velsadex.slib.android;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SWidgetItems {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgetItems";

    private static SWidgetItems sInstance = null;

    /**
     * Gson maps the JSON keys d, w and t onto these fields by name.
     */
    private static class WidgetItemPair {
        int d;
        int w;
        int t;
    }

    private final List<WidgetItemPair> mWidgetItemPairs = new ArrayList<>();

    public static SWidgetItems getInstance() {
        if (sInstance == null) {
            sInstance = new SWidgetItems();
        }
        return sInstance;
    }

    private SWidgetItems() {
        load();
    }

    /**
     * The list is cleared before parsing, so bad JSON leaves it empty rather than half filled.
     */
    private void load() {
        String json = SConfigsBase.getWidgetItemPairListJson();
        log("hatelili LOAD json: " + json);
        Gson gson = new Gson();
        try {
            mWidgetItemPairs.clear();
            WidgetItemPair[] wips = gson.fromJson(json, WidgetItemPair[].class);
            // Gson returns null for null or empty input; this return skips clearEmpty and leaves
            // the list empty.
            if (wips == null) return;
            mWidgetItemPairs.addAll(Arrays.asList(wips));
            log("mislili mWidgetItemPairs " + mWidgetItemPairs.size());
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        clearEmpty();
        log("hatelili LOAD size: " + mWidgetItemPairs.size());
    }

    private void save() {
        WidgetItemPair[] wips = null;
        try {
            wips = mWidgetItemPairs.toArray(new WidgetItemPair[] {});
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        if (wips == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(wips);
        log("hatelili SAVE json: " + json);
        SConfigsBase.setWidgetItemPairListJson(json);
    }

    private void clearEmpty() {
        // Walking from the end keeps later indices valid as entries are removed; null entries are
        // kept.
        for (int i = mWidgetItemPairs.size() - 1; i >= 0; i--) {
            WidgetItemPair wip = mWidgetItemPairs.get(i);
            if (wip != null && (wip.w == 0 || wip.t == 0)) {
                mWidgetItemPairs.remove(i);
            }
        }
    }

    /**
     * An item of 0 is ignored. If the date already has a placeholder entry, its t is overwritten;
     * otherwise one is appended, so add(5, 7) then add(5, 9) leaves one entry with d 5, w 0 and t
     * 9.
     */
    public void add(int date, int item) {
        if (item == 0) return;
        boolean add = true;
        for (WidgetItemPair wip : mWidgetItemPairs) {
            if (wip == null) continue;
            if (wip.d == date && wip.w == 0) {
                add = false;
                wip.t = item;
                break;
            }
        }
        if (add) {
            WidgetItemPair wip = new WidgetItemPair();
            wip.d = date;
            wip.w = 0;
            wip.t = item;
            mWidgetItemPairs.add(wip);
        }
        log("hatelili ADD at update: " + date + ", " + item);
        save();
    }

    /**
     * Worked case update(5, 10, 20, 7): if an entry with d 5 and w 20 exists, it gets t 7;
     * otherwise an entry with d 5 and w 10 is changed to w 20 and t 7; if neither exists, an entry
     * with d 5, w 10 and t 7 is appended.
     */
    public void update(int date, int widget, int sourceWidget, int item) {
        if (widget == 0 && sourceWidget == 0 && item == 0) return;
        // A source equal to the target is treated as no move.
        if (widget != 0 && widget == sourceWidget) sourceWidget = 0;

        if (sourceWidget > 0) {
            for (WidgetItemPair wip : mWidgetItemPairs) {
                if (wip == null) continue;
                if (wip.d == date && wip.w == sourceWidget) {
                    // An entry for the source widget exists: update that entry instead
                    widget = sourceWidget;
                    sourceWidget = 0;
                    break;
                }
            }
        }

        boolean add = true;
        boolean modified = false;
        for (WidgetItemPair wip : mWidgetItemPairs) {
            if (wip == null) continue;
            if (wip.d == date && wip.w == widget) {
                add = false;
                if (sourceWidget > 0) {
                    modified = true;
                    wip.w = sourceWidget;
                }
                if (item > 0) {
                    modified = true;
                    wip.t = item;
                }
                break;
            }
        }
        // With no match and widget 0 nothing is added; an entry added with item 0 gets t 0 and is
        // dropped by clearEmpty on the next load.
        if (add && widget > 0) {
            modified = true;
            WidgetItemPair wip = new WidgetItemPair();
            wip.d = date;
            wip.w = widget;
            wip.t = item;
            mWidgetItemPairs.add(wip);
        }
        if (modified) {
            log("hatelili SAVE at update: " + widget + ", " + sourceWidget + ", " + item);
            save();
        }
    }

    /**
     * Only the first entry matching the date and widget is removed, and the loop breaks right
     * after, so the iterator is never advanced over the changed list.
     */
    public void delete(int date, int widget) {
        boolean deleted = false;
        for (WidgetItemPair wip : mWidgetItemPairs) {
            if (wip == null) continue;
            if (wip.d == date && wip.w == widget) {
                deleted = true;
                mWidgetItemPairs.remove(wip);
                break;
            }
        }
        if (deleted) {
            clearEmpty();
            save();
        }
    }

    /**
     * Returns the t of the first entry matching the date and widget, or 0 when none matches.
     */
    public int getItemId(int date, int widget) {
        for (WidgetItemPair wip : mWidgetItemPairs) {
            if (wip == null) continue;
            if (wip.d == date && wip.w == widget) {
                return wip.t;
            }
        }
        return 0;
    }

    /**
     * Reverse lookup by date and item; a match on a placeholder also returns 0, the same as no
     * match.
     */
    public int getWidgetId(int date, int item) {
        for (WidgetItemPair wip : mWidgetItemPairs) {
            if (wip == null) continue;
            if (wip.d == date && wip.t == item) {
                return wip.w;
            }
        }
        return 0;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
