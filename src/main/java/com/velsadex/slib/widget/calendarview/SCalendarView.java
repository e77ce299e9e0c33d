/*
 * A calendar widget that inflates a layout with a header, a row of seven column views and a paging
 * grid of day cells, and passes paging, selection and blank-cell events to a caller's handler.
 * Days are carried as depoch values, which the header turns into milliseconds for a date
 * formatter. Work that needs the view's width waits until the first layout with a nonzero width,
 * and update() does nothing before then. Callers must call init(EventHandler) after construction
 * so the pager gets its view factories and callbacks. setWeekMode switches between a one-week page
 * and a six-row month page.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SCalendarView extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarView";

    /**
     * Sizes in dp that a subclass can supply through dims(). A week or cell height of zero or
     * less, or a negative padding, falls back to the matching default wherever it is read.
     */
    public static class Dims {
        public static final float DEFAULT_WEEK_HEIGHT_DP = 34f;
        public static final float DEFAULT_CELL_HEIGHT_DP = 55f;
        public static final float DEFAULT_W_PADDING_DP = 5f;

        public float weekHeightDp = DEFAULT_WEEK_HEIGHT_DP;
        public float cellHeightDp = DEFAULT_CELL_HEIGHT_DP;
        public float wPaddingDp = DEFAULT_W_PADDING_DP;
    }

    /**
     * The boolean from onSelected decides whether the view redraws afterwards. Row and column are
     * -1 when the selection comes from select(int) or returnToday.
     */
    public interface EventHandler {
        boolean onSelected(int depoch, int row, int column);
        void onBlankClicked(int depoch, int row, int column);
        void onPageChanged(int depoch);
        void onScrollStatusChanged(boolean idle);
    }

    /**
     * When true, each page shows one week and the row of column views is hidden.
     */
    private boolean mWeekMode = false;
    /**
     * -1 means nothing is selected; unSelect writes this value back.
     */
    private int mDepochSel = -1;
    /**
     * First day of the page on screen, taken from the pager's onPageChanged. It stays 0 until the
     * pager reports a page.
     */
    private int mPageBeginDepoch = 0;

    private SCalendarViewPager mCalendarViewPager;

    private EventHandler mEventHandler;

    /**
     * Read once at construction; nextMonth and prevMonth swap their scroll directions when it is
     * set.
     */
    private boolean mIsRtl;

    // layout
    private boolean mLayoutPending;
    /**
     * Never null once init() has run, because a null from dims() is replaced with new Dims().
     */
    private Dims mDims;

    public SCalendarView(Context context) {
        this(context, null);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();
        inflate(getContext(), R.layout.slib_lay_calendar_view, this);
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // Runs setupViews once, on the first layout with a nonzero width, then clears the flag so
        // later layouts skip it.
        this.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });

        // dims() is called from the constructor, so a subclass override runs before that
        // subclass's own field initializers.
        mDims = dims();
        if (mDims == null) {
            mDims = new Dims();
        }

        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);
        mCalendarViewPager.setDims(mDims);

        // initWeeks reads mDims, so it must run after mDims is assigned.
        initHeader();
        initWeeks();
    }

    private void setupViews() {
        updateHeader(mPageBeginDepoch);
        updateWeeks();
        update();
    }

    // override this to provide your dims
    protected Dims dims() { return null; }

    /**
     * Always returns false, so this view never takes the gesture from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        log("onInterceptTouchEvent");
        final ViewPager2 viewPager = getParentViewPager();
        if (viewPager != null) {
            // Inside a ViewPager2: keep ancestors from intercepting the calendar's touches
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Walks up getParent() and returns the nearest ViewPager2 ancestor. It returns null when it
     * reaches the root or a parent that is not a View.
     */
    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");
        View current = this;
        while (current.getParent() != null) {
            log("================> PARENT check");
            if (current.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) current.getParent();
            }
            if (!(current.getParent() instanceof View)) {
                log("getParentViewPager FAIL1");
                return null;
            }
            current = (View) current.getParent();
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * Each button is looked up by id and skipped when absent, so a layout without some of them
     * still works.
     */
    protected void initHeader() {
        View prevBtn = findViewById(R.id.slib_cv_sib_prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(view -> {
                log("onPrevBtnClicked");
                onPrevBtnClicked();
            });
        }
        View nextBtn = findViewById(R.id.slib_cv_sib_next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(view -> {
                log("onNextBtnClicked");
                onNextBtnClicked();
            });
        }
        View toBackToday = findViewById(R.id.slib_cv_sib_back_today);
        if (toBackToday != null) {
            toBackToday.setOnClickListener(v -> returnToday());
        }
    }

    /**
     * The cast to long happens before the multiplications, so the millisecond product is computed
     * in long arithmetic and not int. The format pattern comes from a string resource.
     */
    protected void updateHeader(int depoch) {
        TextView tvMonth = findViewById(R.id.slib_cv_tv_month);
        if (tvMonth != null) {
            DateFormat df = DateFormat.getInstance();
            ((SimpleDateFormat) df).applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            tvMonth.setText(df.format(depoch * (long) SDateTime.DAY_SECOND * 1000L));
        }
    }

    /**
     * Clears and rebuilds the seven column views on every call, so calling it again on a mode
     * switch does not stack duplicates. In week mode the row is hidden but its children are left
     * in place.
     */
    private void initWeeks() {
        final ViewGroup layoutWeeks = findViewById(R.id.slib_cv_lay_weeks);
        if (mWeekMode) {
            layoutWeeks.setVisibility(GONE);
        } else {
            layoutWeeks.setVisibility(VISIBLE);
            float wPaddingDp = mDims.wPaddingDp < 0 ? Dims.DEFAULT_W_PADDING_DP : mDims.wPaddingDp;
            int wPaddingPx = SScreen.dp2Px(wPaddingDp);
            layoutWeeks.setPadding(wPaddingPx, 0, wPaddingPx, 0);
            layoutWeeks.removeAllViews();
            for (int i = 0; i < 7; i++) {
                SCalendarWeekView weekView = newWeekView(getContext());
                weekView.setWeekMode(mWeekMode);
                weekView.setDepochSel(mDepochSel);
                weekView.setEventHandler((row, column) -> {
                });
                layoutWeeks.addView(weekView);
            }
        }
    }

    /**
     * Returns early until initWeeks has added seven children. Column width is the view width minus
     * both paddings, divided by 7 with the remainder dropped. For example, width 1000px with 15px
     * padding each side gives (1000 - 30) / 7 = 138px. Because it depends on getWidth(), it only
     * gives useful sizes after layout.
     */
    private void updateWeeks() {
        final ViewGroup layoutWeeks = findViewById(R.id.slib_cv_lay_weeks);
        if (layoutWeeks.getChildCount() < 7) {
            return;
        }
        float wPaddingDp = mDims.wPaddingDp < 0 ? Dims.DEFAULT_W_PADDING_DP : mDims.wPaddingDp;
        int wPaddingPx = SScreen.dp2Px(wPaddingDp);
        int weekWidth = (getWidth() - (2 * wPaddingPx)) / 7;
        float weekHeightDp = mDims.weekHeightDp <= 0 ? Dims.DEFAULT_WEEK_HEIGHT_DP : mDims.weekHeightDp;
        int weekHeightPx = SScreen.dp2Px(weekHeightDp);
        for (int i = 0; i < 7; i++) {
            SCalendarWeekView weekView = (SCalendarWeekView)layoutWeeks.getChildAt(i);
            if (weekView != null) {
                ViewGroup.LayoutParams layoutParams = weekView.getLayoutParams();
                layoutParams.width = weekWidth;
                layoutParams.height = weekHeightPx;
                weekView.setLayoutParams(layoutParams);
                weekView.update(mPageBeginDepoch, i);
            }
        }
    }

    /**
     * Overridable factories; the pager obtains its week and cell views through them via the
     * handler passed in init(EventHandler).
     */
    protected SCalendarWeekView newWeekView(Context context) {
        return new SCalendarWeekView(context);
    }

    protected SCalendarCellView newCellView(Context context) {
        return new SCalendarCellView(context);
    }

    /**
     * Sizes the pager first, then wires it up. onSelected goes through select(), so mDepochSel and
     * the pager's selection are updated before the caller is told.
     */
    public void init(EventHandler eventHandler) {
        updateViewPagerSize();
        mEventHandler = eventHandler;
        if (mCalendarViewPager == null) {
            return;
        }
        mCalendarViewPager.init(new SCalendarViewPager.EventHandler() {
            @Override
            public SCalendarWeekView newWeekView(Context context) {
                return SCalendarView.this.newWeekView(context);
            }

            @Override
            public SCalendarCellView newCellView(Context context) {
                return SCalendarView.this.newCellView(context);
            }

            @Override
            public void onSelected(int depoch, int row, int column) {
                select(depoch, row, column);
            }

            @Override
            public void onBlankClicked(int depoch, int row, int column) {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, row, column);
                }
            }

            @Override
            public void onPageChanged(int depoch) {
                // The page start is stored first, because updateHeader, updateWeeks and update()
                // all read mPageBeginDepoch. The caller hears of the new page before the page
                // content is refreshed.
                mPageBeginDepoch = depoch;
                updateHeader(mPageBeginDepoch);
                updateWeeks();
                if (mEventHandler != null) {
                    mEventHandler.onPageChanged(depoch);
                }
                update();
            }

            @Override
            public void onScrollStatusChanged(boolean idle) {
                if (mEventHandler != null) {
                    mEventHandler.onScrollStatusChanged(idle);
                }
            }
        });
    }

    /**
     * Rebuilds or hides the column row, resizes the pager for the new mode, then switches the
     * pager itself.
     */
    public void setWeekMode(boolean mode) {
        mWeekMode = mode;
        if (mCalendarViewPager == null) {
            return;
        }
        initWeeks();
        updateViewPagerSize();
        mCalendarViewPager.setWeekMode(mode);
    }

    public boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * In week mode the height is one cell row plus one week-row height; in month mode it is six
     * cell rows. With the defaults that is 55 + 34 = 89dp for a week and 55 * 6 = 330dp for a
     * month. The side margins equal the padding of the column row, so the grid and the row above
     * share the same inner width.
     */
    private void updateViewPagerSize() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mCalendarViewPager.getLayoutParams();
        float cellHeightDp = mDims.cellHeightDp <= 0 ? Dims.DEFAULT_CELL_HEIGHT_DP : mDims.cellHeightDp;
        int cellHeightPx = SScreen.dp2Px(cellHeightDp);
        layoutParams.height = mWeekMode ? cellHeightPx +
                SScreen.dp2Px(mDims.weekHeightDp <= 0 ? Dims.DEFAULT_WEEK_HEIGHT_DP : mDims.weekHeightDp) :
                cellHeightPx * 6;
        float wPaddingDp = mDims.wPaddingDp < 0 ? Dims.DEFAULT_W_PADDING_DP : mDims.wPaddingDp;
        int wPaddingPx = SScreen.dp2Px(wPaddingDp);
        layoutParams.leftMargin = wPaddingPx;
        layoutParams.rightMargin = wPaddingPx;
        mCalendarViewPager.setLayoutParams(layoutParams);
    }

    private static void log(String m) {
    }

    private static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    public void returnToday() {
        returnToday(true);
    }

    /**
     * With notify false, or with no handler, the view always redraws; otherwise the handler's
     * onSelected result decides. Unlike select(), this also scrolls the pager to the new selected
     * day.
     */
    public void returnToday(boolean notify) {
        mDepochSel = SDateTime.getDepoch(0);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(mDepochSel);
            mCalendarViewPager.scrollToDepoch(mDepochSel);
        }
        boolean refresh = true;
        if (notify && mEventHandler != null) {
            refresh = mEventHandler.onSelected(mDepochSel, -1, -1);
        }
        if (refresh) {
            update();
        }
    }

    /**
     * Week mode uses a half-open range. For a page starting at 100, days 100 to 106 count and 107
     * does not. Month mode compares the month begins of both days.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isSelDateInCurPage() {
        if (mWeekMode) {
            return mDepochSel >= mPageBeginDepoch && mDepochSel < mPageBeginDepoch + 7;
        } else {
            return SCalendarViewPager.getMonthBegin(mPageBeginDepoch) ==
                SCalendarViewPager.getMonthBegin(mDepochSel);
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isTodayInCurPage() {
        int today = SDateTime.getDepoch(0);
        if (mWeekMode) {
            return today >= mPageBeginDepoch && today < mPageBeginDepoch + 7;
        } else {
            return SCalendarViewPager.getMonthBegin(mPageBeginDepoch) ==
                    SCalendarViewPager.getMonthBegin(today);
        }
    }

    public void scrollTo(int depoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.scrollToDepoch(depoch);
        }
    }

    /**
     * In right-to-left layouts the following page sits to the left, so the arrow direction is
     * swapped; prevMonth mirrors this.
     */
    public void nextMonth() {
        if (mCalendarViewPager == null) {
            return;
        }
        if (mIsRtl) {
            mCalendarViewPager.arrowScroll(FOCUS_LEFT);
        } else {
            mCalendarViewPager.arrowScroll(FOCUS_RIGHT);
        }
    }

    public void prevMonth() {
        if (mCalendarViewPager == null) {
            return;
        }
        if (mIsRtl) {
            mCalendarViewPager.arrowScroll(FOCUS_RIGHT);
        } else {
            mCalendarViewPager.arrowScroll(FOCUS_LEFT);
        }
    }

    /**
     * Does nothing while the first sized layout is pending. Otherwise it redraws the header from
     * mPageBeginDepoch and asks the pager to redraw its current page.
     */
    public void update() {
        if (mLayoutPending) {
            return;
        }
        log("update");
        updateHeader(mPageBeginDepoch);
        if (mCalendarViewPager != null) {
            mCalendarViewPager.updateCurPage();
        }
    }

    public void setRange(int minDepoch, int maxDepoch) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setRange(minDepoch, maxDepoch);
        }
    }

    /**
     * A redraw happens only when a handler exists and its onSelected returns true. With no handler
     * the selection changes but nothing is redrawn here.
     */
    public void select(int depochSel) {
        select(depochSel, -1, -1);
    }

    private void select(int depochSel, int row, int column) {
        mDepochSel = depochSel;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(depochSel);
        }
        if (mEventHandler != null) {
            boolean refresh = mEventHandler.onSelected(depochSel, row, column);
            if (refresh) {
                update();
            }
        }
    }

    /**
     * Clears the selection in both this view and the pager; redraws only when refresh is true.
     */
    public void unSelect(boolean refresh) {
        mDepochSel = -1;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setDepochSel(-1);
        }
        if (refresh) {
            update();
        }
    }

    /**
     * Returns the selected depoch exactly as stored, or -1 when nothing is selected.
     */
    public int getSelectedMonthBegin() {
        return mDepochSel;
    }

    /**
     * Shifts the pager-local point by the pager's left and top offsets, so the result is in this
     * view's coordinates.
     */
    public PointF getCenterPoint(int row, int column) {
        if (mCalendarViewPager != null) {
            PointF pt = mCalendarViewPager.getCenterPoint(row, column);
            pt.x += mCalendarViewPager.getLeft();
            pt.y += mCalendarViewPager.getTop();
            return pt;
        }
        return null;
    }

    /**
     * Returns 0 when there is no pager; otherwise returns the pager's value.
     */
    public int getCurMonthBegin() {
        if (mCalendarViewPager == null) {
            return 0;
        }
        return mCalendarViewPager.getCurMonthBegin();
    }

    /**
     * Hook for the header's previous button; by default it pages back, respecting right-to-left
     * direction.
     */
    protected void onPrevBtnClicked() {
        prevMonth();
    }

    /**
     * Hook for the header's next button; by default it pages forward.
     */
    protected void onNextBtnClicked() {
        nextMonth();
    }
}
