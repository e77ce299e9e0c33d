/*
 * Draws one day cell of the calendar as a centered label between background and foreground layers
 * that subclasses fill in. The owning page calls setDepochSel and setRange, then
 * update(pageMonthBegin, depoch, row, col, cellMonthBegin). That call decides whether the cell
 * shows its day number and counts as selected, lets a subclass react through the protected update
 * hook, binds a fresh click listener and redraws. Clicks go to the EventHandler: onSelected for
 * cells that are in week mode or in the page's month and pass selectable, onBlankClicked for all
 * other cells.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.util.Locale;

public class SCalendarCellView extends View {
    private static final String TAG = "SCalendarCellView";
    private static final boolean DEBUG = false;
    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }

    /**
     * Receives clicks with the cell's depoch and its row and column in the page grid.
     */
    public interface EventHandler {
        void onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }

    /**
     * True until the view first has a nonzero width, so setupViews runs once, either from init or
     * from the first layout that gives it a width.
     */
    private boolean mLayoutPending;
    private EventHandler mEventHandler;
    protected TextPaint textPaint;
    protected boolean selected = false;
    private String mTxt = "";

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SCalendarCellView(Context context) {
        this(context, null);
    }

    public SCalendarCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {

        initPaints();

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    protected void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(14));
        textPaint.setColor(0xFF4A4A4A);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void setupViews() {
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Layers are drawn as background, then text, then foreground, so anything drawFg paints
        // covers the label.
        float w = getWidth();
        float h = getHeight();

        drawBg(canvas, w, h);

        drawTxt(canvas, w, h);

        drawFg(canvas, w, h);
    }

    protected void drawBg(Canvas canvas, float w, float h) {
    }

    protected void drawTxt(Canvas canvas, float w, float h) {
        float x = w / 2.0f;

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Puts the baseline so the text's ascent-to-descent box is centered vertically; for
        // example h 40, ascent -15 and descent 5 give y = 20 + 10 - 5 = 25, so the glyphs span 10
        // to 30 around the middle at 20.
        float y = h / 2.0f + (fm.descent - fm.ascent) / 2.0f - fm.descent;

        canvas.drawText(mTxt, x, y, textPaint);
    }

    protected void drawFg(Canvas canvas, float w, float h) {
    }

    protected void setText(String txt) {
        // A null text keeps the previous label, while an empty string clears it.
        if (txt != null) mTxt = txt;
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    void update(int pageMonthBegin, int depoch, int row, int col, int cellMonthBegin) {
        log("SCalendarPage cell mDepochSel: " + mDepochSel);

        boolean inCurrentMonth = (pageMonthBegin == cellMonthBegin);

        log("SCalendarPage cell pageMonthBegin: " + pageMonthBegin);
        log("SCalendarPage cell inCurrentMonth: " + inCurrentMonth);

        // In month mode a cell outside the page's month is never marked selected, even when its
        // depoch equals mDepochSel.
        selected = (mWeekMode || inCurrentMonth) && isSelected(depoch);
        if (mWeekMode || inCurrentMonth) {
            // Day-of-month number counted from the month's first depoch; for example depoch 1005
            // with cellMonthBegin 1000 shows "6".
            int d = depoch - cellMonthBegin + 1;
            setText(String.format(java.util.Locale.getDefault(), "%d", d));
        } else {
            setText("");
        }

        update(depoch, pageMonthBegin, cellMonthBegin);

        boolean inMonth = inCurrentMonth;

        // Replaced on every update, so the listener always reports the depoch, row and column of
        // the latest update call.
        setOnClickListener((v) -> {
            if (mWeekMode || inMonth) {
                if (selectable(depoch) && mEventHandler != null) mEventHandler.onSelected(depoch, row, col);
            } else  {
                if (mEventHandler != null) mEventHandler.onBlankClicked(depoch, row, col);
            }
        });

        invalidate();
    }

    protected boolean selectable(int depoch) {
        return true;
    }

    protected void update(int depoch, int pageMonthBegin, int cellMonthBegin) {
        // subClass override
    }

    protected boolean isToday(int depoch) {
        return (SDateTime.getDepoch(0) == depoch);
    }

    protected boolean inFuture(int depoch) {
        return (SDateTime.getDepoch(0) < depoch);
    }

    protected boolean inPast(int depoch) {
        return (SDateTime.getDepoch(0) > depoch);
    }

    protected boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * A bound of 0 or below disables that side; for example min 100 and max 0 reject depoch 99 but
     * accept 5000.
     */
    protected boolean inRange(int depoch) {
        return !(mMinDepoch > 0 && depoch < mMinDepoch) && !(mMaxDepoch > 0 && depoch > mMaxDepoch);
    }

    protected boolean isSelected(int depoch) {
        return (mDepochSel == depoch);
    }


    private boolean mWeekMode = false;
    /**
     * Starts at -1, so isSelected is false for any nonnegative depoch until a selection is set.
     */
    private int mDepochSel = -1;
    private int mMinDepoch = 0, mMaxDepoch = 0;
    private final Rect mRect = new Rect();
    /**
     * Only stores the value; selection and range take effect at the next update call.
     */
    void setDepochSel(int depochSel) {
        mDepochSel = depochSel;
    }

    void setWeekMode(boolean weekMode) {
        // invalidate only redraws; the label and selected flag are recomputed only by update.
        mWeekMode = weekMode;
        invalidate();
    }

    void setRange(int minDepoch, int maxDepoch) {
        mMinDepoch = minDepoch;
        mMaxDepoch = maxDepoch;
    }
}
