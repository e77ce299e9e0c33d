/*
 * Keeps at most one preloaded interstitial ad in a lazily created singleton and shows it on
 * request. fetchAd records a fetch start time and loads unless a fetch is still counted as running
 * or a fresh ad is held. isFetching counts a fetch as running for only MAX_FETCHING_TIME after it
 * starts, so an unanswered load does not block later fetches. showAd shows whatever ad is held
 * and, after dismissal, clears it and fetches the next one. Load and show failures are both
 * reported as onLoadFail.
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.utils.SDateTime;

public class SInterstitialAd {
    private static final String TAG = "SInterstitialAd";
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.interstitial";

    /**
     * Age limit measured from mLoadEpoch; 3600 units of SDateTime.getEpochTime, which is one hour
     * if that clock counts seconds.
     */
    private static final int PRELOAD_AD_AVAILABLE_TIME = 3600;

    private static final boolean DEBUG = false;

    /**
     * Window after which a fetch with no callback is no longer treated as in flight.
     */
    private static final int MAX_FETCHING_TIME = 30;

    private static SInterstitialAd sInstance = null;
    private InterstitialAd mInterstitialAd = null;
    /**
     * Zero in mFetchEpoch means no fetch in flight; both fields hold the epoch truncated to int.
     */
    private int mLoadEpoch = 0;
    private int mFetchEpoch;

    public interface EventHandler {
        void onLoadFail();

        void onNotReadyToShow();

        void onShowAdComplete();
    }

    private EventHandler mEventHandler;

    static public SInterstitialAd getInstance() {
        if (sInstance == null)
            sInstance = new SInterstitialAd();
        return sInstance;
    }

    private SInterstitialAd() {
    }

    public void fetchAd(Context context) {
        if (isFetching()) {
            log("Fetching...");
            return;
        }
        if (!isAdAvailable()) {
            log("to fetch ad");
            // Stamping before the load starts opens the isFetching window.
            mFetchEpoch = (int) (SDateTime.getEpochTime());
            AdRequest request = new AdRequest.Builder().build();
            InterstitialAd.load(context, SAdController.getUnitId(context, AD_UNIT_ID), request,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd ad) {
                            log("OK. InterstitialAd loaded.");
                            mInterstitialAd = ad;
                            mLoadEpoch = (int) (SDateTime.getEpochTime());
                            // Zeroing closes the fetch window at once, instead of waiting out
                            // MAX_FETCHING_TIME.
                            mFetchEpoch = 0;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            log("Load InterstitialAd Error: " + loadAdError.getMessage());
                            if (mEventHandler != null)
                                mEventHandler.onLoadFail();
                            // Clearing any held ad makes isAdAvailable false, so the next fetchAd
                            // tries again.
                            mInterstitialAd = null;
                            mFetchEpoch = 0;
                        }
                    });
        }
    }

    public boolean isFetching() {
        long epoch = SDateTime.getEpochTime();
        // With a fetch started at F = 1000, times 1000 to 1029 count as fetching and 1030 does
        // not, so another fetch may then start. A clock reading before F also counts as not
        // fetching.
        return mFetchEpoch > 0 && epoch >= mFetchEpoch && epoch < mFetchEpoch + MAX_FETCHING_TIME;
    }

    public boolean isAdAvailable() {
        long epoch = SDateTime.getEpochTime();
        // With the ad loaded at L, it is available up to L + 3599.
        return mInterstitialAd != null && epoch < mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME;
    }

    public void showAd(Activity activity) {
        // Checks only for a held ad, not its age, so an ad older than PRELOAD_AD_AVAILABLE_TIME is
        // still shown.
        if (mInterstitialAd != null) {
            log("Will show ad.");
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    mInterstitialAd = null;
                    if (mEventHandler != null)
                        mEventHandler.onShowAdComplete();
                    // Preloads the next ad right after dismissal, using the activity as Context.
                    fetchAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // No refetch is started after a show failure; the caller's next fetchAd must
                    // load one.
                    mInterstitialAd = null;
                    if (mEventHandler != null)
                        mEventHandler.onLoadFail();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    log("onAdShowedFullScreenContent");
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                    log("Ad recorded an impression.");
                }
            });
            mInterstitialAd.show(activity);
        } else {
            log("Can not show ad.");
            // Unlike SAppOpenAd, no fetch is started here when nothing is ready.
            if (mEventHandler != null)
                mEventHandler.onNotReadyToShow();
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
