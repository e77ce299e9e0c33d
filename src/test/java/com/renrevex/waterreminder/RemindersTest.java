/*
 * Checks each path that raises a reminder or shows today's progress outside the app: the reminder
 * posted when the app opens, the minute alarm, the foreground service with its notification
 * window, the hourly WorkManager worker, and the home-screen widget. LocalClock fixes the time at
 * noon, so the due reminder is the 11:30 one, and the goal and the amount left start at 1800 ml.
 * Several of these paths work on background threads, so the tests use AppDriver.waitFor where the
 * code sets up the anonymous user or redraws the widget. Notifications are read through
 * Robolectric's NotificationManager shadow.
 */
package com.renrevex.waterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SStdWidgetProvider;
import com.velsadex.slib.utils.SDateTime;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Reminders: the minute alarm, the notification-window service, the hourly worker and the desktop widget. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Noon local time makes 11:30 the reminder due when the app opens.
     */
    @Rule
    public final LocalClock mClock = new LocalClock();

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The system notification manager, whose shadow lists what was posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void minuteAlarmSendsTheDueReminderOnceAndItsTapOpensTheApp() throws Exception {
        MainActivity main = AppDriver.openApp();
        List<Notification> sent = shadowOf(notifications()).getAllNotifications();
        // Opening the app posts exactly one reminder, for 11:30, the last slot before noon.
        assertEquals(1, sent.size());
        assertEquals(SDateTime.getClockString(11 * 60 + 30) + main.getString(R.string.notify_content),
                sent.get(0).extras.getString(Notification.EXTRA_TEXT));
        // A minute tick re-runs the check, but the same reminder is not posted twice, so the count
        // stays 1.
        main.sendBroadcast(new Intent(com.velsadex.slib.android.SAlarmService.ACTION_MINUTE_TICK));
        AppDriver.idle(100);
        assertEquals(1, shadowOf(notifications()).size());
        // Sending the notification's content intent must start MainActivity.
        sent.get(0).contentIntent.send();
        AppDriver.idle(100);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Leaving and coming back keeps one clock receiver, so each tick is handled once.
        AppDriver.leaveAndReturn();
        // Counts receivers registered by classes nested in MainActivity; a second one would handle
        // each tick twice.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == MainActivity.class).count());
    }

    @Test
    public void notificationWindowShowsWhatIsLeftAndItsCloseButtonTurnsItOff() throws Exception {
        // Creates the service and delivers one start command, which posts its foreground
        // notification.
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        Notification window = shadowOf(service.get()).getLastForegroundNotification();
        // Before any drink, the window shows the full 1800 ml goal as left.
        assertTrue(window.extras.getString(Notification.EXTRA_TEXT).startsWith(mContext.getString(R.string.today_left) + "1800"));
        // The service's first reminder check sets up the new user on its own thread.
        assertTrue(AppDriver.waitFor(() -> Configs.getUserId() == DataController.USER_ID_ANONYMOUS));
        DataController.getInstance(mContext).addRecord(300, 1800);
        // After a 300 ml record, refreshing the window gives 1800 - 300 = 1500 ml left.
        DataController.updateServiceNotification(mContext);
        assertEquals("Left today: 1500ml",
                shadowOf(notifications()).getNotification(SNotification.SERVICE_NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));

        // FLAG_NO_CREATE returns only a pending intent that already exists, so this finds the
        // close intent the service registered. send() then acts like tapping close.
        PendingIntent close = PendingIntent.getBroadcast(mContext, 0,
                new Intent(MainService.ACTION_STOP_FOREGROUND_SERVICE), PendingIntent.FLAG_NO_CREATE);
        close.send();
        AppDriver.idle(100);
        assertFalse(Configs.isNotificationWindowOn());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The settings screen is told to refresh, since the window switch changed.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> SettingsActivity.ACTION_UPDATE_SETTINGS.equals(i.getAction())));
        // Its reminder-check thread ends with it.
        Field handler = MainService.class.getDeclaredField("mServiceHandler");
        handler.setAccessible(true);
        Thread checks = ((Handler) handler.get(service.get())).getLooper().getThread();
        service.destroy();
        // Destroying the service must let that thread end; the join gives it up to five seconds.
        checks.join(5000);
        assertFalse(checks.isAlive());
    }

    @Test
    public void hourlyWorkerRunsTheReminderCheck() throws Exception {
        // The application queues one unique periodic work item under this name.
        List<WorkInfo> work = WorkManager.getInstance(mContext).getWorkInfosForUniqueWork("notifyWork20000").get();
        assertEquals(1, work.size());
        assertTrue(work.get(0).getTags().contains(Application.NotifyWorker.class.getName()));
        // WorkManager's database is a Room database, which refuses queries on the main thread, so
        // the spec is read on a single-thread executor.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(mContext)
                .getWorkDatabase().workSpecDao().getWorkSpec(work.get(0).getId().toString())).get();
        // The period must be one hour.
        assertEquals(TimeUnit.HOURS.toMillis(1), spec.intervalDuration);

        // WorkManager runs it on its own schedule; here it is created as WorkManager creates it.
        ListenableWorker worker = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(mContext,
                spec.workerClassName, new WorkerParameters(work.get(0).getId(), Data.EMPTY, work.get(0).getTags(),
                        new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null));
        // The worker was built with Runnable::run as its executor, so tasks run inline. Called
        // directly, doWork() runs the reminder check at noon and posts the one due reminder.
        assertEquals(ListenableWorker.Result.success(), ((Worker) worker).doWork());
        assertEquals(1, shadowOf(notifications()).size());
    }

    /**
     * Reads a TextView's text from a widget view.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsGoalAndTodayAndOpensTheApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mContext));
        // The widget is drawn from its loading thread as well as the main one; a host draws each
        // update afresh, as here, rather than into the views on screen.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        // Adds a widget of the standard provider with the standard layout; its id is used to fetch
        // its views.
        int id = widgets.createWidget(SStdWidgetProvider.class, R.layout.widget_layout_standard);
        String ml = mContext.getString(R.string.ml);
        // The widget fills in on its loading thread, so the test waits until today's amount reads
        // 0.
        assertTrue(AppDriver.waitFor(() -> ("0" + ml).equals(text(widgets.getViewFor(id), R.id.wdg_std_tv_ml))));
        assertEquals(mContext.getString(R.string.goal) + " 1800" + ml, text(widgets.getViewFor(id), R.id.wdg_std_tv_goal));
        // Once loaded, the widget runs the reminder check, which sets up the new user.
        assertTrue(AppDriver.waitFor(() -> Configs.getUserId() == DataController.USER_ID_ANONYMOUS));

        DataController.getInstance(mContext).addRecord(250, 1800);
        // Asks the widgets to redraw after a 250 ml record; the new amount arrives asynchronously,
        // hence the wait.
        DataController.updateWidgets(mContext);
        assertTrue(AppDriver.waitFor(() -> ("250" + ml).equals(text(widgets.getViewFor(id), R.id.wdg_std_tv_ml))));

        // Tapping the widget body opens the main activity.
        widgets.getViewFor(id).findViewById(R.id.wdg_std_lay_body).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
