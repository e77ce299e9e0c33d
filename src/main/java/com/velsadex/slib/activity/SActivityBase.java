/*
 * Base activity that main and secondary screens extend. onCreate loads shared settings and creates
 * the HTTP client and the result launcher, and protected flags set by subclasses choose
 * fullscreen, screen-on, font scaling, password cover, ad and notification behaviour. It tells
 * in-app navigation apart from outside returns by stamping EXTRA_START_ACTIVITY_FROM with the
 * package name on each intent it launches and on its own intent. onResume reads that stamp to skip
 * the splash and password checks after in-app moves. On a resume the checks run in order (splash,
 * password, notification permission, then main-activity dialogs and controllers), and a step that
 * starts something ends the chain.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.core.SRes;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SQAnalyse;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SScreen;

/**
 * A base activity, which can be a main activity or a sub activity.
 */
public abstract class SActivityBase extends AppCompatActivity {

    private static final String TAG = "SActivityBase";
    static final boolean DEBUG = true;
    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    /**
     * Codes start at 1, so none equals Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int RESULT_CODE_OK = 1;
    public static final int RESULT_CODE_CANCEL = 2;
    public static final int RESULT_CODE_CLOSE = 3;
    public static final int RESULT_CODE_ADDED = 4;
    public static final int RESULT_CODE_UPDATED = 5;
    public static final int RESULT_CODE_DELETED = 6;
    public static final int RESULT_CODE_CONFIRMED = 9;
    /**
     * onActivityResult handles this code before any registered callback: it passes the code on to
     * this activity's own caller and finishes.
     */
    public static final int RESULT_CODE_SPX_PASSWORD_CANCEL = 0x7530;

    /**
     * Marks where result codes defined by subclasses may begin.
     */
    protected static final int RESULT_CODE_USERDEF_START = 100;

    public static final int REQUEST_CODE_PERMISSION_UNFORCED = 9999;
    public static final int REQUEST_CODE_PERMISSION = 9998;
    public static final int REQUEST_CODE_WIDGET = 10401;

    public static final String START_BY_NOTIFICATION_CLICK = "START_BY_NOTIFICATION_CLICK";

    /**
     * Static and shared by every instance; sMainCb is only called from the main activity's
     * setContentView and onDestroy.
     */
    protected static SMainCb sMainCb;
    protected static boolean sLightTheme;
    protected static boolean sInDarkMode;

    public static final String EXTRA_START_ACTIVITY_FROM = "EXTRA_START_ACTIVITY_FROM";
    public static final String EXTRA_START_ACTIVITY_WAY = "EXTRA_START_ACTIVITY_WAY";
    public static final String EXTRA_RESUME_ACTIVITY_FROM = "EXTRA_RESUME_ACTIVITY_FROM";

    /**
     * Built in onCreate with the API prefix from SAppInfo, so it is null before then.
     */
    public SHttpApi httpApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDateTime.load(this);
        SScreen.load(this);
        SConfigsBase.load(this);
        SNotifyController.getInstance().load();
        SHttpApi.init();
        String apiPrefix = SAppInfo.getApiUrlPrefix(this);
        httpApi = new SHttpApi(apiPrefix);
        // SCoreApi is enabled with the same prefix as httpApi.
        SCoreApi.getInstance().enable(apiPrefix, this);

        SShopItem.init(this);

        //QueryStat
        tryQueryStat();

        // fullscreen and keepScreenOn are read here, so subclasses must set them before calling
        // super.onCreate.
        if (fullscreen) {
            SScreen.setFullscreen(this);
        }

