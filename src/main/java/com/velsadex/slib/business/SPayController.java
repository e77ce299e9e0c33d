/*
 * Drives one in-app purchase through a fixed chain of states on a pluggable payment SDK and
 * reports each step to a shop server. start copies the payment and calls next(), which dispatches
 * on mState. The chain runs makeOrder, then makePayment, which posts "PAY", then
 * reportPaymentResult, which posts "PYC", then updateResult. Each SDK success callback calls
 * next() again, and any SDK error goes to payFailed. A second path stores a payment through
 * setAsyncPaymentInfo, and the SDK's onResume callback reports it to shop/asyncstatus using the
 * HTTP client, group id and package captured on resume. setSdk must report the SDK available
 * before start or cancel do anything.
 */
package com.velsadex.slib.business;

import android.annotation.SuppressLint;
import android.content.Context;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

@SuppressLint("StaticFieldLeak")
public class SPayController {
    private static final String TAG = "SPayController";
    static final boolean DEBUG = false;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static SPayController sInstance;

    private SPaySdkBase mPaySdk;
    private SHttpApi mAsyncHttpApi;
    private SPayment mPayment;
    /**
     * Payment reported outside the normal chain; it is set by setAsyncPaymentInfo and dropped by
     * reportAsyncStatus once its request is issued.
     */
    private SPayment mAsyncPayment;
    /**
     * Captured in onResume together with mAsyncHttpApi, because reportAsyncStatus and
     * checkItemWaitForPay run without an activity to read these from.
     */
    private String mAsyncGid;
    private String mAsyncPkg;
    /**
     * Holds one of the STATE_* values; isPaying depends on states 1 to 4 being the in-progress
     * ones.
     */
    private int mState;
    /**
     * Anonymous credentials that putIdToken falls back to when no saved account exists; clear
     * resets them.
     */
    private int mAnoId;
    private String mAnoToken;
    /**
     * Written only by payFailed and kept across clear and start, so it describes the most recent
     * failure, not necessarily the current payment.
     */
    private int mLastErr;
    private String mLastErrMsg;
    private EventHandler mEventHandler;
    /**
     * Changed only when setSdk gets a non-null SDK; passing null keeps the previous value.
     */
    private boolean mAvailable;

    public interface CheckPurchasedIdCallback {
        void onDone(boolean has);
    }

    /**
     * The numeric order matters: isPaying tests the range 1..4, and paymentFinished treats 5, 6
     * and 7 as terminal.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PAYING_STARTED = 1;
    public static final int STATE_MAKING_ORDER = 2;
    public static final int STATE_PAYING = 3;
    public static final int STATE_PAYING_ENDED = 4;
    public static final int STATE_PAID = 5;
    public static final int STATE_PAY_FAILED = 6;
    public static final int STATE_PAY_CANCELLED = 7;

    /**
     * Only ERR_CANCELLED gets special handling, in payFailed and in the "CNC" status; every other
     * code, including the 100 and 200 groups, is passed through as a plain failure.
     */
    public static final int ERR_CANCELLED = 1;
    public static final int ERR_TIME_OUT = 2;
    public static final int ERR_MAKE_ORDER_FAILED = 3;
    public static final int ERR_CONNECT_FAILED = 4;
    public static final int ERR_KEY_PARAM_WRONG = 5;
    public static final int ERR_AUTH_FAILED = 6;

    public static final int ERR_GP_OTHER_ERROR = 100;
    public static final int ERR_GP_CONNECT_SETUP_FAILED = 101;
    public static final int ERR_GP_SERVICE_DISCONNECTED = 102;
    public static final int ERR_GP_NO_PRODUCT_DETAILS = 103;
    public static final int ERR_GP_GET_PRODUCT_DETAILS_FAILED = 104;
    public static final int ERR_GP_BILLING_FLOW_FAILED = 105;
    public static final int ERR_GP_CONSUME_FAILED = 106;

    public static final int ERR_WX_OTHER_ERROR = 200;
    public static final int ERR_WX_NOT_INSTALLED = 201;
    public static final int ERR_WX_WRONG_APPID_OR_SIGN = 202;
    public static final int ERR_WX_WRONG_RESPONSE = 203;

    public interface EventHandler {
        void onStateUpdated(int state);
    }

    private SPayController() {
    }

    /**
     * The first call also runs clear, so a new instance starts idle with no payment or anonymous
     * credentials.
     */
    public static SPayController getInstance() {
        if (sInstance == null) {
            sInstance = new SPayController();
            sInstance.clear();
        }
        return sInstance;
    }

    public boolean available() {
        return mAvailable;
    }

