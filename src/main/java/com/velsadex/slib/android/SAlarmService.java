/*
 * Schedules a single exact wake-up alarm that broadcasts an Intent with the configured action.
 * start cancels any pending alarm, creates and keeps the PendingIntent on first use, and takes the
 * trigger time from the TickCallback or the next whole minute. Each start schedules one alarm, so
 * ticks repeat only if start is called again. stop cancels the pending alarm.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;

public class SAlarmService {
    public interface TickCallback {
        /**
         * Return the next trigger time in milliseconds
         */
        long next();
    }

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";
    private static final boolean DEBUG = false;
    private static final String TAG = "SAlarmService";

    private static final int MINUTE_INTERVAL = 60*1000;

    private AlarmManager mAlarmManager;
    private PendingIntent mPi;
    private final String mActionName;

    private TickCallback mTickCallback;

    public SAlarmService() {
        this(null);
    }

    /**
     * A null or empty action falls back to ACTION_MINUTE_TICK.
     */
    public SAlarmService(String actionName) {
        if (actionName == null || actionName.isEmpty())
            actionName = ACTION_MINUTE_TICK;
        mActionName = actionName;
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    public void setTickCallback(TickCallback callback) {
        mTickCallback = callback;
    }

    public void start(Context context) {
        // Cancelling first means repeated start calls leave only one alarm pending.
        stop();

        log("To start AlarmManager");
        if (mAlarmManager == null)
            mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (mPi == null) {
            int piFlags;
            if (SBuild.isMarshmallow()) {
                piFlags = PendingIntent.FLAG_IMMUTABLE;
            } else {
                piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            }
            Intent intent = new Intent(mActionName);
            mPi = PendingIntent.getBroadcast(context, 0, intent, piFlags);
        }

        if (mPi == null) {
            log("Fail to get mPi.");
            return;
        }

        long next;
        if (mTickCallback != null)
            next = mTickCallback.next();
        else
            next = (System.currentTimeMillis() / MINUTE_INTERVAL + 1 ) * MINUTE_INTERVAL;

        // setExactAndAllowWhileIdle lets the alarm fire even while the device is idle.
        if (SBuild.isMarshmallow())
            AlarmManagerCompat.setExactAndAllowWhileIdle(mAlarmManager, AlarmManager.RTC_WAKEUP, next, mPi);
        else
            AlarmManagerCompat.setExact(mAlarmManager, AlarmManager.RTC_WAKEUP, next, mPi);
    }

    public void stop() {
        // Does nothing before the first start, because the manager is only obtained there.
        if (mAlarmManager != null)
            mAlarmManager.cancel(mPi);
    }
}
