/*
 * List row for one drinking record, or a bottom row, drawn through SListViewItem with the layouts
 * from getLayoutResMap. A normal row shows the record's date, clock time and millilitres. A long
 * press hands the item to the EventHandler so it can be removed.
 */
package com.renrevex.waterreminder;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class RecordItem extends SListViewItem {
    private final static String TAG = "RecordItem";
    private final static boolean DEBUG = false;

    private final static int ITEM_TYPE_NORMAL = 1;
    final static int ITEM_TYPE_BOTTOM = 2;

    /**
     * depoch counts days from the epoch, as the millisecond conversion in setupView shows. clock
     * is passed to the same clock formatter used for minutes of the day elsewhere.
     */
    int id;
    int depoch;
    int clock;
    int ml;
    int createdAt;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onRemoveClick(RecordItem item);
    }

    RecordItem() {
        ViewType = ITEM_TYPE_NORMAL;
    }

    /**
     * Any type other than ITEM_TYPE_BOTTOM falls back to the normal row, so the layout map always
     * has a match.
     */
    RecordItem(int type) {
        ViewType = type;
        if (ViewType != ITEM_TYPE_BOTTOM) ViewType = ITEM_TYPE_NORMAL;
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Maps each view type to its layout so the list can inflate the right row for each item.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray ret = new SparseIntArray();
        ret.put(ITEM_TYPE_NORMAL, R.layout.item_record);
        ret.put(ITEM_TYPE_BOTTOM, R.layout.item_record_bottom);
        return ret;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) return;

        // Bottom rows get no listener and no content.
        if (ViewType != ITEM_TYPE_NORMAL) return;
        view.setOnLongClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onRemoveClick(this);
            return true;
        });

        TextView tvTime = view.findViewById(R.id.item_tv_time);
        View line = view.findViewById(R.id.item_lay_line);
        // A day of zero or below marks a placeholder row. Its time, amount and divider are hidden
        // but keep their space in the layout.
        if (depoch <= 0) {
            tvTime.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.item_tv_ml).setVisibility(View.INVISIBLE);
            line.setVisibility(View.INVISIBLE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Turns the day count into milliseconds. It then shifts by the default zone's offset
            // at instant 0, so formatting in that zone yields the stored day's date.
            long time = (long) depoch * SDateTime.DAY_SECOND * 1000L;
            time -= TimeZone.getDefault().getOffset(0);
            tvTime.setText(sdf.format(new Date(time)) + " " + SDateTime.getClockString(view.getContext(), clock));

            TextView tvWater = view.findViewById(R.id.item_tv_ml);
            tvWater.setVisibility(View.VISIBLE);
            tvWater.setText(ml + view.getContext().getString(R.string.ml));
            line.setVisibility(View.VISIBLE);
        }
    }

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }
}
