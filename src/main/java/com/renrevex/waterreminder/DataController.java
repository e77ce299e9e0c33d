/*
 * Stores drinks and reminder times in a local database through SDbQuery and turns them into
 * totals, statistics, notifications and widget data. getInstance creates one shared instance that
 * owns the database handle, and every query method goes through that handle, so getInstance must
 * have received a non-null context before any of them runs. Each drink row keeps its day, its
 * minute of the day, its ml, the goal at that moment and the running day total, and removeRecord
 * rewrites later running totals so the statistics stay consistent. checkForNotification reads the
 * reminder table and Configs to decide which notification to send. updateWeekData fills per-day
 * arrays that getDepochWeek and getRecordsWeek return oldest first.
 */
package com.renrevex.waterreminder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;
import android.widget.RemoteViews;

import com.google.gson.Gson;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.db.SOnDbEventHandler;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataController {
    private static final String TAG = "DataController";
    private static final boolean DEBUG = false;

    private static final String TBL_RECORDS = "records";
    private static final String TBL_NOTIFY = "notify";

    public static final int USER_ID_ANONYMOUS = 1;

    /**
     * Minutes before now that a reminder may still fire in checkForNotification; a reminder
     * further back than this is skipped rather than sent late.
     */
    private static final int NOTIFY_CLOCK_TOLERANCE = 30;
    /**
     * The evening window, 18:00 to 21:00 as minutes of the day, in which the weekly report may be
     * sent; both ends are also seeded as reminders.
     */
    private static final int NOTIFY_TIME_CLOCK = 18 * 60;
    private static final int NOTIFY_TIME_BEFORE = 21 * 60;
    /**
     * Default reminders written by addUser: 8:30, 10:00, 11:30, 14:00, 15:30, 17:00, 18:00 and
     * 21:00.
     */
    private static final int[] INIT_NOTIFY_CLOCKS = {8 * 60 + 30, 10 * 60, 11 * 60 + 30,
                                                     14 * 60, 15 * 60 + 30, 17 * 60,
                                                     NOTIFY_TIME_CLOCK, NOTIFY_TIME_BEFORE};
    public static final int NOTIFY_MAX = 12;

    /**
     * Shared instance handed out by getInstance.
     */
    private static DataController sDataController = null;

    /**
     * Null until initDb runs with a non-null context; every query method needs it.
     */
    private SDbQuery mDb = null;

    /**
     * Creates the shared instance on first use, and opens the database again if an earlier call
     * passed a null context, so a later call with a real context still returns a usable instance.
     */
    public static DataController getInstance(Context context) {
        if (sDataController == null)
            sDataController = new DataController(context);

        if ((sDataController != null) && (sDataController.mDb == null))
            sDataController.initDb(context);

        return sDataController;
    }

    /**
     * A null context leaves mDb null; getInstance opens it on a later call.
     */
    private DataController(Context context) {
        log("new data controller");
        if (context == null)
            return;
        initDb(context);
    }

    private void initDb(Context context) {
        // The schema: records holds one row per drink with its day (depoch), minute of the day
        // (clock), ml, the goal in force and the running day total (daySum); notify holds one row
        // per reminder minute.
        mDb = new SDbQuery(context, "slf.awater", 1, new SOnDbEventHandler() {
            @Override
            public void onCreate(SDbQuery db) {
                db.createTable(TBL_RECORDS, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                                    "depoch int(11) NOT NULL, " +
                                                    "clock int(8) NOT NULL, " +
                                                    "ml int(8) NOT NULL, " +
                                                    "goal int(11) NOT NULL, " +
                                                    "daySum int(11) NOT NULL");
                db.createTable(TBL_NOTIFY, "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                                                   "clock int(8) NOT NULL");
            }

            @Override
            public void onUpgrade(SDbQuery db, int oldVersion, int newVersion) {

            }
        });

    }

    /**
     * A negative user id means no user has been set up: the tables are wiped and seeded, then the
     * id is set to USER_ID_ANONYMOUS so later calls do nothing.
     */
    public void initUser() {
        if (Configs.getUserId() < 0) {
            addUser();
            Configs.setUserId(USER_ID_ANONYMOUS);
        }
    }

    /**
     * Deletes every drink and reminder, then inserts one reminder row per INIT_NOTIFY_CLOCKS entry
     * in a single batch insert.
     */
    public void addUser() {
        mDb.table(TBL_RECORDS).delete();
        mDb.table(TBL_NOTIFY).delete();

        List<HashMap<String, String>> notifyList = new ArrayList<>();
        for (int c : INIT_NOTIFY_CLOCKS) {
            HashMap<String, String> record = new HashMap<>();
            record.put("clock", "" + c);
            notifyList.add(record);
        }
        mDb.table(TBL_NOTIFY).insert(notifyList);

        log("inited");
    }

    /**
     * Returns the drinks of the eight days from today-7 through today inclusive, newest day first
     * and latest clock first within a day. A row whose depoch, clock or ml fails to parse is
     * logged and left out; it does not abort the list.
     */
    public List<SListViewItem> getRecordList() {
        int today = SDateTime.getDepoch(0);
        List<SDbQuery.OrderClause> order = new ArrayList<>();
        order.add(new SDbQuery.OrderClause("depoch", "desc"));
        order.add(new SDbQuery.OrderClause("clock", "desc"));
        List<HashMap<String, String>> records
                = mDb.table(TBL_RECORDS)
                        .where("depoch", ">=", "" + (today - 7))
                        .where("depoch", "<=", "" + today)
                        .orderBy(order)
                        .get();
        List<SListViewItem> list = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            HashMap<String, String> map = records.get(i);
            try {
                RecordItem item = new RecordItem();
                item.depoch = Integer.valueOf(map.get("depoch"));
                item.clock = Integer.valueOf(map.get("clock"));
                item.ml = Integer.valueOf(map.get("ml"));
                list.add(item);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }

        return list;
    }

    public int getTodayTotal() {
        int today = SDateTime.getDepoch(0);
        return mDb.table(TBL_RECORDS)
                .where("depoch", "=", "" + today)
                .sum("ml");
    }

    /**
     * Stores the drink with daySum set to today's total before it plus ml, so each row carries the
     * running total at the moment it was added; for example, 500 ml already drunk plus a 250 ml
     * cup stores daySum 750. The goal is saved per row so achievement is judged against that day's
     * goal. Non-positive amounts are ignored.
     */
    public void addRecord(int ml, int goal) {
        if (ml <= 0)
            return;

        int today = SDateTime.getDepoch(0);
        int clock = SDateTime.getClock(SDateTime.getEpochTime());
        int sum = mDb.table(TBL_RECORDS)
                .where("depoch", "=", "" + today)
                .sum("ml");
        sum += ml;

        HashMap<String, String> record = new HashMap<>();
        record.put("depoch", "" + today);
        record.put("clock", "" + clock);
        record.put("ml", "" + ml);
        record.put("goal", "" + goal);
        record.put("daySum", "" + sum);
        mDb.table(TBL_RECORDS).insert(record);
    }

    /**
     * Buckets the daily average p = sum / days (integer division): below 1000 gives 0, below 2000
     * gives 1, then one more level per full 500 ml. For example, sum 7500 over 3 days gives p 2500
     * and level (2500 - 2000) / 500 + 2 = 3.
     */
    public static int getWaterBalanceLevel(int sum, int days) {
        // Zero or fewer days returns -1 instead of dividing by zero.
        if (days <= 0)
            return -1;
        int p = sum / days;
        if (p < 1000)
            return 0;
        if (p < 2000)
            return 1;
        return (p - 2000) / 500 + 2;
    }

    /**
     * Counts distinct days with at least one drink.
     */
    public int getTotalDays() {
        return mDb.table(TBL_RECORDS)
                .distinct()
                .count("depoch");
    }

    public int getAllTimeTotal() {
        return mDb.table(TBL_RECORDS)
                .sum("ml");
    }

    /**
     * Because daySum is a running total, a day counts once any of its drinks brought the total to
     * or past the goal stored with that drink.
     */
    public int getAchieveDays() {
        return mDb.table(TBL_RECORDS)
                .where("daySum >= goal")
                .distinct()
                .count("depoch");
    }

    /**
     * Mean ml per day that has records, using integer division; 0 when nothing is recorded, so
     * there is no division by zero.
     */
    public int getAvgMl() {
        int avg;

        int total = mDb.table(TBL_RECORDS)
                .sum("ml");
        int days = mDb.table(TBL_RECORDS)
                .distinct()
                .count("depoch");

        if (days > 0)
            avg = total / days;
        else
            avg = 0;

        return avg;
    }

    /**
     * Largest daySum of any row, which is the biggest single-day total, because running totals
     * only grow within a day.
     */
    public int getTopMl() {
        return mDb.table(TBL_RECORDS)
                .max("daySum");
    }

    /**
     * The week methods cover the seven days from today-7 to today-1 and leave the given day out,
     * unlike getRecordList, which includes today.
     */
    public int getWeekTotalDays(int today) {
        return mDb.table(TBL_RECORDS)
                .where("depoch", ">=", "" + (today - 7))
                .where("depoch", "<", "" + today)
                .distinct()
                .count("depoch");
    }

    /**
     * Same week window as getWeekTotalDays, counting only days whose running total reached its
     * goal.
     */
    public int getWeekAchieveDays(int today) {
        return mDb.table(TBL_RECORDS)
                .where("daySum >= goal")
                .where("depoch", ">=", "" + (today - 7))
                .where("depoch", "<", "" + today)
                .distinct()
                .count("depoch");
    }

    /**
     * Average ml over the week window's recorded days, 0 when there are none.
     */
    public int getWeekAvgMl(int today) {
        int avg;

        int total = mDb.table(TBL_RECORDS)
                .where("depoch", ">=", "" + (today - 7))
                .where("depoch", "<", "" + today)
                .sum("ml");
        int days = mDb.table(TBL_RECORDS)
                .where("depoch", ">=", "" + (today - 7))
                .where("depoch", "<", "" + today)
                .distinct()
                .count("depoch");

        if (days > 0)
            avg = total / days;
        else
            avg = 0;

        return avg;
    }

    public int getWeekTopMl(int today) {
        return mDb.table(TBL_RECORDS)
                .where("depoch", ">=", "" + (today - 7))
                .where("depoch", "<", "" + today)
                .max("daySum");
    }

    /**
     * Per-day slots filled by updateWeekData, newest day first; the depoch and record arrays grow
     * together and hold at most MAX_STAT_DATA_SIZE days.
     */
    private int[] mWeekDepochArr = new int[MAX_STAT_DATA_SIZE];
    private int mWeekDepochSize = 0;
    private float[] mWeekRecordsArr = new float[MAX_STAT_DATA_SIZE];
    private int mWeekRecordsSize = 0;
    /**
     * Drinks of the last MAX_STAT_DATA_SIZE days as RecordItem, newest first; getWeekList hands
     * out this same list, which updateWeekData clears and refills.
     */
    private List<SListViewItem> mWeekList = new ArrayList<>();
    private static final int MAX_STAT_DATA_SIZE = 5;
    /**
     * Loads the drinks of the five days ending today and turns them into one slot per day. The
     * rows come newest first, so the walk counts epoch down from today, opens a zero slot for
     * every day down to each drink's day, and adds the drink's ml to the newest slot. Example:
     * today 100, with a 250 ml drink on day 100 and drinks of 300 and 200 ml on day 98, gives days
     * [100, 99, 98, 97, 96] and totals [250, 0, 500, 0, 0]. With no drinks, both sizes stay 0.
     */
    void updateWeekData() {
        int epoch = SDateTime.getDepoch(0);
        int first = epoch - MAX_STAT_DATA_SIZE + 1;

        mWeekList.clear();
        List<SDbQuery.OrderClause> order = new ArrayList<>();
        order.add(new SDbQuery.OrderClause("depoch", "desc"));
        order.add(new SDbQuery.OrderClause("clock", "desc"));
        List<HashMap<String, String>> records = mDb.table(TBL_RECORDS)
                .where("depoch", ">=", "" + first)
                .where("depoch", "<=", "" + epoch)
                .orderBy(order)
                .get();
        for (int i = 0; i < records.size(); i++) {
            HashMap<String, String> map = records.get(i);
            try {
                RecordItem item = new RecordItem();
                item.id = Integer.valueOf(map.get("id"));
                item.depoch = Integer.valueOf(map.get("depoch"));
                item.clock = Integer.valueOf(map.get("clock"));
                item.ml = Integer.valueOf(map.get("ml"));
                mWeekList.add(item);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }

        mWeekDepochSize = 0;
        mWeekRecordsSize = 0;
        if (mWeekList.size() > 0) {
            // Walk back day by day, adding an empty slot for each day and summing records into it
            for (int i = 0; i < mWeekList.size(); i++) {
                RecordItem item = (RecordItem) mWeekList.get(i);
                while (epoch >= item.depoch) {
                    mWeekDepochSize++;
                    mWeekDepochArr[mWeekDepochSize - 1] = epoch;
                    epoch--;
                    mWeekRecordsSize++;
                    mWeekRecordsArr[mWeekRecordsSize - 1] = 0;
                }
                // Moving epoch below the drink's day means further drinks of the same day open no
                // new slot and add into the same one.
                epoch = item.depoch - 1;
                mWeekRecordsArr[mWeekRecordsSize - 1] += item.ml;
            }
            // Adds empty slots for the remaining days down to first, so once any drink exists the
            // series always spans the full window.
            while (epoch >= first) {
                mWeekDepochSize++;
                mWeekDepochArr[mWeekDepochSize - 1] = epoch;
                epoch--;
                mWeekRecordsSize++;
                mWeekRecordsArr[mWeekRecordsSize - 1] = 0;
            }
        }
    }

    List<SListViewItem> getWeekList() {
        return mWeekList;
    }

    /**
     * Reverses the slots into oldest-first order, for example [96, 97, 98, 99, 100]; empty until
     * updateWeekData has found a drink.
     */
    int[] getDepochWeek() {
        int[] data = new int[mWeekDepochSize];
        for (int i = 0; i < data.length; i++)
            data[i] = mWeekDepochArr[data.length - i - 1];
        return data;
    }

    /**
     * Totals in the same oldest-first order as getDepochWeek, so index i of both refers to the
     * same day.
     */
    List<Float> getRecordsWeek() {
        List<Float> data = new ArrayList<>();
        for (int i = 0; i < mWeekRecordsSize; i++)
            data.add(mWeekRecordsArr[mWeekRecordsSize - i - 1]);
        return data;
    }

    /**
     * Maps each reminder's clock to its row id, so the keys are the minutes of the day in time
     * order. Rows that fail to parse are left out.
     */
    public SparseIntArray getNotifyList() {
        SparseIntArray clockList = new SparseIntArray();
        List<HashMap<String, String>> notifyList;
        notifyList = mDb.table(TBL_NOTIFY).get();
        log("notifyList " + notifyList.size());
        for (HashMap<String, String> record : notifyList) {
            log("here");
            try {
                clockList.put(Integer.valueOf(record.get("clock")),
                        Integer.valueOf(record.get("id")));
            } catch (Exception e) {
                log("wrong notify clock value");
            }
        }

        return clockList;
    }

    public void removeNotify(int id) {
        mDb.table(TBL_NOTIFY).where("id", "=", "" + id).delete();
    }

    /**
     * The first reminder after now today, as PlanFragment shows clocks; null when none is left.
     */
    public String getNextReminderClock(Context context) {
        // Only reminders strictly after the current minute count; a row whose clock fails to parse
        // is skipped and the next one is tried.
        int now = SDateTime.getClock(SDateTime.getEpochTime());
        List<HashMap<String, String>> notifies = mDb.table(TBL_NOTIFY)
                .where("clock", ">", "" + now)
                .orderBy("clock", "asc")
                .get();
        for (HashMap<String, String> notify : notifies) {
            try {
                return SDateTime.getClockString(context, Integer.valueOf(notify.get("clock")));
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
        return null;
    }

    /**
     * Deletes the drink and takes its ml off the running daySum of the rows added after it on the
     * same day. The records table keeps no creation time, so createdAt is not needed.
     */
    public void removeRecord(int id, int depoch, int ml, int createdAt) {
        // Relies on AUTOINCREMENT ids growing with insertion order: rows of the same day with a
        // larger id were added later and so include the removed ml. Example: ids 5, 6 and 7 with
        // daySum 250, 550 and 750; removing id 6 with 300 ml leaves id 7 at 450.
        mDb.table(TBL_RECORDS).where("id", "=", "" + id).delete();
        List<HashMap<String, String>> later = mDb.table(TBL_RECORDS)
                .where("depoch", "=", "" + depoch)
                .where("id", ">", "" + id)
                .get();
        for (HashMap<String, String> row : later) {
            HashMap<String, String> map = new HashMap<>();
            map.put("daySum", "" + (Integer.parseInt(row.get("daySum")) - ml));
            mDb.table(TBL_RECORDS).where("id", "=", row.get("id")).update(map);
        }
    }

    public void addNotify(int clock) {
        HashMap<String, String> map = new HashMap<>();
        map.put("clock", "" + clock);
        mDb.table(TBL_NOTIFY).insert(map);
    }

    public void updateNotify(int id, int clock) {
        HashMap<String, String> map = new HashMap<>();
        map.put("clock", "" + clock);
        mDb.table(TBL_NOTIFY).where("id", "=" ,"" + id).update(map);
    }

    /**
     * Returns the earliest reminder minute in before..now inclusive, or -1 when there is none or
     * no row parses, so checkForNotification sends at most this one reminder per call.
     */
    private int getNotifyClock(int before, int now) {
        log("getNotifyClock clock " + before + "," + now);
        List<HashMap<String, String>> notifies = mDb.table(TBL_NOTIFY)
                .where("clock", ">=", "" + before)
                .where("clock", "<=", "" + now)
                .where("clock", ">=", "0")
                .orderBy("clock", "asc")
                .distinct()
                .get();
        if (notifies != null) {
            for (HashMap<String, String> notify : notifies) {
                try {
                    return Integer.valueOf(notify.get("clock"));
                } catch (Exception e) {
                    log(e.getMessage());
                } // just ignore this value
            }
        }
        return -1;
    }

    /**
     * Builds the status line: the ml still needed while under the goal, otherwise today's total,
     * followed by the ml unit; empty for a null context.
     */
    private String getServiceNotifyContent(Context context) {
        int target, today, left;

        if (context == null)
            return "";

        target = Configs.getUserGoal();
        today = getTodayTotal();

        String statusStr;
        if (today < target) {
            left = target - today;
            statusStr = context.getString(R.string.today_left) + left;
        } else {
            statusStr = context.getString(R.string.today_pass) + today;
        }

        return statusStr + context.getString(R.string.ml);
    }

    /**
     * Builds the ongoing notification with the custom layout as its content view, through
     * SNotification.get. Returns null for a null context.
     */
    public Notification getServiceNotification(Context context) {
        if (context == null)
            return null;

        SNotification snf = new SNotification(context, R.drawable.ic_notification, R.drawable.ic_notification_large);

        String content = getServiceNotifyContent(context);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);

        setupNotifyRemoteViews(context, views, content);

        return snf.get(context.getString(R.string.app_name), content, MainActivity.class, views, true);
    }

    /**
     * Resends the ongoing notification with fresh totals, only while the foreground notification
     * is enabled in Configs; it uses the same content and layout as getServiceNotification.
     */
    public static void updateServiceNotification(Context context) {
        if (!Configs.isForegroundNotifyEnabled())
            return;

        if (context == null)
            return;

        SNotification snotification = new SNotification(context, R.drawable.ic_notification, R.drawable.ic_notification_large);
        String content = getInstance(context).getServiceNotifyContent(context);
        String title = context.getString(R.string.app_name);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);
        setupNotifyRemoteViews(context, views, content);

        snotification.send(title, content, views, MainActivity.class);
    }

    private static void setupNotifyRemoteViews(Context context, RemoteViews views, String content) {
        views.setTextViewText(R.id.ntf_tv_content, content);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
        // update its extras; tapping the close icon broadcasts the stop action with this package
        // name.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(MainService.ACTION_STOP_FOREGROUND_SERVICE)
                .putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ntf_iv_close, pendingIntent);
    }

    /**
     * Decides what is due at this moment: possibly the weekly report and, independently, at most
     * one reminder. Only a reminder updates the last notify time, which keeps the same reminder
     * from firing twice.
     */
    public static void checkForNotification(Context context) {
        log("checkForNotification");
        if (!Configs.isNotificationOn())
            return;

        log("checkForNotification 1");

        DataController dc = DataController.getInstance(context);
        // Seeds the default reminders on the first run, so the reminder query below has rows.
        dc.initUser();

        int epoch = SDateTime.getEpochTime();
        int lastNotify = Configs.getLastNotifyTime();
        int lastNotifyDepoch;
        int lastNotifyClock;
        int nowDepoch = SDateTime.getDepoch(0);
        int weeklyReportNotifyDate = Configs.getWeeklyReportNotifyDate();

        if (lastNotify > 0)
            lastNotifyDepoch = SDateTime.getDepoch(lastNotify);
        else
            lastNotifyDepoch = 0;

        log("checkForNotification 2 last " + lastNotify);

        int nowClock = SDateTime.getClock(epoch);
        // A last notification from an earlier day counts as clock 0, so every reminder of the new
        // day becomes eligible.
        if (lastNotifyDepoch == nowDepoch)
            lastNotifyClock = SDateTime.getClock(lastNotify);
        else
            lastNotifyClock = 0;

        boolean sound, vibrate;
        // Notify ways: 0 is silent, 1 is vibrate only, 2 is sound only, and 3 or any other value
        // is both.
        switch (Configs.getNotifyWays()) {
            case 0:
                sound = false;
                vibrate = false;
                break;
            case 1:
                sound = false;
                vibrate = true;
                break;
            case 2:
                sound = true;
                vibrate = false;
                break;
            case 3:
            default:
                sound = true;
                vibrate = true;
                break;
        }
        log("getNotifyWays sound " + sound + " vib " + vibrate);

        // The weekly report goes out at most once per day: only on days after the stored report
        // date, between 18:00 and 21:00 inclusive, and when SDateTime reports weekday 0; the date
        // is then saved.
        if ((nowDepoch > weeklyReportNotifyDate) && (nowClock >= NOTIFY_TIME_CLOCK) && (nowClock <= NOTIFY_TIME_BEFORE)) {
            int weekday = SDateTime.getDepochWeekday(nowDepoch);
            if (weekday == 0) {
                new SNotification(context, R.drawable.ic_notification, R.drawable.ic_notification_large,
                                  sound, vibrate)
                        .send(context.getString(R.string.app_name),
                              context.getString(R.string.notify_content_wk),
                              MainActivity.class);
                Configs.setWeeklyReportNotifyDate(nowDepoch);
            }
        }

        log("checkForNotification 3 " + nowClock + " vs " + lastNotifyClock);
        // Nothing is due if a reminder was already sent at or after this minute today.
        if (nowClock <= lastNotifyClock)
            return;
        // The window reaches back NOTIFY_CLOCK_TOLERANCE minutes but never as far as the last sent
        // minute. Example: at now 610 with a reminder sent at 600, before is 580, raised to 601,
        // so the 600 reminder is not repeated; with no reminder today the window is 580 to 610 and
        // the 600 reminder fires.
        int before = nowClock - NOTIFY_CLOCK_TOLERANCE;
        if (before <= lastNotifyClock)
            before = lastNotifyClock + 1;
        log("checkForNotification 4 " + before + "~" + nowClock);
        boolean notified = false;

        int notifyClock = dc.getNotifyClock(before, nowClock);
        if (notifyClock >= 0) {
            log("notifyClock : " + notifyClock);
            SNotification snotification = new SNotification(context, R.drawable.ic_notification, R.drawable.ic_notification_large, sound, vibrate);
            String appName = context.getString(R.string.app_name);

            String clockStr = SDateTime.getClockString(notifyClock);
            String notifyContent = clockStr + context.getString(R.string.notify_content);
            log("cont " + notifyContent);
            snotification.send(appName, notifyContent, MainActivity.class);
            notified = true;
        }

        // The time is stored only after a send, so a call that found nothing due leaves the window
        // where it was.
        if (notified) {
            log("setLastNotifyTime epoch " + epoch);
            Configs.setLastNotifyTime(epoch);
        }
    }

    /**
     * Asks the desktop widgets to redraw from getWidgetJson.
     */
    public static void updateWidgets(Context context) {
        if (context != null) SWidgets.notifyUpdate(context);
    }

    /**
     * The widget's two texts, as the widget shows them.
     */
    public static class WidgetData {
        String goal;
        String ml;
    }

    /**
     * Serializes the goal and today's total as display strings; the field names goal and ml become
     * the JSON keys that getWidgetData reads back.
     */
    public static String getWidgetJson(Context context) {
        String unit = context.getString(R.string.ml);
        WidgetData data = new WidgetData();
        data.goal = context.getString(R.string.goal) + " " + Configs.getUserGoal() + unit;
        data.ml = getInstance(context).getTodayTotal() + unit;
        return new Gson().toJson(data);
    }

    /**
     * Null when the JSON cannot be read.
     */
    public static WidgetData getWidgetData(String json) {
        try {
            return new Gson().fromJson(json, WidgetData.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static void share(Context context) {
        (new SShare(context)).share(context.getString(R.string.share_title),
                context.getString(R.string.share_content));
    }

    private static void log(String msg) {
    }
}