    /**
     * Resets only the state, the anonymous credentials and the current payment; the SDK, handler,
     * last error and async payment are left as they were.
     */
    public void clear() {
        mState = STATE_IDLE;
        mAnoId = 0;
        mAnoToken = null;
        mPayment = null;
    }

    /**
     * The SDK's availability is checked once, here, against the given context; start and cancel
     * return early until this has reported true.
     */
    public void setSdk(SPaySdkBase sdk, Context context) {
        mPaySdk = sdk;
        if (mPaySdk != null) {
            mAvailable = mPaySdk.available(context);
        }
    }

    public SPaySdkBase getSdk() {
        return mPaySdk;
    }

    /**
     * Also loads member prices and lets the SDK finish any pending work. The SDK's result is
     * reported only when an async payment was stored beforehand.
     */
    public void onResume(SActivityBase activity) {
        if (activity == null) return;
        if (mPaySdk != null) {
            mAsyncHttpApi = activity.httpApi;
            mAsyncGid = SAppInfo.getGroupId(activity);
            mAsyncPkg = activity.getApplicationInfo().packageName;
            SMemberPrices.load(activity);
            mPaySdk.onResume(activity, (errCode, errMsg) -> {
                if (DEBUG) log("onResume: " + errCode + " " + (errMsg == null ? "" : errMsg));
                if (mAsyncPayment != null) {
                    // Error 0 maps to "PYC" and ERR_CANCELLED to "CNC"; any other value, for
                    // example ERR_MAKE_ORDER_FAILED (3), maps to "PYF".
                    String status = errCode == 0 ? "PYC" :
                            errCode == ERR_CANCELLED ? "CNC" : "PYF";
                    reportAsyncStatus(status);
                }
            });
        }
    }

    public String paymentUnit() {
        if (mPaySdk != null) {
            return mPaySdk.paymentUnit();
        }
        // Without an SDK, no unit is known; SShopItem.init then prices items with an empty unit.
        return "";
    }

    public int payLogoRes() {
        if (mPaySdk != null) {
            return mPaySdk.payLogoRes();
        }
        return 0;
    }

    /**
     * The handler is called synchronously, so it sees every state in order, including short-lived
     * ones such as PAYING_ENDED.
     */
    private void setState(int state) {
        mState = state;
        if (mEventHandler != null) {
            mEventHandler.onStateUpdated(state);
        }
    }

    /**
     * Both early returns only log, without a state change or handler call, so a caller waiting on
     * the handler hears nothing.
     */
    public void start(SActivityBase activity, SPayment payment, EventHandler handler) {
        if (!mAvailable) {
            SCoreApi.getInstance().shopLog("PAY FAIL terminated by mAvailable");
            return;
        }
        if (payment == null) {
            SCoreApi.getInstance().shopLog("PAY FAIL terminated cos payment == null");
            return;
        }

        // Only item id, sku, amount and unit are copied; order and payment fields on the caller's
        // object are ignored, and a payment already in progress is replaced.
        mPayment = new SPayment();
        mPayment.itemId = payment.itemId;
        mPayment.sku = payment.sku;
        mPayment.amount = payment.amount;
        mPayment.unit = payment.unit;
        mEventHandler = handler;

        setState(STATE_PAYING_STARTED);
        SCoreApi.getInstance().shopLog("start to pay");
        next(activity);
    }

    /**
     * The outcome arrives through the handler given to start: err 0 ends in STATE_PAY_CANCELLED;
     * any other error ends in STATE_PAY_FAILED unless it equals ERR_CANCELLED.
     */
    public void cancel() {
        if (!mAvailable) {
            return;
        }
        if (mPaySdk != null) {
            mPaySdk.cancelPayment((err, errMsg) -> {
                if (err == 0) {
                    payFailed(ERR_CANCELLED, "Payment was manually cancelled.");
                } else {
                    if (DEBUG) log("Error: " + err + " " + errMsg);
                    payFailed(err, errMsg);
                }
            });
        }
    }

    /**
     * Sets mState directly, so the handler is not told about this state, then runs the step for
     * it.
     */
    private void next(SActivityBase activity, int next) {
        mState = next;
        next(activity);
    }

    /**
     * Each step sets the following state before its asynchronous work starts, so a callback that
     * calls next() advances exactly one step. PAID, FAILED and CANCELLED match no case, so next()
     * does nothing in them.
     */
    private void next(SActivityBase activity) {
        switch (mState) {
            case STATE_IDLE: break;
            case STATE_PAYING_STARTED: {
                makeOrder(activity);
                break;
            }
            case STATE_MAKING_ORDER: {
                makePayment(activity);
                break;
            }
            case STATE_PAYING: {
                reportPaymentResult(activity);
                break;
            }
            case STATE_PAYING_ENDED: {
                updateResult(activity);
                break;
            }
        }
    }

