/*
 * Shows a QR code image that can be tapped to share it, and check decides when to show it. check
 * runs only for the zh-cn and zh-tw languages. It waits until at least 2 depochs after the
 * initiate time, then shows the dialog at most once per 30 depochs, saving the current depoch in
 * SConfigsBase before showing.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SQrCodeDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SQrCodeDlg";

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_qr_code;
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    private boolean mDismissed;

    @Override
    protected void setupViews(Dialog dialog) {
        log("setupViews");

        mDismissed = false;
        View ivQrCode = dialog.findViewById(R.id.slib_dlg_qc_iv_qrcode);
        // Tapping the QR code shares the drawable with a localized title; nothing happens if the
        // fragment has no context.
        ivQrCode.setOnClickListener(view -> {
            if (getContext() == null) return;
            String title = getContext().getString(R.string.slib_share_qrcode);
            SShare.shareImage((SActivityBase) getActivity(), title, R.drawable.img_slfview_qrcode);
        });

        dialog.findViewById(R.id.slib_dlg_qc_sib_close).setOnClickListener(v -> {
            mDismissed = true;
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(SDialogBase dialogBase) {
        super.onDismiss(dialogBase);
        if (mDismissed) {
            log("dismissed");
        }
    }

    public static void showDialog(SActivityBase activityBase) {
        showDialog(activityBase, new SDialogBase.OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SQrCodeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    public static void check(SActivityBase activityBase) {
        String lang = SAppInfo.getLang();
        if (!lang.equals("zh-cn") && !lang.equals("zh-tw"))
            return;  // avoid to check QR-Code if not Chinese app

        int initiate_time = SConfigsBase.getInitiateTime();
        // A zero or negative initiate time stops the check.
        if (initiate_time <= 0) return;

        int ref_depoch = SDateTime.getDepoch(initiate_time);

        int epoch = SDateTime.getEpochTime();
        int depoch = SDateTime.getDepoch(epoch);
        // E.g. with an initiate depoch of 100, the dialog can first be shown at depoch 102.
        if (depoch < ref_depoch + 2) return;

        int shown_depoch = SConfigsBase.getShowQrCodeDepoch();
        // With a last shown depoch of 102, the next show needs depoch 132 or later.
        if (depoch < shown_depoch + 30) return;

        // Saved before showing, so further calls on the same depoch return early at the 30-depoch
        // check.
        SConfigsBase.setShowQrCodeDepoch(depoch);

        // Passes the current epoch time to the ad controller before the dialog opens.
        SAdController.getInstance().passOnce(epoch);

        showDialog(activityBase);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

}
