// Stand-in for the WeChat OpenSDK (the WeChat app cannot run here). It reports WeChat as
// installed and takes every request. A pay request is answered as WeChat answers it: by opening
// the app's <package>.wxapi.WXPayEntryActivity with the result, which here is always "cancelled by
// the user" (unpaid); only test code can change that answer.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
    static final int ERR_OK = 0;
    static final int ERR_USER_CANCEL = -2;
    private static final String EXTRA_COMMAND = "wx_command";
    private static final String EXTRA_ERR_CODE = "wx_err_code";
    private static final String EXTRA_PREPAY_ID = "wx_prepay_id";

    /** The pay answer; only test code in this package sets it to ERR_OK. */
    static int sPayAnswer = ERR_USER_CANCEL;

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        final Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) return true;
                String pkg = app.getPackageName();
                Intent answer = new Intent()
                        .setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_COMMAND, req.getType())
                        .putExtra(EXTRA_ERR_CODE, sPayAnswer)
                        .putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                app.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || intent.getIntExtra(EXTRA_COMMAND, 0) != ConstantsAPI.COMMAND_PAY_BY_WX) {
                    return false;
                }
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, ERR_USER_CANCEL);
                resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
