/*
 * Tests DataController against Robolectric: totals, day counts and best days, the seven-day and
 * five-day views, removing a record, and reminder scheduling. Each test works from a user set up
 * by initUser and from mToday, the current day number. Rows for earlier days are written straight
 * into the records table through drink. The LocalClock rule and LocalClock.set fix the time that
 * the reminder checks see.
 */
package com.renrevex.waterreminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.util.SparseIntArray;

import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The water data rules that the pages, reminders and widgets rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {
    /**
     * Supplies the time that the day numbers and reminder checks below are computed from.
     */
    @Rule
    public final LocalClock mClock = new LocalClock();

    private Context mContext;
    private DataController mDc;
    private int mToday;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mDc = DataController.getInstance(mContext);
        mDc.initUser();
        // Days are integers, so mToday - 1 is yesterday.
        mToday = SDateTime.getDepoch(0);
    }

    /** A drink on another day, as addRecord stores one, with its running daySum. */
    private void drink(int depoch, int ml, int goal, int daySum) {
        HashMap<String, String> row = new HashMap<>();
        row.put("depoch", "" + depoch);
        row.put("clock", "600");
        row.put("ml", "" + ml);
        row.put("goal", "" + goal);
        row.put("daySum", "" + daySum);
        // The open and upgrade handlers are empty, so this only opens the database by name and
        // version and adds a row to its records table. The clock is always 600.
        new SDbQuery(mContext, "slf.awater", 1, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery db) {
            }

            @Override
            public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {
            }
        }).table("records").insert(row);
    }

    @Test
    public void todayTotalAndRunningDaySum() {
        mDc.addRecord(250, 2000);
        mDc.addRecord(300, 2000);
        // The 0 ml record adds nothing. The top of 550 equals the day's sum, not the larger single
        // drink of 300, so the top is a per-day total.
        mDc.addRecord(0, 2000);
        assertEquals(550, mDc.getTodayTotal());
        assertEquals(550, mDc.getTopMl());
    }

    @Test
    public void allTimeStatistics() {
        // Day -2 reaches its goal (1500 of 1000); day -1 ends at a daySum of 1100 of 2000. That
        // gives 2 days, 1 achieved, a top of 1500 and a total of 2600.
        drink(mToday - 2, 1500, 1000, 1500);
        drink(mToday - 1, 400, 2000, 400);
        drink(mToday - 1, 700, 2000, 1100);
        assertEquals(2, mDc.getTotalDays());
        assertEquals(1, mDc.getAchieveDays());
        // 2600 ml over 2 days averages 1300.
        assertEquals(1300, mDc.getAvgMl());
        assertEquals(1500, mDc.getTopMl());
        assertEquals(2600, mDc.getAllTimeTotal());
        // The level is 1 for 2600 ml over 2 days and -1 when there are no days at all.
        assertEquals(1, DataController.getWaterBalanceLevel(2600, 2));
        assertEquals(-1, DataController.getWaterBalanceLevel(0, 0));
    }

    @Test
    public void weeklyWindowIsTheSevenDaysBeforeToday() {
        // Only days -7 and -1 are counted. Day -8 is outside the window, and today's 3000 is left
        // out because the top is 600, not 3000.
        drink(mToday - 8, 900, 500, 900);
        drink(mToday - 7, 600, 500, 600);
        drink(mToday - 1, 200, 500, 200);
        mDc.addRecord(3000, 500);
        assertEquals(2, mDc.getWeekTotalDays(mToday));
        assertEquals(1, mDc.getWeekAchieveDays(mToday));
        // (600 + 200) / 2 = 400; only day -7 reaches its goal of 500.
        assertEquals(400, mDc.getWeekAvgMl(mToday));
        assertEquals(600, mDc.getWeekTopMl(mToday));
    }

    @Test
    public void fiveDayWeekDataFillsEmptyDays() {
        drink(mToday - 2, 500, 2000, 500);
        mDc.addRecord(250, 2000);
        mDc.updateWeekData();
        // The five days end with today. Days with no drinks read 0, the drink at -2 reads 500 and
        // today's reads 250. The list holds the two records.
        assertArrayEquals(new int[]{mToday - 4, mToday - 3, mToday - 2, mToday - 1, mToday}, mDc.getDepochWeek());
        assertEquals(Arrays.asList(0f, 0f, 500f, 0f, 250f), mDc.getRecordsWeek());
        assertEquals(2, mDc.getWeekList().size());
    }

    @Test
    public void removingARecordKeepsLaterDaySumsRight() {
        mDc.addRecord(200, 2000);
        mDc.addRecord(300, 2000);
        mDc.addRecord(400, 2000);
        mDc.updateWeekData();
        List<SListViewItem> week = mDc.getWeekList();
        // The list is expected to keep today's three records in the order they were added, so
        // index 1 is the 300 ml drink.
        RecordItem middle = (RecordItem) week.get(1);
        assertEquals(300, middle.ml);
        mDc.removeRecord(middle.id, middle.depoch, middle.ml, middle.createdAt);
        assertEquals(600, mDc.getTodayTotal());
        // 200 + 400 = 600. If the 400 ml record's running daySum still included the removed 300,
        // the top would be 900.
        assertEquals(600, mDc.getTopMl());
    }

    @Test
    public void remindersListedInTimeOrderAndNextOne() {
        SparseIntArray list = mDc.getNotifyList();
        // The list maps each clock to its reminder id, so removal uses the values. This clears
        // whatever initUser set up.
        for (int i = 0; i < list.size(); i++) mDc.removeNotify(list.valueAt(i));
        mDc.addNotify(15 * 60);
        mDc.addNotify(9 * 60);
        mDc.addNotify(13 * 60);
        list = mDc.getNotifyList();
        assertEquals(3, list.size());
        // Added as 15:00, 9:00 and 13:00, but keyed in time order: 540 first, 900 last.
        assertEquals(9 * 60, list.keyAt(0));
        assertEquals(15 * 60, list.keyAt(2));
        // With the time the rule sets, 13:00 is the next reminder.
        assertEquals(SDateTime.getClockString(mContext, 13 * 60), mDc.getNextReminderClock(mContext));
        mDc.removeNotify(list.get(13 * 60));
        mDc.removeNotify(list.get(15 * 60));
        // Only 9:00 remains. It has already passed at this time, so no next reminder is given.
        assertNull(mDc.getNextReminderClock(mContext));
    }

    private int notifications() {
        return shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void reminderComesOnceInItsWindow() {
        SparseIntArray list = mDc.getNotifyList();
        for (int i = 0; i < list.size(); i++) mDc.removeNotify(list.valueAt(i));
        mDc.addNotify(11 * 60 + 20);
        mDc.addNotify(11 * 60 + 50);
        DataController.checkForNotification(mContext);
        // Two reminders that are both due produce a single notification, and the last-notify time
        // is recorded at 12:00.
        assertEquals(1, notifications());
        assertEquals(12 * 60, SDateTime.getClock(Configs.getLastNotifyTime()));
        DataController.checkForNotification(mContext);
        // A second check at the same time sends nothing new.
        assertEquals(1, notifications());
        // The last reminder went out at 11:55: 11:50 is not sent again, 11:57 is due.
        Configs.setLastNotifyTime(SDateTime.getEpochTime() - 5 * 60);
        // Adds a reminder after the recorded last-notify time, so the next check sends a second
        // notification.
        mDc.addNotify(11 * 60 + 57);
        DataController.checkForNotification(mContext);
        assertEquals(2, notifications());
    }

    @Test
    public void weeklyReportOnSundayEvening() {
        // Day 1 at 19:00 sends no report.
        LocalClock.set(1, 19 * 60);
        DataController.checkForNotification(mContext);
        assertEquals(0, notifications());
        // Day 0 at 17:45 sends no report either.
        LocalClock.set(0, 17 * 60 + 45);
        DataController.checkForNotification(mContext);
        assertEquals(0, notifications());
        LocalClock.set(0, 19 * 60);
        DataController.checkForNotification(mContext);
        assertEquals(1, notifications());
        // The report is sent at 19:00 on day 0, and today is stored as the report date; the next
        // check uses that date and sends no second report.
        assertEquals(SDateTime.getDepoch(0), Configs.getWeeklyReportNotifyDate());
        DataController.checkForNotification(mContext);
        assertEquals(1, notifications());
    }
}
