/*
 * Contract for a payment backend plugged into SPayController. The controller asks available once
 * in setSdk, then calls makeOrder, makePayment or cancelPayment. Each call reports back once
 * through EventHandler, where err 0 means success.
 */
package com.velsadex.slib.business;

import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;

public abstract class SPaySdkBase {
    private static final String TAG = "SPaySdkBase";
    static final boolean DEBUG = false;

    public interface EventHandler {
        void onDone(int err, String errMsg);
    }

    public abstract boolean available(Context context);
    public abstract String paymentUnit();
    public abstract int payLogoRes();
    /**
     * The default neither acts nor calls the handler, so async payment reports happen only for
     * SDKs that override it.
     */
    public void onResume(SActivityBase activity, EventHandler handler) {}
    public abstract void makeOrder(SPayment payment, SActivityBase activity, EventHandler handler);
    public abstract void makePayment(SActivityBase activity, EventHandler handler);
    public abstract void cancelPayment(EventHandler handler);

    private static void log(String m) {
    }
}
