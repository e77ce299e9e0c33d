/*
 * Connects this app's home-screen widget to SWidgets. init sets the activity class to use and
 * installs a callback that gives the widget layout and body view ids, loads the widget JSON from
 * DataController, writes its goal and ml text into the views, and starts a notification check when
 * loading finishes. Each call to init replaces both static fields on SWidgets.configure.
 */
package com.renrevex.waterreminder;

import android.content.Context;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.android.SWidgets;

public class WidgetConfigures {

    private static final String TAG = "WidgetConfigures";
    private static final boolean DEBUG = true;

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public static void init() {
        SWidgets.configure.mainClass = MainActivity.class;
        SWidgets.configure.callback = new SWidgets.Callback() {

            @Override
            public int getLayoutId() {
                return R.layout.widget_layout_standard;
            }

            @Override
            public int getBodyResId() {
                return R.id.wdg_std_lay_body;
            }

            @Override
            public void onUpdate(RemoteViews views, Context context, int widgetId, String widgetJson) {
                if (views == null || context == null) return;
                DataController.WidgetData data = null;
                // A null or empty JSON skips parsing, so data stays null and neither text view is
                // updated.
                if ((widgetJson != null) && (!widgetJson.isEmpty())) {
                    data = DataController.getWidgetData(widgetJson);
                }
                if (data != null) {
                    views.setTextViewText(R.id.wdg_std_tv_goal, data.goal);
                    views.setTextViewText(R.id.wdg_std_tv_ml, data.ml);
                }
            }

            @Override
            public String loadJson(Context context, int widgetId) {
                // widgetId is not used, so every widget instance gets the same JSON.
                return DataController.getWidgetJson(context);
            }

            @Override
            public void onClick(Context context, long widgetId) {
                log("janedoe onClick: " + widgetId);
            }

            @Override
            public void onLoadFinished(Context context) {
                DataController.checkForNotification(context);
            }
        };
    }
}
