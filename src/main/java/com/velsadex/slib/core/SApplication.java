/*
 * Sets up the app process. On creation it installs MultiDex, loads stored configuration, registers
 * activity and process lifecycle observers, initializes the WeChat wrapper and, on the Play
 * channel, schedules a periodic notification worker. It then builds the ad and pay SDK objects
 * from the classes the subclass names and hands them, or null when none can be built, to the
 * shared SAdController and SPayController. The process observer later reads the ad SDK back from
 * SAdController each time the app comes to the foreground. WorkManager takes its configuration
 * from this class through Configuration.Provider.
 */
package com.velsadex.slib.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SWechat;

import java.util.concurrent.TimeUnit;

public abstract class SApplication extends Application implements Configuration.Provider {
    private static final String TAG = "SApplication";
    private static final boolean DEBUG = false;

    /**
     * Unique work name and tag for the periodic worker; it is only read on the Play channel.
     */
    public abstract String notifyWorkName();

    public abstract Class<? extends Worker> notifyWorkerClass();

    /**
     * Returning null from adSdkClass or paySdkClass leaves the matching controller with a null
     * SDK.
     */
    public abstract Class<? extends SAdSdkBase> adSdkClass();

    public abstract Class<? extends SPaySdkBase> paySdkClass();

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);

        SConfigsBase.load(this);

        registerActivityLifecycleCallbacks(new SActivityLifecycle());
        // ProcessLifecycleOwner only reaches STARTED once an activity starts, which happens after
        // this onCreate returns, so the observer's onStart sees the ad SDK stored further down in
        // this method.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new SLifecycleObserver());

        SWechat.getInstance().init(this);

        //periodic notify worker on Play channel
        if (SAppInfo.getChannel(this).equals("Play")) {
            String notifyWorkName = notifyWorkName();
            log("notifyWorkName is " + notifyWorkName);
            // Every requirement is switched off, so the worker may run with no network, a low
            // battery, no charger or low storage.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .setRequiresStorageNotLow(false)
                    .build();
            PeriodicWorkRequest saveRequest =
                    new PeriodicWorkRequest.Builder(notifyWorkerClass(),1, TimeUnit.HOURS)
                            .addTag(notifyWorkName)
                            .setConstraints(constraints)
                            .build();
            // REPLACE cancels any periodic work already queued under this name and enqueues this
            // request, so each process start restarts the hourly schedule instead of adding a
            // second one.
            WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                    notifyWorkName,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    saveRequest);
        }
        //Ad
        Class<? extends SAdSdkBase> adSdkClass = adSdkClass();
        SAdSdkBase adSdk = null;
        if (adSdkClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor; when it fails, adSdk
                // stays null, onAppCreate is skipped and the controller receives null.
                adSdk = adSdkClass.newInstance();
                adSdk.onAppCreate(this);
            } catch (IllegalAccessException | InstantiationException e) {
                log("Exception: " + e.getMessage());
            }
        }
        SAdController.getInstance().setSdk(adSdk);
        //Pay
        Class<? extends SPaySdkBase> paySdkClass = paySdkClass();
        SPaySdkBase paySdk = null;
        if (paySdkClass != null) {
            try {
                // Unlike the ad SDK, the pay SDK gets no creation callback here; its controller
                // receives the application alongside it instead.
                paySdk = paySdkClass.newInstance();
            } catch (IllegalAccessException | InstantiationException e) {
                log("Exception: " + e.getMessage());
            }
        }
        SPayController.getInstance().setSdk(paySdk, this);
    }

    /**
     * Logs each activity lifecycle step and does nothing else.
     */
    private static class SActivityLifecycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            log("onActivityCreated ");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            log("onActivityStarted ");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            log("onActivityResumed ");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            log("onActivityStopped ");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            log("onActivityPaused ");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            log("onActivitySaveInstanceState ");
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            log("onActivityDestroyed ");
        }
    }

    /**
     * Observes the whole process rather than one activity, so onStart fires when the app enters
     * the foreground; onStart is the only callback with an effect.
     */
    private static class SLifecycleObserver implements DefaultLifecycleObserver {
        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            log("Lifecycle onCreate " + owner.getClass());
        }
        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            log("Lifecycle onDestroy " + owner.getClass());
        }
        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            log("Lifecycle onPause " + owner.getClass());
        }
        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            log("Lifecycle onResume " + owner.getClass());
        }
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            log("Lifecycle onStart " + owner.getClass());
            // The SDK is read at each foreground start, so a null SDK simply skips the call.
            SAdSdkBase sdk = SAdController.getInstance().getSdk();
            if (sdk != null) sdk.onAppStart();
        }
        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            log("Lifecycle onStop " + owner.getClass());
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Only WorkManager messages at INFO level or higher are emitted.
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }

    private static void log(String log) {
        // DEBUG is a false constant, so callers still build the message string but nothing is
        // written.
        if (DEBUG) Log.d(TAG, log);
    }
}
