/*
 * Runs the app's main screen: a side drawer menu, a title bar with one button whose action can be
 * swapped, and a container showing one of four fragments built once in onCreate. Drawer
 * selections, a menu id kept as text in the launch intent's action, and gotoPage calls all end in
 * one of the page runnables, which run only after a delay and replace the shown fragment.
 * mCurPageId and mCurMenuItemId are shared by these paths: the first lets clock broadcasts refresh
 * only the visible page, the second lets a repeated selection be skipped. A receiver for clock and
 * alarm ticks refreshes the page, checks for notifications and re-arms the alarm service.
 */
package com.renrevex.waterreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SDateTime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SActivityBase {
    private static final String TAG = "MainActivity";
    private static final boolean DEBUG = false;

    /**
     * Page ids double as indexes into mFragmentList, so they must match the order initFragments
     * adds the fragments in; gotoPage and updateCurrentPage both rely on this.
     */
    static final int PAGE_HOME      = 0;
    static final int PAGE_PLAN      = 1;
    static final int PAGE_REPORT    = 2;
    static final int PAGE_LIST      = 3;

    /**
     * Action for the title-bar button, installed through setTopButton; while it is null, clicks on
     * the button do nothing.
     */
    interface EventHandler {
        void onClick();
    }

    /**
     * menuHeaderUpdate picks one of these by the current epoch time modulo the array length.
     */
    private static final int[] MENU_HEADER_IMG_RES = {
            R.drawable.img_hdr0,
            R.drawable.img_hdr1,
            R.drawable.img_hdr2,
    };
    private EventHandler mEventHandler;

    private DrawerLayout mDrawerMain;
    private ImageView mIvHeaderImage;
    private NavigationView mMainNavView;
    private List<Fragment> mFragmentList;

    /**
     * mCurMenuItemId of 0 means no page has been chosen yet, so the first menuUpdate call is never
     * skipped as a repeat.
     */
    private int mCurPageId = PAGE_HOME;
    private int mCurMenuItemId = 0;

    private BasicReceiver mBasicReceiver;
    private SAlarmService mAlarmService;

    /**
     * Kept as a field so onResume can post the same runnable, which starts MainService.
     */
    private final Runnable mRunnableStart = () -> MainService.start(this);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // These base-class fields are assigned ahead of super.onCreate, so anything the base
        // class's onCreate does with them already sees these values.
        sMainCb = SMain.getInstance();

        autoQueryStatInterval = 120;
        isMainActivity = true;

        adNotifyBarResId = R.id.anb_main_bar;

        needNotificationPermission = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The fragment list must exist before any page runnable or updateCurrentPage indexes it.
        initFragments();

        initServices();

        DataController.getInstance(MainActivity.this);

        mDrawerMain = findViewById(R.id.drawer_main);

        // The red dot on the menu button follows the visibility callback for these flags;
        // INVISIBLE keeps the dot's layout space, unlike GONE.
        rdm.registerMenu(1, SRedDotManager.FLAG_FAQ | SRedDotManager.FLAG_AUTHORS_WORKS, visible -> {
            View vRedDot = findViewById(R.id.v_main_red_dot);
            if (visible) {
                vRedDot.setVisibility(View.VISIBLE);
            } else {
                vRedDot.setVisibility(View.INVISIBLE);
            }
        });

        // The menu button toggles the start-side drawer.
        findViewById(R.id.sib_main_menu).setOnClickListener(view -> {
            if (mDrawerMain.isDrawerOpen(Gravity.START)) {
                mDrawerMain.closeDrawer(Gravity.START);
            } else {
                mDrawerMain.openDrawer(Gravity.START);
            }
        });
        findViewById(R.id.sib_main_button).setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick();
        });

        mMainNavView = findViewById(R.id.nv_main_menu);
        // The header image view is kept so menuHeaderUpdate can change it without another lookup.
        View headerView = mMainNavView.inflateHeaderView(R.layout.lay_main_menu_header);
        mIvHeaderImage = headerView.findViewById(R.id.iv_mmh_image);
        // Returning true keeps the tapped item shown as selected; menuUpdate still sets the
        // checked item itself when a page opens.
        mMainNavView.setNavigationItemSelectedListener(item -> {
            menuUpdate(item);
            return true;
        });
    }

    private void initFragments() {
        mFragmentList = new ArrayList<>();
        mFragmentList.add(new HomeFragment());
        mFragmentList.add(new PlanFragment());
        mFragmentList.add(new ReportFragment());
        mFragmentList.add(new ListFragment());
    }

    @Override
    protected void onResume() {
        // The receiver is registered on the first resume and the alarm service is started on every
        // resume, before super.onResume. The block after the isOnResumeFinished check runs only
        // until that flag is set.
        registerBasicReceiver();
        mAlarmService.start(this);
        
        setupSystemBars(this, R.id.lay_main_status_bar, R.id.lay_main_navigation_bar);

        super.onResume();
        if (isOnResumeFinished) return;

        // With a null item, menuUpdate takes the page from the intent action, where earlier
        // selections stored the menu id as text; with no usable action it opens Home.
        menuUpdate(null);
        menuHeaderUpdate();
        new SHandler().postDelayed(mRunnableStart, 300);

        // Widgets are refreshed once along with the first page setup.
        DataController.updateWidgets(this);
    }

    @Override
    protected void onDestroy() {
        // Receiver and alarm are released before super.onDestroy; the receiver field is nulled so
        // a repeat call is a no-op.
        unregisterBasicReceiver();
        mAlarmService.stop();
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String acctParamsJson) {
        log("onAccParamsUpdated " + (acctParamsJson == null ? "NULL" : acctParamsJson));
        // A null or empty JSON makes Params push the local settings; otherwise the server's copy
        // may overwrite local ones.
        Params.accParamsUpdated(this, acctParamsJson);
    }

    /**
     * Resolves a menu id, from the tapped item or else from the intent action, and opens that
     * page. Example: a null item with a non-numeric action fails to parse, itemId stays 0, and
     * case 0 opens Home with mi_home checked.
     */
    private void menuUpdate(MenuItem item) {
        int itemId = 0;
        if (item != null) {
            itemId = item.getItemId();
            log("menuUpdate: order " + item.getOrder());
        } else {
            String action = getIntent().getAction();
            if (action != null) {
                try {
                    itemId = Integer.parseInt(action);
                } catch (Exception e) {
                    log(e.getMessage());
                }
            }
        }
        // Reselecting the page already shown does nothing.
        if (mCurMenuItemId != 0 && itemId == mCurMenuItemId) {
            return;
        }
        Runnable runnable = null;
        // Settings opens an activity, so it is never marked as the current item
        int checkedItemId = itemId;
        switch (itemId) {
            case R.id.mi_settings:
                runnable = runnableSettings;
                checkedItemId = 0;
                break;
            case R.id.mi_home:
                runnable = runnableHome;
                break;
            case R.id.mi_plan:
                runnable = runnablePlan;
                break;
            case R.id.mi_report:
                runnable = runnableReport;
                break;
            case R.id.mi_list:
                runnable = runnableList;
                break;
            // No item and no stored id: fall back to Home.
            case 0:
                checkedItemId = R.id.mi_home;
                runnable = runnableHome;
                break;
            // Ids not listed here leave runnable null, so nothing happens.
            default:
                break;
        }
        if (runnable != null) {
            // Only real pages are recorded: the id goes into the intent action so a later
            // menuUpdate(null) on resume reopens the same page, and into mCurMenuItemId for the
            // repeat check.
            if (checkedItemId != 0) {
                getIntent().setAction("" + checkedItemId);
                mCurMenuItemId = checkedItemId;
                mMainNavView.getMenu().findItem(checkedItemId).setChecked(true);
            }
            SHandler handler = new SHandler();
            Runnable run = runnable;
            // The drawer is told to close first and the page runnable runs 320 ms later, so the
            // fragment replace comes after the close has begun.
            handler.post(() -> {
                mDrawerMain.closeDrawers();
                handler.postDelayed(run, 320);
            });
        }
    }

    /**
     * Each page runnable sets the title, records the page id for updateCurrentPage, and swaps in
     * the fragment. commitAllowingStateLoss lets the delayed commit go through even if it fires
     * after the activity's state was saved, at the cost of that change possibly not being
     * restored.
     */
    private final Runnable runnableHome = () -> {
        String title = getString(R.string.home);
        ((TextView)findViewById(R.id.tv_main_title)).setText(title);

        mCurPageId = PAGE_HOME;
        Fragment fragment = mFragmentList.get(PAGE_HOME);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    };

    private final Runnable runnablePlan = () -> {
        String title = getString(R.string.plan);
        ((TextView)findViewById(R.id.tv_main_title)).setText(title);

        mCurPageId = PAGE_PLAN;
        Fragment fragment = mFragmentList.get(PAGE_PLAN);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    };

    private final Runnable runnableReport = () -> {
        String title = getString(R.string.report_bill);
        ((TextView)findViewById(R.id.tv_main_title)).setText(title);

        mCurPageId = PAGE_REPORT;
        Fragment fragment = mFragmentList.get(PAGE_REPORT);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    };

    private final Runnable runnableList = () -> {
        String title = getString(R.string.list);
        ((TextView)findViewById(R.id.tv_main_title)).setText(title);

        mCurPageId = PAGE_LIST;
        Fragment fragment = mFragmentList.get(PAGE_LIST);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    };

    /**
     * Settings opens its own activity instead of swapping fragments, so it changes neither the
     * current page nor the checked item.
     */
    private final Runnable runnableSettings = () -> startActivity(new Intent(this, SettingsActivity.class));

    /**
     * Swaps the title-bar button's image and click action together; a null handler makes later
     * clicks do nothing.
     */
    void setTopButton(@DrawableRes int imgResId, EventHandler eventHandler) {
        ImageView ivButton = findViewById(R.id.sib_main_button);
        ivButton.setImageResource(imgResId);
        mEventHandler = eventHandler;
    }

    /**
     * Opens a page by page id from other code. Unlike menuUpdate it has no repeat check, so the
     * fragment is replaced again even when it is already shown; any unknown id falls through to
     * Home.
     */
    void gotoPage(int page) {
        Runnable runnable = null;
        int menuItemId = 0;
        switch (page) {
            case PAGE_PLAN:
                runnable = runnablePlan;
                menuItemId = R.id.mi_plan;
                break;
            case PAGE_REPORT:
                runnable = runnableReport;
                menuItemId = R.id.mi_report;
                break;
            case PAGE_LIST:
                runnable = runnableList;
                menuItemId = R.id.mi_list;
                break;
            case PAGE_HOME:
            default:
                runnable = runnableHome;
                menuItemId = R.id.mi_home;
        }
        // Stored like menuUpdate does, so the next menuUpdate(null) keeps this page.
        getIntent().setAction("" + menuItemId);
        mCurMenuItemId = menuItemId;
        mMainNavView.getMenu().findItem(menuItemId).setChecked(true);

        SHandler handler = new SHandler();
        Runnable run = runnable;
        // The delay is 20 ms, or 320 ms when the drawer was open and had to be closed first.
        handler.post(() -> {
            int delay = 20;
            if (mDrawerMain.isDrawerOpen(Gravity.START)) {
                mDrawerMain.closeDrawers();
                delay += 300;
            }
            handler.postDelayed(run, delay);
        });
    }

    /**
     * Refreshes widgets, then tells the visible fragment to update. The casts hold only while
     * mFragmentList order matches the page ids; the list page's update takes no context.
     */
    private void updateCurrentPage() {
        DataController.updateWidgets(this);
        switch (mCurPageId) {
            case PAGE_HOME:
                HomeFragment hf = (HomeFragment) mFragmentList.get(mCurPageId);
                hf.update(MainActivity.this);
                break;
            case PAGE_PLAN:
                PlanFragment pf = (PlanFragment) mFragmentList.get(mCurPageId);
                pf.update(MainActivity.this);
                break;
            case PAGE_REPORT:
                ReportFragment rf = (ReportFragment) mFragmentList.get(mCurPageId);
                rf.update(MainActivity.this);
                break;
            case PAGE_LIST:
                ListFragment lf = (ListFragment) mFragmentList.get(mCurPageId);
                lf.update();
                break;
        }
    }

    /**
     * Example: an epoch time of 1000 gives 1000 % 3 = 1, so img_hdr1 is shown.
     */
    private void menuHeaderUpdate() {
        int epoch = SDateTime.getEpochTime();
        int pos = epoch % MENU_HEADER_IMG_RES.length;
        mIvHeaderImage.setImageResource(MENU_HEADER_IMG_RES[pos]);
    }

    private void registerBasicReceiver() {
        // Registered once; it stays until unregister, which nulls the field, so a later register
        // builds a new one.
        if (mBasicReceiver != null) return;
        mBasicReceiver = new BasicReceiver(this);
        IntentFilter filter = new IntentFilter();
        // ACTION_TIME_TICK is delivered only to receivers registered in code, which is one reason
        // this receiver is registered at runtime.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        registerReceiver(mBasicReceiver, filter);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so the registered receiver keeps no
     * strong reference to the activity.
     */
    private static class BasicReceiver extends BroadcastReceiver {
        private final WeakReference<MainActivity> mHostRef;

        public BasicReceiver(MainActivity host) {
            this.mHostRef = new WeakReference<>(host);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent == null || intent.getAction() == null) return;

            MainActivity host = mHostRef.get();
            String action = intent.getAction();
            switch (action) {
                // Each minute tick refreshes the page, checks for due notifications and re-arms
                // the alarm service for the next tick.
                case Intent.ACTION_TIME_TICK:
                    host.updateCurrentPage();
                    DataController.checkForNotification(host);
                    host.mAlarmService.start(host);
                    break;
                // A clock or date change only needs the page redrawn.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    host.updateCurrentPage();
                    break;
                // The alarm service's own tick checks notifications and re-arms, without redrawing
                // the page.
                case SAlarmService.ACTION_MINUTE_TICK:
                    DataController.checkForNotification(host);
                    host.mAlarmService.start(host);
                    break;
            }
        }
    }

    private void initServices() {
        // Created in onCreate so onResume, the receiver and onDestroy all find it non-null.
        mAlarmService = new SAlarmService();
    }

    /**
     * Logging is a no-op; calls stay in place.
     */
    private static void log(String msg) {
    }
}
