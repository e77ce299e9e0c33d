/*
 * Keeps a list of scheduled notification items, stored as one JSON array through SConfigsBase, and
 * decides on each check which items fire. load parses the stored JSON once into the singleton's
 * list. save and del edit that list in memory and then write the whole list back. check is the
 * entry point: it loads configs and the list, skips items outside their daily clock window, and
 * asks checkWithType whether to notify, remove or leave each item. It saves once if anything
 * changed, and sendNotify builds each notification with icons and default strings from an optional
 * ResLoader.
 */
package com.velsadex.slib.core;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SNotifyController {
    static final boolean DEBUG = false;
    private static final String TAG = SNotifyController.class.getSimpleName();

    /**
     * Negative ids are reserved for these membership reminders; isEmpty ignores them and counts
     * only items with id >= 0.
     */
    public static final int ID_MEMBER_LAST_DAY = -1;
    public static final int ID_MEMBER_LEFT_1 = -2;
    public static final int ID_MEMBER_LEFT_3 = -3;
    public static final int ID_MEMBER_LEFT_7 = -4;
    public static final int ID_MEMBER_LEFT_30 = -5;

    public static final int TYPE_ONCE = 0;
    public static final int TYPE_REPEAT_DAYS = 1;
    public static final int TYPE_REPEAT_WEEKS = 2;
    public static final int TYPE_REPEAT_MONTHS = 3;
    public static final int TYPE_REPEAT_YEARS = 4;

    public static class Item {
        public int id;
        public int type; // 0 = once, 1 = repeat days, 2 = repeat weeks, 3 = repeat months, 4 = repeat years
        public int v; // repeat interval; for weeks a weekday mask, 127 = every day
        public int d; // begin date (depoch)
        public int e; // end date (depoch), 0 = no end
        public int c0; // clock to begin to notify within a day
        public int c1; // clock to stop notifying within a day
        public String title;
        public String cont;
        public String param;
        public int tone = -1; // < 0: auto, >= 0: index into the tone id array
        public int last; // last notification (epoch time)

        /**
         * Copies every field except last, so an edited item keeps its previous notification time
         * and is not notified again on the same day.
         */
        void copy(Item i) {
            this.id = i.id;
            this.type = i.type;
            this.v = i.v;
            this.d = i.d;
            this.e = i.e;
            this.c0 = i.c0;
            this.c1 = i.c1;
            this.title = i.title;
            this.cont = i.cont;
            this.param = i.param;
            this.tone = i.tone;
        }
    }

    /**
     * Supplies app icons and default strings; when none is set, sendNotify uses the library's
     * notification icon for both icons and keeps the item's own text.
     */
    public interface ResLoader {
        int getSmallIconId();
        int getLargeIconId();
        int getDefaultTitleStrId();
        int getDefaultContentStrId(String name);
    }

    /**
     * Lazily created singleton, not synchronized; the static check reaches the same instance's
     * list.
     */
    private static SNotifyController sInstance = null;
    private static ResLoader sResLoader = null;

    private List<Item> mNotifyList = null;

    private SNotifyController() {}

    public static SNotifyController getInstance() {
        if (sInstance == null) {
            sInstance = new SNotifyController();
        }
        return sInstance;
    }

    public static void setResLoader(ResLoader resLoader) {
        sResLoader = resLoader;
    }

    /**
     * Parses only while the list is null, so later calls keep the in-memory list. On a parse
     * exception the list stays null, and a later save starts a new one.
     */
    public void load() {
        if (mNotifyList == null) {
            String configsJson = SConfigsBase.getNotifyListJson();
            Gson gson = new Gson();
            Item[] tmpList;
            try {
                tmpList = gson.fromJson(configsJson, Item[].class);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
                return;
            }
            mNotifyList = new ArrayList<>(Arrays.asList(tmpList));
        }
    }

    /**
     * Returns true when the list is null, empty, or holds only reserved negative-id items.
     */
    public boolean isEmpty() {
        if (mNotifyList != null && mNotifyList.size() > 0) {
            for (Item i : mNotifyList) {
                if (i.id >= 0)
                    return false;
            }
        }
        return true;
    }

    /**
     * Matches by id: an existing item is updated in place through copy, which keeps its last time,
     * otherwise the item is appended; either way the whole list is persisted.
     */
    public void save(Item item) {
        if (item == null) {
            return;
        }
        if (mNotifyList != null) {
            boolean found = false;
            for (Item i : mNotifyList) {
                if (i.id == item.id) {
                    found = true;
                    i.copy(item);
                    break;
                }
            }
            if (!found)
                mNotifyList.add(item);
        } else {
            mNotifyList = new ArrayList<>();
            mNotifyList.add(item);
        }
        saveList();
    }

    /**
     * Removes only the first item with that id; the break right after remove keeps the for-each
     * loop from continuing over the modified list.
     */
    public void del(int id) {
        if (mNotifyList != null) {
            for (Item i : mNotifyList) {
                if (i.id == id) {
                    mNotifyList.remove(i);
                    saveList();
                    break;
                }
            }
        }
    }

    /**
     * Serializes the whole list as a JSON array and hands it to SConfigsBase, replacing the stored
     * copy.
     */
    private void saveList() {
        if (mNotifyList == null) {
            return;
        }
        if (mNotifyList.size() > 0)
            log("notifydbg saveList： " + mNotifyList.get(0).last);
        Item[] tmpList;
        try {
            tmpList = mNotifyList.toArray(new Item[0]);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return;
        }
        Gson gson = new Gson();
        SConfigsBase.setNotifyListJson(gson.toJson(tmpList));
    }

    public static void check(Context ctx, Class<?> cls) {
        if (ctx == null)
            return;
        SConfigsBase.load(ctx);
        SNotifyController.getInstance().load();
        int epoch = SDateTime.getEpochTime();
        int d = SDateTime.getDepoch(epoch);
        int c = SDateTime.getClock(epoch);
        log("notifydbg ======today " + d + "=====");
        List<Item> lst = SNotifyController.getInstance().mNotifyList;
        if (lst != null) {
            log("notifydbg check notify list: " + lst.size());
            boolean needSave = false;
            // Iterates from the end so that removing index i does not shift the items not yet
            // visited.
            for (int i=lst.size()-1; i>=0; i--) {
                Item item = lst.get(i);
                // Items are handled only when the current clock lies within [c0, c1] inclusive;
                // outside that window even expired items are neither notified nor removed.
                if (c < item.c0 || c > item.c1)
                    continue;
                int ret = checkWithType(item, d);
                log("notifydbg chk " + item.id + ": (" + item.d + ") " + ret + " last " + item.last);
                switch (ret) {
                    case 1:
                        sendNotify(ctx, item, cls);
                        // Recording the epoch in last makes checkWithType return 3 for the rest of
                        // today, so repeated checks notify at most once per day.
                        item.last = epoch;
                        needSave = true;
                        break;
                    case 2:
                        lst.remove(i);
                        needSave = true;
                        break;
                    default:
                        break;
                }
            }
            if (needSave) {
                log("notifydbg check saveList.");
                SNotifyController.getInstance().saveList();
            }
        } else {
            log("notifydbg check notify list is null.");
        }
    }

    private static int checkWithType(Item item, int today) {
        // return: 0 nothing should do; 1 notify; 2 remove; 3 already notified
        int ret = 0;
        if (item == null)
            return 0;
        if (today < item.d) { // base date after today, do nothing
            return 0;
        }
        if (item.e > 0 && today > item.e) {
            return 2;
        }
        // le is the day of the last notification, or 0 if the item never fired.
        int le = 0;
        if (item.last > 0) {
            le = SDateTime.getDepoch(item.last);
        }
        // A once-item whose last notification is dated after today, for example after the clock
        // moved back, is dropped.
        if (today < le && item.type == TYPE_ONCE) {
            return 2;
        }
        if (today <= le) {
            return 3;
        }

        // A non-positive interval is treated as 1, and the change is written back into the item.
        if (item.v <= 0) {
            item.v = 1;
        }
        switch (item.type) {
            case TYPE_REPEAT_DAYS:
                // Example: d = 100 and v = 3 fire on days 100, 103, 106 and so on.
                if ((today - item.d) % item.v == 0) {
                    ret = 1;
                }
                break;
            case TYPE_REPEAT_WEEKS:
                // 127 has all seven weekday bits set, so no weekday lookup is needed.
                if (item.v == 127) {
                    ret = 1;
                    break;
                }
                int dw = SDateTime.getDepochWeekday(today);
                if (SDateTime.chkWeekdayVal(item.v, dw)) {
                    ret = 1;
                }
                break;
            case TYPE_REPEAT_MONTHS:
                if (SDateTime.notSameDayOfMonth(item.d, today)) {
                    break;
                }
                if (item.v > 1) {
                    int dif = (today - item.d);
                    // Months are approximated as 30 days and rounded: with d = 0, today = 61 and v
                    // = 2, 61 / 30 + 0.5 = 2.53 gives 2, and 2 % 2 = 0, so the item fires.
                    int m = (int)(dif / 30f + .5f) % item.v;
                    if (m != 0)
                        break;
                }
                ret = 1;
                break;
            case TYPE_REPEAT_YEARS:
                if (SDateTime.getDayOfMonth(item.d) != SDateTime.getDayOfMonth(today)) {
                    break;
                }
                int d1 = SDateTime.getDayOfYear(item.d);
                int d2 = SDateTime.getDayOfYear(today);
                if (d1 != d2 && d2 != d1 + 1) { // day of year may shift by one
                    break;
                }
                if (item.v > 1) {
                    // Years are approximated as 365 days and rounded: a gap of 730 days gives 2.5,
                    // truncated to 2, which fires when v = 2.
                    int ye = (int)((today - item.d) / 365f + .5f);
                    if (ye % item.v != 0)
                        break;
                }
                ret = 1;
                break;
            // Covers TYPE_ONCE and any unknown type: the item fires only on its begin date, and
            // any later day returns 2 so it gets removed.
            default:
                if (today == item.d) {
                    ret = 1;
                } else {
                    ret = 2;
                }
                break;
        }
        return ret;
    }

    private static void sendNotify(Context ctx, Item item, Class<?> cls) {
        if (ctx == null || item == null)
            return;
        // Nothing is sent while notifications are switched off in SConfigsBase, yet check still
        // records last for the item.
        if (!SConfigsBase.isNotificationOn())
            return;
        int smallIconId, largeIconId;
        if (sResLoader != null) {
            smallIconId = sResLoader.getSmallIconId();
            largeIconId = sResLoader.getLargeIconId();
        } else {
            smallIconId = R.drawable.ic_notification;
            largeIconId = R.drawable.ic_notification;
        }
        boolean vibrator = false, sound = false;
        // 0 is silent, 1 vibrates only, 2 plays sound only, and any other value does both.
        switch (SConfigsBase.getNotifyWays()) {
            case 0:
                break;
            case 1:
                vibrator = true;
                break;
            case 2:
                sound = true;
                break;
            default:
                sound = true;
                vibrator = true;
                break;
        }
        int toneIndex = -1;
        if (sound) {
            // A valid tone index plays that tone through SNotifySounds and clears sound, so the
            // notification's own sound is not played as well. The bound excludes the last entry of
            // the tone array.
            if (item.tone >= 0 && item.tone < SConfigsBase.getToneIdArray().length - 1) {
                toneIndex = item.tone;
                sound = false; // user define tone
            }
        }
        String title = item.title;
        String cont = item.cont;
        if (title == null)
            title = "";
        if (sResLoader != null && title.isEmpty()) {
            int strId = sResLoader.getDefaultTitleStrId();
            if (strId != 0)
                title = ctx.getString(strId);
        }
        if (cont == null)
            cont = "";
        // Content of length 0 or 1 is passed as a key for a default string; a returned id of 0
        // keeps the original text.
        if (sResLoader != null && cont.length() <= 1) {
            int strId = sResLoader.getDefaultContentStrId(cont);
            if (strId != 0)
                cont = ctx.getString(strId);
        }
        if (toneIndex >= 0) {
            SNotifySounds.getInstance().stop();
            SNotifySounds.getInstance().play(SConfigsBase.getToneId(toneIndex));
        }
        SNotification notification = new SNotification(ctx, smallIconId, largeIconId, sound, vibrator);
        if (item.param != null) {
            // Replaces the "XX" placeholder with param, after the default content lookup, so
            // default strings can hold it too.
            cont = cont.replace("XX", item.param);
        }
        notification.send(title, cont, cls);
    }

    /**
     * Writes through SLog only when DEBUG is true.
     */
    private static void log(String msg) {
        if (DEBUG) {
            SLog.i(TAG, msg);
        }
    }
}
