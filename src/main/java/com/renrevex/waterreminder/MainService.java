/*
 * Background service that checks for due notifications and keeps the alarm ticking. onCreate loads
 * Configs, goes foreground with the service notification when the notification window setting is
 * on, registers a receiver for clock, alarm-tick and stop actions, and starts a background
 * HandlerThread. Each onStartCommand re-arms the alarm and queues a message whose handler runs the
 * notification check on that thread. The stop action, when its package extra names this app, turns
 * the setting off, broadcasts a settings update, leaves the foreground and stops the service.
 */
package com.renrevex.waterreminder;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;

public class MainService extends Service {
    private static final String TAG = "MainService";
    private static final boolean DEBUG = false;

    /**
     * Stop request handled by BasicReceiver; it takes effect only when EXTRA_FOREGROUND_PKG_NAME
     * carries this app's package name.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVCIE";
    public static final String EXTRA_FOREGROUND_PKG_NAME = "EXTRA_FOREGROUND_PKG_NAME";

    private BasicReceiver mBasicReceiver;
    private SAlarmService mAlarmService;
    private ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        log("MainService onCreate.");
        super.onCreate();
        // Configs must be loaded before the notification window setting is read just below.
        Configs.load(getBaseContext());

        if (Configs.isNotificationWindowOn()) {
            DataController dc = DataController.getInstance(getBaseContext());
            Notification notification = dc.getServiceNotification(getBaseContext());
            // A service started through startForegroundService must call startForeground promptly;
            // start() uses that path only when this same setting is on.
            startForeground(SNotification.SERVICE_NOTIFICATION_ID, notification);

            Configs.setForegroundNotifyEnabled(true);
        }

        registerBasicReceiver();
        mAlarmService = new SAlarmService();

        // Notification checks run on this background-priority thread rather than the main thread;
        // its looper is quit in onDestroy.
        HandlerThread thread = new HandlerThread("MainService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("MainService onStartCommand");

        if (mAlarmService != null) mAlarmService.start(getBaseContext());

        // Each start request queues one notification check on the handler thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after killing it, later calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("MainService onDestroy.");
        unregisterBasicReceiver();
        mAlarmService.stop();
        // quitSafely lets messages already due finish before the thread's looper stops.
        mServiceHandler.getLooper().quitSafely();

        // On Oreo and later the foreground notification is removed as the service ends.
        if (SBuild.isOreo()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DataController.checkForNotification(getBaseContext());
        }
    }

    /**
     * An inner class, so it can reach mAlarmService, stopForeground and stopSelf of this service.
     */
    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;

            switch (intent.getAction()) {
                // A clock or date change refreshes everything that shows the time: notifications,
                // the service notification and widgets.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    log("ACTION_TIME_CHANGED|ACTION_DATE_CHANGED");
                    DataController.checkForNotification(getBaseContext());
                    DataController.updateServiceNotification(getBaseContext());
                    DataController.updateWidgets(getBaseContext());
                    mAlarmService.start(context);
                    break;
                case SAlarmService.ACTION_MINUTE_TICK:
                    log("SAlarmService.ACTION_MINUTE_TICK");
                    DataController.checkForNotification(getBaseContext());
                    mAlarmService.start(context);
                    break;
                // System minute ticks only re-arm the alarm here; notification checks come from
                // the alarm's own tick.
                case Intent.ACTION_TIME_TICK:
                    log("ACTION_TIME_TICK");
                    mAlarmService.start(context);
                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    log("ACTION_STOP_FOREGROUND_SERVICE");
                    String pkg = intent.getStringExtra(EXTRA_FOREGROUND_PKG_NAME);
                    log("BasicReceiver getPackageName " + context.getPackageName() + " pkg " + pkg);
                    // A stop request naming another package, or none, only re-arms the alarm
                    // below.
                    if (pkg != null && pkg.equals(context.getPackageName())) {
                        Configs.setNotificationWindowOn(false);

                        Intent updateIt = new Intent(SettingsActivity.ACTION_UPDATE_SETTINGS);
                        context.sendBroadcast(updateIt);

                        Configs.setForegroundNotifyEnabled(false);
                        // From Nougat, DETACH leaves the notification posted but no longer tied to
                        // the service; older versions use the boolean form, where true removes it.
                        if (SBuild.isNougat()) {
                            stopForeground(STOP_FOREGROUND_DETACH);
                        } else {
                            stopForeground(true);
                        }
                        stopSelf();
                    }
                    mAlarmService.start(context);
                    break;
            }
        }
    }

    /**
     * Registers one receiver for the clock actions, the alarm tick and the stop action.
     */
    private void registerBasicReceiver() {
        if (mBasicReceiver == null) mBasicReceiver = new BasicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        filter.addAction(MainService.ACTION_STOP_FOREGROUND_SERVICE);
        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Restarts the service: any running instance is stopped first, then started again. Example: on
     * Android 12 or later with the notification window off, the service is stopped and not started
     * again; on Oreo through 11 it is started as a plain service. Any exception from stopping or
     * starting is logged and swallowed.
     */
    public static void start(Context context) {
        try {
            context.stopService(new Intent(context, MainService.class));
            if (SBuild.isS()) {
                if (Configs.isNotificationWindowOn()) {
                    ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
                }
            } else if (SBuild.isOreo()) {
                if (Configs.isNotificationWindowOn()) {
                    ContextCompat.startForegroundService(context, new Intent(context, MainService.class));
                } else {
                    context.startService(new Intent(context, MainService.class));
                }
            } else {
                context.startService(new Intent(context, MainService.class));
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String msg) { }
}
