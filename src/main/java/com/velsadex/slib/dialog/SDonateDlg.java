/*
 * Shows a two-option donation dialog that lets the user choose shop item "DONATIONA" or
 * "DONATIONB" and pay through the shared SPayController singleton. Each setup and resume rebuilds
 * the view from the controller: its current SKU picks the card, and its idle, paying, cancelled or
 * failed state drives the buttons. Pay Now first runs SLogin.checkAnonymous, then starts the
 * payment. Code 5 hands over to SPaymentResultDlg; codes 6 and 7 show a message and, after a
 * delay, clear the controller and redraw. Showing and dismissing toggle an SAdController flag, and
 * dismissal tells an optional EventHandler whether the donation was paid.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SMemberPrices;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLogin;

public class SDonateDlg extends SDialogBase {

    private static final boolean DEBUG = false;
    private static final String TAG = "SDonateDlg";

    /**
     * The shop item for the highlighted card; payNow builds its payment from this item.
     */
    private SShopItem mSelItem;
    /**
     * Set only when the payment callback reports code 5, and passed to EventHandler.onDismiss.
     */
    private boolean mPaid;

    /**
     * Holds the delayed reset; every scheduler removes the pending run first and onDismiss cancels
     * it, so at most one reset is waiting.
     */
    private SHandler mHandler;

    /**
     * Clears the controller's payment state and redraws the buttons from it; the redraw is skipped
     * once the dialog no longer exists.
     */
    private final Runnable mRunnable = () -> {
        SPayController.getInstance().clear();
        Dialog dialog = getDialog();
        if (dialog != null) {
            updateButtons(dialog);
        }
    };

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_donate;
    }

    @Override
    protected void setupViews(Dialog root) {
        log("setupViews");
        // Reset for every dialog creation, so a new dialog starts out unpaid.
        mPaid = false;
        root.findViewById(R.id.slib_dlg_dnt_sib_back).setOnClickListener(view -> dismiss());
        root.findViewById(R.id.slib_dlg_dnt_v_card_a).setOnClickListener(view -> selectCard(root, false));
        root.findViewById(R.id.slib_dlg_dnt_v_card_b).setOnClickListener(view -> selectCard(root, true));
        root.findViewById(R.id.slib_dlg_dnt_lay_pay_now).setOnClickListener(view -> tryPayNow(root));
        // Taps outside no longer close the dialog, overriding the setCanceledOnTouchOutside(true)
        // made in the base class.
        root.setCanceledOnTouchOutside(false);
        update(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        update(dialog);
    }

    private void update(Dialog view) {
        String sku = SPayController.getInstance().getItemSku();
        // Card B is chosen when the controller has no SKU, an empty one, or "DONATIONB"; any other
        // SKU, "DONATIONA" included, selects card A.
        selectCard(view, sku == null || sku.isEmpty() || sku.equals("DONATIONB"));
        updateCards(view);
        // Runs after selectCard, so its state-dependent backgrounds, such as the _d look while not
        // idle, replace the plain ones selectCard set.
        updateButtons(view);
        // A finished payment found here schedules a reset after 1000 ms, replacing any reset
        // already pending.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        log("onDismiss");
        SAdController.getInstance().setDialogOpened(2, false);
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        if (mEventHandler != null) {
            mEventHandler.onDismiss(mPaid);
        }
    }

    @Override
    protected boolean onBackPressed() {
        return SPayController.getInstance().isPaying();
    }

    /**
     * Both cards show the controller's payment unit and the price of their fixed SKU, formatted by
     * SMemberPrices.
     */
    private void updateCards(Dialog view) {
        TextView tv_u = view.findViewById(R.id.slib_dlg_dnt_tv_unit_a);
        tv_u.setText(SPayController.getInstance().paymentUnit());
        SShopItem item = SShopItem.get("DONATIONA");
        TextView tv = view.findViewById(R.id.slib_dlg_dnt_tv_amount_a);
        tv.setText(SMemberPrices.getPriceAmountString(item.priceAmount));
        tv_u = view.findViewById(R.id.slib_dlg_dnt_tv_unit_b);
        tv_u.setText(SPayController.getInstance().paymentUnit());
        item = SShopItem.get("DONATIONB");
        tv = view.findViewById(R.id.slib_dlg_dnt_tv_amount_b);
        tv.setText(SMemberPrices.getPriceAmountString(item.priceAmount));
    }

    private void updateButtons(Dialog view) {
        // Idle: the chosen card is highlighted, both cards and the back button are active, Pay Now
        // is shown, and the pay logo appears only when payLogoRes() is nonzero.
        if (SPayController.getInstance().isIdle()) {
            if (mSelItem != null && mSelItem.sku.equals("DONATIONA")) {
                view.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                view.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg);
            } else {
                view.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg);
                view.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            view.findViewById(R.id.slib_dlg_dnt_sib_back).setVisibility(View.VISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_v_card_a).setEnabled(true);
            view.findViewById(R.id.slib_dlg_dnt_v_card_b).setEnabled(true);
            TextView tv = view.findViewById(R.id.slib_dlg_dnt_tv_pay_fail);
            tv.setVisibility(View.GONE);
            view.findViewById(R.id.slib_dlg_dnt_lay_paying).setVisibility(View.GONE);
            view.findViewById(R.id.slib_dlg_dnt_lay_pay_now).setVisibility(View.VISIBLE);
            ImageView ivPayLogo = view.findViewById(R.id.slib_dlg_dnt_iv_pay_logo);
            int logoRes = SPayController.getInstance().payLogoRes();
            if (logoRes == 0) {
                ivPayLogo.setVisibility(View.GONE);
            } else {
                ivPayLogo.setImageResource(logoRes);
                ivPayLogo.setVisibility(View.VISIBLE);
            }
        } else {
            // Not idle: the cards are disabled and the unchosen one gets the _d background; the
            // back button is hidden but still takes up its space.
            if (mSelItem != null && mSelItem.sku.equals("DONATIONA")) {
                view.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                view.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
            } else {
                view.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
                view.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            view.findViewById(R.id.slib_dlg_dnt_sib_back).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_v_card_a).setEnabled(false);
            view.findViewById(R.id.slib_dlg_dnt_v_card_b).setEnabled(false);
            TextView tv = view.findViewById(R.id.slib_dlg_dnt_tv_pay_fail);
            // Paying shows the progress layout; any other non-idle state shows the cancelled text
            // if the controller reports cancellation, and the failed text otherwise.
            if (SPayController.getInstance().isPaying()) {
                tv.setVisibility(View.GONE);
                view.findViewById(R.id.slib_dlg_dnt_lay_paying).setVisibility(View.VISIBLE);
            } else {
                int textRes;
                if (SPayController.getInstance().paymentCancelled()) {
                    textRes = R.string.slib_pay_payment_cancelled;
                } else {
                    textRes = R.string.slib_pay_payment_failed;
                }
                tv.setText(view.getContext().getString(textRes));
                tv.setVisibility(View.VISIBLE);
                view.findViewById(R.id.slib_dlg_dnt_lay_paying).setVisibility(View.GONE);
            }
            view.findViewById(R.id.slib_dlg_dnt_lay_pay_now).setVisibility(View.GONE);
        }
    }

    /**
     * b true selects DONATIONB and false selects DONATIONA; both card backgrounds, the selection
     * markers and the pay amount and unit are updated.
     */
    private void selectCard(Dialog view, boolean b) {
        if (b) {
            mSelItem = SShopItem.get("DONATIONB");
            view.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg);
            view.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            view.findViewById(R.id.slib_dlg_dnt_v_card_a_sel).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_iv_sel_a).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_v_card_b_sel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_iv_sel_b).setVisibility(View.VISIBLE);
        } else {
            mSelItem = SShopItem.get("DONATIONA");
            view.findViewById(R.id.slib_dlg_dnt_v_card_a).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            view.findViewById(R.id.slib_dlg_dnt_v_card_b).setBackgroundResource(R.drawable.xml_pay_card_bg);
            view.findViewById(R.id.slib_dlg_dnt_v_card_a_sel).setVisibility(View.VISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_iv_sel_a).setVisibility(View.VISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_v_card_b_sel).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.slib_dlg_dnt_iv_sel_b).setVisibility(View.INVISIBLE);
        }
        TextView tv = view.findViewById(R.id.slib_dlg_dnt_tv_pay_amount);
        tv.setText(SMemberPrices.getPriceAmountString(mSelItem.priceAmount));
        tv = view.findViewById(R.id.slib_dlg_dnt_tv_pay_unit);
        tv.setText(SPayController.getInstance().paymentUnit());
    }

    /**
     * Payment starts only from the checkAnonymous callback, and payNow runs for any code it
     * reports; with no activity nothing happens.
     */
    private void tryPayNow(Dialog dialog) {
        final SActivityBase a = (SActivityBase) getActivity();
        if (a != null) {
            SLogin.checkAnonymous(a, (code, data) -> {
                log("Result: (" + code + ") " + (data == null ? "" : data));
                payNow(dialog);
            });
        }
    }

    private void payNow(Dialog dialog) {
        final SActivityBase a = (SActivityBase) getActivity();
        if (a == null) {
            return;
        }
        SPayment payment = mSelItem.makePayment();
        // Code 5 marks the donation paid, opens the result dialog and hides this dialog's body and
        // top bar while it stays open; 6 and 7 redraw and schedule a reset after 3000 ms; other
        // codes are ignored.
        SPayController.getInstance().start(a, payment, resultCode -> {
            View lay_dlg = dialog.findViewById(R.id.slib_dlg_dnt_lay_body);
            View top_btns = dialog.findViewById(R.id.slib_dlg_dnt_lay_top);
            switch (resultCode) {
                case 5:
                    mPaid = true;
                    SPaymentResultDlg.showDialog(a, payment, this::paidDismiss);
                    lay_dlg.setVisibility(View.INVISIBLE);
                    top_btns.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                case 7:
                    updateButtons(dialog);
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mRunnable);
                        mHandler = null;
                    }
                    mHandler = new SHandler();
                    mHandler.postDelayed(mRunnable, 3000);
                    break;
            }
        });
        // Redraws right after start so the buttons match whatever state start() left the
        // controller in.
        updateButtons(dialog);
    }

    /**
     * Runs when the result dialog closes; with a stored non-empty account it calls accountCheckIn
     * and dismisses once that answers, whatever the code; otherwise it dismisses at once.
     */
    private void paidDismiss() {
        final SActivityBase a = (SActivityBase) getActivity();
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (a != null && !acc.isEmpty()) {
            SCoreApi.getInstance().accountCheckIn(a, (code, data) -> dismiss());
        } else {
            dismiss();
        }
    }

    private static void log(String msg) {
    }

    public interface EventHandler {
        void onDismiss(boolean paid);
    }

    /**
     * Set through showDialog's onShowDialog hook, which also runs for reused instances.
     */
    private EventHandler mEventHandler;

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public static boolean available() {
        return SPayController.getInstance().available();
    }

    /**
     * If payments are unavailable, no dialog is shown and the handler gets onDismiss(false) at
     * once; otherwise the "SDonateDlg" fragment is reused or created, flag 2 is set in
     * SAdController, and the handler is attached.
     */
    public static void showDialog(SActivityBase activity, EventHandler eventHandler) {
        if (!SPayController.getInstance().available()) {
            if (eventHandler != null) {
                eventHandler.onDismiss(false);
            }
            return;
        }
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDonateDlg newInstance() {
                return new SDonateDlg();
            }

            @Override
            public String tag() {
                return "SDonateDlg";
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SAdController.getInstance().setDialogOpened(2, true);
                ((SDonateDlg) dialog).setEventHandler(eventHandler);
            }
        });
    }

    /**
     * AT_ANYWHERE keeps the style's window placement rather than the base class's full-width
     * bottom layout.
     */
    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }
}
