package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SPromptWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import stubserver.StubServer;

/** Settings: each row does its job. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public final AppDriver.Server mServer = new AppDriver.Server();

    private ActivityController<SettingsActivity> mController;
    private SettingsActivity mSettings;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SConfigsBase.setServerFlags("30000");
        mController = Robolectric.buildActivity(SettingsActivity.class).setup();
        mSettings = mController.get();
        AppDriver.idle(100);
    }

    private void tap(int id) {
        mSettings.findViewById(id).performClick();
        AppDriver.idle(100);
    }

    /** The title and text of the prompt window open on the settings screen, or null. */
    private String prompt() {
        View decor = mSettings.getWindow().getDecorView();
        String shown = null;
        for (int id : new int[]{com.velsadex.slib.R.id.slib_pmt_tv_title, com.velsadex.slib.R.id.slib_pmt_tv_desc}) {
            TextView text = decor.findViewById(id);
            if (text != null && text.isShown()) shown = (shown == null ? "" : shown + " ") + text.getText();
        }
        return shown;
    }

    /**
     * Each shown answer's label differs from its own panel's fill: the highlighted one is filled
     * with the highlight colour, a dimmed one with the window's.
     */
    private void assertAnswersReadable() {
        View decor = mSettings.getWindow().getDecorView();
        for (int[] answer : new int[][]{{com.velsadex.slib.R.id.slib_pmt_lay_answer1, com.velsadex.slib.R.id.slib_pmt_stb_answer1},
                {com.velsadex.slib.R.id.slib_pmt_lay_answer2, com.velsadex.slib.R.id.slib_pmt_stb_answer2}}) {
            if (!decor.findViewById(answer[1]).isShown()) continue;
            int fill = ((GradientDrawable) decor.findViewById(answer[0]).getBackground()).getColor().getDefaultColor();
            assertNotEquals(fill, ((TextView) decor.findViewById(answer[1])).getCurrentTextColor());
        }
    }

    private Intent started() {
        return shadowOf(mSettings).getNextStartedActivity();
    }

    @Test
    public void notificationsSwitchAndItsPermissionPrompt() {
        assertEquals(View.VISIBLE, mSettings.findViewById(R.id.lay_set_notify_way).getVisibility());
        tap(R.id.sis_set_notify);
        assertFalse(Configs.isNotificationOn());
        assertEquals(View.GONE, mSettings.findViewById(R.id.lay_set_notify_way).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        tap(R.id.sis_set_notify);
        assertTrue(Configs.isNotificationOn());
        assertEquals(mSettings.getString(com.velsadex.slib.R.string.slib_notification_require_msg), prompt());
        assertAnswersReadable();
        // A prompt closed before it was opened does nothing.
        new SPromptWindow(mSettings).close();
    }

    @Test
    public void notificationMethodPicker() throws Exception {
        tap(R.id.lay_set_notify_way);
        Dialog dialog = AppDriver.dialog(mSettings, "SNumberPickerDlg");
        NumberPicker picker = dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_np_snp_picker1);
        Method rest = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        rest.setAccessible(true);
        rest.invoke(picker, 2, true);
        assertEquals(2, Configs.getNotifyWays());
        assertEquals(mSettings.getString(com.velsadex.slib.R.string.slib_notification_sound),
                ((TextView) mSettings.findViewById(R.id.tv_set_notify_way)).getText().toString());
    }

    @Test
    public void notificationWindowSwitchRestartsTheService() {
        tap(R.id.sis_set_notification_window);
        assertFalse(Configs.isNotificationWindowOn());
        tap(R.id.sis_set_notification_window);
        assertTrue(Configs.isNotificationWindowOn());
        assertEquals(MainService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Turned off elsewhere (the notification's close button): the switch follows.
        Configs.setNotificationWindowOn(false);
        mSettings.sendBroadcast(new Intent(SettingsActivity.ACTION_UPDATE_SETTINGS));
        AppDriver.idle(100);
        tap(R.id.sis_set_notification_window);
        assertTrue(Configs.isNotificationWindowOn());
    }

    @Test
    public void widgetOnDesktopAndItsHelp() {
        tap(R.id.lay_set_widget);
        assertEquals(mSettings.getString(com.velsadex.slib.R.string.slib_inapp_wdgt_not_support), prompt());
        AppDriver.answerPrompt(mSettings, true);
        shadowOf(mSettings.getSystemService(AppWidgetManager.class)).setRequestPinAppWidgetSupported(true);
        tap(R.id.lay_set_widget);
        assertEquals(null, prompt());
        tap(R.id.iv_set_widget_q);
        assertEquals(mSettings.getString(com.velsadex.slib.R.string.slib_desktop_widget) + " "
                + mSettings.getString(com.velsadex.slib.R.string.slib_inapp_wdgt_faq), prompt());
        assertAnswersReadable();
    }

    @Test
    public void shareAndRate() {
        tap(R.id.lay_set_share);
        Intent chooser = started();
        assertEquals(mSettings.getString(R.string.share_content),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.lay_set_score);
        assertEquals("market://details?id=" + mSettings.getPackageName(), started().getDataString());
        assertTrue(SConfigsBase.isAlreadyScored());
    }

    private void assertOpensPage(Intent intent, Class<? extends Activity> activity, int webViewId, String page) {
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(activity, intent).setup().get();
        String url = shadowOf((WebView) opened.findViewById(webViewId)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + mServer.get().port() + "/api/groups/web?page=" + page + "&"));
    }

    @Test
    public void authorsWorksAndFaqPagesAndTheirRedDots() {
        View worksDot = mSettings.findViewById(R.id.rdtv_set_authors_works).findViewById(com.velsadex.slib.R.id.slib_rdt_v_dot);
        View faqDot = mSettings.findViewById(R.id.rdtv_set_faq).findViewById(com.velsadex.slib.R.id.slib_rdt_v_dot);
        assertEquals(View.VISIBLE, worksDot.getVisibility());
        assertEquals(View.VISIBLE, faqDot.getVisibility());
        tap(R.id.lay_set_authors_works);
        assertOpensPage(started(), SAuthorsWorksActivity.class, com.velsadex.slib.R.id.slib_awa_wv_cont, "works");
        tap(R.id.lay_set_faq);
        assertOpensPage(started(), SBrowserActivity.class, com.velsadex.slib.R.id.slib_browser_wv_cont, "faq");
        mController.pause().resume();
        assertEquals(View.INVISIBLE, worksDot.getVisibility());
        assertEquals(View.INVISIBLE, faqDot.getVisibility());
    }

    @Test
    public void termsOfUseAndPrivacyPages() {
        tap(R.id.lay_set_terms_of_use);
        Intent intent = started();
        assertEquals(STermsOfUseActivity.class.getName(), intent.getComponent().getClassName());
        Activity terms = Robolectric.buildActivity(STermsOfUseActivity.class, intent).setup().get();
        terms.findViewById(com.velsadex.slib.R.id.slib_tua_tv_user_terms).performClick();
        assertOpensPage(shadowOf(terms).getNextStartedActivity(), SBrowserActivity.class, com.velsadex.slib.R.id.slib_browser_wv_cont, "tos");
        terms.findViewById(com.velsadex.slib.R.id.slib_tua_tv_privacy_policy).performClick();
        assertOpensPage(shadowOf(terms).getNextStartedActivity(), SBrowserActivity.class, com.velsadex.slib.R.id.slib_browser_wv_cont, "privacy");
    }

    @Test
    public void donateRowShownWithPayAndTheVersion() {
        assertEquals(View.VISIBLE, mSettings.findViewById(R.id.lay_set_thanks).getVisibility());
        assertEquals("1.0", ((TextView) mSettings.findViewById(R.id.tv_set_ver)).getText().toString());
    }

    @Test
    public void changesAreUploadedOnceAfterASecond() throws Exception {
        StubServer.Account account = mServer.get().newAccount();
        SUserAcc acc = new SUserAcc();
        acc.id = account.id;
        acc.token = account.token;
        acc.save();
        tap(R.id.sis_set_notification_window);
        AppDriver.idle(300);
        tap(R.id.sis_set_notification_window);
        assertEquals("", account.params);
        AppDriver.idle(1000);
        assertTrue(AppDriver.waitFor(() -> account.params.contains("\"isNotificationWindowOn\":true")));
    }
}
