/*
 * Draws one weekday header cell: a centred label, plus optional background and foreground from
 * subclasses. update(depochBegin, day) sets the cell's day value, picks a full weekday name in
 * month mode or a short one in week mode, and marks selection. In week mode it also installs a
 * click listener that reports day and value to the EventHandler. Subclasses can override the
 * paint, margin, drawing hooks, update(day) and selectable.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SCalendarWeekView extends View {
    private static final String TAG = "SCalendarWeekView";
    private static final boolean DEBUG = false;

    /**
     * Set by update(depochBegin, day) to depochBegin + day; the click listener reads it when
     * clicked.
     */
    protected int depoch;
    protected TextPaint textPaint;
    protected boolean selected = false;

    protected final Rect rect = new Rect();

    private String mTxt = "";
    private EventHandler mEventHandler;
    private boolean mWeekMode = false;
    /**
     * Starts at -1 and is replaced by setDepochSel; isSelected compares against it.
     */
    private int mDepochSel = -1;
    /**
     * True while setupViews still waits for the view to get a nonzero width.
     */
    private boolean mLayoutPending;

    public interface EventHandler {
        void onSelected(int day, int depoch);
    }

    public SCalendarWeekView(Context context) {
        this(context, null);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        initPaints();

        // At construction the view normally has no size yet, so setupViews is deferred to the
        // first layout with a positive width. The flag makes it run once.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if(mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    protected void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(12));
        int color = ContextCompat.getColor(getContext(), R.color.colorCalWeekText);
        textPaint.setColor(color);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas){
        int width = getWidth();
        int height = getHeight();
        drawBg(canvas, width, height);
        drawTxt(canvas, width, height);
        drawFg(canvas, width, height);
    }

    protected float getTxtMarginTop() {
        return SScreen.dpToPx(4);
    }

    /**
     * Centres the text vertically in the area below the top margin. With height 40, margin 4,
     * ascent -11 and descent 3: area 36, text height 14, baseline 4+18+7-3 = 26.
     */
    protected void drawTxt(Canvas canvas, float viewWidth, float viewHeight) {
        if (mTxt != null && !mTxt.isEmpty()) {
            float top = getTxtMarginTop();
            float area = viewHeight - top;

            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float textHeight = fontMetrics.descent - fontMetrics.ascent;
            float baseline = top + area / 2.0f + textHeight / 2.0f - fontMetrics.descent;

            canvas.drawText(mTxt, viewWidth / 2.0f, baseline, textPaint);
        }
    }

    protected void drawBg(Canvas canvas, float viewWidth, float viewHeight) {

    }

    protected void drawFg(Canvas canvas, float viewWidth, float viewHeight) {

    }

    /**
     * A null argument keeps the previous text.
     */
    protected void setText(String txt) {
        if (txt != null) {
            mTxt = txt;
        }
    }

    protected String getText() {
        return mTxt;
    }

    protected void update(int day) {

    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    protected boolean selectable() {
        return mWeekMode;
    }

    /**
     * Returns "" outside 0..6. Day 0 is Sunday, because the date is built as March 1 2020 plus day
     * (Calendar months count from 0, so 2 is March). The name is formatted in the default locale.
     */
    protected String getWeekString(int day) {
        if (day < 0 || day >= 7) {
            return "";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, 2, day + 1);    // 2020 Mar 1 == Sunday
        return simpleDateFormat.format(calendar.getTimeInMillis());
    }

    protected String getShortWeekString(int day) {
        if (day < 0 || day >= 7) {
            return "";
        }
        // For zh-cn and zh-tw the short names come from string resources; other languages use "EE"
        // formatting in the default locale.
        String lang = SAppInfo.getLang();
        if (lang.equals("zh-cn") || lang.equals("zh-tw")) {
            switch (day) {
                case 0:
                    return getContext().getString(R.string.slib_w0);
                case 1:
                    return getContext().getString(R.string.slib_w1);
                case 2:
                    return getContext().getString(R.string.slib_w2);
                case 3:
                    return getContext().getString(R.string.slib_w3);
                case 4:
                    return getContext().getString(R.string.slib_w4);
                case 5:
                    return getContext().getString(R.string.slib_w5);
                case 6:
                    return getContext().getString(R.string.slib_w6);
            }
            return "";
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EE", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, 2, day + 1);    // 2020 Mar 1 == Sunday
        return simpleDateFormat.format(calendar.getTimeInMillis());
    }

    /**
     * Text and selection are set before the subclass hook update(day), so the hook can read them
     * or replace the text. Selection is only tracked in week mode.
     */
    void update(int depochBegin, int day) {
        depoch = depochBegin + day;
        String str;
        if (mWeekMode) {
            str = getShortWeekString(day);
            selected = isSelected(depoch);
        } else {
            str = getWeekString(day);
            selected = false;
        }
        setText(str);
        update(day);
        // Uses selectable(), not the mode directly, so a subclass can change which cells accept
        // clicks; otherwise any listener left from an earlier update is replaced with null.
        if (selectable()) {
            setOnClickListener(view -> {
                if (mEventHandler != null) {
                    mEventHandler.onSelected(day, depoch);
                }
            });
        } else {
            setOnClickListener(null);
        }
        invalidate();
    }

    protected boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * Only redraws; the label and selection follow the new mode at the next update(depochBegin,
     * day) call.
     */
    void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        invalidate();
    }

    void setDepochSel(int depoch) {
        mDepochSel = depoch;
    }

    protected boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    /**
     * This method and the two after it compare against SDateTime.getDepoch(0), evaluated on each
     * call.
     */
    protected boolean isToday(int depoch) {
        return SDateTime.getDepoch(0) == depoch;
    }

    protected boolean inFuture(int depoch) {
        return SDateTime.getDepoch(0) < depoch;
    }

    protected boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }

    private void setupViews() {

    }

    private static void log(String s) {
    }
}
