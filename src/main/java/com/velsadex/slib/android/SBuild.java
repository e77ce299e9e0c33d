/*
 * Static checks on Build.VERSION.SDK_INT, each true on the named release and every later one. For
 * example, on API 30 isR() is true and isS() is false.
 */
package com.velsadex.slib.android;

import android.os.Build;

/**
 * Checks of the running Android version, each true from the named release on.
 */
public class SBuild {
    /**
     * Every check goes through this one method, so each compares the same value.
     */
    public static int num() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isMarshmallow() {
        return num() >= Build.VERSION_CODES.M;
    }

    public static boolean isNougat() {
        return num() >= Build.VERSION_CODES.N;
    }

    public static boolean isOreo() {
        return num() >= Build.VERSION_CODES.O;
    }

    public static boolean isPie() {
        return num() >= Build.VERSION_CODES.P;
    }

    public static boolean isQ() {
        return num() >= Build.VERSION_CODES.Q;
    }

    public static boolean isR() {
        return num() >= Build.VERSION_CODES.R;
    }

    public static boolean isS() {
        return num() >= Build.VERSION_CODES.S;
    }

    public static boolean isTiramisu() {
        return num() >= Build.VERSION_CODES.TIRAMISU;
    }
}
