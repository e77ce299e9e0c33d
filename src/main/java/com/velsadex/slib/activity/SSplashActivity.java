/*
 * Shows a splash screen while an open ad loads, then leaves through close(). onCreate requests the
 * ad and picks a slogan image for the current language, and each onResume starts a 100 ms tick
 * that polls the ad controller. If an ad becomes available it is shown with close() as its
 * completion callback; otherwise the tick falls through to close() once the countdown is spent.
 * onPause stops and resets the tick, and onDestroy clears the pending ad request.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SSplashActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSplashActivity";

    /**
     * Delay in milliseconds between runs of mRunnable, so the 20-tick countdown gives the ad about
     * two seconds.
     */
    private static final int TIME_TICK = 100;
    // Counts below are in ticks of TIME_TICK ms
    private static final int MAX_COUNTDOWN_TIME = 20;
    private static final int MAX_DISABLE_TIME = 5;
    private static final int CLOSE_COUNTDOWN_TIME = 3;

    private SHandler mHandler;
    private int mCountdownTime = MAX_COUNTDOWN_TIME;
    private int mDisableTime = MAX_DISABLE_TIME;
    /**
     * Starts at 0 and is set to CLOSE_COUNTDOWN_TIME only when an ad is shown, so after a
     * countdown with no ad the first decrement reaches -1 and closes at once.
     */
    private int mCloseTime;
    /**
     * Guards close() so the ad's completion callback and the timeout path cannot both start the
     * password check or call finish.
     */
    private boolean mClosed = false;
    /**
     * Each run shows the ad, closes, or reposts itself; the early returns are what end the tick
     * chain.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(mCountdownTime > 0) {
                mCountdownTime --;
                if(mDisableTime > 0) {
                    mDisableTime --;
                }

                // Once the ad is shown the chain is not reposted, and the ad's completion callback
                // becomes the path to close().
                if(SAdController.getInstance().openAdAvailable()) {
                    mCloseTime = CLOSE_COUNTDOWN_TIME;
                    SAdController.getInstance().showOpenAd(SSplashActivity.this, () -> close());
                    return;
                }
            } else {
                // Reached only after the countdown hits 0. With no ad, ticks 1 to 20 take
                // mCountdownTime from 20 to 0, and tick 21 takes mCloseTime from 0 to -1 and
                // closes, about 2.1 s after begin().
                mCloseTime --;
                if(mCloseTime <= 0) {
                    close();
                    return;
                }
            }

            mHandler.postDelayed(mRunnable, TIME_TICK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullscreen = true;
        disableBackKey = true;

        // The ad request is issued before the layout is set up and is cleared again in onDestroy
        // via clrOpenAdRequest.
        SAdController.getInstance().fetchOpenAd(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_splash);

        // The empty listener makes the body clickable, so taps on it are consumed and do nothing.
        findViewById(R.id.slib_spa_lay_body).setOnClickListener(v -> { });

        ImageView iv = findViewById(R.id.slib_spa_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // Any language not listed falls to the default image, and both Portuguese codes share one
        // drawable.
        switch (lang) {
            default:
                iv.setImageResource(R.drawable.img_ad_slogan);
                break;
            case "zh-cn":
                iv.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                iv.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            case "ar":
                iv.setImageResource(R.drawable.img_ad_slogan_ar);
                break;
            case "de-de":
                iv.setImageResource(R.drawable.img_ad_slogan_de);
                break;
            case "es-es":
                iv.setImageResource(R.drawable.img_ad_slogan_es);
                break;
            case "fr-fr":
                iv.setImageResource(R.drawable.img_ad_slogan_fr);
                break;
            case "in-id":
                iv.setImageResource(R.drawable.img_ad_slogan_id);
                break;
            case "ja-jp":
                iv.setImageResource(R.drawable.img_ad_slogan_jp);
                break;
            case "ko-kr":
                iv.setImageResource(R.drawable.img_ad_slogan_ko);
                break;
            case "ms-my":
                iv.setImageResource(R.drawable.img_ad_slogan_ms);
                break;
            case "pt-br":
            case "pt-pt":
                iv.setImageResource(R.drawable.img_ad_slogan_pt);
                break;
            case "ru-ru":
                iv.setImageResource(R.drawable.img_ad_slogan_ru);
                break;
            case "th-th":
                iv.setImageResource(R.drawable.img_ad_slogan_th);
                break;
            case "tl-ph":
                iv.setImageResource(R.drawable.img_ad_slogan_tl);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        begin();
    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

        // Removing the callbacks and resetting the countdown means the next onResume starts a
        // fresh 20-tick wait; mClosed and mCloseTime are left as they were.
        if(mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = MAX_COUNTDOWN_TIME;
            mDisableTime = MAX_DISABLE_TIME;
        }
    }

    @Override
    protected void onDestroy() {
        SAdController.getInstance().clrOpenAdRequest();

        super.onDestroy();
        if(mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        disableBackKey = false;
    }

    private void begin() {
        // Runs on every resume, so the stored time is the latest showing and not only the first.
        SConfigsBase.setLastShowSplashTime(SDateTime.getEpochTime());
        // onPause and onDestroy null the handler, so each resume after a pause gets a new one.
        if(mHandler == null) {
            mHandler = new SHandler();
        }
        mHandler.postDelayed(mRunnable, TIME_TICK);
    }

    protected void close() {
        if (mClosed) return;
        mClosed = true;
        // The password check runs only when protection is on and a non-empty password is stored;
        // its callback finishes whatever the result code.
        if(SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this, (resultCode, data) -> finish());
        } else {
            finish();
        }
    }

    /**
     * Does nothing when activity is null.
     */
    static void start(SActivityBase activity, SResultCallback resultCallback) {
        if(activity != null) {
            Intent intent = new Intent(activity, SSplashActivity.class);
            activity.startActivityForResult(intent, resultCallback);
        }
    }

    private static void log(String msg) {
    }
}
