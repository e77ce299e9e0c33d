package com.velsadex.slib.platform;

import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SRedDotTextView;

import java.util.ArrayList;

/**
 * Red dots for what the server flags as new: flag 0x10000 is the FAQ, 0x20000 the authors' works.
 * A dot shows while its flag is set and its page has not been opened.
 */
public class SRedDotManager {
    public static final int FLAG_FAQ = 0x10000;
    public static final int FLAG_AUTHORS_WORKS = 0x20000;

    public interface MenuCallback {
        void onVisible(boolean visible);
    }

    private static class Item {
        int mask;
        int viewId;
        MenuCallback callback;
    }

    private final SActivityBase mHost;
    private final ArrayList<Item> mItems = new ArrayList<>();

    public SRedDotManager(SActivityBase host) {
        mHost = host;
    }

    public void register(int flag, int viewId) {
        Item item = new Item();
        item.mask = flag;
        item.viewId = viewId;
        mItems.add(item);
    }

    /**
     * The callback is told whether any flag of the mask shows a dot.
     */
    public void registerMenu(int id, int mask, MenuCallback callback) {
        Item item = new Item();
        item.mask = mask;
        item.callback = callback;
        mItems.add(item);
    }

    public void onResume() {
        for (Item item : mItems) {
            boolean visible = visible(item.mask);
            if (item.callback != null) {
                item.callback.onVisible(visible);
            } else {
                View view = mHost.findViewById(item.viewId);
                if (view instanceof SRedDotTextView) ((SRedDotTextView) view).setRedDotVisible(visible);
            }
        }
    }

    /**
     * The server flags are a hexadecimal number; unset or unreadable flags show no dot.
     */
    private static boolean visible(int mask) {
        int flags;
        try {
            flags = (int) Long.parseLong(SConfigsBase.getServerFlags(), 16) & mask;
        } catch (NumberFormatException e) {
            return false;
        }
        return ((flags & FLAG_FAQ) != 0 && SConfigsBase.getFaqCheckTimestamp() == 0)
                || ((flags & FLAG_AUTHORS_WORKS) != 0 && SConfigsBase.getAuthWorkCheckTimestamp() == 0);
    }
}
