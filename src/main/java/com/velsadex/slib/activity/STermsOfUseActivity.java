/*
 * Lists the terms of use and privacy policy, each opened in SBrowserActivity with a URL built from
 * the API prefix, a page selector and urlParams, with the URL also used as share text. A
 * consent-form entry and its divider line are shown only when the main callback reports that a
 * consent form was obtained. That visibility is recomputed on every resume, so it reflects changes
 * made while the screen was in the background.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;

public class STermsOfUseActivity extends SActivityBase implements SIgnoreResumeCheck {
    static final boolean DEBUG = false;
    private static final String TAG = "STermsOfUseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_terms_of_use);

        findViewById(R.id.slib_tua_sib_back).setOnClickListener(view -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        // Read once in onCreate and captured by both link listeners.
        String mApiUrlPrefix = SAppInfo.getApiUrlPrefix(STermsOfUseActivity.this);

        findViewById(R.id.slib_tua_tv_user_terms).setOnClickListener(v -> {
            String title = getString(R.string.slib_user_terms);
            // For example, the prefix plus "groups/web?page=tos" followed by "&gid=...&theme=lt";
            // urlParams begins with "&" because it always follows the page parameter.
            String url = mApiUrlPrefix + "groups/web?page=tos" + urlParams(this);
            String shareText = url;
            SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", shareText);
        });

        findViewById(R.id.slib_tua_tv_privacy_policy).setOnClickListener(v -> {
            String title = getString(R.string.slib_privacy_policy);
            String url = mApiUrlPrefix + "groups/web?page=privacy" + urlParams(this);
            String shareText = url;
            SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", shareText);
        });

        findViewById(R.id.slib_tua_tv_consent_form).setOnClickListener(v -> {
            showConsentForm();
        });
    }

    /**
     * Builds the query suffix from the group id, package name, channel and language, plus n as "m"
     * or "a" from isMajorName. The theme is "dk" or "lt" from sInDarkMode at the moment of the
     * call.
     */
    public static String urlParams(Context context) {
        String theme = sInDarkMode ? "dk" : "lt";
        return "&gid=" + SAppInfo.getGroupId(context) +
                "&pkg=" + context.getApplicationInfo().packageName +
                "&chn=" + SAppInfo.getChannel(context) +
                "&lang=" + SAppInfo.getLang() +
                "&n=" + (SAppInfo.isMajorName(context) ? "m" : "a") +
                "&theme=" + theme;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateConsentForm();
    }

    private void updateConsentForm() {
        View tvConsentForm = findViewById(R.id.slib_tua_tv_consent_form);
        View v = findViewById(R.id.slib_tua_v_consent_form_line);
        // Both views stay hidden when no main callback is registered.
        if(sMainCb != null && sMainCb.isConsentFormObtained(this)) {
            tvConsentForm.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
        } else {
            tvConsentForm.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }
    }

    private void showConsentForm() {
        if(sMainCb != null) {
            sMainCb.showConsentForm(STermsOfUseActivity.this);
        }
    }

    private static void log(String msg) {
    }
}
