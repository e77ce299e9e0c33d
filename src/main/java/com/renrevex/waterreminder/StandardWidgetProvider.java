/*
 * Renders the home-screen water widget: a goal line and today's total, with a tap opening
 * MainActivity. buildViews assembles the RemoteViews from stored configuration and DataController,
 * and both onReceive and onUpdate push that same layout to the widget instances, so every
 * broadcast refreshes the display.
 */
package com.renrevex.waterreminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SConfigsBase;

public class StandardWidgetProvider extends AppWidgetProvider {
    @Override
    public final void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Using getClass() instead of a fixed class ties the lookup to whichever provider class
        // received the broadcast, and getAppWidgetIds then returns every placed instance of it.
        ComponentName widgetComponent = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);
        try {
            appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context));
        } catch (Exception e) {
            e.getMessage();
        }
        // The refresh runs before super.onReceive, which routes an update broadcast on to
        // onUpdate, so such a broadcast rebuilds the views twice.
        super.onReceive(context, intent);
    }

    public static RemoteViews buildViews(Context context) {
        // Configuration is loaded before Configs.getUserGoal is read. With a goal of 2000 and a
        // total of 750, the widget shows the goal label followed by 2000 and the ml string, and
        // then 750 and the ml string.
        SConfigsBase.load(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_standard);

        final int goal = Configs.getUserGoal();
        final int ml = DataController.getInstance(context).getTodayTotal();
        final String mlUnit = context.getResources().getString(R.string.ml);

        views.setTextViewText(R.id.wdg_std_tv_goal, context.getResources().getString(R.string.goal) + " " + goal + mlUnit);
        views.setTextViewText(R.id.wdg_std_tv_ml, ml + mlUnit);

        Intent intent = new Intent(context, MainActivity.class);
        // The fixed request code REQUEST_CODE_WIDGET makes every rebuild reuse the same PendingIntent
        // slot for MainActivity.
        views.setOnClickPendingIntent(R.id.wdg_std_lay_body, PendingIntent.getActivity(context, SActivityBase.REQUEST_CODE_WIDGET, intent, SBuild.isMarshmallow() ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        try {
            appWidgetManager.updateAppWidget(ids, buildViews(context));
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
