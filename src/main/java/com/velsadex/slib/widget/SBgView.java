/*
 * Draws a filled shape with a drop shadow behind a sibling view, sized and placed to cover that
 * view plus the shadow's spread. Shape, shadow and colors come from XML attributes in
 * initStyleable, after which init builds one fill paint and one shadow paint. setTarget copies the
 * target's bounds in parent coordinates, then resizes and moves this view. setupViews turns those
 * bounds into local rectangles and corner radii, and either step waits for a layout pass, through
 * a one-shot flag, while a size is still zero. onDraw only paints what setupViews last computed,
 * shadow first and shape on top.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SBgView extends View {
    private static final String TAG = "SBgView";
    private static final boolean DEBUG = false;

    /**
     * Used when the shapeRadius attribute is absent, and converted to pixels the same way as the
     * attribute value.
     */
    private static final float DEFAULT_SHAPE_RADIUS_IN_DP = 5f;

    /**
     * The listeners registered in setTarget and trySetupViews stay attached; these flags let each
     * one act only on the first layout that gives a non-zero size.
     */
    private boolean mTargetLayoutPending;
    private boolean mLayoutPending;

    /**
     * All three hold pixels after initStyleable. The X and Y offsets shift the shadow rectangle,
     * and the radius is both the shadow layer's blur radius and how far updateFromTarget grows the
     * view on each side.
     */
    private float mShadowX = 0f;
    private float mShadowY = 0f;
    private float mShadowR = 0f;
    private int mShadowColor = 0x3f000000;
    private int mShapeColor = Color.WHITE;
    private float mShapeRadius = 0;

    /**
     * Shape rectangle in this view's own coordinates, filled by setupViews and empty until then,
     * so nothing shows before a target has been set.
     */
    private final RectF mRectF = new RectF();
    private final RectF mRectShadowF = new RectF();
    private final RectF mTargetBounds = new RectF();
    private final Path mPath = new Path();
    /**
     * Eight radii as x,y pairs for the top-left, top-right, bottom-right and bottom-left corners,
     * the order Path.addRoundRect expects; only the one-side-rounded shapes use it.
     */
    private final float[] mCorners = new float[8];

    /**
     * Matched as a string in onDraw and setupViews; any value not listed there is drawn as a plain
     * rectangle.
     */
    private String mShape;
    private Paint mPaint;
    private Paint mPaintShadow;

    public SBgView(Context context) {
        this(context, null);
    }

    public SBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SBgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SBgView, defStyleAttr, defStyleRes);
        mShape = a.getString(R.styleable.SBgView_shape);
        // Without the attribute the view is a plain rectangle.
        if (mShape == null) mShape = "rect";

        // Attributes are read as plain floats and passed through SScreen.dpToPx, so the fields
        // hold converted values and later code never converts again.
        mShadowR = SScreen.dpToPx(a.getFloat(R.styleable.SBgView_shadowR, 0f));
        mShadowX = SScreen.dpToPx(a.getFloat(R.styleable.SBgView_shadowX, 0f));
        mShadowY = SScreen.dpToPx(a.getFloat(R.styleable.SBgView_shadowY, 0f));
        mShadowColor = a.getColor(R.styleable.SBgView_shadowColor, Color.BLACK);
        mShapeColor = a.getColor(R.styleable.SBgView_shapeColor, Color.WHITE);
        mShapeRadius = a.getFloat(R.styleable.SBgView_shapeRadius, DEFAULT_SHAPE_RADIUS_IN_DP);
        mShapeRadius = SScreen.dpToPx(mShapeRadius);

        a.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mShapeColor);

        mPaintShadow = new Paint();
        mPaintShadow.setAntiAlias(true);
        mPaintShadow.setStyle(Paint.Style.FILL);
        // The shadow layer has zero offset because the offset is already built into mRectShadowF.
        mPaintShadow.setShadowLayer(mShadowR, 0f, 0f, mShadowColor);
        mPaintShadow.setColor(Color.TRANSPARENT);

        // Before API 28, hardware acceleration renders shadow layers only for text; a software
        // layer lets the shape's shadow appear on those versions too.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mRectF == null) return;
        // Each branch draws the shadow first and the shape second, so the shape covers the part of
        // the shadow that lies under it.
        switch (mShape) {
            case "circle":
                canvas.drawOval(mRectShadowF, mPaintShadow);
                canvas.drawOval(mRectF, mPaint);
                break;

            case "roundRect":
                canvas.drawRoundRect(mRectShadowF, mShapeRadius, mShapeRadius, mPaintShadow);
                canvas.drawRoundRect(mRectF, mShapeRadius, mShapeRadius, mPaint);
                break;

            case "topRoundRect":
            case "bottomRoundRect":
            case "leftRoundRect":
            case "rightRoundRect":
                // The path is rebuilt for each rectangle; without the reset, the shadow outline
                // would be appended to and then filled with the shape paint.
                mPath.reset();
                mPath.addRoundRect(mRectShadowF, mCorners, Path.Direction.CW);
                canvas.drawPath(mPath, mPaintShadow);
                mPath.reset();
                mPath.addRoundRect(mRectF, mCorners, Path.Direction.CW);
                canvas.drawPath(mPath, mPaint);
                break;

            case "rect":
            default:
                canvas.drawRect(mRectShadowF, mPaintShadow);
                canvas.drawRect(mRectF, mPaint);
                break;
        }
    }

    /**
     * The target must share this view's parent, because its getX and getY are taken as positions
     * in that parent and reused for setX and setY. A null target is ignored, and a target with
     * zero size is handled on its next layout with a non-zero size.
     */
    public void setTarget(View target) {
        if (target == null) return;
        if (target.getWidth() > 0 && target.getHeight() > 0) {
            mTargetLayoutPending = false;
            updateFromTarget(target);

        } else {
            mTargetLayoutPending = true;
            target.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (mTargetLayoutPending && target.getWidth() > 0 && target.getHeight() > 0) {
                    mTargetLayoutPending = false;
                    updateFromTarget(target);
                }
            });
        }
    }

    private void updateFromTarget(View target) {
        float left = target.getX();
        float top = target.getY();
        float width = target.getWidth();
        float height = target.getHeight();
        mTargetBounds.set(left, top, left + width, top + height);
        // Grow by the shadow radius on every side, clamped to the parent's origin
        left -= mShadowR;
        top -= mShadowR;
        width += mShadowR * 2;
        height += mShadowR * 2;
        // Example: a target at (10, 4) sized 100x50 with an 8 px radius gives left 2, top -4 and
        // size 116x66. The top is clamped to 0 and the height shrinks by 4 to 62; the right and
        // bottom edges are not clamped.
        if (left < 0) {
            width += left;
            left = 0;
        }
        if (top < 0) {
            height += top;
            top = 0;
        }

        // This needs existing layout params, so the view must already be in a parent; the float
        // sizes are truncated to whole pixels.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = (int)width;
        params.height = (int)height;
        setLayoutParams(params);
        setX(left);
        setY(top);
        // The new size only takes effect at the next layout, but setupViews reads only getX and
        // getY, which setX and setY have already updated.
        trySetupViews();
    }

    private void trySetupViews() {
        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();

        } else {
            mLayoutPending = true;
            addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            });
        }
    }

    private void setupViews() {
        float x = getX();
        float y = getY();
        // Converts the target's parent coordinates into this view's own. With this view at (2, 0)
        // and the target at (10, 4, 110, 54), mRectF becomes (8, 4, 108, 54).
        float left = mTargetBounds.left - x;
        float top = mTargetBounds.top - y;
        float right = mTargetBounds.right - x;
        float bottom = mTargetBounds.bottom - y;
        mRectF.set(left, top, right, bottom);
        mRectShadowF.set(left + mShadowX,
                top + mShadowY,
                right + mShadowX,
                bottom + mShadowY);
        // Only the four one-side-rounded shapes read mCorners in onDraw. mShapeRadius goes on the
        // two corners of the named side and zero on the others.
        switch (mShape) {
            case "topRoundRect":
                mCorners[0] = mShapeRadius;
                mCorners[1] = mShapeRadius;
                mCorners[2] = mShapeRadius;
                mCorners[3] = mShapeRadius;
                mCorners[4] = 0f;
                mCorners[5] = 0f;
                mCorners[6] = 0f;
                mCorners[7] = 0f;
                break;

            case "bottomRoundRect":
                mCorners[0] = 0f;
                mCorners[1] = 0f;
                mCorners[2] = 0f;
                mCorners[3] = 0f;
                mCorners[4] = mShapeRadius;
                mCorners[5] = mShapeRadius;
                mCorners[6] = mShapeRadius;
                mCorners[7] = mShapeRadius;
                break;

            case "leftRoundRect":
                mCorners[0] = mShapeRadius;
                mCorners[1] = mShapeRadius;
                mCorners[2] = 0f;
                mCorners[3] = 0f;
                mCorners[4] = 0f;
                mCorners[5] = 0f;
                mCorners[6] = mShapeRadius;
                mCorners[7] = mShapeRadius;
                break;

            case "rightRoundRect":
                mCorners[0] = 0f;
                mCorners[1] = 0f;
                mCorners[2] = mShapeRadius;
                mCorners[3] = mShapeRadius;
                mCorners[4] = mShapeRadius;
                mCorners[5] = mShapeRadius;
                mCorners[6] = 0f;
                mCorners[7] = 0f;
                break;

            case "rect":
            default:
                mCorners[0] = 0f;
                mCorners[1] = 0f;
                mCorners[2] = 0f;
                mCorners[3] = 0f;
                mCorners[4] = 0f;
                mCorners[5] = 0f;
                mCorners[6] = 0f;
                mCorners[7] = 0f;
                break;
        }
        invalidate();
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
