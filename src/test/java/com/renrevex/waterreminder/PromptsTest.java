/*
 * Checks the dialogs the app raises on its own: a promotion after a drink, the ask-for-rating
 * dialog, a QR-code dialog shown under a Chinese locale, and the password screen on start. Timing
 * is set by moving the stored install time back with installedDaysAgo and then opening or
 * re-entering the app through AppDriver, so each check reads as a number of days since install.
 * The rating test shows that the score check count acts as the day on which the rating ask is next
 * due. Other tests set that count to 30 to keep the rating dialog out of the way.
 */
package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The promotion after a drink, the ask-for-rating and QR-code dialogs, and the password gate. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * Seconds in a day; the install time and getEpochTime() are both in seconds.
     */
    private static final int DAY = 86400;

    @Rule
    public final LocalClock mClock = new LocalClock();
    @Rule
    public final AppDriver.Server mServer = new AppDriver.Server();

    private static void installedDaysAgo(int days) {
        // The extra 60 s moves the install time a minute further back, so the elapsed time is the
        // full number of days and not slightly short of it.
        SConfigsBase.setInitiateTime(SDateTime.getEpochTime() - days * DAY - 60);
    }

    private static void drink(MainActivity main) {
        View dkv = main.findViewById(R.id.dkv_home_drink);
        AppDriver.touch(dkv, dkv.getWidth() / 2f, dkv.getHeight() / 2f, 50, dkv.getWidth() / 2f, dkv.getHeight() / 2f);
        // Lets the drink's effects, and any dialog it raises, finish before the caller looks.
        AppDriver.idle(1500);
    }

    @Test
    public void promotionShowsAfterADrinkOncePerInterval() throws Exception {
        // Pushes the rating ask to day 30 so it does not compete with the promotion.
        SConfigsBase.setScoreCheckCount(30);
        installedDaysAgo(2);
        MainActivity main = AppDriver.openApp();
        // The promotion data comes from the stub server; waiting for id 7 means it has loaded
        // before the drink.
        assertTrue(AppDriver.waitFor(() -> SConfigsBase.getPmtId() == 7));
        drink(main);
        Dialog promotion = AppDriver.dialog(main, "SPmtDlg");
        assertNotNull(promotion);
        assertEquals("Step Counter", ((TextView) promotion.findViewById(com.velsadex.slib.R.id.slib_dlg_pmt_tv_name)).getText().toString());
        ImageView logo = promotion.findViewById(com.velsadex.slib.R.id.slib_dlg_pmt_iv_logo);
        // The logo loads asynchronously, so the test waits for a drawable.
        assertTrue(AppDriver.waitFor(() -> logo.getDrawable() != null));
        AppDriver.idle(6000);
        promotion.findViewById(com.velsadex.slib.R.id.slib_dlg_pmt_sib_close).performClick();
        AppDriver.idle(500);
        assertNull(AppDriver.dialog(main, "SPmtDlg"));
        // Closing stores a show time, and within the interval after it the next drink raises no
        // promotion.
        assertTrue(SConfigsBase.getActAdShowTimestamp() > 0);
        drink(main);
        assertNull(AppDriver.dialog(main, "SPmtDlg"));
    }

    @Test
    public void noPromotionOnTheFirstDay() throws Exception {
        // No install time is moved back here, so the app is on its first day.
        MainActivity main = AppDriver.openApp();
        assertTrue(AppDriver.waitFor(() -> SConfigsBase.getPmtId() == 7));
        drink(main);
        // Even with promotion data loaded, a first-day drink raises no promotion.
        assertNull(AppDriver.dialog(main, "SPmtDlg"));
    }

    /**
     * Finds the rating dialog, taps one of its buttons and waits for the dialog to close.
     */
    private static void answer(MainActivity main, int button) {
        Dialog dialog = AppDriver.dialog(main, "SAskScoringDlg");
        assertNotNull(dialog);
        dialog.findViewById(button).performClick();
        AppDriver.idle(500);
    }

    @Test
    public void ratingIsAskedOnDayThreeAndFollowsTheAnswer() {
        installedDaysAgo(2);
        MainActivity main = AppDriver.openApp();
        // Day two is too early for the rating ask.
        assertNull(AppDriver.dialog(main, "SAskScoringDlg"));

        installedDaysAgo(3);
        // Returning to the app after the install time moves to day three is what triggers the
        // check.
        AppDriver.leaveAndReturn();
        answer(main, com.velsadex.slib.R.id.slib_dlg_as_stb_ask_later);
        // Ask later moves the next ask to day 18, so coming back on the same day shows nothing.
        assertEquals(18, SConfigsBase.getScoreCheckCount());
        AppDriver.leaveAndReturn();
        assertNull(AppDriver.dialog(main, "SAskScoringDlg"));

        installedDaysAgo(18);
        AppDriver.leaveAndReturn();
        answer(main, com.velsadex.slib.R.id.slib_dlg_as_stb_cancel);
        // Cancel moves the next ask to day 21.
        assertEquals(21, SConfigsBase.getScoreCheckCount());

        installedDaysAgo(21);
        AppDriver.leaveAndReturn();
        answer(main, com.velsadex.slib.R.id.slib_dlg_as_stb_go_score);
        Intent store = shadowOf(main).getNextStartedActivity();
        // Going to score opens the store page for this package.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // Once scored, the ask does not return, as checked here at day 60.
        assertTrue(SConfigsBase.isAlreadyScored());
        installedDaysAgo(60);
        AppDriver.leaveAndReturn();
        assertNull(AppDriver.dialog(main, "SAskScoringDlg"));
    }

    @Test
    public void qrCodeOnlyInEnglishIsNeverShown() {
        installedDaysAgo(2);
        SConfigsBase.setScoreCheckCount(30);
        MainActivity main = AppDriver.openApp();
        // With the default English locale, the QR-code dialog does not appear even on day two.
        assertNull(AppDriver.dialog(main, "SQrCodeDlg"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void qrCodeInChineseFromDayTwoEveryThirtyDays() {
        // Day one is too early for the QR-code dialog.
        installedDaysAgo(1);
        SConfigsBase.setScoreCheckCount(30);
        MainActivity main = AppDriver.openApp();
        assertNull(AppDriver.dialog(main, "SQrCodeDlg"));

        installedDaysAgo(2);
        AppDriver.leaveAndReturn();
        Dialog qr = AppDriver.dialog(main, "SQrCodeDlg");
        assertNotNull(qr);
        qr.findViewById(com.velsadex.slib.R.id.slib_dlg_qc_sib_close).performClick();
        AppDriver.idle(500);
        // Closing stores the day it was shown, which must be today, getDepoch(0).
        int shown = SConfigsBase.getShowQrCodeDepoch();
        assertEquals(SDateTime.getDepoch(0), shown);

        AppDriver.leaveAndReturn();
        assertNull(AppDriver.dialog(main, "SQrCodeDlg"));
        // Moving the stored show day 30 days back makes the dialog due again.
        SConfigsBase.setShowQrCodeDepoch(shown - 30);
        AppDriver.leaveAndReturn();
        assertNotNull(AppDriver.dialog(main, "SQrCodeDlg"));
    }

    @Test
    public void passwordProtectionAsksForThePasswordOnStart() {
        // Protection is turned on with password 1234, so opening the app starts the password
        // activity.
        SConfigsBase.setPasswordProtection(true, false);
        SConfigsBase.setPassword("1234");
        MainActivity main = AppDriver.openApp();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(SPasswordActivity.class.getName(), ask.getComponent().getClassName());
        SPasswordActivity password = Robolectric.buildActivity(SPasswordActivity.class, ask).setup().get();
        EditText input = password.findViewById(com.velsadex.slib.R.id.slib_pwd_et_input);
        input.setText("4321");
        password.findViewById(com.velsadex.slib.R.id.slib_pwd_stb_ok).performClick();
        // A wrong password keeps the screen open.
        assertFalse(password.isFinishing());
        input.setText("1234");
        password.findViewById(com.velsadex.slib.R.id.slib_pwd_stb_ok).performClick();
        assertTrue(password.isFinishing());
        // The correct password finishes the screen with the OK result code.
        assertEquals(SActivityBase.RESULT_CODE_OK, shadowOf(password).getResultCode());
    }
}
