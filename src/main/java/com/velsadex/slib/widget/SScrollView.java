/*
 * Vertical ScrollView that reports each scroll change to an optional handler as the new and old
 * vertical offsets, with scroll helpers that take only a vertical value.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ScrollView;

/** 支持滚动监听的ScrollView
 * @noinspection ALL*/
public class SScrollView extends ScrollView {
    private static final boolean DEBUG = false;
    private static final String TAG = "SScrollView";

    /**
     * Null until setScrollHandler is called; while null, scroll changes are not reported.
     */
    private ScrollHandler mScrollHandler;

    public SScrollView(Context context) {
        this(context, null);
    }

    public SScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

    }

    private static void log(String text) {
        if (DEBUG) {
            Log.i(TAG, text);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // The base handling runs before the handler is told.
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollHandler != null) {
            // Horizontal offsets are dropped; only y and oldy pass on.
            mScrollHandler.onScroll(y, oldy);
        }
    }

    public void setScrollHandler(ScrollHandler scrollHandler) {
        mScrollHandler = scrollHandler;
    }

    /**
     * Overloads rather than overrides the two-argument scrollTo; x stays 0.
     */
    public void scrollTo(int y) {
        super.scrollTo(0, y);
    }

    /**
     * Relative move, e.g. from y=100, scrollBy(-30) requests y=70.
     */
    public void scrollBy(int y) {
        super.scrollBy(0, y);
    }

    public interface ScrollHandler {
        void onScroll(int y, int oldy);
    }
}
