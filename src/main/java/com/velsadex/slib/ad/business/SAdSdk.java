/*
 * Decides when interstitial promotional ads may be shown and passes fetch and show requests on to
 * the shared SPmtAppAd instance. Act ads and inter-open ads share one SPmtAppAd but keep separate
 * last-shown timestamps in SConfigsBase. mInterOpenShown records which kind the latest show was
 * for, so the completion callback set in fetch stamps the right timestamp. Both gates require the
 * last-shown interval to have passed and then defer to notAtAdPostponePeriod. Many other overrides
 * report a feature as off or do nothing.
 */
package com.velsadex.slib.ad.business;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SAdSdkBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SAdSdk extends SAdSdkBase {
    static final boolean DEBUG = false;
    private static final String TAG = "SAdSdk";

    /**
     * Fallback intervals in seconds, 15 and 10 minutes, used when the stored config is zero or
     * negative.
     */
    private static final int ACT_AD_INTERVAL = 15 * 60;
    private static final int OPEN_AD_INTERVAL = 10 * 60;

    /**
     * True when the ad being shown came from showInterOpenAd. show clears it, and onShowAdComplete
     * reads it to pick which timestamp to record.
     */
    private boolean mInterOpenShown;

    /**
     * Seconds that must pass after an inter-open ad: the configured value or the default, scaled
     * by adIntervalPercent and never below 60. For example, a config of 0 at 50 percent gives 600
     * * 50 / 100 = 300, while at 5 percent it gives 30, which is raised to 60.
     */
    private int getOpenInterval() {
        int config = SConfigsBase.getOpenAdInterval();
        if (config <= 0) config = OPEN_AD_INTERVAL;
        config = config * adIntervalPercent() / 100;
        if (config < 60) config = 60;
        return config;
    }

    private boolean readyToShowOpenAd() {
        if (forbidden()) return false;
        int now = SDateTime.getEpochTime();
        int lastAdShowTimestamp = SConfigsBase.getOpenAdShowTimestamp();
        int interval = getOpenInterval();
        // Blocks only while now lies within [last, last + interval], so a stored timestamp later
        // than now does not block. With last at 1000 and an interval of 300, now at 1200 returns
        // false and now at 1301 goes on to the postpone check.
        if (lastAdShowTimestamp <= now && (lastAdShowTimestamp + interval) >= now) return false;
        return notAtAdPostponePeriod(now);
    }

    @Override
    public boolean splashOpenAdEnabled() {
        return false;
    }

    @Override
    public boolean openAdAvailable() {
        return false;
    }

    /**
     * Same scaling and 60-second floor as getOpenInterval, starting from the 900-second act
     * default.
     */
    private int getActInterval() {
        int config = SConfigsBase.getActAdInterval();
        if (config <= 0) config = ACT_AD_INTERVAL;
        config = config * adIntervalPercent() / 100;
        if (config < 60) config = 60;
        return config;
    }

    private boolean actAdAllowed() {
        int now = SDateTime.getEpochTime();
        int lastAdShowTimestamp = SConfigsBase.getActAdShowTimestamp();
        int interval = getActInterval();
        if (lastAdShowTimestamp <= now && (lastAdShowTimestamp + interval) >= now) return false;
        return notAtAdPostponePeriod(now);
    }

    @Override
    public boolean needShowAnb() {
        return false;
    }

    @Override
    public boolean allowRoutineMemDlg() {
        return false;
    }

    @Override
    public boolean popAdsEnabled() {
        return false;
    }

    @Override
    public boolean ready(SActivityBase activity) {
        return actAdAllowed();
    }

    @Override
    public void fetch(SActivityBase activity) {
        // Each call replaces the singleton's handler, so only the handler set by the most recent
        // fetch receives events.
        SPmtAppAd.getInstance().setEventHandler(new SPmtAppAd.EventHandler() {
            @Override
            public void onNotReadyToShow() {

            }

            @Override
            public void onLoadFail() {

            }

            @Override
            public void onShowAdComplete() {
                int now = SDateTime.getEpochTime();
                // Inter-open and act ads advance separate timestamps, so showing one does not
                // delay the other.
                if (mInterOpenShown)
                    SConfigsBase.setOpenAdShowTimestamp(now);
                else
                    SConfigsBase.setActAdShowTimestamp(now);
            }
        });
        SPmtAppAd.getInstance().fetch();
    }

    @Override
    public void show(SActivityBase activity) {
        // Ignores the call until the act interval has passed, then marks the show as an act ad
        // before handing off.
        if (!actAdAllowed()) return;
        mInterOpenShown = false;
        SPmtAppAd.getInstance().show(activity);
    }

    @Override
    public void askMemberOnFinished() {
        SPmtAppAd.getInstance().askMemberOnFinished();
    }

    @Override
    public boolean askMemberOrWatchVideo() {
        return false;
    }

    @Override
    public void playRewardedAd(SActivityBase activity,
                               RewardedAdEventHandler eventHandler) {

    }

    @Override
    public boolean openAdsAllowed() {
        return readyToShowOpenAd();
    }

    @Override
    public boolean isInterOpenAdAvailable() {
        return SPmtAppAd.getInstance().isAdAvailable();
    }

    @Override
    public void fetchOpenAd(SActivityBase activity) {

    }

    @Override
    public void clrOpenAdRequest() {

    }

    @Override
    public void showOpenAd(SActivityBase activity, SAdController.ShowOpenAdCallback callback) {

    }

    @Override
    public void showInterOpenAd(SActivityBase activity) {
        // Shows without checking any interval here, and marks the show so that completion stamps
        // the open-ad timestamp.
        mInterOpenShown = true;
        SPmtAppAd.getInstance().show(activity);
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
