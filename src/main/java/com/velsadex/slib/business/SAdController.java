package com.velsadex.slib.business;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Drives the app's ad SDK for the activities: it preloads on the main activity's resume, shows an
 * ad queued by toShow() on the next resume, and holds ads back while one of the library's own
 * dialogs is open or right after a dialog asked to pass once.
 */
public class SAdController {
    private static final String TAG = "SAdController";
    private static final boolean DEBUG = false;

    private static SAdController sInstance = null;

    private SAdSdkBase mSdk;
    private boolean mToShow;
    private int mPassEpoch;
    private int mOpenedDialogs;

    public interface ShowOpenAdCallback {
        void onDone();
    }

    public static SAdController getInstance() {
        if (sInstance == null) {
            sInstance = new SAdController();
        }
        return sInstance;
    }

    public void setSdk(SAdSdkBase sdk) {
        mSdk = sdk;
    }

    public SAdSdkBase getSdk() {
        return mSdk;
    }

    public boolean adCtrlForbidden() {
        return mSdk == null || mSdk.forbidden();
    }

    public void beforeResume(SActivityBase activity) {
    }

    public void onResume(SActivityBase activity) {
        if (adCtrlForbidden()) return;
        mSdk.fetch(activity);
        if (mToShow) {
            mToShow = false;
            show(activity);
        }
    }

    public void onPause(SActivityBase activity) {
    }

    public void onDestroy(SActivityBase activity) {
        mToShow = false;
    }

    public boolean onBackPressed(SActivityBase activity) {
        return false;
    }

    /**
     * Queues an ad for the next resume of the main activity.
     */
    public void toShow() {
        mToShow = true;
    }

    public void show(SActivityBase activity) {
        if (adCtrlForbidden() || mOpenedDialogs != 0) return;
        if (mPassEpoch > 0) {
            log("passed once at " + mPassEpoch);
            mPassEpoch = 0;
            return;
        }
        mSdk.show(activity);
    }

    public boolean ready(SActivityBase activity) {
        return !adCtrlForbidden() && mSdk.ready(activity);
    }

    public boolean toShowSplash() {
        return !adCtrlForbidden() && mSdk.splashOpenAdEnabled() && mSdk.openAdsAllowed();
    }

    public void fetchOpenAd(SActivityBase activity) {
        if (!adCtrlForbidden()) mSdk.fetchOpenAd(activity);
    }

    public boolean openAdAvailable() {
        return !adCtrlForbidden() && mSdk.openAdAvailable();
    }

    public void showOpenAd(SActivityBase activity, ShowOpenAdCallback callback) {
        if (adCtrlForbidden()) {
            callback.onDone();
        } else {
            mSdk.showOpenAd(activity, callback);
        }
    }

    public void clrOpenAdRequest() {
        if (mSdk != null) mSdk.clrOpenAdRequest();
    }

    /**
     * No membership dialog is in this build, so control goes straight back to the SDK.
     */
    public void askJoinMember(SActivityBase activity, boolean routine) {
        if (mSdk != null) mSdk.askMemberOnFinished();
    }

    /**
     * The next show is skipped, so an ad does not follow a dialog shown at epoch.
     */
    public void passOnce(int epoch) {
        mPassEpoch = epoch;
    }

    /**
     * Dialog ids 0 to 3: join member, buy member, donate, payment result.
     */
    public void setDialogOpened(int id, boolean opened) {
        if (opened) {
            mOpenedDialogs |= 1 << id;
        } else {
            mOpenedDialogs &= ~(1 << id);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
