/*
 * An image view that flips between the two drawables given as sisSideA and sisSideB each time it
 * is tapped. mOnA records the current side, and the click listener reports the new side.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;

/**
 * A switch with two sides, each its own image (sisSideA, sisSideB). A tap turns it to the other
 * side and tells the listener; setToSideA and setToSideB turn it silently.
 */
public class SImageSwitcher extends AppCompatImageView {
    public interface OnSideChangedListener {
        void onSideChanged(boolean isOnA);
    }

    private final int mSideARes;
    private final int mSideBRes;
    private boolean mOnA = true;
    private OnSideChangedListener mListener;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageSwitcher);
        // If an attribute is missing, its resource id is 0.
        mSideARes = a.getResourceId(R.styleable.SImageSwitcher_sisSideA, 0);
        mSideBRes = a.getResourceId(R.styleable.SImageSwitcher_sisSideB, 0);
        a.recycle();
        // Every switcher starts on side A, whatever was shown before.
        setToSideA();
        setOnClickListener(v -> {
            // The side changes before the listener is called, so the listener gets the side just
            // reached: true after a tap from B to A.
            if (mOnA) setToSideB(); else setToSideA();
            if (mListener != null) mListener.onSideChanged(mOnA);
        });
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        mListener = listener;
    }


    /**
     * Does not call the listener; only taps report a change.
     */
    public void setToSideA() {
        mOnA = true;
        setImageResource(mSideARes);
    }

    public void setToSideB() {
        mOnA = false;
        setImageResource(mSideBRes);
    }
}
