/*
 * Settings screen that toggles reminders and the notification window, picks the notification way,
 * and links to widgets, sharing, donating, rating, the FAQ and the terms. onCreate wires each row
 * to its action. onResume registers the broadcast receiver, sets the visibility of the authors'
 * works row and calls update to match the switches and rows to stored state. Notification changes
 * are saved at once and uploaded through Params after a one-second debounce. An
 * ACTION_UPDATE_SETTINGS broadcast re-runs update while the receiver is registered.
 */
package com.renrevex.waterreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDonateDlg;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SActivityBase {
    private static final String TAG = "SettingsActivity";
    private final static boolean DEBUG = false;

    /**
     * Broadcast action that makes a running instance redraw its switches and notification rows
     * from stored settings.
     */
    public static final String ACTION_UPDATE_SETTINGS = "com.renrevex.waterreminder.action.ACTION_UPDATE_SETTINGS";

    /**
     * Non-null only while an upload is pending. The runnable clears it when it fires, and
     * cancellation clears it too.
     */
    private SHandler mHandler;
    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.upload(SettingsActivity.this);
        }
    };

    private BasicReceiver mBasicReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Account parameters delivered by the login library are passed straight to Params.
        SLogin.init(this, accParams -> {
            Params.accParamsUpdated(SettingsActivity.this, accParams);
        });

        findViewById(R.id.sib_set_back).setOnClickListener(v -> finish());

        // Links the FAQ and authors' works flags to their text views.
        rdm.register(SRedDotManager.FLAG_FAQ, R.id.rdtv_set_faq);
        rdm.register(SRedDotManager.FLAG_AUTHORS_WORKS, R.id.rdtv_set_authors_works);

        ((SRedDotTextView)findViewById(R.id.rdtv_set_faq)).setText(getString(R.string.slib_faq), 16, R.color.colorMajorText);
        ((SRedDotTextView)findViewById(R.id.rdtv_set_authors_works)).setText(getString(R.string.slib_authors_works), 16, R.color.colorMajorText);

        ((SImageSwitcher)findViewById(R.id.sis_set_notify)).setOnSideChangedListener(isOnA -> {
            // Side A means off, so moving the switch to side B enables notifications. The
            // dependent rows are then shown or hidden and an upload is scheduled.
            SNotification.setEnabled(this, !isOnA);
            updateNotify();
            uploadParams();
        });
        ((SImageSwitcher)findViewById(R.id.sis_set_notification_window)).setOnSideChangedListener(isOnA -> {
            // Uses the same side-to-value mapping. The setting is stored before MainService is
            // started.
            Configs.setNotificationWindowOn(!isOnA);
            uploadParams();
            MainService.start(this);
        });
        findViewById(R.id.lay_set_notify_way).setOnClickListener(v -> openNotifyWayDialog());

        findViewById(R.id.lay_set_widget).setOnClickListener(v -> putDesktopWidget());
        findViewById(R.id.iv_set_widget_q).setOnClickListener(v -> desktopWidgetQuestion());

        findViewById(R.id.lay_set_share).setOnClickListener(v -> share());
        setupThankCoffee();
        findViewById(R.id.lay_set_score).setOnClickListener(v -> score());
        findViewById(R.id.lay_set_authors_works).setOnClickListener(v -> openAuthorsWorksActivity());
        findViewById(R.id.lay_set_faq).setOnClickListener(v -> SFaq.startActivity(this));
        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(v -> openTermsOfUseActivity());

        ((TextView)findViewById(R.id.tv_set_ver)).setText(SAppInfo.getVer(this));
    }

    @Override
    protected void onResume() {
        // The receiver is registered on the first resume and stays until destroy.
        registerBasicReceiver();
        super.onResume();
        SLogin.onResume(this);
        updateAuthorsWorks();
        update();
    }

    @Override
    protected void onDestroy() {
        // Drops the receiver and any pending upload so the runnable cannot fire after the activity
        // is destroyed.
        unregisterBasicReceiver();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Debounces uploads: any pending one is cancelled and a new one is posted 1000 ms later. Three
     * toggles within one second cause a single upload, one second after the last toggle.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    /**
     * Sets the window switch from Configs, with side B meaning on, then refreshes the notification
     * rows. Runs on each resume and on the broadcast.
     */
    private void update() {
        SImageSwitcher sis = findViewById(R.id.sis_set_notification_window);
        if (Configs.isNotificationWindowOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }

        updateNotify();
    }

    private void updateNotify() {
        SImageSwitcher sis = findViewById(R.id.sis_set_notify);
        View layNotifyWay = findViewById(R.id.lay_set_notify_way);
        View lineNotifyWay = findViewById(R.id.lay_set_notify_way_line);
        View layNotifyWindow = findViewById(R.id.lay_set_notification_window);
        View lineNotifyWindow = findViewById(R.id.lay_set_notification_window_line);

        // The way and window rows only apply while notifications are enabled. When notifications
        // are off, the rows and their dividers are removed from the layout.
        if (SNotification.isEnabled(this)) {
            sis.setToSideB();
            layNotifyWay.setVisibility(View.VISIBLE);
            lineNotifyWay.setVisibility(View.VISIBLE);
            layNotifyWindow.setVisibility(View.VISIBLE);
            lineNotifyWindow.setVisibility(View.VISIBLE);
        } else {
            sis.setToSideA();
            layNotifyWay.setVisibility(View.GONE);
            lineNotifyWay.setVisibility(View.GONE);
            layNotifyWindow.setVisibility(View.GONE);
            lineNotifyWindow.setVisibility(View.GONE);
        }

        ((TextView)findViewById(R.id.tv_set_notify_way)).setText(getString(Configs.getNotifyWayName(Configs.getNotifyWays())));
    }

    /**
     * Picker values 0 to 3 are stored unchanged as the notification way. Each value is labelled
     * with the string resource that Configs maps it to.
     */
    private void openNotifyWayDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_notification_ways);
        info.minValue = 0;
        info.maxValue = 3;
        info.value = Configs.getNotifyWays();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int which, int value) {
                // Stored at once, then the way label is redrawn and an upload is scheduled.
                Configs.setNotifyWays(value);
                updateNotify();
                uploadParams();
            }

            @Override
            public String getDisplayValue(int value) {
                int nameRes = Configs.getNotifyWayName(value);
                return getString(nameRes);
            }

            @Override
            public String getMessage(int value) {
                // No message is shown under this picker.
                return null;
            }
        };
        infoList.add(info);
        SNumberPickerDlg.showDialog(this, infoList);
    }

    private void putDesktopWidget() {
        SWidgets.putOnDesktop(this);
    }

    private void desktopWidgetQuestion() {
        SWidgets.showOnDesktopFaq(this);
    }

    private void share() {
        DataController.share(this);
    }

    private void updateAuthorsWorks() {
        View lay = findViewById(R.id.lay_set_authors_works);
        View line = findViewById(R.id.lay_set_authors_works_line);

        // The authors' works row and its divider are removed whenever SAdController reports ad
        // control as forbidden.
        if (SAdController.getInstance().adCtrlForbidden()) {
            lay.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            lay.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }
    }

    private void setupThankCoffee() {
        View lay = findViewById(R.id.lay_set_thanks);
        View line = findViewById(R.id.lay_set_thanks_line);
        // Row visibility follows donation availability, but the click listener is attached in both
        // cases.
        if (SDonateDlg.available()) {
            lay.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        } else {
            lay.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        }
        lay.setOnClickListener(v -> thanksCoffee());
    }

    private void thanksCoffee() {
        // The donation result callback ignores its value.
        SDonateDlg.showDialog(this, value -> {});
    }

    private void score() {
        // The scored flag is set as soon as the market page is opened, whatever the user does
        // there.
        SNet.visitMarketDetail(this);
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity(this);
    }

    private void openTermsOfUseActivity() {
        startActivity(new Intent(this, STermsOfUseActivity.class));
    }

    private void registerBasicReceiver() {
        // Registers only once. A later resume finds the receiver already set and returns.
        if (mBasicReceiver != null) return;
        mBasicReceiver = new BasicReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_SETTINGS);
        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Holds the activity through a weak reference, so the registered receiver does not keep it
     * strongly reachable.
     */
    private static class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<SettingsActivity> mHostRef;

        public BasicReceiver(SettingsActivity host) {
            mHostRef = new WeakReference<>(host);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action are ignored, and ACTION_UPDATE_SETTINGS is the only action
            // that triggers a redraw.
            if (intent == null || intent.getAction() == null) return;
            SettingsActivity host = mHostRef.get();

            switch (intent.getAction()) {
                case ACTION_UPDATE_SETTINGS:
                    host.update();
                    break;
            }
        }
    }

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }
}
