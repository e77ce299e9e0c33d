/*
 * Shows a value as a ring around a round pad and lets the user drag a knob on the ring to change
 * it, while a press inside the pad counts as a click. onDraw paints the pad with a bitmap filled
 * up to mWaveLevel, then the track, progress and cursor arcs, then a centred label pair. Touches
 * drive mState: a down picks editing or holding by where it lands, moves while editing turn the
 * angle into a value through setValue, and a delayed runnable turns holding into pressed. setup
 * and setValue clamp mValue into [mValueMin, mValueMax], and callbacks and labels see getValue's
 * step-truncated value.
 */
package com.renrevex.waterreminder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

public class DrinkerView extends View {
    private static final String TAG = "DrinkerView";
    private static final boolean DEBUG = false;

    /**
     * A down moves IDLE to EDITING or HOLDING, the runnable moves HOLDING to PRESSED, and an up or
     * cancel returns to IDLE.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_EDITING = 1;
    private static final int STATE_HOLDING = 2;
    private static final int STATE_PRESSED = 3;

    private static final int MARGIN_DP = 10;
    private static final int LINE_STROKE_WIDTH_DP = 20;
    private static final int CURSOR_RADIUS_DP = 20;
    private static final float TOTAL_ANGLE = 360.0f;
    private static final float START_ANGLE = -90.0f;
    private static final float DEF_MIN_VALUE = 0.0f;
    private static final float DEF_MAX_VALUE = 100.0f;
    private static final int LABEL_NUM_SIZE_DP = 27;
    private static final int LABEL_TEXT_SIZE_DP = 15;
    /**
     * Delay handed to SHandler.postDelayed before a hold inside the pad counts as a click.
     */
    private static final int TAP_PRESS_DELAY = 10;
    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 2;

    /**
     * Every method receives the step-truncated value from getValue. The two display methods are
     * called on every draw to supply the label strings.
     */
    public interface EventHandler {
        void onValueChanged(float v);
        void onClicked(float v);
        String onLabelDisplay(float v);
        String onSubLabelDisplay(float v);
    }

    private int mState = STATE_IDLE;

    /**
     * True until the view has a positive width; touches are refused while it is set.
     */
    private boolean mLayoutPending;
    /**
     * Fraction of the pad's height covered by the bitmap, measured from the bottom;
     * updateWaveLevel accepts only values in (0, 1].
     */
    private float mWaveLevel = 0.5f;
    private float mValue = DrinkerView.DEF_MIN_VALUE;
    private float mValueMin = DrinkerView.DEF_MIN_VALUE;
    private float mValueMax = DrinkerView.DEF_MAX_VALUE;
    private float mValueStep = 0.1f;

    private Paint mPaintPad;
    private Paint mPaintBase;
    private Paint mPaintLine;
    private Paint mPaintCursor;
    private Paint mPaintNum;
    private Paint mPaintText;
    private Paint mPaintImg;

    private Bitmap mBmpCup;

    private EventHandler mEventHandler;

    /**
     * Reused by drawLabel for text bounds on each frame.
     */
    private final Rect mRect = new Rect();

    public DrinkerView(Context context) {
        this(context, null, 0);
    }

