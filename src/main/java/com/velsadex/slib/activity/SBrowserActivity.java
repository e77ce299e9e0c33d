/*
 * Web page viewer. A static startActivity puts the title, URL and share text into an intent, and
 * onCreate sets up the WebView with JavaScript, a progress view and back and share buttons, then
 * loads the URL from those extras. It implements SIgnoreResumeCheck, so the base class skips its
 * password and permission checks, but it still sets a password cover view. The share button shows
 * only when there is share content, and the WebView timers follow the activity's resume and pause.
 */
package com.velsadex.slib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.utils.SNet;

public class SBrowserActivity extends SActivityBase implements SIgnoreResumeCheck {

    private static final String TAG = "SBrowserActivity";
    static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_SHARE_TITLE = "EXTRA_SHARE_TITLE";
    private static final String EXTRA_SHARE_CONT = "EXTRA_SHARE_CONT";

    private WebView mWebView;
    private String mShareCont;
    private String mShareTitle;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base class has the cover id before its first resume or
        // pause.
        passwordProtectLayResId = R.id.slib_browser_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_browser);

        mWebView = findViewById(R.id.slib_browser_wv_cont);
        if (SBuild.isNougat()) {
            mWebView.setWebViewClient(new SNet.SWebViewClient());
        } else {
            mWebView.setWebViewClient(new SNet.SWebViewClientLegacy());
        }
        View vProgress = findViewById(R.id.slib_browser_v_progress);
        mWebView.setWebChromeClient(new SNet.SWebChromeClient(vProgress));
        mWebView.getSettings().setJavaScriptEnabled(true);

        findViewById(R.id.slib_browser_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_browser_sib_action).setOnClickListener(v -> share());

        // Called after the views exist because it sets the title and loads the URL into mWebView.
        // It is separate from the base class's private method of the same name, and both run.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();
        View btnAction = findViewById(R.id.slib_browser_sib_action);
        // Visible only when share content is non-empty, which happens when shareCont was
        // non-empty, or was null with a non-empty URL.
        if ((mShareCont != null) && (!mShareCont.isEmpty())) {
            btnAction.setVisibility(View.VISIBLE);
        } else {
            btnAction.setVisibility(View.INVISIBLE);
        }
        mWebView.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process, not just this one.
        mWebView.resumeTimers();
    }

    private void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String title = bundle.getString(EXTRA_TITLE, "");
            String url = bundle.getString(EXTRA_URL, "");
            mShareTitle = bundle.getString(EXTRA_SHARE_TITLE, "");
            // A null shareCont still falls back to the URL, because Bundle.getString returns the
            // default for a stored null; only an empty string hides the share button.
            mShareCont = bundle.getString(EXTRA_SHARE_CONT, url);

            TextView tvTitle = findViewById(R.id.slib_browser_tv_title);
            tvTitle.setText(title);

            log("url " + url);
            mWebView.loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.pauseTimers();
        mWebView.onPause();
        // The slide-out animation plays on every pause, including when the activity finishes.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onDestroy() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.destroy();
        super.onDestroy();
    }

    private void share() {
        new SShare(this).share(mShareTitle, mShareCont);
    }

    public static void startActivity(SActivityBase activity, String title, String url, String shareTitle, String shareCont) {
        // Nothing starts when the activity is null or the URL is null or empty.
        if ((activity == null) || (url == null) || url.isEmpty()) return;
        Intent intent = new Intent(activity, SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONT, shareCont);
        // Goes through SActivityBase.startActivity, so the intent is stamped as internal.
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }

    public static void startActivity(SDialogBase dialog, String title, String url, String shareTitle, String shareCont) {
        if ((dialog == null) || (url == null) || url.isEmpty()) return;
        Intent intent = new Intent(dialog.getContext(), SBrowserActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_SHARE_TITLE, shareTitle);
        intent.putExtra(EXTRA_SHARE_CONT, shareCont);
        // The transition is set on the dialog's host activity only when it has one.
        dialog.startActivity(intent);
        Activity activity = dialog.getActivity();
        if (activity != null) {
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
