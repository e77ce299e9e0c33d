/*
 * Loads and shows one rewarded ad through Google Mobile Ads, held in a lazily created singleton.
 * fetchAd starts a load unless one began less than 60 seconds ago or a loaded ad is still under an
 * hour old, and the load callback stores the ad and shows it when auto-play was requested. showAd
 * shows a loaded ad; without one it asks for a fetch with auto-play and posts a retry five seconds
 * later through CheckShowRunnable, giving up after the retry budget. Results reach the single
 * registered EventHandler, and clear resets the ad, the retry count and any pending retry.
 */
package com.velsadex.slib.ad.business;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;

import java.lang.ref.WeakReference;

public class SRewardedAd {
    private static final boolean DEBUG = false;
    private static final String TAG = "SRewardedAd";

    private static SRewardedAd sInstance = null;

    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.rewarded";

    /**
     * showAd decrements before testing, so with 2 the first call without an ad goes to 1 and
     * starts a fetch plus a retry, and the next call without an ad reaches 0 and reports
     * onNotReadyToShow.
     */
    private static final int SHOW_RETRY_MAX = 2;

    /**
     * Both limits are in seconds and are compared with SDateTime epoch values.
     */
    private static final int MAX_FETCHING_TIME = 60;    //  seconds
    private static final int PRELOAD_AD_AVAILABLE_TIME = 3600;  //  seconds

    public interface EventHandler {
        void onNotReadyToShow();
        void onUserEarnedReward();
        void onLoadFail();
        void onShowAdComplete();
    }

    private EventHandler mEventHandler = null;

    private RewardedAd mRewardedAd = null;
    /**
     * Epoch second when mRewardedAd was loaded; isAdAvailable measures the ad's age from it.
     */
    private int mLoadEpoch = 0;
    /**
     * Epoch second when the current load started; 0 means no load is in progress.
     */
    private int mFetchEpoch = 0;
    private int mRetryCnt = SHOW_RETRY_MAX;
    /**
     * When true, a successful load shows the ad at once instead of only caching it.
     */
    private boolean mAutoPlay = false;

    private SHandler mHandler = null;
    private Runnable mCheckShowRunnable = null;

    public static SRewardedAd getInstance() {
        if (sInstance == null) {
            sInstance = new SRewardedAd();
        }
        return sInstance;
    }

    private SRewardedAd () { }

    public void fetchAd(final Activity activity) {
        if (isFetching()) {
            log("Fetching...");
            return;
        }
        if (isAdAvailable()) {
            if (mAutoPlay) {
                showAd(activity);
            }
            return;
        }

        log("to fetch ad");

        // Marks the load as running, so repeated calls return early until a callback resets this
        // to 0 or 60 seconds pass.
        mFetchEpoch = SDateTime.getEpochTime();

        final AdRequest adRequest = new AdRequest.Builder().build();
        final String unitId = SAdController.getUnitId(activity, AD_UNIT_ID);
        log("unitId: " + unitId);

        RewardedAd.load(activity, unitId,
                adRequest, new RewardedAdLoadCallback(){

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        log("OK. RewardedAd loaded.");
                        mRewardedAd = rewardedAd;

                        mLoadEpoch = SDateTime.getEpochTime();
                        // Clearing the start time makes isFetching false again, so a later fetchAd
                        // can load a new ad.
                        mFetchEpoch = 0;

                        if (mAutoPlay) {
                            showAd(activity);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        log("Load RewardedAd Error: " + loadAdError.getMessage());
                        // A failed load cancels auto-play so no later success in this cycle shows
                        // an ad unrequested.
                        mAutoPlay = false;
                        if (mEventHandler != null) {
                            mEventHandler.onLoadFail();
                        }
                        mRewardedAd = null;
                        mFetchEpoch = 0;
                    }
                });
    }

