/*
 * A frame that inflates a text view with a dot beside it; the dot starts hidden and is switched on
 * and off by setRedDotVisible.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;

/**
 * A text with a red dot at its top end; SRedDotManager shows the dot.
 */
public class SRedDotTextView extends FrameLayout {
    private final TextView mTvText;

    public SRedDotTextView(Context context) {
        this(context, null);
    }

    public SRedDotTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.slib_lay_red_dot_text, this, true);
        mTvText = findViewById(R.id.slib_rdt_tv_text);
        // The dot starts hidden.
        setRedDotVisible(false);
    }

    public void setText(String text, int sizeDp, int colorRes) {
        mTvText.setText(text);
        // TextView.setTextSize with a bare number uses scaled pixels (sp), so the size follows the
        // system font scale.
        mTvText.setTextSize(sizeDp);
        mTvText.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }


    public void setRedDotVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the dot's space, so the text does not move when the dot
        // shows or hides.
        findViewById(R.id.slib_rdt_v_dot).setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
