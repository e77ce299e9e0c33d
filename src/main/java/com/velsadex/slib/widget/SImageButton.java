/*
 * Image view that acts as a button with press feedback. While it is enabled, a touch-down either
 * multiplies the drawable by a response color or shrinks the view to a response scale, and
 * touch-up or cancel undoes that. Disabling multiplies by a disable color and enabling clears the
 * filter. Side-panel show and hide calls go to an SSidePanelInterface.Helper built on this view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;

public class SImageButton extends AppCompatImageView implements SSidePanelInterface {
    private static final String TAG = "SImageButton";
    private static final boolean DEBUG = false;

    public enum Effect {COLOR, SCALE};

    /**
     * Default pressed scale, used until setResponseScale changes it.
     */
    private static final float SCALE_SIZE = 0.7f;

    private Effect mEffect;
    private float mResponseScale;
    private int mResponseColor;
    private int mDisableColor;

    public SImageButton(Context context) {
        this(context, null);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mResponseScale = SCALE_SIZE;
        mEffect = Effect.COLOR;

        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageButton, defStyleAttr, 0);
        // Light gray by default. White for disabled leaves colors unchanged, since multiplying by
        // white is the identity.
        mResponseColor = a.getColor(R.styleable.SImageButton_sibResponseColor, 0xffcccccc);
        mDisableColor = a.getColor(R.styleable.SImageButton_sibDisableColor, Color.WHITE);
        a.recycle();
    }

    private void init() {
        // Setting any click listener makes the view clickable, so super.onTouchEvent consumes the
        // gesture and the up or cancel event that undoes the feedback arrives here.
        setOnClickListener(v -> {
        });
    }

    @Override
    public void setOnLongClickListener(final View.OnLongClickListener l) {
        // Clears the pressed tint as soon as the long press fires; a scale effect is left for the
        // up event. A null listener still installs this wrapper, which then reports the event as
        // unhandled.
        super.setOnLongClickListener(v -> {
            removeFilter();
            if (l != null) {
                return l.onLongClick(v);
            }
            return false;
        });
    }

    public void setEffect(Effect effect) {
        mEffect = effect;
    }

    /**
     * Setting a scale or a color also switches the effect, so the last of these setters called
     * decides the feedback.
     */
    public void setResponseScale(float scale) {
        mEffect = Effect.SCALE;
        mResponseScale = scale;
    }

    public void setResponseColor(int response) {
        mEffect = Effect.COLOR;
        mResponseColor = response;
    }

    public int getResponseColor() {
        return mResponseColor;
    }

    public void setDisableColor(int disable) {
        mDisableColor = disable;
    }

    public int getDisableColor() {
        return mDisableColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button gives no press feedback and keeps its disable tint.
        if (isEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mEffect == Effect.COLOR) {
                        setFilter(mResponseColor);
                    } else {
                        setScaleX(mResponseScale);
                        setScaleY(mResponseScale);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mEffect == Effect.COLOR) {
                        removeFilter();
                    } else {
                        setScaleX(1f);
                        setScaleY(1f);
                    }
                    break;

                default: break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            setFilter(mDisableColor);
        } else {
            // Enabling clears any filter, whether it came from disabling or from a press.
            removeFilter();
        }
    }

    private void setFilter(int color) {
        // The filter goes on the image drawable, or on the background when there is none;
        // removeFilter picks its target the same way.
        Drawable realDrawable = getDrawable();
        if (realDrawable == null) {
            realDrawable = getBackground();
        }
        if (realDrawable != null) {
            // When SBuild.isQ() is true the BlendMode API is used, otherwise the PorterDuff form;
            // both multiply by the color.
            if (SBuild.isQ()) {
                realDrawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MODULATE));
            } else {
                _setColorFilter(realDrawable, color);
            }
        }
    }

    private void _setColorFilter(Drawable realDrawable, int color) {
        realDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void removeFilter() {
        Drawable realDrawable = getDrawable();
        if (realDrawable == null) {
            realDrawable = getBackground();
        }
        if (realDrawable != null) {
            realDrawable.clearColorFilter();
        }
    }

    /**
     * Built together with this view, and receives every side-panel call below.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);

    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying l) {
        helper.setOnPanelEffectPlaying(l);
    }

    @Override
    public void hide(HideDirection hideDirection) {
        helper.hide(hideDirection);
    }

    @Override
    public void show() {
        helper.show();
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