    /**
     * True only inside the window from the start to 59 seconds after it: started at 1000, now 1059
     * gives true, 1060 gives false, and a now earlier than 1000 gives false.
     */
    public boolean isFetching() {
        final int now = SDateTime.getEpochTime();
        if (mFetchEpoch > 0 && now >= mFetchEpoch && now < mFetchEpoch + MAX_FETCHING_TIME) {
            return true;
        }
        return false;
    }

    /**
     * A loaded ad counts for 3600 seconds: loaded at 1000, it is usable up to 4599 and ignored
     * from 4600.
     */
    public boolean isAdAvailable() {
        final int now = SDateTime.getEpochTime();
        if (mRewardedAd != null && now < mLoadEpoch + PRELOAD_AD_AVAILABLE_TIME) {
            return true;
        }
        return false;
    }

    public void showAd(final Activity activity) {
        // Reset first so only this call decides whether to show; the no-ad branch sets it again
        // when it asks for a fetch.
        mAutoPlay = false;

        if (mHandler != null && mCheckShowRunnable != null) {
            mHandler.removeCallbacks(mCheckShowRunnable);
        }

        if(mRewardedAd == null){
            mRetryCnt--;
            if (mRetryCnt <= 0) {
                clear();
                log("Can not show ad.");
                if(mEventHandler != null) mEventHandler.onNotReadyToShow();
                return;
            }

            // Set before fetchAd, so whichever load completes, a new one or one already running,
            // its callback shows the ad.
            mAutoPlay = true;
            fetchAd(activity);

            if (mHandler != null && mCheckShowRunnable != null) {
                mHandler.removeCallbacks(mCheckShowRunnable);
                mHandler = null;
            }
            // The retry calls showAd again after 5000 ms: it shows the ad if the load has finished
            // by then, or otherwise uses up another retry.
            mCheckShowRunnable = new CheckShowRunnable(this, activity);
            mHandler = new SHandler();
            mHandler.postDelayed(mCheckShowRunnable, 5000);
            return;
        }

        log("Will show ad.");

        // Callbacks are attached before show so that failure and dismissal are caught.
        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                clear();
                if(mEventHandler != null) mEventHandler.onLoadFail();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                log("onAdShowedFullScreenContent");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // clear drops the used ad and turns auto-play off, so the following fetchAd only
                // preloads the next ad and does not show it.
                clear();
                fetchAd(activity);
                if(mEventHandler != null) mEventHandler.onShowAdComplete();
            }
        });
        // The reward listener runs when the user earns the reward, separately from the dismissal
        // callback.
        mRewardedAd.show(activity, rewardItem -> {
            log("onUserEarnedReward: (" + rewardItem.getAmount() + ") " + rewardItem.getType());
            if(mEventHandler != null) mEventHandler.onUserEarnedReward();
        });
    }

    /**
     * Returns the instance to its idle state with a full retry budget and no queued retry; the
     * event handler stays registered.
     */
    public void clear() {
        mAutoPlay = false;
        mRewardedAd = null;
        mRetryCnt = SHOW_RETRY_MAX;
        if (mHandler != null && mCheckShowRunnable != null) {
            mHandler.removeCallbacks(mCheckShowRunnable);
        }
        mHandler = null;
        mCheckShowRunnable = null;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * If a fresh ad is already loaded, fetchAd shows it at once; otherwise it is shown when the
     * load finishes.
     */
    public void fetchAndShow(final SActivityBase activityBase) {
        mAutoPlay = true;
        fetchAd(activityBase);
    }

    /**
     * Holds weak references so the queued retry does not keep the activity reachable, and does
     * nothing if either referent has been collected.
     */
    private static class CheckShowRunnable implements Runnable {
        private final WeakReference<SRewardedAd> mRef;
        private final WeakReference<Activity> mRefActivity;

        CheckShowRunnable(SRewardedAd admob, Activity activity) {
            mRef = new WeakReference<>(admob);
            mRefActivity = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final SRewardedAd admob = mRef.get();
            if (admob == null) {
                return;
            }
            final Activity activity = mRefActivity.get();
            if (activity == null) {
                return;
            }
            admob.showAd(activity);
            admob.mHandler = null;
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
