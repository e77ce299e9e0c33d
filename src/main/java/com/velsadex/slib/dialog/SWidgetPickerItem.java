/*
 * One row of the widget picker list: a preview image and name whose look follows the selected
 * flag. The dialog builds the items, sets each selected flag and supplies a handler that receives
 * clicks together with the item's list position. setupView applies the current state each time the
 * row's view is bound, so a change to the flag is visible only after the list redraws.
 */
package com.velsadex.slib.dialog;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

class SWidgetPickerItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWidgetPickerItem";

    private static void log(String msg) {}


    /**
     * The only view type these items use; getLayoutResMap maps it to the row layout.
     */
    private static final int ITEM_TYPE_UNIT = 1;

    private final int mId;
    private final int mNameRes, mImgRes;

    /**
     * Builds a new map on every call.
     */
    public static SparseIntArray getLayoutResMap() {
        SparseIntArray layouts = new SparseIntArray();
        layouts.put(ITEM_TYPE_UNIT, R.layout.slib_item_widget_picker);
        return layouts;
    }

    public interface EventHandler {
        void onClick(SWidgetPickerItem item, int position);
    }

    private EventHandler mEventHandler;


    public void setEventHandler(EventHandler eventHandler) {
        this.mEventHandler = eventHandler;
    }

    /**
     * Set by the dialog; it takes effect the next time setupView binds the view.
     */
    private boolean mSelected;


    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }


    public SWidgetPickerItem(int id, int name_res, int res_id) {
        this.ViewType = ITEM_TYPE_UNIT;
        this.mId = id;
        this.mNameRes = name_res;
        this.mImgRes = res_id;
    }

    @Override
    public void setupView(View view) {
        // Each child view is null-checked, so a layout missing one of them still binds the rest.
        if (view == null) return;

        ImageView ivSel = view.findViewById(R.id.item_iv_sel);
        TextView tvName = view.findViewById(R.id.item_tv_name);
        // The name is set even when unselected; INVISIBLE hides it but keeps its space, so rows do
        // not change size when selection moves.
        if (tvName != null) tvName.setText(mNameRes);

        int body_bg;
        if (mSelected) {
            if (ivSel != null) ivSel.setVisibility(View.VISIBLE);
            if (tvName != null) tvName.setVisibility(View.VISIBLE);
            body_bg = R.drawable.xml_wpd_item_sel;
        } else {
            if (ivSel != null) ivSel.setVisibility(View.INVISIBLE);
            if (tvName != null) tvName.setVisibility(View.INVISIBLE);
            body_bg = R.drawable.xml_wpd_item_bg;
        }

        View layBody = view.findViewById(R.id.item_lay_body);
        if (layBody != null) {
            // The position is read when clicked, so the handler gets the row's position at that
            // moment.
            layBody.setOnClickListener(v -> {
                if (mEventHandler != null)
                    mEventHandler.onClick(this, position);
            });
            layBody.setBackgroundResource(body_bg);
        }
        ImageView ivPreview = view.findViewById(R.id.item_iv_preview);
        if (ivPreview != null) ivPreview.setImageResource(mImgRes);
    }
}
