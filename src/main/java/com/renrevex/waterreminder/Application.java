/*
 * Plugs the app into the SApplication base by returning the ad SDK, payment SDK and background
 * worker classes it asks for, plus a work name built from APP_ID. The worker's job is a
 * notification check through DataController.
 */
package com.renrevex.waterreminder;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SPaySdk;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.core.SApplication;

public class Application extends SApplication {
    private static final boolean DEBUG = false;
    private static final String TAG = "Application";
    private static final int APP_ID = 20000;

    public static final class NotifyWorker extends Worker {
        public NotifyWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }
        @NonNull
        @Override
        public Result doWork() {
            // Passes the application context that WorkManager gives the worker.
            DataController.checkForNotification(getApplicationContext());
            // Reports success whatever the check found, so WorkManager does not retry this run.
            return Result.success();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Base setup runs first, then widget settings are initialised.
        WidgetConfigures.init();
    }

    @Override
    public Class<? extends SAdSdkBase> adSdkClass() {
        return SAdSdk.class;
    }

    @Override
    public Class<? extends SPaySdkBase> paySdkClass() {
        return SPaySdk.class;
    }

    @Override
    public Class<? extends Worker> notifyWorkerClass() {
        return NotifyWorker.class;
    }

    @Override
    public String notifyWorkName() {
        // With APP_ID 20000 this yields "notifyWork20000", tying the work name to this app's id.
        return "notifyWork" + APP_ID;
    }

    private static void log(String msg) {
        // Nothing is logged while DEBUG is false.
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
