/*
 * Decides whether to ask the user to rate the app and shows a three-button prompt that records the
 * answer. check() reads the stored initiate time and threshold, works out whole days elapsed, and
 * opens the dialog once that count reaches the threshold. Each answer either marks the app as
 * scored or pushes the threshold further out. Closing the dialog without pressing a button is
 * treated as a cancel.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SNet;

public class SAskScoringDlg extends SDialogBase {
    private static final String TAG = "SAskScoringDlg";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;

    private boolean mDismissed;

    /**
     * Returns without showing anything if the app is already scored or no initiate time (zero or
     * negative) is stored. Otherwise it shows the prompt once the elapsed day count reaches the
     * stored threshold. Example: four days after initiation with no stored threshold, 4 >= 3, so
     * the dialog appears.
     */
    public static void check(final SActivityBase activity) {
        if (SConfigsBase.isAlreadyScored()) {
            return;
        }
        int initiate = SConfigsBase.getInitiateTime();
        int now = SDateTime.getEpochTime();
        if (initiate <= 0) {
            return;
        }

        // Whole days since the app was first initiated
        int days = (now - initiate) / SDateTime.DAY_SECOND;
        // A stored value of zero or less means no threshold has been saved yet, so the first
        // prompt waits three days.
        int txDay = SConfigsBase.getScoreCheckCount();
        if (txDay <= 0) {
            txDay = 3;
        }
        if (days < txDay) {
            return;
        }

        SAdController.getInstance().passOnce(now);
        showDialog(activity, new EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(activity);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                // The new threshold counts from initiation, not from now. Example: cancelling on
                // day 4 stores 7, so the prompt returns on day 7.
                SConfigsBase.setScoreCheckCount(days + 3);
            }

            @Override
            public void onAskLater() {
                // Same rule with a longer gap: answering on day 4 stores 19.
                SConfigsBase.setScoreCheckCount(days + 15);
            }
        });
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_ask_scoring;
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // Cleared each time the views are built, so a new dialog instance starts as not answered.
        mDismissed = false;

        dialog.findViewById(R.id.slib_dlg_as_stb_go_score).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onGoScore();
            }
            mDismissed = true;
            dismiss();
        });

        dialog.findViewById(R.id.slib_dlg_as_stb_cancel).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onCancel();
            }
            mDismissed = true;
            dismiss();
        });

        dialog.findViewById(R.id.slib_dlg_as_stb_ask_later).setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onAskLater();
            }
            mDismissed = true;
            dismiss();
        });

        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);

        // A button handler has already reported its choice and set this flag, so only a dismissal
        // without a button press (such as Back) falls through to onCancel.
        if (mDismissed) {
            return;
        }

        if (mEventHandler != null) {
            mEventHandler.onCancel();
        }
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static void showDialog(final SActivityBase activity, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SAskScoringDlg newInstance() {
                return new SAskScoringDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SAskScoringDlg)dialog).setEventHandler(handler);
            }
        });
    }

    public interface EventHandler {
        void onGoScore();
        void onCancel();
        void onAskLater();
    }

    private static void log(String msg) {
    }
}
