/*
 * Shows a week of drink records as a list, a date-range heading, seven day labels and a line
 * chart, and lets the user share the page or delete a record. init points the top button back to
 * home and wires the share button. update reloads the week from DataController and rebuilds each
 * part of the page. Each list row gets askRemoveItem as its handler, which confirms the deletion,
 * removes the record, refreshes the notification and widgets, then calls update again.
 */
package com.renrevex.waterreminder;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.android.SShare;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.chart.SLineChart;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListFragment extends SFragment {
    private static final String TAG = "ListFragment";
    private static final boolean DEBUG = false;
    /**
     * One chart day label per slot; update fills as many as the week has entries and hides the
     * rest.
     */
    private static final int[] TV_CHART_DATE = new int[]{
            R.id.tv_list_chart_day1, R.id.tv_list_chart_day2,
            R.id.tv_list_chart_day3, R.id.tv_list_chart_day4,
            R.id.tv_list_chart_day5, R.id.tv_list_chart_day6,
            R.id.tv_list_chart_day7,
    };

    public ListFragment() {
        super(R.layout.fragment_list);
    }

    @Override
    protected void init() {
        MainActivity activity = (MainActivity) getHost();
        if (activity != null) {
            activity.setTopButton(R.drawable.img_home, () -> {
                activity.gotoPage(MainActivity.PAGE_HOME);
            });
        }

        findViewById(R.id.sib_list_share).setOnClickListener(v -> share());
    }

    @Override
    public void update() {
        log("update");
        MainActivity activity = (MainActivity) getHost();
        if (activity == null) return;

        DataController dataController = DataController.getInstance(activity);
        // The week is refreshed first; the list, the depoch values and the chart values are all
        // read after it.
        dataController.updateWeekData();
        List<SListViewItem> items = dataController.getWeekList();
        // A bottom item is appended after the records, and setupEventHandler then casts every
        // item, this one included, to RecordItem.
        items.add(new RecordItem(RecordItem.ITEM_TYPE_BOTTOM));
        setupEventHandler(items);
        SListView slv = findViewById(R.id.slv_list_records);
        slv.init(items, RecordItem.getLayoutResMap());

        // Each depoch value is turned into milliseconds with getDayBeginEpoch(...) * 1000L; the
        // long literal keeps the multiply from overflowing int.
        int[] depochWeek = dataController.getDepochWeek();

        // One formatter is reused with two patterns: the localized month-day pattern for the
        // heading and "MM-dd" for the chart labels.
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        // The heading is the records title with the dates in parentheses. It shows one date when
        // the week has one entry and "first~last" otherwise, and it is left unchanged when there
        // are none.
        if (depochWeek != null && depochWeek.length > 0) {
            sdf.applyPattern(activity.getString(R.string.slib_md_format));
            TextView tv = findViewById(R.id.tv_list_dates);
            String str = activity.getString(R.string.drink_records) + "(";
            str += sdf.format(SDateTime.getDayBeginEpoch(depochWeek[0]) * 1000L);
            if (depochWeek.length > 1) {
                str += "~";
                str += sdf.format(SDateTime.getDayBeginEpoch(depochWeek[depochWeek.length - 1]) * 1000L);
            }
            str += ")";
            tv.setText(str);
        }

        sdf.applyPattern("MM-dd");
        // With three entries, slots 0 to 2 show dates and slots 3 to 6 are hidden. With none, slot
        // 0 shows the no-data text and the rest are hidden.
        for (int i = 0; i < TV_CHART_DATE.length; i++) {
            TextView tv = findViewById(TV_CHART_DATE[i]);
            if (depochWeek == null || i >= depochWeek.length) {
                if (i == 0) {
                    tv.setText(getString(R.string.no_data));
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            } else {
                tv.setText(sdf.format(SDateTime.getDayBeginEpoch(depochWeek[i]) * 1000L));
                tv.setVisibility(View.VISIBLE);
            }
        }

        List<Float> list = dataController.getRecordsWeek();
        log("list size: " + list.size());
        String mlUnit = getString(R.string.ml);
        SLineChart slc = findViewById(R.id.slc_list_records);
        // The chart has 7 points. setValues runs 50 ms later on the view's queue, using the list
        // read here and an empty second list.
        slc.setup(7, 2.0f);
        slc.setTextFormat(0, 11, mlUnit);
        slc.postDelayed(() -> {
            slc.setValues(list, new ArrayList<>());
        }, 50);
    }

    /////////////////////////////////////////////////////////////////////

    void share() {
        MainActivity activity = (MainActivity) getHost();
        if (activity != null) {
            View view = findViewById(R.id.lay_list_body);
            SShare.shareViewAsImage(activity, getString(R.string.share_image_title), view);
        }
    }

    private void setupEventHandler(List<SListViewItem> items) {
        for (SListViewItem item : items) {
            ((RecordItem) item).setEventHandler(this::askRemoveItem);
        }
    }

    /**
     * Opens a prompt where OK returns 1 and Cancel returns 0. Only 1 removes the record by its id,
     * depoch, ml and createdAt, then refreshes the notification, widgets and this page.
     */
    private void askRemoveItem(RecordItem item) {
        MainActivity activity = (MainActivity) getHost();
        if (activity != null) {
            SPromptWindow pw = new SPromptWindow(activity);
            pw.setupButtons(getString(R.string.slib_ok),
                    1,
                    getString(R.string.slib_cancel),
                    0);
            pw.setOnWindowClosed(ret -> {
                if (ret == 1) {
                    DataController
                            .getInstance(activity)
                            .removeRecord(item.id, item.depoch, item.ml, item.createdAt);
                    DataController.updateServiceNotification(activity);
                    DataController.updateWidgets(activity);
                    update();
                }
            });
            pw.open(0, getString(R.string.remove_record_question), null);
        }
    }

    private static void log(String s) {
        if (DEBUG) Log.i(TAG, s);
    }
}
