/*
 * Singleton wrapper over the WeChat open SDK for login and in-app payment. init reads the app id
 * and secret from manifest meta-data and creates a registered IWXAPI only when both are set and
 * the id is not "soon"; the other entry points return early when mWxApi is null or the credentials
 * are missing. Payment runs in two steps: startPay/wxPayApp asks the server "wxpay/app" for a
 * signed order and keeps it in mPayInfo, then launchPayUi/startWxPayReq sends a PayReq built from
 * it. Login and pay results arrive later in SWxEntryActivityBase, which reaches this instance
 * through getInstance and calls onSignInError or onPayDone, and these forward to the handlers
 * stored here.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPaySdkBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SHttpApi;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

@SuppressWarnings("unused")
public class SWechat {
    private static final String TAG = "SWechat";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onError(String error, String errorDescription);
        void onLoggedIn();
    }

    /**
     * Carries the server-signed order fields from wxPayApp to startWxPayReq. Each successful
     * wxPayApp reply replaces it, so only the latest order can be launched.
     */
    private static class PayInfo {
        String appId;
        String partnerId;
        String prepayId;
        String nonce;
        String timestamp;
        String sign;
    }

    private String mAppId;
    private String mAppSecret;
    private PayInfo mPayInfo;
    private EventHandler mEventHandler;
    private SPaySdkBase.EventHandler mPayEventHandler;
    private IWXAPI mWxApi;

    /**
     * Static check that looks only at the app id, whereas the instance available() also requires
     * the secret. It relies on getMetaData returning a non-null string.
     */
    public static boolean available(Context ctx) {
        String appid = getWxAppId(ctx);
        return !appid.isEmpty();
    }

    static String getWxAppId(Context ctx) {
        return SAppInfo.getMetaData(ctx, "slightfun.WX_APP_ID");
    }

    static String getWxAppSecret(Context ctx) {
        return SAppInfo.getMetaData(ctx, "slightfun.WX_APP_SECRET");
    }

    /**
     * Created lazily by getInstance and shared with SWxEntryActivityBase, which needs the same
     * instance to reach the stored handlers and pay info.
     */
    private static SWechat sWechat;

    public static SWechat getInstance() {
        if (sWechat == null) {
            sWechat = new SWechat();
        }
        return sWechat;
    }

    private SWechat() {
    }

    /**
     * Must run before available(), comingSoon() or anything that calls them, because those methods
     * dereference mAppId and mAppSecret.
     */
    public void init(Context ctx) {
        mAppId = getWxAppId(ctx);
        mAppSecret = getWxAppSecret(ctx);

        // When the app id is the literal "soon", no IWXAPI is created, so signIn, startPay and
        // launchPayUi all return without doing anything.
        if (available() && !comingSoon()) {
            mWxApi = WXAPIFactory.createWXAPI(ctx, mAppId, false);
            mWxApi.registerApp(mAppId);
        }
    }

    public boolean available() {
        return !mAppId.isEmpty() && !mAppSecret.isEmpty();
    }

    public boolean comingSoon() {
        return mAppId.equals("soon");
    }

    /**
     * Marks the saved account as "wx" with an empty siid before sending the auth request; the
     * entry activity later saves the real union id. When the configuration is missing, it returns
     * with no callback.
     */
    public void signIn(SUserAcc usrAcc) {
        if (!available()) {
            return;
        }
        if (mWxApi == null) {
            return;
        }
        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mEventHandler != null) {
                // A missing WeChat app is reported as "not_install" with a null description.
                mEventHandler.onError("not_install", null);
            }
        } else {
            usrAcc.type = "wx";
            usrAcc.siid = "";
            usrAcc.save();
            SendAuth.Req req = new SendAuth.Req();
            // The snsapi_userinfo scope is what allows the entry activity's later sns/userinfo
            // call.
            req.scope = "snsapi_userinfo";
            req.state = "diandi_wx_login";
            mWxApi.sendReq(req);
        }
    }

    /**
     * For a saved "wx" account, reports the user as logged in without any network check while
     * WeChat is configured. Otherwise it clears the type and saves, so the account no longer
     * counts as a WeChat login. Accounts of other types are left untouched.
     */
    public void checkStatus(SUserAcc usrAcc) {
        if (usrAcc == null) {
            return;
        }
        if (usrAcc.type.equals("wx")) {
            if (available() && !comingSoon()) {
                log("微信已登录: " + usrAcc.siid + ", " + usrAcc.uname);
                if (mEventHandler != null) {
                    mEventHandler.onLoggedIn();
                }
            } else {
                usrAcc.type = "";
                usrAcc.save();
            }
        }
    }

    public void logout() {

    }

    public void setEventHandler(EventHandler ev) {
        mEventHandler = ev;
    }

    public void startPay(String sku, SActivityBase ctx, SPaySdkBase.EventHandler ev) {
        if (ctx == null) {
            return;
        }
        if (mWxApi == null) {
            return;
        }
        if (!available()) {
            return;
        }
        // The handler is stored before the install check so that code 201 can reach it. Pay codes
        // sent to it: 0 ok, 1 cancelled, 3 server or unknown error, 6 no id/token, 200 pay info
        // lost, 201 not installed, 202 WeChat pay error, 203 parse failure.
        mPayEventHandler = ev;

        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(201, "WeChat is not installed.");
            }
        } else {
            ctx.treatNextPopOutAsInternal();
            wxPayApp(sku, ctx);
        }
    }

    /**
     * First payment step. It only creates the order on the server; a later onDone(0, "") from here
     * means the order is ready, not that payment succeeded, and launchPayUi must then be called.
     */
    public void wxPayApp(String sku, SActivityBase ctx) {
        if (ctx == null) {
            return;
        }
        String appid = getWxAppId(ctx);
        HashMap<String, String> json = new HashMap<>();
        // putIdToken must return 0, which means it added the user's id and token to the request
        // map; any other value ends the flow with code 6.
        if (SPayController.getInstance().putIdToken(json) == 0) {
            json.put("gid", SAppInfo.getGroupId(ctx));
            json.put("pkg", ctx.getApplicationInfo().packageName);
            json.put("appid", appid);
            json.put("sku", sku);
            json.put("lang", SAppInfo.getLang());
            ctx.httpApi.post("wxpay/app", json, new SHttpApi.Callback() {
                @Override
                public Class<?> getParseClass() {
                    return WxPayAppResp.class;
                }

                @Override
                public void onDone(SHttpApi.Resp resp) {
                    log("onDone resp ");
                    // A null resp leads to no callback, so the pay handler is never told about it.
                    if (resp != null) {
                        WxPayAppResp res = (WxPayAppResp) resp;
                        log("wxPayApp res.err " + res.err);
                        log("wxPayApp res.errMsg " + res.errMsg);
                        log("wxPayApp res.body " + res.body);
                        if (res.body == null) {
                            if (mPayEventHandler != null) {
                                mPayEventHandler.onDone(203, "Response Parse Failed!");
                            }
                            return;
                        }
                        String orderId = res.body.odr_id;
                        //store out of trade no first
                        int timestamp = 0;
                        try {
                            if (res.body.timestamp != null && !res.body.timestamp.isEmpty()) {
                                timestamp = Integer.parseInt(res.body.timestamp);
                            }
                        } catch (Exception e) {
                            log("Exception: " + e.getMessage());
                        }

                        SPayController.getInstance().setOrderInfo(orderId,
                                "",
                                "",
                                timestamp);
                        // keep the pay info for the later WeChat pay request
                        mPayInfo = new PayInfo();
                        mPayInfo.appId = appid;
                        mPayInfo.partnerId = res.body.partner_id;
                        mPayInfo.prepayId = res.body.prepay_id;
                        mPayInfo.nonce = res.body.nonce;
                        mPayInfo.timestamp = res.body.timestamp;
                        mPayInfo.sign = res.body.sign;

                        if (mPayEventHandler != null) {
                            mPayEventHandler.onDone(0, "");
                        }
                    }
                }

                @Override
                public void onError(int err, String errMsg) {
                    log("onError err " + err + " " + errMsg);
                    // Error 100007 additionally clears the saved account. Every error maps to code
                    // 3, with the description "(err) errMsg"; for example, err 500 with "x" gives
                    // "(500) x".
                    if (err == 100007) {
                        SUserAcc usrAcc = new SUserAcc();
                        usrAcc.clear();
                        usrAcc.save();
                    }
                    if (mPayEventHandler != null) {
                        mPayEventHandler.onDone(3, "(" + err + ") " + errMsg);
                    }
                }
            });
        } else {
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(6, "No id and token available");
            }
        }
    }

    /**
     * Second payment step. It replaces mPayEventHandler with ev, so the final WeChat result,
     * delivered through onPayDone, goes to this handler.
     */
    public void launchPayUi(SActivityBase ctx, SPaySdkBase.EventHandler ev) {
        if (ctx == null) {
            return;
        }
        if (mWxApi == null) {
            return;
        }
        if (!available()) {
            return;
        }
        mPayEventHandler = ev;

        if (!mWxApi.isWXAppInstalled()) {
            log("还未安装微信客户端");
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(201, "WeChat is not installed.");
            }
        } else {
            startWxPayReq();
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void startWxPayReq() {
        if (mWxApi == null) {
            return;
        }
        // This is null until a wxPayApp reply has been stored in this process. It is not cleared
        // after sending, so a repeated call resends the same order.
        if (mPayInfo == null) {
            if (mPayEventHandler != null) {
                mPayEventHandler.onDone(200, "Pay information lost.");
            }
            return;
        }
        log("调起微信支付...");
        PayReq request = new PayReq();
        request.appId = mPayInfo.appId;
        request.partnerId = mPayInfo.partnerId;
        request.prepayId = mPayInfo.prepayId;
        // A fixed literal, unlike the other fields, which all come from the server reply.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = mPayInfo.nonce;
        request.timeStamp = mPayInfo.timestamp;
        request.sign = mPayInfo.sign;
        mWxApi.sendReq(request);
    }

    /**
     * Called by SWxEntryActivityBase when the auth response or token reply fails.
     */
    void onSignInError(String desc) {
        if (mEventHandler != null) {
            mEventHandler.onError("error", desc);
        }
    }

    /**
     * Called by SWxEntryActivityBase with the result code it mapped from WeChat's pay errCode.
     */
    void onPayDone(int err, String desc) {
        if (mPayEventHandler != null) {
            mPayEventHandler.onDone(err, desc);
        }
    }

    IWXAPI getWxApi() {
        return mWxApi;
    }

    String getAppId() {
        return mAppId;
    }

    String getAppSecret() {
        return mAppSecret;
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.v(TAG, s);
        }
    }

    /**
     * SHttpApi is told to parse the "wxpay/app" reply into this class through getParseClass. Only
     * body is read; err and errMsg are just logged.
     */
    private static class WxPayAppResp extends SHttpApi.Resp {
        int err;
        String errMsg;
        WxPayAppResp.Body body;

        static class Body {
            String prepay_id;
            String partner_id;
            String nonce;
            String timestamp;
            String sign;
            String odr_id;
        }
    }
}
