/*
 * A text view that acts as a button and drops to 60% opacity while a finger is down.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text used as a button: it dims while pressed.
 */
public class STextButton extends AppCompatTextView {
    private static final float PRESSED_ALPHA = 0.6f;

    public STextButton(Context context) {
        this(context, null);
    }

    public STextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, the view would not take the gesture, so the UP or CANCEL that restores
        // full opacity might never come.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setAlpha(1f);
                break;
        }
        // Calls the superclass after setting the opacity, so click handling still works.
        return super.onTouchEvent(event);
    }
}
