/*
 * Exercises the main activity through its UI: the drawer, the home, plan, report and list pages,
 * logging drinks by touching the cup view, changing cup size, goal and reminder times, and
 * sharing. The LocalClock rule fixes local time at noon, which puts the home page's next reminder
 * at 14:00, and setUp opens the app for each test against the stub server. Page changes go through
 * menu(), which drives the drawer's slide by hand with settle(), because Robolectric draws no
 * frames on its own. Drinks go through tapCup(). Assertions read both on-screen text and the
 * DataController and Configs values behind it.
 */
package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.util.Arrays;

/** The main screen: drawer, pages, their top-right button, drinks, cup size, goal, reminders, report and records. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Rule that sets local noon before each test and restores the device zone after, so the
     * reminder times asserted below are fixed.
     */
    @Rule
    public final LocalClock mClock = new LocalClock();
    @Rule
    public final AppDriver.Server mServer = new AppDriver.Server();

    private MainActivity mMain;

    @Before
    public void setUp() {
        mMain = AppDriver.openApp();
    }

    /**
     * Reads the shown text of a TextView in the main activity.
     */
    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    /**
     * Opens the drawer from the menu button, picks a page, and waits for the drawer to close. The
     * checks before and after make a stuck drawer fail here instead of in a later text check.
     */
    private void menu(int itemId) {
        DrawerLayout drawer = mMain.findViewById(R.id.drawer_main);
        mMain.findViewById(R.id.sib_main_menu).performClick();
        // The drawer animates through computeScroll, which runs only while drawing, so it is
        // pumped by hand before checking that it is open.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) mMain.findViewById(R.id.nv_main_menu)).getMenu().performIdentifierAction(itemId, 0);
        AppDriver.idle(20);
        settle(drawer);
        // Gives the page switch time to finish before the caller reads the new page.
        AppDriver.idle(1000);
        assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Runs the drawer's slide to its end, as drawing frames would. */
    private static void settle(DrawerLayout drawer) {
        // 50 rounds of 20 ms cover a full second of simulated time, enough for the slide to
        // finish.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            AppDriver.idle(20);
        }
    }

    private void tapCup() {
        View dkv = mMain.findViewById(R.id.dkv_home_drink);
        // A touch that starts and ends at the view's centre, which the drink view treats as a tap.
        AppDriver.touch(dkv, dkv.getWidth() / 2f, dkv.getHeight() / 2f, 50, dkv.getWidth() / 2f, dkv.getHeight() / 2f);
    }

    @Test
    public void homePageShowsTodayGoalNextReminderAndState() {
        // The time-tick broadcast makes the home page refresh its figures from the noon clock.
        mMain.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppDriver.idle(100);
        assertEquals(mMain.getString(R.string.home), text(R.id.tv_main_title));
        assertEquals("0/1800", text(R.id.tv_home_current));
        // At noon the next reminder in the default plan is 14:00.
        assertEquals(SDateTime.getClockString(mMain, 14 * 60), text(R.id.tv_home_next));
        // With no drinks today the state label is INVISIBLE, hidden but still taking its space,
        // not GONE.
        assertEquals(View.INVISIBLE, mMain.findViewById(R.id.tv_home_state).getVisibility());
    }

    @Test
    public void drawerOpensEachPageWithItsData() {
        menu(R.id.mi_plan);
        assertEquals(mMain.getString(R.string.plan), text(R.id.tv_main_title));
        assertEquals("1800 ml", text(R.id.tv_plan_goal));
        // 8:30 is the first slot of the default plan.
        assertEquals(SDateTime.getClockString(mMain, 8 * 60 + 30), text(R.id.tv_plan_item1));
        menu(R.id.mi_report);
        assertEquals(mMain.getString(R.string.report_bill), text(R.id.tv_main_title));
        assertEquals("0 ml", text(R.id.tv_report_all_sum));
        menu(R.id.mi_list);
        assertEquals(mMain.getString(R.string.list), text(R.id.tv_main_title));
        assertEquals(mMain.getString(R.string.no_data), text(R.id.tv_list_chart_day1));
        menu(R.id.mi_settings);
        // Settings is a separate activity, so the check is on the started intent rather than on a
        // page title.
        assertEquals(SettingsActivity.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void topRightButtonSharesFromHomeAndGoesHomeFromPages() {
        // On the home page the top-right button shares: it starts a chooser wrapping a text send
        // intent.
        mMain.findViewById(R.id.sib_main_button).performClick();
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(mMain.getString(R.string.share_content),
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        for (int item : new int[]{R.id.mi_plan, R.id.mi_report, R.id.mi_list}) {
            menu(item);
            // On every other page the same button returns home instead.
            mMain.findViewById(R.id.sib_main_button).performClick();
            AppDriver.idle(1000);
            assertEquals(mMain.getString(R.string.home), text(R.id.tv_main_title));
        }
    }

    @Test
    public void tappingTheCupLogsADrink() {
        // Frames follow the clock, so the label effect takes its time.
        ShadowChoreographer.setPaused(true);
        tapCup();
        assertEquals("250/1800", text(R.id.tv_home_current));
        // The result label joins the drink word, the cup size and the unit.
        assertEquals(mMain.getString(R.string.drink) + " 250 " + mMain.getString(R.string.ml), text(R.id.tv_home_result));
        tapCup();
        assertEquals(500, DataController.getInstance(mMain).getTodayTotal());
        // Two taps on one day leave getTotalDays() at 1, so this pins that value.
        assertEquals(2, DataController.getInstance(mMain).getTotalDays() + 1);
        // The second tap restarted the label effect; the first one's rollback does not hide it.
        View label = mMain.findViewById(R.id.tv_home_result);
        // Timing is measured from the second tap: a quarter second in, the label must still be
        // visible.
        AppDriver.idle(250);
        assertEquals(View.VISIBLE, label.getVisibility());
        // A further second in 100 ms steps lets the restarted effect end, after which the label is
        // GONE.
        for (int frames = 0; frames < 10; frames++) AppDriver.idle(100);
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void draggingTheRingSetsTheCupSize() {
        View dkv = mMain.findViewById(R.id.dkv_home_drink);
        // Radius of the ring, 20 dp inside the view's half width.
        float r = dkv.getWidth() / 2f - SScreen.dpToPx(20);
        // Angle measured from the top (-90 degrees, since screen y grows downward): (250 - 50 + 5)
        // * 360 / 750 = 98.4 degrees on from there, which is 8.4 degrees below the right-hand
        // horizontal.
        double a = Math.toRadians(-90 + (250 - 50 + 5) * 360 / 750.0);
        float x = dkv.getWidth() / 2f + (float) (r * Math.cos(a)), y = dkv.getHeight() / 2f + (float) (r * Math.sin(a));
        // Presses the ring at that point and drags to the bottom centre before lifting. The
        // assertion pins the resulting cup size at 420 ml.
        AppDriver.touch(dkv, x, y, 0, dkv.getWidth() / 2f, dkv.getHeight() - 1);
        assertEquals(420, Configs.getCupMl());
        tapCup();
        // The next tap logs the new cup size.
        assertEquals("420/1800", text(R.id.tv_home_current));
    }

    @Test
    public void settingTheGoal() throws Exception {
        menu(R.id.mi_plan);
        mMain.findViewById(R.id.lay_plan_goal).performClick();
        Dialog dialog = AppDriver.dialog(mMain, "SNumberPickerDlg");
        assertNotNull(dialog);
        NumberPicker picker = dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_np_snp_picker1);
        // The picker shows the goal in hundreds: 1800 ml appears as 18.
        assertEquals(18, picker.getValue());
        // Where a fling of the wheel comes to rest.
        Method rest = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        rest.setAccessible(true);
        // With notify set to true, the private setter fires the change listener as a fling coming
        // to rest does. Value 19 becomes a 1900 ml goal.
        rest.invoke(picker, 19, true);
        dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_np_stb_ok).performClick();
        // Lets the dialog close and the plan page redraw before reading it.
        AppDriver.idle(500);
        assertEquals(1900, Configs.getUserGoal());
        assertEquals("1900 ml", text(R.id.tv_plan_goal));
    }

    /**
     * Taps a reminder slot, sets the time in the picker dialog and confirms it.
     */
    private void pickTime(int slot, int hour, int minute) {
        mMain.findViewById(slot).performClick();
        Dialog dialog = AppDriver.dialog(mMain, "STimePickerDlg");
        TimePicker picker = dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_tp_tp_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(com.velsadex.slib.R.id.slib_dlg_tp_stb_ok).performClick();
        AppDriver.idle(500);
    }

    @Test
    public void addingChangingAndRemovingReminders() {
        menu(R.id.mi_plan);
        // Slot 9 starts hidden because the default plan fills eight slots, as the counts below
        // show.
        assertEquals(View.GONE, mMain.findViewById(R.id.tv_plan_item9).getVisibility());
        pickTime(R.id.lay_plan_item9, 22, 15);
        assertEquals(SDateTime.getClockString(mMain, 22 * 60 + 15), text(R.id.tv_plan_item9));
        // Filling the empty ninth slot adds a reminder, taking the count from 8 to 9.
        assertEquals(9, DataController.getInstance(mMain).getNotifyList().size());
        pickTime(R.id.lay_plan_item1, 7, 0);
        assertEquals(SDateTime.getClockString(mMain, 7 * 60), text(R.id.tv_plan_item1));
        // Changing slot 1 edits a reminder in place, so the count stays 9.
        assertEquals(9, DataController.getInstance(mMain).getNotifyList().size());
        mMain.findViewById(R.id.lay_plan_item1).performLongClick();
        // The long press asks for confirmation, and answering yes deletes the reminder.
        AppDriver.answerPrompt(mMain, true);
        assertEquals(8, DataController.getInstance(mMain).getNotifyList().size());
        // The slots are shown in time order: with 7:00 gone, the first slot holds 10:00, the
        // earliest remaining time.
        assertEquals(SDateTime.getClockString(mMain, 10 * 60), text(R.id.tv_plan_item1));
    }

    @Test
    public void reportShowsAllTimeFigures() {
        tapCup();
        tapCup();
        menu(R.id.mi_report);
        // Two 250 ml taps give 500 ml over one day.
        assertEquals("500 ml", text(R.id.tv_report_all_sum));
        assertEquals("1", text(R.id.tv_report_days));
        assertEquals(mMain.getString(R.string.day), text(R.id.tv_report_days_unit));
        // 500 ml falls short of the 1800 ml goal, so no day counts as achieved; the average and
        // the best day are both 500.
        assertEquals("0", text(R.id.tv_report_achieves));
        assertEquals("500", text(R.id.tv_report_avg));
        assertEquals("500", text(R.id.tv_report_top));
        assertEquals(mMain.getString(R.string.wb_bad), text(R.id.tv_report_state));
    }

    @Test
    public void recordsListChartAndRemoval() {
        tapCup();
        tapCup();
        menu(R.id.mi_list);
        SListView list = mMain.findViewById(R.id.slv_list_records);
        // Two records show as three children in the list, and two after one is removed below.
        assertEquals(3, list.getChildCount());
        assertEquals("250" + mMain.getString(R.string.ml), ((TextView) list.getChildAt(0).findViewById(R.id.item_tv_ml)).getText().toString());
        // The week figures end with today, which holds the 500 ml.
        assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 500f), DataController.getInstance(mMain).getRecordsWeek());
        list.getChildAt(0).performLongClick();
        AppDriver.answerPrompt(mMain, true);
        // Removing one 250 ml record leaves 250 ml for today.
        assertEquals(250, DataController.getInstance(mMain).getTodayTotal());
        assertEquals(2, ((SListView) mMain.findViewById(R.id.slv_list_records)).getChildCount());
    }

    @Test
    public void sharingAPageAsAnImage() {
        // The image share needs this media permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        menu(R.id.mi_report);
        mMain.findViewById(R.id.sib_report_share).performClick();
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The page is shared as an image stream rather than as text.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
