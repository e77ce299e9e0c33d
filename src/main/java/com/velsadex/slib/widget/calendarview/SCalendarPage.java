/*
 * Lays out one calendar page as a grid of cell views: six rows of seven days for a month, or in
 * week mode one row of seven week views above seven day cells. The page builds nothing until it
 * has a size, dims and an event handler. setupViews then rebuilds every child after a short delay,
 * places each child by absolute x and y with columns mirrored for right-to-left layouts, and calls
 * update. update hands each cell its depoch, grid position and the month it falls in. Cell clicks
 * are forwarded to the page's EventHandler, which also creates the cell and week views.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

public class SCalendarPage extends RelativeLayout {
    private static final String TAG = "SCalendarPage";
    private static final boolean DEBUG = false;
    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    /**
     * Supplied by the pager adapter; newCellView and newWeekView let the caller choose which view
     * subclasses fill the grid.
     */
    interface EventHandler {
        SCalendarCellView newCellView(Context context);
        SCalendarWeekView newWeekView(Context context);
        void onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }

    private SCalendarView.Dims mDims;
    private boolean mLayoutPending;
    private boolean mViewsReady;
    private boolean mIsRtl;
    private EventHandler mEventHandler;
    private boolean mWeekMode = false;
    /**
     * Stored here and copied into every child on each rebuild and update.
     */
    private int mDepochSel = -1, mMinDepoch = 0, mMaxDepoch = 0;

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SCalendarPage(Context context) {
        this(context, null);
    }

    public SCalendarPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        mViewsReady = false;

        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // Covers the usual case where the page is created before it has a size: setupViews runs on
        // the first layout that gives it both a width and a height.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {

        // Nothing is built until setDims and init have supplied dims and a handler; both of those
        // setters call setupViews again.
        if (mDims == null || mEventHandler == null) return;

        // The rebuild runs 10 ms later inside the posted runnable, so getWidth is read at that
        // time rather than during the layout callback.
        postDelayed(() -> {
            final int cols = 7;

            // in week mode the first row of children holds the week views
            final int startCell = mWeekMode ? cols : 0;
            // Month mode holds 6 x 7 = 42 cells and week mode 7; each rebuild removes and replaces
            // all children.
            final int cellTotal = (mWeekMode ? 1 : ROW_TOTAL) * cols;

            removeAllViews();

            // Week views are added first, so they sit at child indices 0 to 6 and the day cells
            // follow from index 7, matching startCell and updateWeekMode.
            if (mWeekMode) {
                for (int c = 0; c < 7; c++) {
                    SCalendarWeekView v = mEventHandler.newWeekView(getContext());
                    v.setWeekMode(mWeekMode);
                    v.setDepochSel(mDepochSel);
                    // A click on a week view is reported as a selection in row 0 at that view's
                    // column.
                    v.setEventHandler((c1, depoch1) -> {
                        if (mEventHandler != null) mEventHandler.onSelected(depoch1, 0, c1);
                    });
                    addView(v);
                }
            }

            for (int i = 0; i < cellTotal; i++) {
                SCalendarCellView v = mEventHandler.newCellView(getContext());
                v.setWeekMode(mWeekMode);
                v.setDepochSel(mDepochSel);
                v.setEventHandler(new SCalendarCellView.EventHandler() {
                    @Override
                    public void onSelected(int depoch, int row, int col) {
                        if (mEventHandler != null) mEventHandler.onSelected(depoch, row, col);
                    }

                    @Override
                    public void onBlankClicked(int depoch, int row, int col) {
                        if (mEventHandler != null) mEventHandler.onBlankClicked(depoch, row, col);
                    }
                });
                addView(v);
            }

            mViewsReady = true;

            // Integer division leaves any width remainder unused; for example 1000 px gives seven
            // 142 px columns with 6 px spare.
            int w = (getWidth() / cols);

            int hWeek = 0;
            if (mWeekMode) {
                // A weekHeightDp of 0 or below falls back to the default week height.
                hWeek = SScreen.dp2Px(mDims.weekHeightDp <= 0 ? SCalendarView.Dims.DEFAULT_WEEK_HEIGHT_DP : mDims.weekHeightDp);
                for (int c = 0; c < cols; c++) {
                    final SCalendarWeekView v = (SCalendarWeekView) getChildAt(c);
                    if (v != null) {
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.width = w;
                        params.height = hWeek;
                        v.setLayoutParams(params);
                        int x = c * w;
                        // In RTL the columns are mirrored, so column 0 sits at the right edge.
                        if (mIsRtl) x = (cols - 1 - c) * w;
                        v.setX(x);
                        v.setY(0);
                    }
                }
            }

            int hCell = SScreen.dp2Px(mDims.cellHeightDp);

            for (int r = 0; r < (mWeekMode ? 1 : ROW_TOTAL); r++) {
                // In week mode the cells sit below the week header row of height hWeek.
                int y = r * hCell + hWeek;
                for (int c = 0; c < cols; c++) {
                    // Children are indexed row by row after the week views; for example the
                    // week-mode cell in column 3 is child 7 + 0 * 7 + 3 = 10.
                    final SCalendarCellView v = (SCalendarCellView) getChildAt(startCell + r * cols + c);
                    if (v != null) {
                        ViewGroup.LayoutParams params = v.getLayoutParams();
                        params.width = w;
                        params.height = hCell;
                        v.setLayoutParams(params);
                        int x = c * w;
                        if (mIsRtl) x = (cols - 1 - c) * w;
                        v.setX(x);
                        v.setY(y);
                    }
                }
            }

            // Fills the new cells with dates now that mViewsReady is true.
            update();
        }, 10);
    }

    /**
     * A 31-day month whose first day falls in column 6 ends at cell index 36, which is in the
     * sixth row.
     */
    static final int ROW_TOTAL = 6;
    /**
     * The key the adapter stores this page under; month mode treats it as the first day of the
     * shown month, and week mode as the first day of the row.
     */
    private int mBeginDepoch;

    /**
     * Before init supplies a handler, this call only stores the dims.
     */
    void setDims(SCalendarView.Dims dims) {
        mDims = dims;
        setupViews();
    }

    /**
     * Rebuilds at once only when the page already has a size; otherwise the layout listener builds
     * it later.
     */
    void init(int beginDepoch, EventHandler eventHandler) {
        mBeginDepoch = beginDepoch;
        mEventHandler = eventHandler;

        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        }
    }

    void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        // Skipped while the first layout is still pending, because that layout builds the views
        // with the new mode.
        if (!mLayoutPending) setupViews();
    }

    void setDepochSel(int depochSel) {
        // Only stored; it reaches the children on the next update or rebuild.
        mDepochSel = depochSel;
    }

    void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
    }

    void update() {
        // Calls made before the posted rebuild has run do nothing; the rebuild calls update
        // itself.
        if (!mViewsReady) return;

        if (mWeekMode) {
            updateWeekMode();
        } else {
            updateMonthMode();
        }
    }

    private void updateWeekMode() {
        for (int c = 0; c < 7; c++) {
            SCalendarWeekView v = (SCalendarWeekView) getChildAt(c);
            if (v != null) {
                v.setDepochSel(mDepochSel);
                v.update(mBeginDepoch, c);
            }
        }

        int pageMonthBegin = getMonthBegin(mBeginDepoch);

        // Week cells are consecutive days from mBeginDepoch, all in row 0; they show their numbers
        // even across a month boundary because the cell's week-mode check bypasses the in-month
        // test.
        for (int c = 0; c < 7; c++) {
            SCalendarCellView v = (SCalendarCellView) getChildAt(7 + c);
            if (v != null) {
                int depoch = mBeginDepoch + c;
                int cellMonthBegin = getMonthBegin(depoch);
                log("(w0," + c + ") depoch " + depoch);

                v.setDepochSel(mDepochSel);
                v.setRange(mMinDepoch, mMaxDepoch);
                v.update(pageMonthBegin, depoch, 0, c, cellMonthBegin);
            }
        }
    }

    private void updateMonthMode() {
        // When mBeginDepoch is the first of a month, adding 31 days lands in the following month,
        // whose first day marks the first trailing cell; one day back lands in the previous month.
        int nextMonthBegin = getMonthBegin(mBeginDepoch + 31);
        int prevMonthBegin = getMonthBegin(mBeginDepoch - 1);

        log("SCalendarPage update " + mBeginDepoch + " p" + prevMonthBegin + " n" + nextMonthBegin);

        for (int r = 0; r < ROW_TOTAL; ++r) {
            for (int c = 0; c < 7; ++c) {
                SCalendarCellView v = (SCalendarCellView) getChildAt(r * 7 + c);

                int depoch = 0;
                if (v != null) {
                    // Subtracting getDepochWeekday shifts the grid so that the cell whose index
                    // equals that value shows mBeginDepoch; for example, with 3 and mBeginDepoch
                    // 1000, cell (0,0) is 997, (0,3) is 1000 and (5,6) is 1038.
                    int firstCellOfCal = SDateTime.getDepochWeekday(mBeginDepoch);
                    depoch = r * 7 + c + mBeginDepoch - firstCellOfCal;

                    // Leading days get the previous month's begin and trailing days the next
                    // month's begin, so they differ from mBeginDepoch and the cell leaves them
                    // blank.
                    int cellMonthBegin = mBeginDepoch;
                    if (depoch < mBeginDepoch) {
                        cellMonthBegin = prevMonthBegin;
                    } else if (depoch >= nextMonthBegin) {
                        cellMonthBegin = nextMonthBegin;
                    }

                    log("(" + r + "," + c + ") depoch " + depoch);
                    v.setDepochSel(mDepochSel);
                    v.setRange(mMinDepoch, mMaxDepoch);
                    v.update(mBeginDepoch, depoch, r, c, cellMonthBegin);
                }
            }
        }
    }

    int getBeginDepoch() {
        return mBeginDepoch;
    }

    /**
     * Round-trips through SDateTime (getDayBeginEpoch, then getMonthBegin, then getDepoch);
     * callers compare these results to tell whether two days share a month.
     */
    private int getMonthBegin(int day) {
        int begin = SDateTime.getDayBeginEpoch(day);
        begin = SDateTime.getMonthBegin(begin);
        int ret = SDateTime.getDepoch(begin);
        log("epoch " + begin + " -> " + ret);
        return ret;
    }

    /**
     * Divides the whole page height by the row count; for example a 700 px width gives 100 px
     * columns, so column 2 centers at x 250, or at 450 in RTL where it becomes column 4.
     */
    PointF getCenterPoint(int row, int col) {
        if (mIsRtl) col = 6 - col;

        float cellWidth = (float)getWidth() / 7.0f;
        log("getCenterPoint cw " + cellWidth);
        float cellHeight = (float)getHeight() / (mWeekMode ? 1 : ROW_TOTAL);
        log("getCenterPoint rh " + cellHeight);

        float x = col * cellWidth + cellWidth / 2.0f;
        log("getCenterPoint x " + x);
        float y = row * cellHeight + cellHeight / 2.0f;
        log("getCenterPoint y " + y);
        return new PointF(x, y);
    }
}
