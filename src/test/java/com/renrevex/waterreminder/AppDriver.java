package com.renrevex.waterreminder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user would: the replacement server on a free loopback port, the launcher
 * entry, taps, and waiting for replies on the main looper.
 */
final class AppDriver {
    /** The replacement server on a free loopback port for one test, with the app pointed at it. */
    static final class Server extends ExternalResource {
        private StubServer mServer;

        StubServer get() {
            return mServer;
        }

        @Override
        protected void before() throws Exception {
            mServer = new StubServer(0, StubServer.DEFAULT_QCODE);
            android.app.Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("slightfun.SERVER", "http://127.0.0.1:" + mServer.port() + "/");
        }

        @Override
        protected void after() {
            mServer.stop();
        }
    }

    /**
     * Opens the launcher entry, follows it to the main screen and lets its first page show; then
     * the app's minute alarm fires once, whose reminder check sets up a new user's reminders.
     */
    static MainActivity openApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        sMain = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = sMain.get();
        idle(1000);
        main.sendBroadcast(new Intent(com.velsadex.slib.android.SAlarmService.ACTION_MINUTE_TICK));
        idle(100);
        return main;
    }

    private static org.robolectric.android.controller.ActivityController<MainActivity> sMain;

    /** The user leaves the app and comes back to the main screen. */
    static void leaveAndReturn() {
        sMain.pause().stop().restart().start().resume();
        idle(1000);
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + Duration.ofSeconds(10).toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    /** A finger put down at (x, y) on the view, held for holdMs, moved to (toX, toY) and lifted. */
    static void touch(android.view.View view, float x, float y, long holdMs, float toX, float toY) {
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, holdMs, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, holdMs, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
        idle(100);
    }

    /** The dialog fragment shown under the tag, or null. */
    static android.app.Dialog dialog(androidx.appcompat.app.AppCompatActivity activity, String tag) {
        idle(100);
        androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment instanceof androidx.fragment.app.DialogFragment && fragment.isAdded()
                ? ((androidx.fragment.app.DialogFragment) fragment).getDialog() : null;
    }

    /** Answers the prompt window open on the activity with its first (OK) or second button. */
    static void answerPrompt(Activity activity, boolean ok) {
        activity.getWindow().getDecorView().findViewById(ok ? com.velsadex.slib.R.id.slib_pmt_stb_answer1
                : com.velsadex.slib.R.id.slib_pmt_stb_answer2).performClick();
        idle(1000);
    }
}