    /**
     * With no SDK, the state stays MAKING_ORDER and no callback ever advances it.
     */
    private void makeOrder(SActivityBase activity) {
        setState(STATE_MAKING_ORDER);
        if (mPaySdk != null) {
            SCoreApi.getInstance().shopLog("new order");
            // On success, next() sees MAKING_ORDER and runs makePayment.
            mPaySdk.makeOrder(mPayment, activity, (err, errMsg) -> {
                if (err == 0) {
                    next(activity);
                } else {
                    if (DEBUG) log("Error: " + err + " " + errMsg);
                    payFailed(err, errMsg);
                }
            });
        }
    }

    private void makePayment(SActivityBase activity) {
        setState(STATE_PAYING);
        // reportStatusChange sends nothing unless mPayment.orderId has been filled, for example
        // through setOrderInfo, before this point.
        reportStatusChange(activity, "PAY", null);
        if (mPaySdk != null) {
            mPaySdk.makePayment(activity, (err, errMsg) -> {
                if (DEBUG) log("Error: " + err + " " + (errMsg == null ? "" : errMsg));
                if (err == 0) {
                    //payment done
                    next(activity);
                } else {
                    // The server hears "CNC" for a user cancel and "PYF" for any other error,
                    // before the local state becomes cancelled or failed.
                    String status = err == ERR_CANCELLED ? "CNC" : "PYF";
                    reportStatusChange(activity, status, errMsg);
                    payFailed(err, errMsg);
                }
            });
        }
    }

    /**
     * Chooses between the two terminal states using only the error code, so an SDK error equal to
     * ERR_CANCELLED counts as a cancel.
     */
    private void payFailed(int err, String errMsg) {
        mLastErr = err;
        mLastErrMsg = errMsg;
        if (err == ERR_CANCELLED) {
            setState(STATE_PAY_CANCELLED);
        } else {
            setState(STATE_PAY_FAILED);
        }
    }

    /**
     * Runs synchronously through to updateResult, so the handler gets PAYING_ENDED and then PAID
     * within one call.
     */
    private void reportPaymentResult(SActivityBase activity) {
        setState(STATE_PAYING_ENDED);
        reportStatusChange(activity, "PYC", null);
        next(activity);
    }

    private void updateResult(SActivityBase activity) {
        setState(STATE_PAID);
    }

