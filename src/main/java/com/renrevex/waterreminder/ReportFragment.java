/*
 * Fills the report screen with all-time and current-week drinking statistics from DataController,
 * and can share the report body as an image. onResume sets the top button to home and calls
 * update. Update stores the DataController instance in mDc before running the three fill methods
 * that read it. The fill methods therefore depend on update having run first.
 */
package com.renrevex.waterreminder;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.velsadex.slib.android.SShare;
import com.velsadex.slib.utils.SDateTime;

import java.util.Locale;

public class ReportFragment extends Fragment {
    private final static String TAG = "ReportFragment";
    private final static boolean DEBUG = false;

    /**
     * Set by update and read by every fill method below. It stays null until the first update.
     */
    private DataController mDc;

    public ReportFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        view.findViewById(R.id.sib_report_share).setOnClickListener(v -> {share();});
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity host = (MainActivity) getActivity();
        if (host != null) {
            host.setTopButton(R.drawable.img_home, () -> {
                host.gotoPage(MainActivity.PAGE_HOME);
            });
            update(host);
        }
    }

    /**
     * Captures the report body view as an image and passes it to SShare with the share title.
     * Nothing happens without a host.
     */
    void share() {
        MainActivity host = (MainActivity) getHost();
        if (host != null) {
            View view = host.findViewById(R.id.lay_report_body);
            SShare.shareViewAsImage(host, getString(R.string.share_image_title), view);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    void update(MainActivity host) {
        mDc = DataController.getInstance(host);

        updateAllSum(host);
        updateAllDetails(host);
        updateWeeklyReport(host);
    }

    /**
     * Picks the unit by size and truncates the decimals rather than rounding them.
     */
    private void updateAllSum(MainActivity host) {
        int total = mDc.getAllTimeTotal();
        int days = mDc.getTotalDays();
        String strVal, strUnit;
        // Below 10000 the raw millilitre count is shown, so 9999 reads as 9999 ml.
        if (total < 10000) {
            strVal = "" + total;
            strUnit = getString(R.string.ml);
        } else if (total < 1000000) {
            strVal = (total / 1000) + "." + (total % 1000 / 100);
            strUnit = getString(R.string.litre);
        } else {
            // Two decimal digits of kilolitres
            strVal = (total / 1000000) + "." + String.format(Locale.US, "%02d", total / 1000 % 1000 / 10);
            // As an example of this branch, 1234567 gives 1 and 234/10 = 23, shown as 1.23 in
            // kilolitres.
            strUnit = getString(R.string.kl);
        }

        ((TextView) host.findViewById(R.id.tv_report_all_sum)).setText(strVal + " " + strUnit);

        TextView state = host.findViewById(R.id.tv_report_state);
        // Level 0 is shown as bad and 2 as good. Level 1 and any other value fall back to normal.
        switch (DataController.getWaterBalanceLevel(total, days)) {
            case 0:
                state.setText(getString(R.string.wb_bad));
                break;
            case 2:
                state.setText(getString(R.string.wb_good));
                break;
            case 1:
            default:
                state.setText(getString(R.string.wb_normal));
                break;
        }
    }

    /**
     * The unit switches to plural only above 1, so 0 and 1 both use the singular string.
     */
    private void updateAllDetails(MainActivity host) {
        int totalDays = mDc.getTotalDays();
        ((TextView) host.findViewById(R.id.tv_report_days)).setText("" + totalDays);
        ((TextView) host.findViewById(R.id.tv_report_days_unit)).setText(totalDays > 1 ? getString(R.string.days) : getString(R.string.day));

        int achieveDays = mDc.getAchieveDays();
        ((TextView) host.findViewById(R.id.tv_report_achieves)).setText("" + achieveDays);
        ((TextView) host.findViewById(R.id.tv_report_achieves_unit)).setText(achieveDays > 1 ? getString(R.string.days) : getString(R.string.day));

        int avg = mDc.getAvgMl();
        ((TextView) host.findViewById(R.id.tv_report_avg)).setText("" + avg);

        int top = mDc.getTopMl();
        ((TextView) host.findViewById(R.id.tv_report_top)).setText("" + top);
    }

    private void updateWeeklyReport(MainActivity host) {
        // depoch counts days. Subtracting the weekday index steps back to the first day of this
        // week; an index of 3 goes back three days. Every weekly query below starts from that day.
        int depoch = SDateTime.getDepoch(0);
        int minDepoch = depoch - SDateTime.getDepochWeekday(depoch);

        int totalDays = mDc.getWeekTotalDays(minDepoch);
        ((TextView) host.findViewById(R.id.tv_report_days_wk)).setText("" + totalDays);
        ((TextView) host.findViewById(R.id.tv_report_days_unit_wk)).setText(totalDays > 1 ? getString(R.string.days) : getString(R.string.day));

        int achieveDays = mDc.getWeekAchieveDays(minDepoch);
        ((TextView) host.findViewById(R.id.tv_report_achieves_wk)).setText("" + achieveDays);
        ((TextView) host.findViewById(R.id.tv_report_achieves_unit_wk)).setText(achieveDays > 1 ? getString(R.string.days) : getString(R.string.day));

        int avg = mDc.getWeekAvgMl(minDepoch);
        ((TextView) host.findViewById(R.id.tv_report_avg_wk)).setText("" + avg);

        int top = mDc.getWeekTopMl(minDepoch);
        ((TextView) host.findViewById(R.id.tv_report_top_wk)).setText("" + top);
    }

    private static void log(String s) {
        if (DEBUG) Log.d(TAG, s);
    }
}
