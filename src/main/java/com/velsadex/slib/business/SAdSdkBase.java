package com.velsadex.slib.business;

import android.app.Application;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;

/**
 * The ad SDK that SAdController drives; the app names its subclass in SApplication.adSdkClass.
 */
public abstract class SAdSdkBase {
    /**
     * No ads are shown during the first day after the app's first start.
     */
    private static final int AD_POSTPONE_PERIOD = 24 * 60 * 60;

    public interface RewardedAdEventHandler {
        void onDone(boolean rewarded);
    }

    public void onAppCreate(Application application) {
    }

    public void onAppStart() {
    }

    /**
     * Members, and temporary members, see no ads.
     */
    public boolean forbidden() {
        SUserAcc acc = new SUserAcc();
        acc.load();
        return acc.isVip() || acc.isTempVip();
    }

    /**
     * The share of the configured ad intervals that applies, in percent.
     */
    public int adIntervalPercent() {
        return 100;
    }

    public boolean notAtAdPostponePeriod(int now) {
        return now >= SConfigsBase.getInitiateTime() + AD_POSTPONE_PERIOD;
    }

    public abstract boolean splashOpenAdEnabled();

    public abstract boolean openAdAvailable();

    public abstract boolean needShowAnb();

    public abstract boolean allowRoutineMemDlg();

    public abstract boolean popAdsEnabled();

    public abstract boolean ready(SActivityBase activity);

    public abstract void fetch(SActivityBase activity);

    public abstract void show(SActivityBase activity);

    public abstract void askMemberOnFinished();

    public abstract boolean askMemberOrWatchVideo();

    public abstract void playRewardedAd(SActivityBase activity, RewardedAdEventHandler eventHandler);

    public abstract boolean openAdsAllowed();

    public abstract boolean isInterOpenAdAvailable();

    public abstract void fetchOpenAd(SActivityBase activity);

    public abstract void clrOpenAdRequest();

    public abstract void showOpenAd(SActivityBase activity, SAdController.ShowOpenAdCallback callback);

    public abstract void showInterOpenAd(SActivityBase activity);

}
