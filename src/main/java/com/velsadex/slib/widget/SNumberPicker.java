/*
 * A NumberPicker whose value listener receives the SNumberPicker itself rather than the platform
 * NumberPicker.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The library's number picker.
 */
public class SNumberPicker extends NumberPicker {
    public interface OnValueChangeListener {
        void onValueChange(SNumberPicker picker, int oldValue, int newValue);
    }

    public SNumberPicker(Context context) {
        super(context);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        // Replaces the platform listener each time, so only the most recent listener is called.
        setOnValueChangedListener((picker, oldValue, newValue) -> listener.onValueChange(this, oldValue, newValue));
    }
}
