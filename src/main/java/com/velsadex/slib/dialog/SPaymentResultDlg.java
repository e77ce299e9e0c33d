/*
 * Shows a confirmation dialog after a purchase, with a title, note text and logo chosen by the
 * payment's sku. showDialog marks ad-controller dialog flag 3 as open and stores the payment and
 * handler on the new instance. setupViews reads mPayment to fill the views, so the payment must be
 * stored before the views are built. onDismiss clears the same flag and then notifies the handler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.info.SUserAcc;

public class SPaymentResultDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPaymentResultDlg";

    public interface EventHandler {
        void onDismiss();
    }

    private EventHandler mEventHandler;
    private SPayment mPayment;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_payment_result;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        log("setupViews");

        // Touches outside do not close the dialog; within this class only the OK view calls
        // dismiss.
        dialog.setCanceledOnTouchOutside(false);

        View tvOk = dialog.findViewById(R.id.slib_dlg_pmi_tv_ok);
        tvOk.setOnClickListener(v -> dismiss());

        if (mPayment != null) {
            String str = "";
            int icon = 0;
            int icPadOut = 0, icPadIn = 0;
            int id = 0;
            String user = "";
            // Only the four skus below set id; any other sku leaves id at 0.
            switch (mPayment.sku) {
                case "DONATIONA":
                case "DONATIONB":
                    // Donations are credited to the saved user name, or to the anonymous label
                    // when no account is stored.
                    SUserAcc user_acc = new SUserAcc();
                    user_acc.load();
                    if (user_acc.isEmpty()) {
                        user = dialog.getContext().getString(R.string.slib_pay_anonymous);
                    } else {
                        user = user_acc.uname;
                    }
                    id = R.string.slib_pay_thank_you;
                    icPadOut = R.drawable.xml_pay_yr_pad_out;
                    icPadIn = R.drawable.xml_pay_yr_pad_in;
                    str = dialog.getContext().getString(R.string.slib_pay_donate_succeeded);
                    icon = R.drawable.img_pay_donate_logo;
                    break;
                case "ANNUALMEMBER":
                    id = R.string.slib_pay_Congratulations;
                    icPadOut = R.drawable.xml_pay_yr_pad_out;
                    icPadIn = R.drawable.xml_pay_yr_pad_in;
                    icon = R.drawable.img_pay_vip_logo;
                    str = dialog.getContext().getString(R.string.slib_pay_payment_succeeded);
                    break;
                case "WEEKMEMBER":
                    id = R.string.slib_pay_Congratulations;
                    icPadOut = R.drawable.xml_pay_wk_pad_out;
                    icPadIn = R.drawable.xml_pay_wk_pad_in;
                    icon = R.drawable.img_pay_vip_logo_wk;
                    str = dialog.getContext().getString(R.string.slib_pay_payment_succeeded);
                    break;
            }
            // With id still 0, no view is changed and the layout keeps its own contents.
            if (id != 0) {
                TextView tvTitle = dialog.findViewById(R.id.slib_dlg_pmi_tv_title);
                tvTitle.setText(dialog.getContext().getString(id));

                TextView tvNote = dialog.findViewById(R.id.slib_dlg_pmi_tv_note);
                // Without a user name (the membership skus) "XX" is replaced by the payment name;
                // with one, every single "X" is replaced by the user name.
                if (user.isEmpty()) str = str.replace("XX", mPayment.name());
                else str = str.replace("X", user);
                tvNote.setText(str);

                View viewOut = dialog.findViewById(R.id.slib_dlg_pmi_v_pad_out);
                viewOut.setBackgroundResource(icPadOut);
                View viewIn = dialog.findViewById(R.id.slib_dlg_pmi_v_pad_in);
                viewIn.setBackgroundResource(icPadIn);

                ImageView imageView = dialog.findViewById(R.id.slib_dlg_pmi_siv_logo);
                imageView.setImageResource(icon);
            }
        }
    }

    @Override
    public void onDismiss(SDialogBase dialogBase) {
        super.onDismiss(dialogBase);
        log("onDismiss");
        // Pairs with the setDialogOpened(3, true) call made in showDialog.
        SAdController.getInstance().setDialogOpened(3, false);
        // The handler runs only after the base dismissal and the flag reset.
        if (mEventHandler != null) mEventHandler.onDismiss();
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    private void setPayment(SPayment payment) {
        mPayment = payment;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activityBase, SPayment payment, EventHandler handler) {
        showDialog(activityBase, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SPaymentResultDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // The flag is set before the fields are stored and stays set until onDismiss
                // clears it.
                SAdController.getInstance().setDialogOpened(3, true);
                SPaymentResultDlg res_dialog = (SPaymentResultDlg) dialog;
                res_dialog.setPayment(payment);
                res_dialog.setEventHandler(handler);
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
