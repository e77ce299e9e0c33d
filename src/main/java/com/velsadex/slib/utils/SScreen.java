package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.Locale;

/**
 * Screen measures and window set-up. The dp conversions use the system density until load() is
 * called, so they work in static initialisers.
 */
public class SScreen {
    private static float sDensity = Resources.getSystem().getDisplayMetrics().density;

    public static void load(Context context) {
        sDensity = context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * sDensity;
    }

    public static int dp2Px(float dp) {
        return Math.round(dpToPx(dp));
    }

    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setFullscreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        Window window = activity.getWindow();
        new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    /**
     * The given resources with font scale 1, so text keeps its designed size whatever the system
     * font scale is.
     */
    public static Resources getDefFontResources(Context context, Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (configuration.fontScale != 1.0f) {
            configuration.fontScale = 1.0f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    /**
     * Draws the content under a transparent status bar; the view statusBarViewId takes the status
     * bar's height, so the content below it stays clear of the bar and any cutout.
     */
    public static void supportFixForCutout(Activity activity, int statusBarViewId) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        sizeToSystemBar(activity.findViewById(statusBarViewId), true);
    }

    /**
     * Draws the content under a transparent navigation bar; the view navBarViewId takes the
     * navigation bar's height.
     */
    public static void setupFakeNavigationBar(Activity activity, int navBarViewId) {
        Window window = activity.getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setNavigationBarColor(Color.TRANSPARENT);
        sizeToSystemBar(activity.findViewById(navBarViewId), false);
    }

    private static void sizeToSystemBar(View view, boolean top) {
        if (view == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = top ? bars.top : bars.bottom;
            v.setLayoutParams(lp);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
