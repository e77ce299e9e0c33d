/*
 * Keeps at most one preloaded app-open ad in a lazily created singleton and shows it on request.
 * fetchAd starts a load unless one is already in flight or a usable ad is held. The load callback
 * stores the ad and saves the fetch time through SConfigsBase, and isAdAvailable treats the ad as
 * usable only within PRELOAD_AD_AVAILABLE_TIME of that time. showAd shows a usable ad and drops it
 * once it is dismissed or fails; otherwise it starts a fetch and reports that nothing was ready.
 * Outcomes go to the single registered EventHandler.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

class SAppOpenAd {
    private static final String TAG = "SAppOpenAd";

    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.open";

    /**
     * Added to the saved fetch time in isAdAvailable; 4 * 3600 = 14400 units of
     * SDateTime.getEpochTime, which is four hours if that clock counts seconds.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 4 * 3600;

    private static final boolean DEBUG = false;

    private static SAppOpenAd sInstance = null;

    private EventHandler mEventHandler;

    /**
     * One callback is shared by every load. It stamps the fetch time when the ad arrives, not when
     * the request was sent, so the availability window starts at delivery.
     */
    private final AppOpenAd.AppOpenAdLoadCallback mLoadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
            super.onAdLoaded(appOpenAd);
            mAppOpenAd = appOpenAd;
            SConfigsBase.setLastOpenAdFetchTime(SDateTime.getEpochTime());
            mIsLoadingAd = false;
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Clearing the flag lets the next fetchAd try again. No handler is told about a load
            // failure.
            mIsLoadingAd = false;
            log("Load AppOpenAd Error: " + loadAdError.getMessage());
        }
    };

    private AppOpenAd mAppOpenAd = null;
    private boolean mIsLoadingAd = false;
    private boolean mIsShowingAd = false;

    static public SAppOpenAd getInstance() {
        if (sInstance == null)
            sInstance = new SAppOpenAd();
        return sInstance;
    }

    private SAppOpenAd() {
    }

    public void fetchAd(Context context) {
        // While a load is in flight, a second request is not sent; only the load callback clears
        // this flag.
        if (mIsLoadingAd)
            return;
        if (!isAdAvailable()) {
            mIsLoadingAd = true;
            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(context, SAdController.getUnitId(context, AD_UNIT_ID), request, mLoadCallback);
        }
    }

    public boolean isAdAvailable() {
        long epoch = SDateTime.getEpochTime();
        // With the fetch stamped at T, the ad is available at T + 14399 but not at T + 14400. The
        // stamp is persisted but the ad is held only in memory, so a fresh instance reports false
        // until it loads again.
        return mAppOpenAd != null && epoch < SConfigsBase.getLastOpenAdFetchTime() + PRELOAD_AD_AVAILABLE_TIME;
    }

    public void showAd(Activity activity) {
        if (mIsShowingAd)
            return;

        if (activity == null)
            return;

        if (isAdAvailable()) {
            log("Will show ad.");
            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // Dropping the shown ad makes isAdAvailable false, so the next fetchAd loads a
                    // new one; dismissal itself does not start a fetch.
                    mAppOpenAd = null;
                    mIsShowingAd = false;
                    if (mEventHandler != null)
                        mEventHandler.onShowAdComplete();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    mAppOpenAd = null;
                    mIsShowingAd = false;
                    if (mEventHandler != null)
                        mEventHandler.onLoadFail();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    log("onAdShowedFullScreenContent");
                }
            };

            // The callback is attached before show so that dismissal or failure always resets
            // mIsShowingAd.
            mAppOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            mIsShowingAd = true;
            mAppOpenAd.show(activity);
        } else {
            log("Can not show ad.");
            // The activity serves as the load Context. The ad is not shown when it arrives, so the
            // caller must call showAd again.
            fetchAd(activity);
            if (mEventHandler != null)
                mEventHandler.onNotReadyToShow();
        }
    }

    public boolean isShowingAd() {
        return mIsShowingAd;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public interface EventHandler {
        void onLoadFail();

        void onNotReadyToShow();

        void onShowAdComplete();
    }
}
