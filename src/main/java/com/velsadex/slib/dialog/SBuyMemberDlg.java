/*
 * Membership purchase dialog that offers a weekly and an annual card, shows the selected card's
 * price, and runs the payment through SPayController. The controller holds the selected SKU and
 * the payment state, and the dialog redraws from that state. When a payment fails or is cancelled,
 * a delayed runnable clears the controller after a few seconds and restores the idle layout.
 * Success shows a result dialog, then an account check-in, then dismisses. On dismiss, the caller
 * is told whether anything was paid, including a donation made from the support dialog.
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
import com.velsadex.slib.login.SLogin;

public class SBuyMemberDlg extends SDialogBase {
    private static final String TAG = "SBuyMemberDlg";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;

    /**
     * Non-null only while a reset runnable may be pending. It is replaced, never stacked, and
     * cleared on dismiss.
     */
    private SHandler mHandler;

    /**
     * Set by selectYearCard. update() calls selectYearCard from setupViews, so buyNow always finds
     * an item here.
     */
    private SShopItem mSelItem;

    /**
     * Reset in setupViews. Set by a successful purchase or a paid donation, and reported through
     * onDismiss.
     */
    private boolean mPaid;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_buy_member;
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        log("setupViews");

        mPaid = false;

        dialog.findViewById(R.id.slib_dlg_bm_sib_back).setOnClickListener(v -> {
            dismiss();
        });
        View vCardWk = dialog.findViewById(R.id.slib_dlg_bm_v_card_wk);
        vCardWk.setOnClickListener(v -> selectYearCard(dialog, false));
        View vCardYr = dialog.findViewById(R.id.slib_dlg_bm_v_card_yr);
        vCardYr.setOnClickListener(v -> selectYearCard(dialog, true));
        dialog.findViewById(R.id.slib_dlg_bm_stb_support_authors).setOnClickListener(v -> {
            supportAuthors(dialog);
        });
        dialog.findViewById(R.id.slib_dlg_bm_lay_pay_now).setOnClickListener(v -> {
            tryBuyNow(dialog);
        });

        dialog.setCanceledOnTouchOutside(false);

        // The first update picks the default card and draws the buttons before the dialog is
        // shown.
        update(dialog);
    }

    /**
     * Redraws when the host resumes, because the payment state may have changed while another
     * screen was in front. There is nothing to redraw if no dialog exists.
     */
    @Override
    public void onResume () {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        update(dialog);
    }

    private void update(Dialog dialog) {
        String selSku = SPayController.getInstance().getItemSku();
        // The annual card is chosen when the controller has no SKU or holds the annual SKU. Any
        // other SKU, such as the weekly one, selects the weekly card.
        boolean selYearCard = selSku == null || selSku.isEmpty() || selSku.equals("ANNUALMEMBER");
        selectYearCard(dialog, selYearCard);

        updateCards(dialog);
        updateButtons(dialog);
        // A payment that has already finished gets the same reset as a fresh result, after one
        // second. Any earlier pending reset is removed first, so only one can run.
        if (SPayController.getInstance().paymentFinished()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * Clears the controller and then redraws. This returns the dialog from the fail or cancel
     * layout to the idle layout.
     */
    private final Runnable mRunnable = () -> {
        SPayController.getInstance().clear();
        Dialog dialog = getDialog();
        if (dialog != null) {
            updateButtons(dialog);
        }
    };

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        log("onDismiss");
        // Pairs with setDialogOpened(1, true) in showDialog, so the ad controller knows this
        // dialog is closed.
        SAdController.getInstance().setDialogOpened(1, false);

        // Drops a pending reset so it cannot run against a dismissed dialog.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        if (mEventHandler != null) {
            mEventHandler.onDismiss(mPaid);
        }
    }

    /**
     * Back is swallowed only while a payment is in progress. In every other state Back dismisses
     * normally.
     */
    @Override
    protected boolean onBackPressed() {
        //should return true if not dismiss dialog
        return SPayController.getInstance().isPaying();
    }

    /**
     * Fills both cards from the shop items, using the controller's currency unit and the formatted
     * price for each.
     */
    private void updateCards(Dialog dialog) {
        SShopItem itemWk = SShopItem.get("WEEKMEMBER");
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_name_wk)).setText(itemWk.desc);
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_period_wk)).setText("/" + dialog.getContext().getString(R.string.slib_week));
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_unit_wk)).setText(SPayController.getInstance().paymentUnit());
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_amount_wk)).setText(SMemberPrices.getPriceAmountString(itemWk.priceAmount));

        SShopItem itemYr = SShopItem.get("ANNUALMEMBER");
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_name_yr)).setText(itemYr.desc);
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_period_yr)).setText("/" + dialog.getContext().getString(R.string.slib_year));
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_unit_yr)).setText(SPayController.getInstance().paymentUnit());
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_amount_yr)).setText(SMemberPrices.getPriceAmountString(itemYr.priceAmount));
    }

    /**
     * Two layouts. When the controller is idle, both cards are enabled and the pay buttons are
     * shown. Otherwise the cards are locked and either the progress view (paying) or a fail or
     * cancel message replaces the buttons. In both layouts the selected card gets the highlighted
     * background. The other card gets the plain background when idle and the disabled background
     * when busy.
     */
    private void updateButtons(Dialog dialog) {
        if (SPayController.getInstance().isIdle()) {
            if (mSelItem != null && mSelItem.sku.equals("WEEKMEMBER")) {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg);
            } else {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            dialog.findViewById(R.id.slib_dlg_bm_sib_back).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setEnabled(true);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setEnabled(true);
            dialog.findViewById(R.id.slib_dlg_bm_tv_pay_fail).setVisibility(View.GONE);
            dialog.findViewById(R.id.slib_dlg_bm_lay_paying).setVisibility(View.GONE);
            dialog.findViewById(R.id.slib_dlg_bm_stb_support_authors).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_lay_pay_now).setVisibility(View.VISIBLE);

            ImageView ivLogo = dialog.findViewById(R.id.slib_dlg_bm_iv_pay_logo);
            int logo = SPayController.getInstance().payLogoRes();
            // A logo resource of 0 means the payment method has no logo, so the image is hidden.
            if (logo == 0) {
                ivLogo.setVisibility(View.GONE);
            } else {
                ivLogo.setImageResource(logo);
                ivLogo.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSelItem != null && mSelItem.sku.equals("WEEKMEMBER")) {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
            } else {
                dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_d);
                dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            }
            dialog.findViewById(R.id.slib_dlg_bm_sib_back).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setEnabled(false);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setEnabled(false);

            TextView tvFail = dialog.findViewById(R.id.slib_dlg_bm_tv_pay_fail);
            if (SPayController.getInstance().isPaying()) {
                tvFail.setVisibility(View.GONE);
                dialog.findViewById(R.id.slib_dlg_bm_lay_paying).setVisibility(View.VISIBLE);
            } else {
                // Any non-idle state that is not paying is a finished but unsuccessful payment.
                // Cancelled and failed show different text.
                int resId = SPayController.getInstance().paymentCancelled()?
                        R.string.slib_pay_payment_cancelled:R.string.slib_pay_payment_failed;
                tvFail.setText(dialog.getContext().getString(resId));
                tvFail.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.slib_dlg_bm_lay_paying).setVisibility(View.GONE);
            }
            dialog.findViewById(R.id.slib_dlg_bm_stb_support_authors).setVisibility(View.GONE);
            dialog.findViewById(R.id.slib_dlg_bm_lay_pay_now).setVisibility(View.GONE);
        }

    }

    /**
     * Updates the selection, both card backgrounds, the selection marks, and the total price shown
     * at the bottom.
     */
    private void selectYearCard(Dialog dialog, boolean selYearCard) {
        if (selYearCard) {
            mSelItem = SShopItem.get("ANNUALMEMBER");
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg_h);

            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk_sel).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_wk).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr_sel).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_yr).setVisibility(View.VISIBLE);
        } else {
            mSelItem = SShopItem.get("WEEKMEMBER");
            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk).setBackgroundResource(R.drawable.xml_pay_card_bg_h);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr).setBackgroundResource(R.drawable.xml_pay_card_bg);

            dialog.findViewById(R.id.slib_dlg_bm_v_card_wk_sel).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_wk).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_v_card_yr_sel).setVisibility(View.INVISIBLE);
            dialog.findViewById(R.id.slib_dlg_bm_iv_sel_yr).setVisibility(View.INVISIBLE);
        }

        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_pay_unit)).setText(SPayController.getInstance().paymentUnit());
        ((TextView)dialog.findViewById(R.id.slib_dlg_bm_tv_pay_amount)).setText(SMemberPrices.getPriceAmountString(mSelItem.priceAmount));
    }

    /**
     * Opens the donation dialog. Only a paid donation marks this dialog as paid and closes it, and
     * onDismiss then reports paid as true.
     */
    private void supportAuthors(final Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        SDonateDlg.showDialog(activity, paid -> {
            if (paid) {
                mPaid = true;
                dismiss();
            }
        });
    }

    private void tryBuyNow(final Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        // The purchase goes ahead when either result flag is true. If both are false, nothing
        // happens.
        SLogin.verify(activity, (result1, result2) -> {
            if (result1 || result2) {
                buyNow(dialog);
            }
        });
    }

    /**
     * Starts payment for the selected card. The updateButtons call after start draws the paying
     * layout straight away, and the status callback then handles the outcome.
     */
    private void buyNow(final Dialog dialog) {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        SPayment payment = mSelItem.makePayment();
        SPayController.getInstance().start(activity, payment, status -> {
            // On success the body is hidden behind the result dialog, and closing that dialog
            // leads to paidDismiss. On status 6 or 7, the failure layout is shown and the
            // controller is reset after three seconds.
            View vBody = dialog.findViewById(R.id.slib_dlg_bm_lay_body);
            // 5: payment succeeded; 6 and 7: payment did not go through
            if (status == 5) {
                mPaid = true;
                SPaymentResultDlg.showDialog(activity, payment, () -> paidDismiss());
                vBody.setVisibility(View.INVISIBLE);
            } else if (status == 6 || status == 7) {
                updateButtons(dialog);
                // Replaces any pending reset so that only the three-second one runs.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnable, 3000);
            }
        });
        updateButtons(dialog);
    }

    /**
     * Dismisses after the account check-in callback returns, whatever its code. Without an
     * activity it dismisses at once.
     */
    private void paidDismiss() {
        SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            dismiss();
            return;
        }

        SCoreApi.getInstance().accountCheckIn(activity, (code, repo) -> dismiss());
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Registers the tag and factory with the base class. Once the dialog is shown, it marks the ad
     * controller as having dialog 1 open and attaches the caller's handler.
     */
    public static void showDialog(final SActivityBase activity, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SBuyMemberDlg newInstance() {
                return new SBuyMemberDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SAdController.getInstance().setDialogOpened(1, true);
                ((SBuyMemberDlg)dialog).setEventHandler(handler);
            }
        });
    }

    /**
     * Called once from onDismiss with whether a purchase or donation succeeded while the dialog
     * was open.
     */
    public interface EventHandler {
        void onDismiss(boolean paid);
    }

    private static void log(String msg) {
    }
}
