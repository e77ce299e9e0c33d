/*
 * Plugs WeChat Pay into the SPaySdkBase payment interface: availability, logo, currency sign,
 * ordering and launching the pay UI all go through SAppInfo and the SWechat singleton.
 */
package com.velsadex.slib.ad.business;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.opensdk.SWechat;

public class SPaySdk extends SPaySdkBase {
    static final boolean DEBUG = true;
    private static final String TAG = "SPaySdk";

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }

    @Override
    public boolean available(Context context) {
        // Payment is offered only when the app allows it and SWechat reports it available for this
        // context.
        if (SAppInfo.paymentDisallowed(context)) return false;
        return SWechat.available(context);
    }

    @Override
    public int payLogoRes() {
        return R.drawable.img_wechat_pay;
    }

    @Override
    public String paymentUnit() {
        return "¥";
    }

    @Override
    public void makeOrder(SPayment payment, SActivityBase act, EventHandler eventHandler) {
        // A null payment or activity returns without calling the event handler. Otherwise only the
        // payment's sku is passed on to start the order.
        if (payment == null || act == null) return;
        SWechat.getInstance().startPay(payment.sku, act, eventHandler);
    }

    @Override
    public void makePayment(SActivityBase act, EventHandler eventHandler) {
        SWechat.getInstance().launchPayUi(act, eventHandler);
    }

    @Override
    public void cancelPayment(EventHandler eventHandler) {

    }
}
