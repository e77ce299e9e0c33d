/*
 * Draws a line chart with one point per slot of equal width and a label above each point of the
 * main series. onDraw takes the largest value of both series as the top of the scale. It draws the
 * second series first, thinner and without labels, so the main line lies over it. The setters only
 * store settings; setValues also asks for a redraw.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A line chart of up to count points spread evenly across the width, each labelled with its
 * value. A second series, when given, is drawn thinner.
 */
public class SLineChart extends View {
    private static final int LINE_COLOR = 0xff2196f3;
    private static final int SECOND_LINE_COLOR = 0xff90caf9;
    private static final int TEXT_COLOR = 0xff555555;

    /**
     * Default of 7 slots; values beyond the slot count are not drawn.
     */
    private int mCount = 7;
    private float mLineWidthDp = 2.0f;
    private int mDecimals;
    private String mUnit = "";
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Float> mValues = new ArrayList<>();
    private List<Float> mValues2 = new ArrayList<>();

    public SLineChart(Context context) {
        this(context, null);
    }

    public SLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(SScreen.dpToPx(11));
    }

    /**
     * Does not ask for a redraw, so it should be called before setValues.
     */
    public void setup(int count, float lineWidthDp) {
        mCount = count;
        mLineWidthDp = lineWidthDp;
    }

    public void setTextFormat(int decimals, int textSizeDp, String unit) {
        mDecimals = decimals;
        mTextPaint.setTextSize(SScreen.dpToPx(textSizeDp));
        mUnit = unit == null ? "" : unit;
    }

    /**
     * Both lists are kept as given and both are read by max and onDraw, so neither may be null.
     */
    public void setValues(List<Float> values, List<Float> values2) {
        mValues = values;
        mValues2 = values2;
        invalidate();
    }

    /**
     * Starts from 0, so the scale is never below 0. If both lists are empty or all zero, max is 0
     * and every point sits on the bottom line.
     */
    private float max() {
        float max = 0;
        for (Float v : mValues) max = Math.max(max, v);
        for (Float v : mValues2) max = Math.max(max, v);
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float max = max();
        float textSize = mTextPaint.getTextSize();
        // Leaves two text heights above the plot for the labels over the highest point, and one
        // below.
        float top = textSize * 2, bottom = getHeight() - textSize;
        // Math.max avoids dividing by zero when count is 0. For a width of 700 and count 7, each
        // slot is 100 px.
        float step = getWidth() / (float) Math.max(mCount, 1);
        drawSeries(canvas, mValues2, max, top, bottom, step, mLineWidthDp / 2, SECOND_LINE_COLOR, false);
        drawSeries(canvas, mValues, max, top, bottom, step, mLineWidthDp, LINE_COLOR, true);
    }

    private void drawSeries(Canvas canvas, List<Float> values, float max, float top, float bottom,
                            float step, float widthDp, int color, boolean labels) {
        Path path = new Path();
        for (int i = 0; i < values.size() && i < mCount; i++) {
            // Centres each point in its slot: with a step of 100, the points fall at x = 50, 150,
            // 250, and so on.
            float x = step * (i + 0.5f);
            // A linear scale from bottom (value 0) to top (max). With top 22, bottom 289 and a
            // value of half the max, y is 289 - 267/2 = 155.5.
            float y = max > 0 ? bottom - (bottom - top) * values.get(i) / max : bottom;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            if (labels) {
                // For example, decimals 1 and unit "ml" turn 250f into "250.0ml", using the
                // default locale's decimal mark.
                String text = String.format(Locale.getDefault(), "%." + mDecimals + "f", values.get(i)) + mUnit;
                // With the centred text paint, the label is centred on x and its baseline sits
                // half a text height above the point.
                canvas.drawText(text, x, y - mTextPaint.getTextSize() / 2, mTextPaint);
            }
        }
        mLinePaint.setColor(color);
        mLinePaint.setStrokeWidth(SScreen.dpToPx(widthDp));
        canvas.drawPath(path, mLinePaint);
    }
}
