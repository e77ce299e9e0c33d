/*
 * A vertical LinearLayout that init fills with one row per item. Each row is inflated from the
 * layout mapped to the item's ViewType and then filled by the item.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A vertical list of rows, each inflated from the layout mapped to its item's ViewType.
 */
public class SListView extends LinearLayout {
    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void init(List<SListViewItem> items, SparseIntArray layoutResMap) {
        // Every init call starts from an empty list, so calling it again does not add duplicate
        // rows.
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            SListViewItem item = items.get(i);
            // An unmapped ViewType gets 0 from the SparseIntArray, and 0 is not a layout.
            // Inflating with attachToRoot set to false keeps the layout's own LayoutParams for
            // this parent; the row is added afterwards by addView.
            View view = inflater.inflate(layoutResMap.get(item.ViewType), this, false);
            item.setupView(view);
            addView(view);
        }
    }
}
