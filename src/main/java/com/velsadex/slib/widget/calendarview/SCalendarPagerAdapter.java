/*
 * Feeds calendar pages to a ViewPager, keyed by each page's begin depoch. Keys added with put are
 * kept sorted in mBegins, and a pager position maps to an index in that order, reversed for
 * right-to-left layouts. Pages are created on demand in instantiateItem and cached in mPages by
 * key. The key itself is the item object the pager tracks. Dims, week mode and range are stored
 * here and pushed to every cached page.
 */
package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.velsadex.slib.utils.SScreen;

class SCalendarPagerAdapter extends PagerAdapter {
    private static final String TAG = "SCalendarPagerAdapter";
    private static final boolean DEBUG = false;
    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    private SCalendarView.Dims mDims;
    private boolean mWeekMode = false;
    private int mDepochSel = -1;
    private int mMinDepoch = 0, mMaxDepoch = 0;
    /**
     * Key and value are both the begin depoch; SparseIntArray keeps keys in ascending order, which
     * sets the page order.
     */
    private final SparseIntArray mBegins = new SparseIntArray();
    private final SparseArray<SCalendarPage> mPages = new SparseArray<>();
    private final SCalendarPage.EventHandler mEventHandler;
    private final boolean mIsRtl;

    SCalendarPagerAdapter(SCalendarPage.EventHandler eventHandler) {
        mBegins.clear();
        mPages.clear();
        mEventHandler = eventHandler;
        mIsRtl = SScreen.isRTL();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        log("instantiateItem position " + position);
        position = getPos(position);

        int key = mBegins.keyAt(position);

        // Keys of 0 or below get no page, yet the key is still returned as the item object.
        if (key > 0) {
            SCalendarPage page = mPages.get(key);
            if (page == null) {
                page = new SCalendarPage(container.getContext());
                // setDims and setWeekMode only store their values here, since the new page has no
                // handler and no size yet; init then supplies the handler, and the page builds
                // itself on its first layout.
                page.setDims(mDims);
                page.setWeekMode(mWeekMode);
                page.init(key, mEventHandler);
                page.setRange(mMinDepoch, mMaxDepoch);
                page.setDepochSel(mDepochSel);
                mPages.put(key, page);
            }
            container.addView(page);
        }

        // The key is boxed as an Integer, so isViewFromObject and getItemPosition can find the
        // page by it later.
        return key;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        log("destroyItem position " + position);
        // The object is the page's key, which stays right after pages are removed.
        int key = (int) object;

        if (key > 0) {
            SCalendarPage page = mPages.get(key);
            if (page != null) container.removeView(page);
        }
    }

    @Override
    public int getCount() {
        return mBegins.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        if (object instanceof Integer) {
            int key = (int) object;
            return view == mPages.get(key);
        }
        return false;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof Integer) {
            int key = (int) object;
            // Keys dropped by remove or clear give POSITION_NONE, which makes the pager destroy
            // those items on notifyDataSetChanged.
            int index = mBegins.indexOfKey(key);
            if (index >= 0) {
                log("getItemPosition " + index);
                return getPos(index);
            }
            log("getItemPosition NONE ");
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    /**
     * With five pages in RTL, position 0 maps to index 4 and position 4 to index 0; an empty
     * adapter yields 0.
     */
    private int getPos(int position) {
        if (mBegins.size() <= 0) return 0;

        // swap view order for Hebrew and Arabic
        return mIsRtl ? mBegins.size() - 1 - position : position;
    }

    void clear() {
        mBegins.clear();
        // The pager removes the old pages while notified, so they are dropped from the cache after.
        notifyDataSetChanged();
        mPages.clear();
    }

    void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        for (int i = 0; i < mPages.size(); i++) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) page.setDims(mDims);
        }
    }

    void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        for (int i = 0; i < mPages.size(); i++) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) page.setWeekMode(mWeekMode);
        }
    }

    /**
     * A missing key gives a negative index from indexOfKey, and in RTL that becomes at least size;
     * for example size 5 and -3 give 7.
     */
    int getItemIndex(int key) {
        int index = mBegins.indexOfKey(key);

        // swap view order for Hebrew and Arabic
        return mIsRtl ? mBegins.size() - 1 - index : index;
    }

    /**
     * Unlike getItemIndex, this returns the raw sorted index with no RTL mirroring.
     */
    int indexOfKey(int key) {
        return mBegins.indexOfKey(key);
    }

    /**
     * append accepts keys in any order but is cheapest when each key is larger than all before it;
     * a duplicate key replaces the entry.
     */
    void put(int day) {
        mBegins.append(day, day);
    }

    /**
     * Takes a pager position, pushes the selection to that cached page and refreshes it; a page
     * that was never instantiated is left alone.
     */
    void updatePage(int position) {
        position = getPos(position);

        int key = mBegins.keyAt(position);

        if (key > 0) {
            SCalendarPage page = mPages.get(key);
            if (page != null) {
                log("update page");
                page.setDepochSel(mDepochSel);
                page.update();
            }
        }
    }

    void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;

        for (int i = 0; i < mPages.size(); ++i) {
            SCalendarPage page = mPages.valueAt(i);
            if (page != null) page.setRange(mMinDepoch, mMaxDepoch);
        }
    }

    /**
     * Only stored; it reaches pages when they are instantiated or refreshed through updatePage.
     */
    void setDepochSel(int depochSel) {
        mDepochSel = depochSel;
    }

    /**
     * Returns -1 on an empty adapter, otherwise the key at the mirrored position.
     */
    int keyAt(int position) {
        if (mBegins.size() <= 0) return -1;

        position = getPos(position);

        return mBegins.keyAt(position);
    }

    /**
     * Drops both the key and the cached page; the pager sees the change through getItemPosition
     * once it is notified.
     */
    void remove(int key) {
        mBegins.delete(key);

        mPages.delete(key);
    }

    /**
     * The first argument is a pager position, mapped through getPos to a key; returns null when no
     * page is cached for that key.
     */
    PointF getCenterPoint(int key, int row, int col) {
        key = getPos(key);

        key = mBegins.keyAt(key);

        if (key > 0) {
            SCalendarPage page = mPages.get(key);
            if (page != null) return page.getCenterPoint(row, col);
        }
        return null;
    }
}
