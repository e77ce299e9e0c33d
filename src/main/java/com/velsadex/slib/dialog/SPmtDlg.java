/*
 * Shows a promotion for another app and counts down 55 ticks of 100 ms while it is open.
 * showDialog stores the promotion and the handler on a new instance. setupViews wires the close
 * and OK buttons, fills the name, brief, badge, logo and store score through updateInfo, and
 * starts the countdown on an SHandler. The handler gets onDismiss(true) when the user opens the
 * store page and false for any other close. mDismissed makes the buttons and onDismiss report
 * once, not both. A missing promotion hides the body and dismisses at once.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.platform.SStoreScore;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SPmtDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPmtDlg";
    /**
     * Counted in TIME_TICK units: 55 ticks of 100 ms is 5.5 seconds.
     */
    private static final int MAX_COUNTDOWN_TIME = 55;
    /**
     * Number of ticks after start during which the close button is ignored: 8 ticks, or 0.8
     * seconds.
     */
    private static final int MAX_DISABLE_TIME = 8;
    private static final int TIME_TICK = 100; // in ms

    public interface EventHandler {
        void onDismiss(boolean action);
    }

    private EventHandler mEventHandler;
    private SPmtInfo mPmt;
    private TextView mTvCount;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_promotion;
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    @Override
    protected boolean onBackPressed() {
        return true;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        mDismissed = false;
        dialog.findViewById(R.id.slib_dlg_pmt_sib_close).setOnClickListener(v -> {
            // closing is disabled during the first ticks of the countdown
            if (mCountdownTime > MAX_COUNTDOWN_TIME - MAX_DISABLE_TIME) return;
            if (mEventHandler != null) mEventHandler.onDismiss(false);
            mDismissed = true;
            dismiss();
        });
        dialog.findViewById(R.id.slib_dlg_pmt_stb_ok).setOnClickListener(v -> {
            // Without a promotion there is nothing to open, so the dialog just closes; onDismiss
            // then reports false because mDismissed was not set.
            if (mPmt == null) {
                View view = dialog.findViewById(R.id.slib_dlg_pmt_lay_body);
                view.setVisibility(View.INVISIBLE);
                dismiss();
            } else {
                // getActivity can return null; the click is then dropped and the dialog stays
                // open.
                SActivityBase activityBase = (SActivityBase) getActivity();
                if (activityBase == null) return;
                SNet.visitMarketDetail(activityBase, mPmt.pkg);

                if (mEventHandler != null) mEventHandler.onDismiss(true);
                // Set before dismiss so onDismiss does not report a second, false, result.
                mDismissed = true;
                dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        updateInfo(dialog);
        startCount(dialog);
    }

    private boolean mDismissed;

    @Override
    public void onDismiss(SDialogBase dialogBase) {
        super.onDismiss(dialogBase);
        // Stops the pending tick and resets the count, so the next setupViews starts a fresh
        // countdown.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = MAX_COUNTDOWN_TIME;
        }
        if (mDismissed) return;

        if (mEventHandler != null) mEventHandler.onDismiss(false);
    }

    private void updateInfo(Dialog dialog) {
        if (mPmt == null) {
            View view = dialog.findViewById(R.id.slib_dlg_pmt_lay_body);
            view.setVisibility(View.INVISIBLE);
            dismiss();
            return;
        }

        TextView tvName = dialog.findViewById(R.id.slib_dlg_pmt_tv_name);
        tvName.setText(mPmt.name);

        TextView tvBrief = dialog.findViewById(R.id.slib_dlg_pmt_tv_brief);
        tvBrief.setText(mPmt.brief);

        TextView tvTitle = dialog.findViewById(R.id.slib_dlg_pmt_tv_title);
        // A null promotion type also gets the "new" title, though it shows no badge icon below.
        if (mPmt.promotion == null || mPmt.promotion.equals("new")) {
            tvTitle.setText(dialog.getContext().getString(R.string.slib_promotion_new));
        } else {
            tvTitle.setText(dialog.getContext().getString(R.string.slib_promotion_title));
        }

        int icon;
        ImageView iv = dialog.findViewById(R.id.slib_dlg_pmt_iv_pmt);
        if (mPmt.promotion == null) {
            icon = 0;
        } else {
            switch (mPmt.promotion) {
                case "new":
                    icon = R.drawable.img_pmt_new;
                    break;
                case "hot":
                    icon = R.drawable.img_pmt_hot;
                    break;
                case "sale":
                    icon = R.drawable.img_pmt_sale;
                    break;
                default:
                    icon = 0;
            }
        }
        if (icon == 0) {
            iv.setVisibility(View.INVISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(icon);
        }

        if (mPmt.logo != null && !mPmt.logo.isEmpty()) {
            ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_pmt_iv_logo);
            // The logo path is appended to the base URL returned by getResUrl.
            String url = SAppInfo.getResUrl(dialog.getContext(), mPmt.logo);
            url += mPmt.logo;
            RequestOptions options = new RequestOptions();
            List<BitmapTransformation> list = new ArrayList<>();
            list.add(new RoundedCorners(SScreen.dp2Px(10.0f)));
            options = options.transform(new MultiTransformation<>(list));
            // A load error is only logged; the logo view keeps whatever it showed before.
            try {
                Glide.with(dialog.getContext())
                        .load(url)
                        .apply(options)
                        .into(ivLogo);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }

        ImageView ivScore = dialog.findViewById(R.id.slib_dlg_pmt_iv_score);
        SStoreScore.show(ivScore, mPmt.score);
    }

    private SHandler mHandler;
    private int mCountdownTime = MAX_COUNTDOWN_TIME;

    private void startCount(Dialog dialog) {
        mCountdownTime = MAX_COUNTDOWN_TIME;

        mTvCount = dialog.findViewById(R.id.slib_dlg_pmt_tv_count);
        updateCount();
        // onDismiss sets the handler to null, so a new one is made on the next show.
        if (mHandler == null) mHandler = new SHandler();
        mHandler.postDelayed(mRunnable, TIME_TICK);
    }

    private void updateCount() {
        if (mTvCount == null) return;
        if (mCountdownTime > 0) {
            // Converts the remaining ticks to whole seconds plus one, so 0 never shows while ticks
            // remain: 55 gives 5500 / 1000 + 1 = 6, 50 gives 6, and 9 gives 1.
            int t = mCountdownTime * TIME_TICK / 1000 + 1;
            String status = "" + t;
            mTvCount.setText(status);
            mTvCount.setVisibility(View.VISIBLE);
        } else {
            // The counter hides once the count reaches 0.
            mTvCount.setVisibility(View.GONE);
        }
    }

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mCountdownTime--;
            updateCount();
            // Each tick schedules the next until the count reaches 0, so the chain ends by itself
            // after 55 ticks.
            if (mCountdownTime > 0) mHandler.postDelayed(mRunnable, TIME_TICK);
        }
    };

    private void setInfo(SPmtInfo promotion) {
        mPmt = promotion.copy();
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activityBase, final SPmtInfo promotion, EventHandler eventHandler) {
        showDialog(activityBase, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SPmtDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SPmtDlg cmt_dialog = (SPmtDlg) dialog;
                cmt_dialog.setInfo(promotion);
                cmt_dialog.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

}
