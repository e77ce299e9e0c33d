/*
 * Stores user settings (id, name, cup size, daily goal, guide flag, last notify time, weekly
 * report date) in the base class's sSp preferences, using each CFG constant's name as its key.
 * Getters fall back to a fixed default when a key is absent. Setters write through an editor with
 * apply(), which updates memory at once and saves to disk in the background. Of the setters, only
 * setUserGoal checks its input range.
 */
package com.renrevex.waterreminder;

import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.info.SConfigsBase;

public class Configs extends SConfigsBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "Configs";

    public static final int GOAL_MIN = 1000;
    public static final int GOAL_MAX = 9000;
    public static final int GOAL_STEP = 100;

    /**
     * setCupMl does not check these bounds.
     */
    public static final int CUP_MIN = 50;
    public static final int CUP_MAX = 800;
    public static final int CUP_STEP = 10;

    public static final int NAME_MAX_LENGTH = 15;
    /**
     * Evaluates to 16, one more than NAME_MAX_LENGTH.
     */
    public static final int NAME_LENGTH_MAX = NAME_MAX_LENGTH + 1;

    /**
     * Constant names become preference keys via toString(), so renaming a constant loses the value
     * stored under the old name.
     */
    private enum CFG {
        USER_ID,
        USER_NAME,
        CUP_ML,
        USER_GOAL,
        GUIDE_ON,
        LAST_NOTIFY_TIME,
        WEEKLY_REPORT_NOTIFY_DATE
    }

    public static int getUserId() {
        // Yields -1 until an id has been saved.
        return sSp.getInt(CFG.USER_ID.toString(), -1);
    }

    public static void setUserId(int userId) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.USER_ID.toString(), userId);
        editor.apply();
    }

    public static String getUserName() {
        return sSp.getString(CFG.USER_NAME.toString(), "");
    }

    public static void setUserName(String userName) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.USER_NAME.toString(), userName);
        editor.apply();
    }

    public static int getCupMl() {
        // Falls back to a 250 ml cup until a size is saved.
        return sSp.getInt(CFG.CUP_ML.toString(), 250);
    }

    public static void setCupMl(int ml) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.CUP_ML.toString(), ml);
        editor.apply();
    }

    public static int getUserGoal() {
        // The default of 1800 lies within GOAL_MIN..GOAL_MAX.
        return sSp.getInt(CFG.USER_GOAL.toString(), 1800);
    }

    public static void setUserGoal(int goal) {
        // Out-of-range goals are dropped without error: setUserGoal(500) leaves the stored goal
        // unchanged, while 9000 is accepted because both bounds are inclusive.
        if (goal >= GOAL_MIN && goal <= GOAL_MAX) {
            SharedPreferences.Editor editor = sSp.edit();
            editor.putInt(CFG.USER_GOAL.toString(), goal);
            editor.apply();
        }
    }

    public static boolean isGuideOn() {
        // The guide is on by default until setGuideOn(false) is saved.
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    public static void setGuideOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), on);
        editor.apply();
    }

    public static int getLastNotifyTime() {
        // Reads 0 before any time has been saved.
        return sSp.getInt(CFG.LAST_NOTIFY_TIME.toString(), 0);
    }

    public static void setLastNotifyTime(int time) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.LAST_NOTIFY_TIME.toString(), time);
        editor.apply();
    }

    public static int getWeeklyReportNotifyDate() {
        // Reads 0 before any date has been saved.
        return sSp.getInt(CFG.WEEKLY_REPORT_NOTIFY_DATE.toString(), 0);
    }

    public static void setWeeklyReportNotifyDate(int date) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WEEKLY_REPORT_NOTIFY_DATE.toString(), date);
        editor.apply();
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