    public DrinkerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrinkerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public DrinkerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        int shadowColor = ContextCompat.getColor(getContext(), R.color.colorDkvShadow);
        float r = SScreen.dpToPx(SHADOW_RADIUS), dx = SScreen.dpToPx(SHADOW_OFFSET_X), dy = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.FILL);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        int padColor = ContextCompat.getColor(getContext(), R.color.colorDkvPad);
        mPaintPad.setColor(padColor);

        // The track is drawn in the pad colour with a shadow, as a full ring behind the progress
        // arc.
        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.ROUND);
        mPaintBase.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_WIDTH_DP));
        mPaintBase.setShadowLayer(r, dx, dy, shadowColor);
        padColor = ContextCompat.getColor(getContext(), R.color.colorDkvPad);
        mPaintBase.setColor(padColor);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.ROUND);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_WIDTH_DP));
        int lineColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        mPaintLine.setColor(lineColor);

        mPaintCursor = new Paint();
        mPaintCursor.setAntiAlias(true);
        mPaintCursor.setStyle(Paint.Style.STROKE);
        mPaintCursor.setStrokeJoin(Paint.Join.ROUND);
        mPaintCursor.setStrokeCap(Paint.Cap.ROUND);
        // One dp narrower than the progress stroke.
        mPaintCursor.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_WIDTH_DP - 1));
        mPaintCursor.setShadowLayer(r, dx, dy, shadowColor);
        int cursorColor = ContextCompat.getColor(getContext(), R.color.colorDkvCursor);
        mPaintCursor.setColor(cursorColor);

        mPaintNum = new Paint();
        mPaintNum.setAntiAlias(true);
        mPaintNum.setStyle(Paint.Style.FILL);
        // Right-aligned number and left-aligned text drawn at the same x meet at that point, which
        // drawLabel relies on.
        mPaintNum.setTextAlign(Paint.Align.RIGHT);
        mPaintNum.setTextSize(SScreen.dpToPx(LABEL_NUM_SIZE_DP));
        int textColor = ContextCompat.getColor(getContext(), R.color.colorDkvLabel);
        mPaintNum.setColor(textColor);
        mPaintNum.setTypeface(Typeface.DEFAULT_BOLD);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(LABEL_TEXT_SIZE_DP));
        textColor = ContextCompat.getColor(getContext(), R.color.colorDkvLabel);
        mPaintText.setColor(textColor);
        mPaintText.setTypeface(Typeface.DEFAULT_BOLD);

        mPaintImg = new Paint();
        mPaintImg.setAntiAlias(true);
        mPaintImg.setStyle(Paint.Style.FILL);

        // Decoded once here and clipped to the pad circle in drawPad.
        mBmpCup = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.img_wave) ;

        // Width is normally still 0 during construction, so setupViews waits for the first layout
        // with a positive width.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null); //software rendering for xfermode and shadow
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {

    }

    private static void log(String str) {
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Order matters: arcs paint over the pad and the label paints over both.
        drawPad(canvas);
        drawBars(canvas);
        drawLabel(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to other views; a disabled view still consumes events
        // but does nothing.
        if (mLayoutPending)
            return false;

        if (!isEnabled())
            return true;

        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only an idle view reacts to a down, so a down arriving in another state is
                // ignored.
                if (mState == STATE_IDLE)
                    checkState(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_EDITING) {
                    editingMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Any release or cancel ends editing or holding and drops a pending click.
                mState = STATE_IDLE;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * First tests the knob: it sits on the ring's stroke centre at getArcStart(v, v), half a unit
     * past the value's angle. With range 0..100 and mValue 25 that is -90 + 90 + 1.8 = 1.8
     * degrees. A down within CURSOR_RADIUS_DP of it starts editing. Otherwise a down inside the
     * pad starts holding and posts the click runnable. Anywhere else leaves the state idle.
     */
    private void checkState(float x, float y) {
        int w = getWidth(), h = getHeight();

        float r = w / 2.0f - SScreen.dp2Px(LINE_STROKE_WIDTH_DP) / 2.0f -  SScreen.dp2Px(MARGIN_DP);
        float v = mValue;
        double a = getArcStart(v, v) / 180.0f * Math.PI;
        float cx = w / 2.0f + (float)(r * Math.cos(a));
        float cy = h / 2.0f + (float)(r * Math.sin(a));
        float nr = SScreen.dp2Px(CURSOR_RADIUS_DP);
        float d = (float) Math.hypot(x - cx, y - cy);
        if (d < nr) {
            mState = STATE_EDITING;
            log("state STATE_EDITING");
            return;
        }

        // Same radius drawPad uses, so the hold area matches the drawn pad.
        r = w / 2.0f - SScreen.dp2Px(CURSOR_RADIUS_DP) * 2.0f -  SScreen.dp2Px(MARGIN_DP);
        d = (float) Math.hypot(x - w / 2.0f, y - h / 2.0f);
        if (d < r) {
            mState = STATE_HOLDING;
            log("state STATE_HOLDING");
            invalidate();
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, TAP_PRESS_DELAY);
            return;
        }
    }

    /**
     * Non-null only while a click is pending; an up or cancel removes the callback and clears it.
     */
    private SHandler mHandler;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if the finger is still down inside the pad. Moving to PRESSED stops the
            // click firing twice and ends the focus colour, which drawPad shows only while
            // holding.
            if (mState == STATE_HOLDING) {
                if (mEventHandler != null)
                    mEventHandler.onClicked(getValue());
                mState = STATE_PRESSED;
                invalidate();
            }
        }
    };

    /**
     * atan plus 180 for points left of centre yields angles from -90 to 270, matching START_ANGLE
     * through START_ANGLE + 360. With range 0..100, a finger to the right gives 0 degrees and
     * value 25, one below gives 90 and 50, one to the left gives 180 and 75. Crossing the top
     * jumps between min and max.
     */
    private void editingMove(float x, float y) {
        int w = getWidth(), h = getHeight();

        float cx = w / 2.0f, cy = h / 2.0f;
        float arc;
        // A vertical line through the centre would divide by zero in atan, so it is handled
        // directly.
        if (x == cx) {
            if (y < cy)
                arc = START_ANGLE;
            else
                arc = START_ANGLE + TOTAL_ANGLE / 2.0f;
        } else {
            arc = (float)(Math.atan((y - cy) / (x - cx)) / Math.PI * 180);
            if (x < cx)
                arc += 180;
        }
        log("arc " + arc);

        setValue(mValueMin + (arc - START_ANGLE) * ((mValueMax - mValueMin) / TOTAL_ANGLE));
    }

    private void drawPad(final Canvas canvas) {
        int w = getWidth(), h = getHeight();

        int color;
        // Focus colour only while a press inside the pad is held.
        if (mState == STATE_HOLDING) {
            color = ContextCompat.getColor(getContext(), R.color.colorDkvPadFocus);
        } else {
            color = ContextCompat.getColor(getContext(), R.color.colorDkvPad);
        }
        mPaintPad.setColor(color);

        float cx = w / 2.0f, cy = h / 2.0f;
        float r = w / 2.0f - SScreen.dp2Px(CURSOR_RADIUS_DP) * 2.0f -  SScreen.dp2Px(MARGIN_DP);
        canvas.drawCircle(cx, cy, r, mPaintPad);

        // Takes the top mWaveLevel share of the bitmap rows and stretches it over the same share
        // of the pad's square from the bottom. At level 0.5 the top half of the bitmap fills the
        // lower half.
        Rect srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = mBmpCup.getWidth();
        // Adding 0.5 before the int cast rounds the row count.
        srcRect.bottom = (int)(mBmpCup.getHeight() * mWaveLevel + 0.5f);
        // SRC_IN on the software layer keeps bitmap pixels only where the pad circle was already
        // painted, clipping the fill to the circle.
        mPaintImg.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        RectF dstRectF = new RectF();
        dstRectF.left = cx - r;
        dstRectF.top = cy + r - 2.0f * r * mWaveLevel;
        dstRectF.right = cx + r;
        dstRectF.bottom = cy + r;
        canvas.drawBitmap(mBmpCup, srcRect, dstRectF, mPaintImg);
    }

    private void drawBars(final Canvas canvas) {
        // Uses the raw mValue, not the step-truncated one, so the knob follows the finger
        // smoothly.
        drawValueArc(canvas, mValueMin, mValueMax, mPaintBase);
        drawValueArc(canvas, mValueMin, mValue, mPaintLine);
        // A zero-length arc becomes a 0.1 degree sweep, and its round cap draws the knob as a dot.
        drawValueArc(canvas, mValue, mValue, mPaintCursor);
    }

    private void drawValueArc(Canvas canvas, float v0, float v1, Paint paint) {
        float start = getArcStart(v0, v1);
        float sweep = getArcSweep(v0, v1);
        canvas.drawArc(getArcRectF(), start, sweep, false, paint);
    }

    /**
     * a1 is degrees per value unit, or 0 when the range is empty. With range 0..100 and v0 = v1 =
     * 40 the result is -90 + 144 + 1.8 = 55.8.
     */
    private float getArcStart(float v0, float v1) {
        float a = START_ANGLE, a1 = 0;
        if (mValueMax - mValueMin > 0)
            a1 = TOTAL_ANGLE / (mValueMax - mValueMin);
        a += (v0 - mValueMin) * a1;
        if (v1 <= v0)
            a += a1 * 0.5f;

        return a;
    }

    private float getArcSweep(float v0, float v1) {
        float a1 = 0;
        if (mValueMax - mValueMin > 0)
            a1 = TOTAL_ANGLE / (mValueMax - mValueMin);
        // An empty range or an end above the maximum draws the whole ring.
        if (a1 == 0 || v1 > mValueMax)
            return TOTAL_ANGLE;

        if (v1 <= v0)
            return 0.1f;

        // With range 0..100, the span 0..40 sweeps 3.6 * 40 = 144 degrees.
        return a1 * (v1 - v0);
    }

    private RectF getArcRectF() {
        int w = getWidth(), h = getHeight();

        // Radius uses only the width, keeping the margin and half the stroke inside it; height
        // sets only the centre.
        float r = w / 2.0f - SScreen.dp2Px(LINE_STROKE_WIDTH_DP) / 2.0f -  SScreen.dp2Px(MARGIN_DP);
        float cx = w / 2.0f, cy = h / 2.0f;
        return new RectF(cx - r, cy - r, cx + r, cy + r);
    }

    /**
     * Without a handler the raw mValue is shown with an empty sub-label. The number ends and the
     * text begins at startX, so the pair is centred. With widths 80 and 40, startX is w/2 + 20:
     * the number spans w/2 - 60 to w/2 + 20 and the text w/2 + 20 to w/2 + 60.
     */
    private void drawLabel(final Canvas canvas) {
        int w = getWidth(), h = getHeight();
        float vOffset = SScreen.dpToPx(LABEL_TEXT_SIZE_DP);

        String numStr;
        if (mEventHandler != null) {
            numStr = mEventHandler.onLabelDisplay(getValue());
        } else {
            numStr = mValue + "";
        }

        String textStr;
        if (mEventHandler != null) {
            textStr = " " + mEventHandler.onSubLabelDisplay(getValue());
        } else {
            textStr = "";
        }

        mPaintNum.getTextBounds(numStr, 0, numStr.length(), mRect);
        int nw1 = mRect.width();
        mPaintText.getTextBounds(textStr, 0, textStr.length(), mRect);
        int nw2 = mRect.width();
        float startX = w / 2.0f + (nw1 - nw2) / 2.0f;

        canvas.drawText(numStr, startX, h / 2.0f + vOffset / 2.0f, mPaintNum);
        canvas.drawText(textStr, startX, h / 2.0f + vOffset / 2.0f , mPaintText);
    }

    /**
     * Clamps the value into the range and replaces a non-positive step with 0.1. It does not call
     * onValueChanged.
     */
    public void setup(float value, float minValue, float maxValue, float valueStep) {
        mValue = value;
        mValueMin = minValue;
        mValueMax = maxValue;
        if (mValue < mValueMin)
            mValue = mValueMin;
        if (mValue > mValueMax)
            mValue = mValueMax;
        mValueStep = valueStep;
        if (mValueStep <= 0)
            mValueStep = 0.1f;

        invalidate();
    }

    /**
     * Compares truncated values before and after, so onValueChanged fires only when a step
     * boundary is crossed. With step 1, moving mValue from 3.2 to 3.7 leaves both at 3, so there
     * is no callback.
     */
    public void setValue(float v) {
        float v0 = getValue();

        mValue = v;
        if (v < mValueMin)
            mValue = mValueMin;
        if (mValue > mValueMax)
            mValue = mValueMax;

        float v1 = getValue();
        log("v " + v1);
        log("v0 " + v0);
        if (v1 != v0)
            if (mEventHandler != null)
                mEventHandler.onValueChanged(v1);

        invalidate();
    }

    /**
     * The int cast truncates toward zero. With step 0.5, a value of 7.9 gives 15.8, then 15, then
     * 7.5.
     */
    public float getValue() {
        return (int)(mValue / mValueStep) * mValueStep;
    }

    public void updateWaveLevel(float waterLevel) {
        // Values outside (0, 1] are ignored and the previous level stays.
        if (waterLevel > 0 && waterLevel <= 1.0f) {
            mWaveLevel = waterLevel;
            invalidate();
        }
    }

    /**
     * Does not redraw; the new handler's labels appear on the next draw.
     */
    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

}
