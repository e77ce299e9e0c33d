package com.velsadex.slib.widget.listview;

import android.view.View;

/**
 * One row of an SListView: its layout is picked by ViewType, and setupView fills it.
 */
public abstract class SListViewItem {
    public int ViewType;

    protected abstract void setupView(View view);
}