        // A window feature must be requested before content is set, which subclasses do after
        // super.onCreate returns.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        if (keepScreenOn) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Records the first-launch time only while no positive value is stored.
        if (SConfigsBase.getInitiateTime() <= 0) {
            SConfigsBase.setInitiateTime(SDateTime.getEpochTime());
        }
        // The Activity Result API needs registration before the activity starts, so it happens in
        // onCreate; results go to the private onActivityResult below.
        mLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResult(result.getResultCode(), result.getData())
        );
    }

    @Override
    public void setContentView(int layoutResID) {
        log("setContentView");
        super.setContentView(layoutResID);

        SRes res = SRes.getInstance();
        res.checkIn(this);
        // The light theme always turns on dark status-bar icons; otherwise they are turned on only
        // from Marshmallow and only when colorPrimaryDark is pure white, so the icons stay visible
        // on that bar.
        if (sLightTheme) {
            SScreen.setStatusBarLightTheme(this, true);
        } else {
            @ColorInt int colorStatusBar = ContextCompat.getColor(this, R.color.colorPrimaryDark);
            if (SBuild.isMarshmallow() && (colorStatusBar == Color.WHITE)) {
                SScreen.setStatusBarLightTheme(this, true);
            }
        }
        // Runs after the layout is set, so the views exist when sMainCb.onCreate gets the
        // activity.
        if (isMainActivity && (sMainCb != null)) sMainCb.onCreate(this);
    }

    @Override
    protected void onStart() {
        log("BASE onStart");
        super.onStart();
        SQAnalyse.getInstance(this).onStart();
        if (supportNotifySounds) {
            SNotifySounds.getInstance().load(this);
        }

        // usedDays goes up only when getDepoch(0) exceeds the stored value, so repeated starts
        // with the same value count once.
        int depoch = SDateTime.getDepoch(0);
        if (depoch > SConfigsBase.getLastUsedDepoch()) {
            SConfigsBase.setLastUsedDepoch(depoch);
            SConfigsBase.setUsedDays(SConfigsBase.getUsedDays() + 1);
        }
    }

    /**
     * Flags subclasses set to choose behaviour; fullscreen, keepScreenOn and autoQueryStatInterval
     * are read during onCreate.
     */
    protected boolean fullscreen = false;
    protected boolean keepScreenOn = false;
    protected boolean disableBackKey = false;
    protected boolean allowSysFontScale = false;
    protected boolean isMainActivity = false;
    /**
     * Set to true when onResume stopped early after starting the splash, password or permission
     * step, and always set for the splash activity.
     */
    protected boolean isOnResumeFinished = false;
    protected boolean needNotificationPermission = false;
    protected boolean supportNotifySounds = false;
    /**
     * A negative value turns off the server query; zero or more is the minimum gap between
     * queries, in the units of SDateTime.getEpochTime.
     */
    protected int autoQueryStatInterval = -1;
    /**
     * Id of a cover view that is shown on pause and hidden on resume while password protection is
     * on; 0 means there is none.
     */
    protected int passwordProtectLayResId = 0;
    protected int adNotifyBarResId = 0;
    protected boolean containInterstitialAds = false;

    boolean isPasswordActivity = false;

    public boolean resumeFinished() {
        return isOnResumeFinished;
    }

    public boolean startFromInsider() {
        return mStartFromInsider;
    }

    @Override
    protected void onResume() {
        // The splash activity only marks itself finished and skips the stat query, ad hooks and
        // every check below.
        if (this instanceof SSplashActivity) {
            super.onResume();
            isOnResumeFinished = true;
            return;
        } else {
            log("BASE onResume");
        }

        tryQueryStat();
        SAdController.getInstance().beforeResume(this);
        super.onResume();
        // Hides the password cover that onPause showed.
        if (passwordProtectLayResId != 0) {
            View view = findViewById(passwordProtectLayResId);
            if (view != null) view.setVisibility(View.INVISIBLE);
        }

        // Both flags are cleared before parseIntentExtra, so only a stamp on the current intent
        // can mark this resume as internal.
        mStartFromInsider = false;
        mPauseFromInsider = false;
        isOnResumeFinished = false;

        parseIntentExtra();
        updateResizableFonts();

        rdm.onResume();

        // Only an outside resume of the main activity may show the splash; when it does, the
        // remaining checks wait for a later resume.
        if (isMainActivity && !mStartFromInsider) {
            log("0. check splash");
            isOnResumeFinished = splashCheck();
            if (isOnResumeFinished) return;
        }

        // Activities that implement SIgnoreResumeCheck, such as SBrowserActivity, skip the
        // password and permission checks.
        if (!(this instanceof SIgnoreResumeCheck)) {
            resumeCheck();
        }
    }

    /**
     * Checks run in order, and a step that starts a screen or prompt sets isOnResumeFinished and
     * returns. An empty stored password skips the password screen even when protection is on.
     */
    public void resumeCheck() {

        log("resumeCheck...");

        // 需要进行密码保护? 进入密码输入页，初始化工作中断
        if (!mStartFromInsider && SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            log("1. SPasswordActivity");
            SPasswordActivity.startCheckPassword(this, null);
            isOnResumeFinished = true;
            return;
        } else {
            log("-1. finished");
        }
        // 需要获取通知权限
        if (isMainActivity && needNotificationPermission) {
            log("2. needNotificationPermission");
            // If SNotification.check returns true, the chain ends here; if it returns false, the
            // dialogs and controllers below run on this resume.
            isOnResumeFinished = SNotification.check(this);
            if (isOnResumeFinished) return;
        }
        log("-2. finished");

        // Scoring and QR dialogs, and the payment and ad controllers, get onResume only in the
        // main activity and only after the password and permission steps pass.
        if (isMainActivity) {
            SAskScoringDlg.check(this);
            SQrCodeDlg.check(this);
            SPayController.getInstance().onResume(this);
            SAdController.getInstance().onResume(this);
        }
    }

    private void tryQueryStat() {
        log("QueryStat autoQueryStatInterval " + autoQueryStatInterval);
        if (autoQueryStatInterval >= 0) {
            int epoch = SDateTime.getEpochTime();
            int lastTime = SConfigsBase.getLastQueryStatTime();
            log("QueryStat epoch " + epoch);
            log("QueryStat last " + lastTime);
            // Skips when the last query is no more than 10 units in the future and less than one
            // interval ago. Example with interval 3600 and last 1000: now 2000 skips; now 5000
            // queries. A last time more than 10 ahead of now forces a query, and an interval of 0
            // queries on every call.
            if ((lastTime <= epoch + 10) && (epoch < lastTime + autoQueryStatInterval)) return;
            SCoreApi.getInstance().queryServerFlags(this);
            SCoreApi.getInstance().accountCheckIn(this);
            SConfigsBase.setLastQueryStatTime(epoch);
        }
    }

    @Override
    protected void onPause() {
        log("BASE onPause");
        // The cover is shown only when leaving for outside the app; startActivity and finish set
        // mPauseFromInsider, so in-app navigation leaves it hidden.
        if (!mPauseFromInsider && (passwordProtectLayResId != 0) && SConfigsBase.needPasswordProtection()) {
            View view = findViewById(passwordProtectLayResId);
            if (view != null) view.setVisibility(View.VISIBLE);
        }
        if (isMainActivity) SAdController.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        log("BASE onDestroy " + getClass());
        SQAnalyse.getInstance(this).onDestroy();
        if (supportNotifySounds) SNotifySounds.getInstance().release();
        if (mLauncher != null) mLauncher.unregister();
        if (isMainActivity) SAdController.getInstance().onDestroy(this);
        if (isMainActivity && (sMainCb != null)) sMainCb.onDestroy(this);

        super.onDestroy();
    }

    /**
     * mStartFromInsider means the current resume follows in-app navigation; mPauseFromInsider
     * means the coming pause was caused by this activity starting another or finishing. onResume
     * resets both.
     */
    private boolean mStartFromInsider = false;
    private boolean mPauseFromInsider = false;
    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String pack = bundle.getString(EXTRA_START_ACTIVITY_FROM, "");
            // Only a stamp equal to this app's package name counts as internal.
            if (pack.equals(getApplicationInfo().packageName)) {
                mStartFromInsider = true;
            }
            log("pack " + pack);
        }
        // The stamp is removed once read, so a later resume from outside is not taken as internal;
        // treatNextPopOutAsInternal puts it back when this activity launches something.
        getIntent().removeExtra(EXTRA_START_ACTIVITY_FROM);
        log("mStartFromInsider " + mStartFromInsider);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void onActivityResult(int resultCode, Intent data) {
        if (resultCode == RESULT_CODE_SPX_PASSWORD_CANCEL) {
            log("RESULT_CODE_SPX_PASSWORD_CANCEL");
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
            finish();
            return;
        }
        // Only the callback from the latest startActivityForResult gets the result; a null
        // callback drops it.
        if (mResultCallback != null) {
            mResultCallback.onActivityResult(resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed when disableBackKey is set or when the ad controller reports that it
        // handled the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey) return true;
            if (SAdController.getInstance().onBackPressed(this)) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Resources getResources() {
        Resources resources;
        // Unless allowSysFontScale is set, every resource lookup goes through
        // SScreen.getDefFontResources.
        if (allowSysFontScale) {
            resources = super.getResources();
        } else {
            resources = SScreen.getDefFontResources(this, super.getResources());
        }
        return resources;
    }

    public int adNotifyBarResId() {
        return adNotifyBarResId;
    }

    protected SRedDotManager rdm = new SRedDotManager(this);

    protected void onAccParamsUpdated(String params) {

    }

    /**
     * Runs the subclass hook first, then SLogin's handler, with the same params.
     */
    public void onAccParamsUpd(String params) {
        onAccParamsUpdated(params);
        SLogin.onAccParamsUpdated(this, params);
    }

    /**
     * A null activity does nothing, and a mode of 0 skips its step.
     */
    public static void setupSystemBars(SActivityBase activity, int immersiveIn2LayerMode, int fakeNavBarMode) {
        if (activity == null) return;
        if (immersiveIn2LayerMode != 0) SScreen.supportFixForCutout(activity, immersiveIn2LayerMode);
        if (fakeNavBarMode != 0) SScreen.setupFakeNavigationBar(activity, fakeNavBarMode);
    }

    /**
     * Stamps this activity's own intent, so when it resumes after the launched screen closes,
     * parseIntentExtra treats that resume as internal.
     */
    public void treatNextPopOutAsInternal() {
        getIntent().putExtra(EXTRA_START_ACTIVITY_FROM, getApplicationInfo().packageName);
    }

    /**
     * A null intent starts nothing. The outgoing intent is stamped so the new screen sees its
     * start as internal, and this activity's intent is stamped for its own return.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent != null) {
            mPauseFromInsider = true;
            log("startActivity");
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, getApplicationInfo().packageName);
            super.startActivity(intent);
            treatNextPopOutAsInternal();
        }
    }

    private ActivityResultLauncher<Intent> mLauncher;
    private SResultCallback mResultCallback;
    /**
     * Replaces any earlier callback, so only one is held at a time; mLauncher is created in
     * onCreate, so calling this earlier fails.
     */
    public void startActivityForResult(Intent intent, SResultCallback callback) {
        if (intent != null) {
            mPauseFromInsider = true;
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, getApplicationInfo().packageName);
            mResultCallback = callback;
            mLauncher.launch(intent);
            treatNextPopOutAsInternal();
            log("startActivityForResult => " + getApplicationInfo().packageName);
        }
    }
    public void startActivityForResult(Intent intent, SResultCallback callback, ActivityOptionsCompat options) {
        if (intent != null) {
            mPauseFromInsider = true;
            intent.putExtra(EXTRA_START_ACTIVITY_FROM, getApplicationInfo().packageName);
            mResultCallback = callback;
            mLauncher.launch(intent, options);
            treatNextPopOutAsInternal();
            log("startActivityForResult => " + getApplicationInfo().packageName);
        }
    }

    @Override
    public void finish() {
        // With containInterstitialAds set, asks the ad controller to show before closing;
        // finishNow closes without that request. mPauseFromInsider keeps the password cover hidden
        // during the closing pause.
        if (containInterstitialAds) SAdController.getInstance().toShow();
        log("BASE finish " + getClass());
        mPauseFromInsider = true;
        super.finish();
    }

    public void finishNow() {
        log("BASE finish " + getClass());
        mPauseFromInsider = true;
        super.finish();
    }

    public void showInterstitialAd() {
        SAdController.getInstance().show(this);
    }

    public boolean interstitialAdReady() {
        return SAdController.getInstance().ready(this);
    }

    private final Runnable runnableRecreate = () -> {
        log("recreate");
        recreate();
    };

    /**
     * Returns true when the splash activity was started; if the splash closes with
     * RESULT_CODE_CLOSE, this activity finishes too.
     */
    private boolean splashCheck() {
        if (SAdController.getInstance().toShowSplash()) {
            SSplashActivity.start(this, (resultCode, data) -> {
                if (resultCode == RESULT_CODE_CLOSE) {
                    finish();
                }
            });
            return true;
        }
        return false;
    }

    public void addResizableFontItem(int resId, int minDp, int maxDp, int defDp, int minStep, int maxStep) {
        SResizableFontManager.getInstance().addItem(resId, minDp, maxDp, defDp, minStep, maxStep);
    }

    public void addResizableFontItem(int resId) {
        SResizableFontManager.getInstance().addItem(resId);
    }

    /**
     * Runs on every resume, so items registered with the shared manager follow the current SFont
     * level.
     */
    public void updateResizableFonts() {
        int level = SFont.getLevel();
        SResizableFontManager.getInstance().update(this, level);
    }
}
