/*
 * Shared static setup and helpers for the library's home-screen widgets: action and extra names,
 * the Configure that holds the main activity class and callbacks, callback lookup by provider id,
 * broadcasts that refresh SStdWidgetProvider, PendingIntents for taps, and pin requests with
 * prompt windows as fallback. configure must be filled in before widgets are drawn, since
 * SWidgetProvider.updateWidget requires mainClass and a callback.
 */
package com.velsadex.slib.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SLog;
import com.velsadex.slib.widget.SPromptWindow;

public class SWidgets {
    private static final String TAG = "SWidgets";
    private static final boolean DEBUG = false;

    /**
     * Used as a prefix followed by ":" and the action id, so each click target gets its own action
     * string.
     */
    public static final String ACTION_CLICK = "slib.action.APPWIDGET_CLICK";
    public static final String ACTION_NEW_WIDGET = "slib.action.APPWIDGET_NEW";
    public static final String ACTION_UPDATE = "slib.action.APPWIDGET_UPDATE";

    public static final String EXTRA_ITEM = "SWidgets.EXTRA_ITEM";
    public static final String EXTRA_JSON = "SWidgets.EXTRA_JSON";
    public static final String EXTRA_NEW_ID = "SWidgets.EXTRA_NEW_ID";
    public static final String EXTRA_ACT_ID = "SWidgets.EXTRA_ACT_ID";

    /**
     * mainClass is the activity a body tap opens and is required for any widget to draw; callback
     * is the default; extCallbacks is indexed by provider id minus one.
     */
    public static class Configure {
        public Class<?> mainClass;
        public Callback callback;
        public Class<?>[] extProviders;
        public Callback[] extCallbacks;
    }
    /**
     * One mutable instance for the whole process; every provider reads it.
     */
    public static Configure configure = new Configure();

    public interface Callback {
        int getLayoutId();
        int getBodyResId();
        String loadJson(Context context, int id);
        void onUpdate(RemoteViews views, Context context, int widgetId, String json);
        void onClick(Context context, long actId);
        void onLoadFinished(Context context);
    }

    /**
     * With two extCallbacks, id 1 returns [0], id 2 returns [1], and id 0 or 3 returns
     * configure.callback; the result is null when that slot or the default is unset.
     */
    @Nullable
    static Callback getCallback(int id) {
        if (configure.extCallbacks != null &&
                id > 0 && id <= configure.extCallbacks.length) {
            return configure.extCallbacks[id - 1];
        } else {
            return configure.callback;
        }
    }

    /**
     * Sends the system update action explicitly to SStdWidgetProvider with all its current widget
     * ids; AppWidgetProvider.onReceive routes it to onUpdate.
     */
    public static void notifyUpdate(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(context, SStdWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.setComponent(componentName);
        context.sendBroadcast(intent);
    }

    /**
     * Same broadcast for one widget id, without asking the manager for the current ids.
     */
    public static void notifyUpdate(Context context, int id) {
        Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        intent.setComponent(new ComponentName(context, SStdWidgetProvider.class));
        context.sendBroadcast(intent);
    }

    /**
     * Wraps the same refresh broadcast for later sending, e.g. from a view tap.
     */
    public static PendingIntent makeNotifyPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName componentName = new ComponentName(context, SStdWidgetProvider.class);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] ids = widgetManager.getAppWidgetIds(componentName);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.setComponent(componentName);

