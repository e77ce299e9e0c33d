package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Store pages and the web clients of the in-app browser.
 */
public class SNet {
    private static final String MARKET_DETAILS = "market://details?id=";
    private static final String WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    public static void visitMarketDetail(Activity activity) {
        visitMarketDetail(activity, activity.getPackageName());
    }

    /**
     * Opens the store app on the package's page, or the web store page where no store app is
     * installed.
     */
    public static void visitMarketDetail(Activity activity, String pkg) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_DETAILS + pkg)));
        } catch (ActivityNotFoundException e) {
            openUrl(activity, WEB_DETAILS + pkg);
        }
    }

    /**
     * Does nothing where no app can open the address.
     */
    private static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing handles it
        }
    }

    /**
     * Web pages stay in the view; other schemes (mail, phone, store) go to the app that handles
     * them.
     */
    private static boolean override(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        openUrl(view.getContext(), url);
        return true;
    }

    public static class SWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return override(view, request.getUrl().toString());
        }
    }

    public static class SWebViewClientLegacy extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return override(view, url);
        }
    }

    /**
     * Shows the loading progress as the share of the progress view's width; hidden when done.
     */
    public static class SWebChromeClient extends WebChromeClient {
        private final View mProgressView;

        public SWebChromeClient(View progressView) {
            mProgressView = progressView;
            if (mProgressView != null) mProgressView.setPivotX(0);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressView == null) return;
            mProgressView.setScaleX(newProgress / 100.0f);
            mProgressView.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
        }
    }
}
