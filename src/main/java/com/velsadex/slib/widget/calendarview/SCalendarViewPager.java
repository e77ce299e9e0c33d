/*
 * Runs a paging calendar strip whose pages are keyed by the first day value of a month, or of a
 * week in week mode, and keeps a window of pages around the current one filled on demand.
 * init(EventHandler) builds an SCalendarPagerAdapter from the stored dims, range, mode and
 * selection, puts the begin page, then posts tryCreatePage to add neighbours within the min/max
 * range. Swipes reach pageChanged, which updates mDepochBegin, reports it and refills when the
 * current item nears either end. setWeekMode and reset rebuild the adapter through doInit, so
 * mDepochBegin must already be the new page begin.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarViewPager extends ViewPager {
    private static final String TAG = "SCalendarViewPager";
    private static final boolean DEBUG = false;

    /**
     * Used by pageChanged: a refill is posted only when the current item is fewer than this many
     * pages from either end of the adapter.
     */
    private static final int PAGE_PRELOAD_EDGE = 4;     //页面加载生效阈值
    /**
     * Each tryCreatePage pass fills this many steps: five pages to the left of the begin page and
     * six to the right.
     */
    private static final int PAGE_PRELOAD_SPAN = 6;     //预加载页数

    /**
     * Selected day value; a value of 0 or below is treated by setWeekMode as no selection.
     */
    private int mDepochSel;
    /**
     * Begin value of the page that is shown or about to be shown; doInit, tryCreatePage, setRange
     * and the mode switch all read it and may change it.
     */
    private int mDepochBegin;
    private boolean mWeekMode = false;
    private EventHandler mEventHandler;
    private SCalendarView.Dims mDims;
    /**
     * Range bounds as day values; 0 or below leaves that side unbounded (see notInRange). They are
     * kept even with no adapter so doInit can pass them on later.
     */
    private int mMinDepoch;
    private int mMaxDepoch;
    private boolean mHandlingPages;

    public interface EventHandler {
        void onScrollStatusChanged(boolean scrolling);
        void onPageChanged(int depoch);
        SCalendarWeekView newWeekView(Context context);
        SCalendarCellView newCellView(Context context);
        void onSelected(int year, int month, int day);
        void onBlankClicked(int year, int month, int day);
    }

    public SCalendarViewPager(Context context) {
        this(context, null);
    }

    public SCalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHandlingPages = false;
        mDepochBegin = getPageBegin(SDateTime.getDepoch(0));

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                // While this flag is set, selection events are not turned into page changes.
                if (mHandlingPages) {
                    return;
                }
                pageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (mEventHandler != null) {
                    // ViewPager reports 0 when idle and a positive state while dragging or
                    // settling, so any nonzero state counts as scrolling.
                    mEventHandler.onScrollStatusChanged(state > 0);
                }
            }
        });
    }

    /**
     * Stores the dims for later adapters and passes them to the current one if it exists.
     */
    void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.setDims(mDims);
    }

    /**
     * Must be called once before the pager shows anything, because the adapter is only created in
     * doInit.
     */
    void init(EventHandler eventHandler) {
        log("init");
        mEventHandler = eventHandler;
        doInit();
    }

    private void doInit() {
        // The page callbacks fall back to plain SCalendarWeekView and SCalendarCellView instances
        // when no handler is set, so pages can still be built.
        SCalendarPagerAdapter adapter = new SCalendarPagerAdapter(new SCalendarPage.EventHandler() {
            @Override
            public SCalendarWeekView newWeekView(Context context) {
                if (mEventHandler != null) {
                    return mEventHandler.newWeekView(context);
                }
                return new SCalendarWeekView(context);
            }

            @Override
            public SCalendarCellView newCellView(Context context) {
                if (mEventHandler != null) {
                    return mEventHandler.newCellView(context);
                }
                return new SCalendarCellView(context);
            }

            @Override
            public void onSelected(int year, int month, int day) {
                if (mEventHandler != null) {
                    mEventHandler.onSelected(year, month, day);
                }
            }

            @Override
            public void onBlankClicked(int year, int month, int day) {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(year, month, day);
                }
            }
        });
        // The adapter is fully configured before setAdapter, so its first pages are built with the
        // current mode, range and selection.
        adapter.setDims(mDims);
        adapter.setRange(mMinDepoch, mMaxDepoch);
        adapter.setWeekMode(mWeekMode);
        adapter.setDepochSel(mDepochSel);
        // Putting the begin page here gives the adapter at least one page for setCurrentItem
        // below, since the neighbour fill runs later.
        adapter.put(mDepochBegin);
        setAdapter(adapter);

        if (mEventHandler != null) {
            mEventHandler.onPageChanged(mDepochBegin);
        }

        // The fill is posted and not run now, so setCurrentItem below selects the begin page while
        // it may be the only one present.
        tryCreatePage();
        int pos = adapter.getItemIndex(mDepochBegin);
        setCurrentItem(pos);
    }

    void reset() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        // The adapter is detached before it is cleared, so the pager never reads an emptied
        // adapter; doInit then builds a fresh one.
        setAdapter(null);
        adapter.clear();
        doInit();
    }

    private void tryCreatePage() {
        // Runs after a 10 ms delay and reads the fields as they are then, so it may clamp
        // mDepochBegin into range, report the new begin and drop the old begin page first.
        Runnable runnable = () -> {
            SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
            if (adapter == null) {
                return;
            }
            log("==========================");
            boolean needNotify = false;

            int lastFirstDepoch = mDepochBegin;

            log("mMinDepoch " + mMinDepoch);
            log("mMaxDepoch " + mMaxDepoch);
            int minBegin = 0;
            int maxBegin = 0;

            if (mMinDepoch > 0) {
                minBegin = getPageBegin(mMinDepoch);
                if (mDepochBegin < minBegin) {
                    mDepochBegin = minBegin;
                    needNotify = true;
                }
            }

            if (mMaxDepoch > 0) {
                maxBegin = getPageBegin(mMaxDepoch);
                if (mDepochBegin > maxBegin) {
                    mDepochBegin = maxBegin;
                    needNotify = true;
                }
            }

            if (needNotify) {
                removePage(lastFirstDepoch);
                if (mEventHandler != null) {
                    mEventHandler.onPageChanged(mDepochBegin);
                }
            }

            log("minBegin " + minBegin);
            log("maxBegin " + maxBegin);
            log("getPageCount " + getPageCount());

            // The begin page may have been removed by the clamp above or never created, so it is
            // added again if it is in range.
            if (adapter.indexOfKey(mDepochBegin) < 0) {
                if (createPage(mDepochBegin, minBegin, maxBegin)) {
                    needNotify = true;
                } else if (needNotify) {
                    needNotify = true;
                }
            }
            log("changed 1 " + needNotify);
            int thisDepoch = mDepochBegin;
            int nextDepoch = thisDepoch;
            // Each pass checks the page at thisDepoch and the page at nextDepoch. From a begin B,
            // pass i covers B minus i pages and B plus i+1 pages, so six passes cover B-5 through
            // B+6. Out-of-range pages are skipped by createPage.
            for (int i = 0; i < PAGE_PRELOAD_SPAN; i++) {
                nextDepoch = getNextPageBegin(nextDepoch);   //右
                log("[i] " + i);
                log("nextBegin " + nextDepoch);
                if (adapter.indexOfKey(thisDepoch) < 0) {
                    if (createPage(thisDepoch, minBegin, maxBegin)) {
                        needNotify = true;
                    } else if (needNotify) {
                        needNotify = true;
                    }
                }
                log("changed 2 " + needNotify);
                // This decrement plus the -1 inside getPrevPageBegin moves two days back, which
                // still lands inside the previous week or month before snapping to its begin.
                thisDepoch--;
                thisDepoch = getPrevPageBegin(thisDepoch);    //左
                if (adapter.indexOfKey(nextDepoch) < 0) {
                    if (createPage(nextDepoch, minBegin, maxBegin)) {
                        needNotify = true;
                    } else if (needNotify) {
                        needNotify = true;
                    }
                }
                log("changed 3 " + needNotify);
            }
            log("mCreateRunnable " + needNotify);
            log("==========================");
            // The adapter is told of changes only once, after all pages are added, and only if a
            // page was added or the begin was clamped.
            if (needNotify) {
                log("notifyDataSetChanged 1");
                adapter.notifyDataSetChanged();
            }
        };
        SHandler handler = new SHandler();
        handler.postDelayed(runnable, 10);
    }

    /**
     * Returns true only when a page was actually added; a page outside the given page-begin bounds
     * is refused.
     */
    private boolean createPage(int depoch, int minEpoch, int maxEpoch) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return false;
        }
        log("createPage within " + minEpoch + " ~ " + maxEpoch);
        if (notInRange(depoch, minEpoch, maxEpoch)) {
            log("createPage FAILED " + depoch);
            return false;
        }
        log("createPage " + depoch);
        adapter.put(depoch);
        return true;
    }

    private void removePage(int depoch) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.remove(depoch);
        }
    }

    private int getPageCount() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return 0;
        }
        return adapter.getCount();
    }

    /**
     * Out-of-range indices are ignored, so a stale current item cannot reach the adapter.
     */
    private void update(int i) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            if (i >= 0 && i < adapter.getCount()) {
                log("update: " + i);
                adapter.updatePage(i);
            }
        }
    }

    /**
     * The new mode is stored before getPageBegin runs, so the target day is snapped to a week
     * begin when entering week mode and to a month begin when leaving it.
     */
    void setWeekMode(boolean weekMode) {
        if (mWeekMode == weekMode) {
            return;
        }
        mWeekMode = weekMode;
        if (mWeekMode) {    //Month to week
            int monthBegin = mDepochBegin;
            int weekBegin;
            if (mDepochSel > 0) {
                // Entering week mode shows the week of the selected day if that day is in the
                // shown month, otherwise the week that holds the month's first day.
                if (getMonthBegin(monthBegin) == getMonthBegin(mDepochSel)) {
                    weekBegin = mDepochSel;
                } else {
                    weekBegin = monthBegin;
                }
            } else {
                weekBegin = monthBegin;
            }
            mDepochBegin = getPageBegin(weekBegin);
        } else {    //Week to month
            int monthBegin = mDepochSel;
            int weekBegin = SDateTime.getWeekBeginDepoch(mDepochBegin);
            int weekEndDepoch;
            // Leaving week mode shows the selected day's month if it is in the shown week.
            // Otherwise it uses the week's last day (begin+6), so a week starting Jan 30 opens
            // February.
            if (weekBegin != SDateTime.getWeekBeginDepoch(mDepochSel)) {
                weekEndDepoch = weekBegin + 6;
            } else {
                weekEndDepoch = monthBegin;
            }
            mDepochBegin = getPageBegin(weekEndDepoch);
        }
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.setWeekMode(mWeekMode);
        }
        reset();
    }

    void updateCurPage() {
        log("updateCurPage");
        int curItem = getCurrentItem();
        update(curItem);
    }

    /**
     * Called from onPageSelected. A key of 0 or below is not reported as a page change.
     */
    private void pageChanged() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            int curItem = getCurrentItem();

            int depoch = adapter.keyAt(curItem);
            if (depoch > 0) {
                mDepochBegin = depoch;
                if (mEventHandler != null) {
                    mEventHandler.onPageChanged(depoch);
                }
            }
            // For example, with 12 pages, items 4 to 7 do nothing, while items 0-3 or 8-11 post a
            // refill so swiping never reaches the last loaded page.
            if (curItem >= PAGE_PRELOAD_EDGE && curItem < getPageCount() - PAGE_PRELOAD_EDGE) {
                //do nothing
            } else {
                tryCreatePage();
            }
        }
    }

    /**
     * Returns the adapter key of the current item, or 0 with no adapter.
     */
    int getCurMonthBegin() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            int curItem = getCurrentItem();
            return adapter.keyAt(curItem);
        }
        return 0;
    }

    void setDepochSel(int depoch) {
        mDepochSel = depoch;
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            adapter.setDepochSel(depoch);
        }
    }

    /**
     * Snaps the day to its page begin before looking up the index. setCurrentItem then fires
     * onPageSelected when the item changes, which runs pageChanged.
     */
    void scrollToDepoch(int depoch) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            mDepochBegin = getPageBegin(depoch);
            int pos = adapter.getItemIndex(mDepochBegin);
            setCurrentItem(pos);
        }
    }

    private int getPageBegin(int depoch) {
        if (mWeekMode) {
            //week mode
            return SDateTime.getWeekBeginDepoch(depoch);
        } else {
            //month mode
            return getMonthBegin(depoch);
        }
    }

    /**
     * Converts the day value to an epoch through SDateTime, takes that epoch's month begin and
     * converts back, so any day of a month maps to the same value.
     */
    static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    private int getPrevPageBegin(int pageBegin) {
        return getPageBegin(pageBegin - 1);
    }

    /**
     * A 31-day step from a month begin always lands in the next month, since no month is longer.
     * Snapping then gives that month's first day, while a 7-day step from a week begin gives the
     * next week begin.
     */
    private int getNextPageBegin(int pageBegin) {
        int pageSpan;
        if (mWeekMode) {
            pageSpan = 7;
        } else {
            pageSpan = 31;
        }
        return getPageBegin(pageBegin + pageSpan);
    }

    /**
     * Bounds are compared as page begins. With max Feb 10 in month mode, maxBegin is Feb 1, so the
     * February page stays and March and later are removed.
     */
    void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter == null) {
            return;
        }
        adapter.setRange(minDepoch, maxDepoch);

        int minBegin = 0;
        int maxBegin = 0;
        boolean needNotify = false;

        if (mMinDepoch > 0) {
            minBegin = getPageBegin(mMinDepoch);
            if (mDepochBegin < minBegin) {
                mDepochBegin = minBegin;
                needNotify = true;
            }
        }

        if (mMaxDepoch > 0) {
            maxBegin = getPageBegin(mMaxDepoch);
            if (mDepochBegin > maxBegin) {
                mDepochBegin = maxBegin;
                needNotify = true;
            }
        }

        // Walks from the last index down, so removing a page does not shift the indices still to
        // be visited.
        for (int i = getPageCount() - 1; i >= 0; i--) {
            int depoch = adapter.keyAt(i);
            if (notInRange(depoch, minBegin, maxBegin)) {
                adapter.remove(depoch);
                needNotify = true;
            } else {
                log("begin: " + depoch);
            }
        }
        if (needNotify) {
            log("notifyDataSetChanged 2");
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A bound of 0 or below disables that side. With min 100 and max 0, 99 is out of range and
     * 100000 is in range.
     */
    private static boolean notInRange(int depoch, int minDepoch, int maxDepoch) {
        return (minDepoch > 0 && depoch < minDepoch) || (maxDepoch > 0 && depoch > maxDepoch);
    }

    /**
     * Asks the adapter about the current page only; returns null when there is no adapter.
     */
    PointF getCenterPoint(int depoch, int popupWidth) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            int curItem = getCurrentItem();
            return adapter.getCenterPoint(curItem, depoch, popupWidth);
        }
        return null;
    }

    private static void log(String s) {
    }
}