        int flags;
        // From Marshmallow on, the intent is immutable. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing PendingIntent.
        if (SBuild.isMarshmallow()) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Request code 0 and an equal intent give one shared PendingIntent, whose ids extra is
        // refreshed on each call.
        return PendingIntent.getBroadcast(context, 0, intent, flags);
    }

    /**
     * Intents that differ only in extras count as equal, so the actId in the action keeps one
     * PendingIntent per target: actId 7 gives "slib.action.APPWIDGET_CLICK:7".
     * SWidgetProvider.onReceive matches the prefix and reads EXTRA_ACT_ID; a null context or
     * views, or resId 0, does nothing.
     */
    public static void setupClickPendingIntent(
        Context context, RemoteViews views, int resId, long actId) {
        if (context == null || views == null || resId == 0) return;
        Intent intent = new Intent(context, SStdWidgetProvider.class);
        log("luvsam actId: " + actId);
        intent.setAction(ACTION_CLICK + ":" + actId);
        intent.putExtra(EXTRA_ACT_ID, actId);

        int flags;
        if (SBuild.isMarshmallow()) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        views.setOnClickPendingIntent(resId, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /**
     * A tap on resId starts configure.mainClass with request code REQUEST_CODE_WIDGET; null
     * arguments or resId 0 do nothing.
     */
    public static void setupHomeClickPendingIntent(Context context, RemoteViews views, int resId) {
        if (context == null || views == null || resId == 0) return;
        int flags;
        if (SBuild.isMarshmallow()) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        views.setOnClickPendingIntent(resId,
                PendingIntent.getActivity(context, SActivityBase.REQUEST_CODE_WIDGET,
                        new Intent(context, configure.mainClass), flags));
    }

    /**
     * Asks the launcher to pin an SStdWidgetProvider widget and returns whether that request was
     * accepted; it returns false before Oreo or when the launcher does not support pinning. A
     * widgetId above 0 adds an ACTION_NEW_WIDGET broadcast sent after a successful pin.
     */
    public static boolean desktop(Context context, int widgetId) {
        if (SBuild.isOreo()) {
            AppWidgetManager mAppWidgetManager = context.getSystemService(AppWidgetManager.class);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName componentName = new ComponentName(context, SStdWidgetProvider.class);
                int flags;
                if (SBuild.isMarshmallow()) {
                    flags = PendingIntent.FLAG_IMMUTABLE;
                } else {
                    flags = PendingIntent.FLAG_UPDATE_CURRENT;
                }
                PendingIntent pinnedWidgetCallbackIntent = null;
                if (widgetId > 0) {
                    Intent intent = new Intent();
                    intent.setAction(SWidgets.ACTION_NEW_WIDGET);
                    intent.setComponent(componentName);
                    pinnedWidgetCallbackIntent = PendingIntent.getBroadcast(
                            context, 0, intent, flags);
                }
                // No extra options bundle is passed for the new widget.
                return mAppWidgetManager.requestPinAppWidget(
                        componentName, null, pinnedWidgetCallbackIntent);
            }
        }
        return false;
    }

    /**
     * Passes widgetId 0, so no callback broadcast; on false, shows a prompt with only an OK button
     * and the not-supported message.
     */
    public static void putOnDesktop(SActivityBase activityBase) {
        if (!desktop(activityBase, 0)) {
            SPromptWindow window = new SPromptWindow(activityBase);
            window.setupButtons(activityBase.getString(R.string.slib_ok),
                    0, null, 0);
            window.setOnWindowClosed(result -> {});
            window.open(0, null,
                    activityBase.getString(R.string.slib_inapp_wdgt_not_support));
        }
    }

    /**
     * Same as above but forwards widgetId and shows the per-item not-supported message.
     */
    public static void putOnDesktop(SActivityBase activityBase, int widgetId) {
        if (!desktop(activityBase, widgetId)) {
            SPromptWindow window = new SPromptWindow(activityBase);
            window.setupButtons(activityBase.getString(R.string.slib_ok),
                    0, null, 0);
            window.setOnWindowClosed(result -> {});
            window.open(0, null,
                    activityBase.getString(R.string.slib_wdgt_item_not_support));
        }
    }

    /**
     * Shows a titled prompt with the desktop widget help text and a single OK button.
     */
    public static void showOnDesktopFaq(SActivityBase activityBase) {
        if (activityBase == null) return;
        SPromptWindow window = new SPromptWindow(activityBase);
        window.setupButtons(activityBase.getString(R.string.slib_ok),
                0, null, 0);
        window.setOnWindowClosed(result -> {});
        window.open(0, activityBase.getString(R.string.slib_desktop_widget),
                activityBase.getString(R.string.slib_inapp_wdgt_faq));
    }

    /**
     * Logs only when DEBUG is true, which it is not as written.
     */
    private static void log(String data) {
        if (!DEBUG) return;
        SLog.i(TAG, data);
    }
}
