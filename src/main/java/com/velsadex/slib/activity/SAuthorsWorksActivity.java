/*
 * Shows the authors' other works in a WebView loaded from the server's groups/web page and records
 * when the screen was opened. It is marked SIgnoreResumeCheck, so its resume runs none of the base
 * activity's resume checks.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SNet;

/**
 * The authors' other works, a page from the server. Opening it clears its red dot.
 */
public class SAuthorsWorksActivity extends SActivityBase implements SIgnoreResumeCheck {

    public static void startActivity(SActivityBase activity) {
        activity.startActivity(new Intent(activity, SAuthorsWorksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_authors_works);
        // SRedDotManager shows the authors'-works dot only while this timestamp is 0. Stamping it
        // in onCreate hides the dot as soon as the screen opens, whether or not the page then
        // loads.
        SConfigsBase.setAuthWorkCheckTimestamp(SDateTime.getEpochTime());

        findViewById(R.id.slib_awa_sib_back).setOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.slib_awa_wv_cont);
        webView.setWebViewClient(new SNet.SWebViewClient());
        // The URL is the API prefix, then the page selector, then the same query parameters that
        // STermsOfUseActivity builds for its own pages.
        webView.loadUrl(SAppInfo.getApiUrlPrefix(this) + "groups/web?page=works" + STermsOfUseActivity.urlParams(this));
    }
}
