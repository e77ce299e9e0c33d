/*
 * Base home-screen widget receiver whose subclasses choose, through id(), which SWidgets.Callback
 * serves them. onUpdate saves the context and submits mLoadingRunnable on an SAsyncTask; the
 * runnable loads JSON from the callback, broadcasts ACTION_UPDATE with it to this provider class,
 * and redraws every instance itself. onReceive handles click actions, redraws all instances from
 * the JSON in an ACTION_UPDATE broadcast, ignores system update and enable broadcasts, and answers
 * any other action with SWidgets.notifyUpdate. updateWidget builds RemoteViews from the callback's
 * layout and pushes them to the manager.
 */
package com.velsadex.slib.android;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.core.SLog;

public abstract class SWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "SWidgetProvider";
    private static final boolean DEBUG = false;

    /**
     * Passed to SWidgets.getCallback: 1..n selects extCallbacks[id - 1], and any other value falls
     * back to configure.callback.
     */
    public abstract int id();

    /**
     * Set in onUpdate before the task is submitted; the runnable and done() both read it.
     */
    private Context mContext;
    /**
     * Each onUpdate cancels the previous task, so at most one load runs per provider instance.
     */
    private SAsyncTask mLoadingTask;

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        log("missam onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        log("missam onDisabled");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        log("missam onEnabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("missam onReceive Intent: " + intent.getAction());
        super.onReceive(context, intent);

        SWidgets.Callback callback;
        String action = intent.getAction();
        // The action carries the actId, e.g. "slib.action.APPWIDGET_CLICK:42", so it is matched by
        // prefix; the id itself is read from the extra, with 0 when absent.
        if (action.startsWith(SWidgets.ACTION_CLICK + ":")) {
            log("luvsam ACTION_CLICK received.");
            callback = SWidgets.getCallback(id());
            if (callback != null) {
                long actId = intent.getLongExtra(SWidgets.EXTRA_ACT_ID, 0L);
                log("luvsam recevied actId: " + actId);
                callback.onClick(context, actId);
            }
        } else if (action.equals(SWidgets.ACTION_NEW_WIDGET)) {
            log("luvsam ACTION_NEW_WIDGET received.");
        } else if (action.equals(SWidgets.ACTION_UPDATE)) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context, getClass());
            int[] appWidgetIds = widgetManager.getAppWidgetIds(componentName);
            // A missing JSON extra is treated as an empty string before each instance is redrawn.
            if (appWidgetIds == null) return;

            String json = intent.getStringExtra(SWidgets.EXTRA_JSON);
            if (json == null) json = "";

            for (int id : appWidgetIds) {
                log("luvsam id ==> " + id);
                updateWidget(context, widgetManager, id, json);
            }
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                || action.equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            // Do nothing
        } else {
            // Any other action, including other system widget broadcasts, triggers an update
            // broadcast to the standard provider.
            SWidgets.notifyUpdate(context);
        }
    }

    /**
     * Marks each restored widget's options with OPTION_APPWIDGET_RESTORE_COMPLETED and writes the
     * bundle back to the manager.
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        final AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        for (int widgetId : newWidgetIds) {
            Bundle options = manager.getAppWidgetOptions(widgetId);
            options.putBoolean(AppWidgetManager.OPTION_APPWIDGET_RESTORE_COMPLETED, true);
            manager.updateAppWidgetOptions(widgetId, options);
        }
    }

    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("missam onUpdate " + appWidgetIds.length);
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (mLoadingTask != null) {
            mLoadingTask.cancel();
            mLoadingTask = null;
        }
        mContext = context;
        // done() forwards the end of loading to the app callback, using the context saved above.
        mLoadingTask = new SAsyncTask(new SAsyncTask.Callback() {
            @Override
            public void done() {
                SWidgets.Callback callback = SWidgets.getCallback(id());
                if (callback != null)
                    callback.onLoadFinished(mContext);
            }
        });
        mLoadingTask.submit(mLoadingRunnable);
    }

    /**
     * loadJson is always called with id 0; without a callback the JSON stays "". The broadcast
     * lets onReceive redraw from the JSON, and the same instances are also redrawn directly below.
     */
    private final Runnable mLoadingRunnable = () -> {
        String json = "";
        SWidgets.Callback callback = SWidgets.getCallback(id());
        if (callback != null) {
            json = callback.loadJson(mContext, 0);
        }
        notifyDataReady(mContext, json);
        final AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);
        ComponentName componentName = new ComponentName(mContext, getClass());
        int[] appWidgetIds = AppWidgetManager.getInstance(mContext)
                .getAppWidgetIds(componentName);
        if (appWidgetIds == null) return;
        for (int id : appWidgetIds) {
            updateWidget(mContext, widgetManager, id, json);
        }
    };

    /**
     * The explicit component sends the broadcast only to this provider class; a null json omits
     * the extra, which onReceive turns into "".
     */
    private void notifyDataReady(Context context, String json) {
        Intent intent = new Intent();
        intent.setAction(SWidgets.ACTION_UPDATE);
        ComponentName componentName = new ComponentName(context, getClass());
        if (json != null) intent.putExtra(SWidgets.EXTRA_JSON, json);
        intent.setComponent(componentName);
        context.sendBroadcast(intent);
    }

    /**
     * Draws nothing when configure.mainClass or the callback is unset, or the layout id is 0.
     * Otherwise the callback fills the views, the body resource gets a tap that opens the main
     * activity, and the result replaces that widget's views.
     */
    private void updateWidget(Context context, AppWidgetManager Manager, int widgetId, String json) {
        SWidgets.Callback callback = SWidgets.getCallback(id());
        log("luvsam callback is null? " + (callback == null));
        if (SWidgets.configure.mainClass != null && callback != null) {
            int layoutId = callback.getLayoutId();
            if (layoutId == 0) return;
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
            callback.onUpdate(views, context, widgetId, json);
            int bodyResId = callback.getBodyResId();
            if (bodyResId != 0) {
                SWidgets.setupHomeClickPendingIntent(context, views, bodyResId);
            }
            Manager.updateAppWidget(widgetId, views);
        }
    }

    /**
     * Logs only when DEBUG is true, which it is not as written.
     */
    private static void log(String data) {
        if (!DEBUG) return;
        SLog.i(TAG, data);
    }
}
