/*
 * Shows a modal prompt that offers either a rewarded video or a week or annual membership
 * purchase, plus a route into a separate buy-member dialog. The static showDialog entry checks
 * that payments are available, then gives a new instance the act type and the dismiss handler.
 * setupViews and onResume redraw through update, and updateButtons picks the visible controls from
 * mWatchingVideo and the shared SPayController state. Each action path first passes SLogin.verify,
 * and a successful reward or payment runs an account check-in before the dialog closes. A delayed
 * mRunnable on mHandler resets the controller after a payment ends.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.view.View;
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
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.utils.SDateTime;

public class SJoinMemberDlg extends SDialogBase {
    private static final boolean DEBUG = false;

    private static final String TAG = "SJoinMemberDlg";

    /**
     * WATCH_VIDEO shows the video button and the other two show the buy button; WEEK_MEMBER
     * selects the WEEKMEMBER shop item, and any other value falls back to ANNUALMEMBER.
     */
    public enum ActType {WATCH_VIDEO, WEEK_MEMBER, ANNUAL_MEMBER}

    public interface EventHandler {
        void onDismiss();
    }

    /**
     * True from the moment a rewarded ad is requested until it ends without a reward or the dialog
     * closes; while it is set, updateButtons shows only the loading row.
     */
    private boolean mWatchingVideo;

    private ActType mActType;
    private EventHandler mEventHandler;

    /**
     * Holds at most one pending reset: every place that schedules one removes the old callback
     * first, and onDismiss cancels it so the reset never runs after the dialog is gone.
     */
    private SHandler mHandler;
    // Resets the finished payment state and restores the buttons
    private final Runnable mRunnable = () -> {
        SPayController.getInstance().clear();

        final Dialog dlg = getDialog();
        if (dlg != null) {
            updateButtons(dlg);
        }
    };

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_join_member;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        log("setupViews");
        mWatchingVideo = false;

        final View watchVideoBtn = dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video);
        final TextView buyMemberBtn = dlg.findViewById(R.id.slib_dlg_jm_stb_join_member);
        watchVideoBtn.setOnClickListener(view -> tryWatchVideo(dlg));
        buyMemberBtn.setOnClickListener(view -> tryBuyMember(dlg));

        dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setOnClickListener(view -> tryJoinNow(dlg));

        dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setOnClickListener(view -> dismiss());

        // Only the skip button or a finished flow closes the dialog, so a stray tap outside cannot
        // abandon a payment or an ad in progress.
        dlg.setCanceledOnTouchOutside(false);
        update(dlg);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from another screen, such as a payment flow, may have changed the controller
        // state, so the whole dialog is redrawn.
        final Dialog dlg = getDialog();
        if (dlg == null) {
            return;
        }
        update(dlg);
    }

    private void update(Dialog dlg) {
        final View watchVideoBtn = dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video);
        final TextView buyMemberBtn = dlg.findViewById(R.id.slib_dlg_jm_stb_join_member);
        final TextView tvText = dlg.findViewById(R.id.slib_dlg_jm_tv_text);
        String text = dlg.getContext().getString(R.string.slib_ad_dlg_text);
        int typeText;
        if (mActType == ActType.WATCH_VIDEO) {
            watchVideoBtn.setVisibility(View.VISIBLE);
            buyMemberBtn.setVisibility(View.GONE);
            typeText = R.string.slib_ad_dlg_ad;
        } else {
            watchVideoBtn.setVisibility(View.GONE);
            buyMemberBtn.setVisibility(View.VISIBLE);
            typeText = R.string.slib_ad_dlg_pmt;
        }
        // The prompt template holds an XXX placeholder, which becomes the ad or payment wording
        // chosen above.
        text = text.replace("XXX", dlg.getContext().getString(typeText));
        tvText.setText(text);

        // Annual is the default, and only WEEK_MEMBER switches both the label and the shop item,
        // so the price shown matches the item that buyMember charges.
        text = dlg.getContext().getString(R.string.slib_ad_dlg_annual_member);
        SShopItem shopItem = SShopItem.get("ANNUALMEMBER");
        if (mActType == ActType.WEEK_MEMBER) {
            text = dlg.getContext().getString(R.string.slib_ad_dlg_week_member);
            shopItem = SShopItem.get("WEEKMEMBER");
        }
        // The label's XX placeholder receives the formatted price; XXX was replaced in a different
        // string, so the shorter token cannot clash with it.
        text = text.replace("XX", SMemberPrices.getPriceAmountString(shopItem.priceAmount, true));
        buyMemberBtn.setText(text);

        updateButtons(dlg);

        // A payment that has already finished, for example while the dialog was paused, stays
        // visible for one second before mRunnable clears it.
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

        mWatchingVideo = false;
        // Clears the same flag that showDialog sets, so the ad controller knows this prompt is
        // closed.
        SAdController.getInstance().setDialogOpened(0, false);

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        if (mEventHandler != null) {
            mEventHandler.onDismiss();
        }
    }

    /**
     * Three exclusive states, checked in this order: a video in progress overrides everything, an
     * idle controller shows the normal choices, and any other controller state hides the choices
     * and shows either the paying row or a failure or cancel message.
     */
    private void updateButtons(Dialog dlg) {
        if (mWatchingVideo) {
            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.INVISIBLE);
            dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.VISIBLE);
            final TextView tvPaying = dlg.findViewById(R.id.slib_dlg_jm_tv_paying);
            tvPaying.setText(dlg.getContext().getString(R.string.slib_loading));
            dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_stb_join_member).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.GONE);
        } else if (SPayController.getInstance().isIdle()) {
            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.VISIBLE);
            dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail).setVisibility(View.GONE);
            if (mActType == ActType.WATCH_VIDEO) {
                dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.slib_dlg_jm_stb_join_member).setVisibility(View.GONE);
            } else {
                dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.GONE);
                dlg.findViewById(R.id.slib_dlg_jm_stb_join_member).setVisibility(View.VISIBLE);
            }
            dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the skip button's space, so the layout does not
            // shift while it is hidden.
            dlg.findViewById(R.id.slib_dlg_jm_stb_skip).setVisibility(View.INVISIBLE);
            final TextView tvPayFail = dlg.findViewById(R.id.slib_dlg_jm_tv_pay_fail);
            if (SPayController.getInstance().isPaying()) {
                tvPayFail.setVisibility(View.GONE);
                final TextView tvPaying = dlg.findViewById(R.id.slib_dlg_jm_tv_paying);
                tvPaying.setText(dlg.getContext().getString(R.string.slib_pay_paying));
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.VISIBLE);
            } else {
                int resId = R.string.slib_pay_payment_failed;
                // Cancellation gets its own text; any other state that is neither idle nor paying
                // is reported as a failure.
                if (SPayController.getInstance().paymentCancelled()) {
                    resId = R.string.slib_pay_payment_cancelled;
                }
                tvPayFail.setText(dlg.getContext().getString(resId));
                tvPayFail.setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.slib_dlg_jm_lay_paying).setVisibility(View.GONE);
            }
            dlg.findViewById(R.id.slib_dlg_jm_stb_watch_video).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_stb_join_member).setVisibility(View.GONE);
            dlg.findViewById(R.id.slib_dlg_jm_lay_join_now).setVisibility(View.GONE);
        }
    }

    /**
     * Login must succeed first: an interrupted login closes the dialog, while a login that is not
     * interrupted but fails leaves it open with nothing changed.
     */
    private void tryWatchVideo(Dialog dlg) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        SLogin.verify(activity, (bLogin, bInterrupted) -> {
            if (bInterrupted) {
                dismiss();
                return;
            }

            if (bLogin) {
                watchVideo(dlg);
            }
        });
    }

    private void watchVideo(Dialog dlg) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        // The flag is set before updateButtons so the loading row appears at once, before the ad
        // starts.
        mWatchingVideo = true;
        updateButtons(dlg);

        SAdController.getInstance().playRewardedAd(activity, rewarded -> {
            if (rewarded) {
                paidDismiss();
            } else {
                // With no reward, clearing the flag returns the buttons to whatever the payment
                // controller state calls for.
                mWatchingVideo = false;
                updateButtons(dlg);
            }
        });
    }

    /**
     * Same login gate as tryWatchVideo, leading to the purchase of the shop item chosen by
     * mActType.
     */
    private void tryBuyMember(Dialog dlg) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        SLogin.verify(activity, (bLogin, bInterrupted) -> {
            if (bInterrupted) {
                dismiss();
                return;
            }

            if (bLogin) {
                buyMember(dlg);
            }
        });
    }

    private void buyMember(Dialog dlg) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        SShopItem shopItem;
        if (mActType == ActType.WEEK_MEMBER) {
            shopItem = SShopItem.get("WEEKMEMBER");
        } else {
            shopItem = SShopItem.get("ANNUALMEMBER");
        }
        final SPayment payment = shopItem.makePayment();
        // Status 5 hands off to the result dialog, whose callback leads to paidDismiss, and hides
        // this body underneath it; 6 or 7 redraw the buttons and schedule a reset after three
        // seconds so the message stays readable. Any other code is ignored here.
        SPayController.getInstance().start(activity, payment, newStatusCode -> {
            final View layBody = dlg.findViewById(R.id.slib_dlg_jm_lay_body);
            if (newStatusCode == 5) {
                SPaymentResultDlg.showDialog(activity, payment, this::paidDismiss);
                layBody.setVisibility(View.INVISIBLE);
            } else if (newStatusCode == 6 || newStatusCode == 7) {
                updateButtons(dlg);
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                }
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnable, 3000);
            }
        });

        // Redraws right after start so the buttons reflect whatever state start put the controller
        // in.
        updateButtons(dlg);
    }

    /**
     * Refreshes the account before closing so that the new membership is picked up; the dialog
     * closes whatever the check-in returns, and it closes at once when there is no activity.
     */
    private void paidDismiss() {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            dismiss();
            return;
        }

        SCoreApi.getInstance().accountCheckIn(activity, (resultCode, member) -> dismiss());
    }

    /**
     * Same login gate, leading to the separate buy-member dialog.
     */
    private void tryJoinNow(Dialog dlg) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        SLogin.verify(activity, (bLogin, bInterrupted) -> {
            if (bInterrupted) {
                dismiss();
                return;
            }

            if (bLogin) {
                joinNow(dlg);
            }
        });
    }

    /**
     * The body is hidden while SBuyMemberDlg is on top; a purchase there closes this dialog too,
     * and otherwise the body comes back.
     */
    private void joinNow(Dialog dlg) {
        final SActivityBase activity = (SActivityBase) getActivity();
        if (activity == null) {
            return;
        }

        final View layBody = dlg.findViewById(R.id.slib_dlg_jm_lay_body);
        SBuyMemberDlg.showDialog(activity, bought -> {
            if (bought) {
                dismiss();
            } else {
                layBody.setVisibility(View.VISIBLE);
            }
        });

        layBody.setVisibility(View.INVISIBLE);
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    private void setActType(ActType actType) {
        mActType = actType;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, ActType actType, EventHandler eventHandler) {
        // When payments are unavailable no dialog appears, but the handler still receives
        // onDismiss so the caller can go on with its flow.
        if (!SPayController.getInstance().available()) {
            if (eventHandler != null) {
                eventHandler.onDismiss();
            }
            return;
        }

        // Records when the prompt was last shown; this happens before the dialog itself is
        // created.
        SConfigsBase.setMemDlgShowTimestamp(SDateTime.getEpochTime());

        final OnShowDialogListener listener = new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SJoinMemberDlg newInstance() {
                return new SJoinMemberDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                // Marks the prompt as open; onDismiss clears this same flag.
                SAdController.getInstance().setDialogOpened(0, true);
                SJoinMemberDlg d = (SJoinMemberDlg) dialog;
                d.setActType(actType);
                d.setEventHandler(eventHandler);
            }
        };
        SDialogBase.showDialog(activity, listener);
    }

    private static void log(String text) {
    }

}