    /**
     * Returns silently, keeping mAsyncPayment, unless the context captured in onResume, a
     * non-empty status and an async payment with a positive item id are all present.
     */
    private void reportAsyncStatus(final String status) {
        if (mAsyncHttpApi == null || mAsyncGid == null || mAsyncGid.isEmpty() ||
                mAsyncPkg == null || mAsyncPkg.isEmpty() ||
                status == null || status.isEmpty() ||
                mAsyncPayment == null || mAsyncPayment.itemId <= 0)
            return;
        HashMap<String, String> fields = new HashMap<>();
        // Missing credentials also leave mAsyncPayment in place, so a later onResume can report it
        // again.
        if (putIdToken(fields) != 0) return;
        fields.put("gid", mAsyncGid);
        fields.put("pkg", mAsyncPkg);
        fields.put("siid", "" + mAsyncPayment.itemId);
        fields.put("status", status);
        // Optional fields are sent only when they are non-empty or positive.
        if (mAsyncPayment.paymentType != null && !mAsyncPayment.paymentType.isEmpty()) {
            fields.put("payment_type", mAsyncPayment.paymentType);
        }
        if (mAsyncPayment.paymentNo != null && !mAsyncPayment.paymentNo.isEmpty()) {
            fields.put("payment_no", mAsyncPayment.paymentNo);
        }
        if (mAsyncPayment.note != null && !mAsyncPayment.note.isEmpty()) {
            fields.put("note", mAsyncPayment.note);
        }
        if (mAsyncPayment.paymentTime > 0) {
            fields.put("payment_time", "" + mAsyncPayment.paymentTime);
        }

        mAsyncHttpApi.post("shop/asyncstatus", fields, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (DEBUG) log("asyncstatus onDone resp ");
            }

            @Override
            public void onError(int err, String errMsg) {
                if (DEBUG) log("asyncstatus onError err " + err + " " + errMsg);
            }
        });
        // Cleared as soon as the request is issued, without waiting for its result, so a failed
        // post is not repeated.
        clearAsyncPaymentInfo();
    }

    /**
     * Parsed reply of shop/chkwfp; a positive odrId means the server holds an order for the item.
     */
    private static class ApiChkWfpResp extends SHttpApi.Resp {
        static class _Body {
            int odrId;
        }

        _Body body;
    }

    /**
     * The handler gets false when context, item id or credentials are missing, and on an HTTP
     * error. It gets true only when odrId is positive.
     */
    private void checkItemWaitForPay(final int siid, CheckPurchasedIdCallback handler) {
        if (mAsyncHttpApi == null || mAsyncGid == null || mAsyncGid.isEmpty() ||
                mAsyncPkg == null || mAsyncPkg.isEmpty() || siid <= 0) {
            if (handler != null) handler.onDone(false);
            return;
        }
        HashMap<String, String> fields = new HashMap<>();
        if (putIdToken(fields) != 0) {
            if (handler != null) handler.onDone(false);
            return;
        }
        fields.put("gid", mAsyncGid);
        fields.put("pkg", mAsyncPkg);
        fields.put("siid", "" + siid);
        mAsyncHttpApi.post("shop/chkwfp", fields, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiChkWfpResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (DEBUG) log("checkItemWaitForPay onDone resp ");
                // A null response calls neither branch, so the handler is not called at all in
                // that case.
                if(resp != null) {
                    ApiChkWfpResp apiResp = (ApiChkWfpResp) resp;
                    if(DEBUG) log("sampleuser Response odrId is " + apiResp.body.odrId);
                    if(handler != null) handler.onDone(apiResp.body.odrId > 0);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                if (DEBUG) log("checkItemWaitForPay onError err " + err + " " + errMsg);
                if(handler != null) handler.onDone(false);
            }
        });
    }

    /**
     * Unlike the async report, this reads group id, package and HTTP client from the given
     * activity. It sends nothing without an activity, a status or an order id for the current
     * payment.
     */
    private void reportStatusChange(SActivityBase activity, final String status, final String errMsg) {
        if (activity == null || status == null || status.isEmpty() ||
                mPayment == null || mPayment.orderId == null || mPayment.orderId.isEmpty())
            return;
        HashMap<String, String> fields = new HashMap<>();
        if (putIdToken(fields) != 0) return;
        fields.put("gid", SAppInfo.getGroupId(activity));
        fields.put("pkg", activity.getApplicationInfo().packageName);
        fields.put("odr_id", mPayment.orderId);
        fields.put("status", status);
        if (mPayment.orderType != null && !mPayment.orderType.isEmpty()) {
            fields.put("type", mPayment.orderType);
        }
        if (mPayment.paymentType != null && !mPayment.paymentType.isEmpty()) {
            fields.put("payment_type", mPayment.paymentType);
        }
        if (mPayment.paymentNo != null && !mPayment.paymentNo.isEmpty()) {
            fields.put("payment_no", mPayment.paymentNo);
        } else {
            // Without a payment number, the app version is sent in payment_no.
            fields.put("payment_no", SAppInfo.getVer(activity));
        }
        // The SDK's error message travels to the server as the note.
        if (errMsg != null && !errMsg.isEmpty()) {
            fields.put("note", errMsg);
        }
        activity.httpApi.post("shop/setstatus", fields, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (DEBUG) log("setstatus onDone resp ");
            }

            @Override
            public void onError(int err, String errMsg) {
                if (DEBUG) log("setstatus onError err " + err + " " + errMsg);
            }
        });
    }

    /**
     * Parsed reply of shop/updprices; only prices is used, and timestamp is only logged.
     */
    private static class ApiUpdPricesResp extends SHttpApi.Resp {
        static class _Body {
            int timestamp;
            int[] prices;
        }

        _Body body;
    }

    /**
     * Needs no credentials. It sends the fixed sku list as JSON and gives the returned price array
     * to SMemberPrices.
     */
    void updatePrices(SActivityBase activity) {
        if (activity == null) return;
        HashMap<String, String> fields = new HashMap<>();
        fields.put("gid", SAppInfo.getGroupId(activity));
        fields.put("pkg", activity.getApplicationInfo().packageName);
        fields.put("skus", SShopItem.skus());
        activity.httpApi.post("shop/updprices", fields, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUpdPricesResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (DEBUG) log("updprices onDone resp ");
                if (resp != null) {
                    ApiUpdPricesResp apiResp = (ApiUpdPricesResp) resp;
                    if (DEBUG) log("updprice ok: " + apiResp.body.timestamp);
                    SMemberPrices.set(apiResp.body.prices);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                if (DEBUG) log("updprices onError err " + err + " " + errMsg);
                SCoreApi.getInstance().shopLog("updatePrices faied: " + err);
            }
        });
    }

    /**
     * Also stored through SConfigsBase, so getItemId still answers after clear or before start.
     */
    public void setItemId(int id) {
        SConfigsBase.setPayingItemId(id);
        if (mPayment != null) {
            mPayment.itemId = id;
        }
    }

    /**
     * The current payment takes precedence over the stored id.
     */
    public int getItemId() {
        if (mPayment != null)
            return mPayment.itemId;
        return SConfigsBase.getPayingItemId();
    }

    public String getItemSku() {
        if (mPayment != null) {
            return mPayment.sku;
        }
        return "";
    }

    /**
     * Ignored when no payment was started. note is shared with setPaymentInfo, so the later call
     * wins.
     */
    public void setOrderInfo(String orderId, String orderType, String note, int orderTime) {
        if (mPayment != null) {
            mPayment.orderId = orderId;
            mPayment.orderType = orderType;
            mPayment.note = note;
            mPayment.orderTime = orderTime;
        }
    }

    /**
     * Ignored when no payment was started; this overload is the only one that sets paymentId.
     */
    public void setPaymentInfo(String paymentId, String paymentType, String paymentNo,
                               String paymentNote, int paymentTime) {
        if (mPayment != null) {
            mPayment.paymentId = paymentId;
            mPayment.paymentType = paymentType;
            mPayment.paymentNo = paymentNo;
            mPayment.note = paymentNote;
            mPayment.paymentTime = paymentTime;
        }
    }

    /**
     * Leaves paymentId unchanged.
     */
    public void setPaymentInfo(String paymentType, String paymentNo, String paymentNote, int paymentTime) {
        if (mPayment != null) {
            mPayment.paymentType = paymentType;
            mPayment.paymentNo = paymentNo;
            mPayment.note = paymentNote;
            mPayment.paymentTime = paymentTime;
        }
    }

    public void clearAsyncPaymentInfo() {
        mAsyncPayment = null;
    }

    /**
     * Reuses any existing async payment object, overwriting all five fields; the report happens in
     * a later onResume.
     */
    public void setAsyncPaymentInfo(int itemId, String paymentType, String paymentNo,
                                    String paymentNote, int paymentTime) {
        if (mAsyncPayment == null) {
            mAsyncPayment = new SPayment();
        }
        mAsyncPayment.itemId = itemId;
        mAsyncPayment.paymentType = paymentType;
        mAsyncPayment.paymentNo = paymentNo;
        mAsyncPayment.note = paymentNote;
        mAsyncPayment.paymentTime = paymentTime;
    }

    /**
     * Reports through the handler whether the server has an order waiting for payment for this
     * item id.
     */
    public void checkPurchasedId(int id, CheckPurchasedIdCallback handler) {
        checkItemWaitForPay(id, handler);
    }

    public int getLastErr() {
        return mLastErr;
    }

    public String getLastErrMsg() {
        return mLastErrMsg;
    }

    public boolean isIdle() {
        return mState == STATE_IDLE;
    }

    public boolean isPaying() {
        // Covers STATE_PAYING_STARTED, STATE_MAKING_ORDER, STATE_PAYING and STATE_PAYING_ENDED.
        return mState >= STATE_PAYING_STARTED && mState <= STATE_PAYING_ENDED;
    }

    public boolean paymentFailed() {
        return mState == STATE_PAY_FAILED;
    }

    public boolean paymentCancelled() {
        return mState == STATE_PAY_CANCELLED;
    }

    /**
     * Reads true for any terminal state, whether paid, failed or cancelled.
     */
    public boolean paymentFinished() {
        return mState == STATE_PAID || mState == STATE_PAY_FAILED || mState == STATE_PAY_CANCELLED;
    }

    public void setAno(int id, String token) {
        mAnoId = id;
        mAnoToken = token;
    }

    //return 0: ok; 1: wrong params; 2: no id or token
    public int putIdToken(HashMap<String, String> fields) {
        // A saved account always takes precedence. Anonymous credentials are used only when the
        // account is empty and id > 0 with a non-empty token; for example, mAnoId 0 returns 2 and
        // leaves fields unchanged.
        if (fields == null) {
            return 1;
        }
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (acc.isEmpty()) {
            if (mAnoId > 0 && mAnoToken != null && !mAnoToken.isEmpty()) {
                fields.put("id", "" + mAnoId);
                fields.put("token", mAnoToken);
                return 0;
            }
            return 2;
        }
        fields.put("id", "" + acc.id);
        fields.put("token", acc.token);
        return 0;
    }

    /**
     * Discards every message, so DEBUG logging produces no output.
     */
    private static void log(String m) {
    }
}
