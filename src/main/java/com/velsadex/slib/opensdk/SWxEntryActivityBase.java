/*
 * Base activity that the WeChat SDK opens to deliver results. It hands its intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp, and both callbacks finish the activity. A
 * login response starts a chain of HTTP calls through SWxNetworkUtil whose replies come back as
 * messages to WxMsgHandler: the code is exchanged for a token (message 1), then the token for user
 * info (message 4), which is saved as an SUserAcc. Pay responses are mapped to the library's pay
 * codes and forwarded through SWechat.getInstance().onPayDone. Other response types are only
 * logged.
 */
package com.velsadex.slib.opensdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SWxEntryActivityBase extends SActivityBase implements IWXAPIEventHandler {
    private static final String TAG = "SWxEntryActivityBase";
    private static final boolean DEBUG = false;

    private IWXAPI mWxApi;
    /**
     * The handler keeps only a weak reference back to this activity, so a network reply arriving
     * after the activity is collected is simply dropped.
     */
    private WxMsgHandler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new WxMsgHandler(this);

        // If anything here throws, nothing is dispatched, so neither onReq nor onResp runs to
        // finish the activity.
        try {
            String wxAppId = SWechat.getWxAppId(this);
            mWxApi = WXAPIFactory.createWXAPI(this, wxAppId, false);
            mWxApi.handleIntent(getIntent(), this);    // 处理微信出现的各种操作结果
            mWxApi.registerApp(wxAppId);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent matches the result now being handled.
        setIntent(intent);
        mWxApi.handleIntent(intent, this);
    }

    /**
     * 微信发送请求到第三方应用时，会回调到该方法
     */
    @Override
    public void onReq(BaseReq req) {
        log("onReq: " + req.getType());
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                log("COMMAND_GETMESSAGE_FROM_WX");
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                log("COMMAND_SHOWMESSAGE_FROM_WX");
                break;
            default:
                break;
        }
        // Every incoming request finishes the activity right after logging; nothing is shown to
        // the user.
        finish();
    }

    /**
     * 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
     */
    @Override
    public void onResp(BaseResp resp) {
        log("onResp in");
        log("onResp: (" + resp.errCode + ") " + resp.getType());
        String result;
        switch (resp.getType()) {
            //登陆
            case ConstantsAPI.COMMAND_SENDAUTH:
                // A denied or cancelled sign-in carries no code to exchange.
                if (resp.errCode != 0) {
                    // The description is built from the code and string; for example, errCode -2
                    // with a null errStr gives "(-2) null".
                    SWechat.getInstance().onSignInError("(" + resp.errCode + ") " + resp.errStr);
                    break;
                }
                String code = ((SendAuth.Resp) resp).code;
                // Exchanges the auth code for an access token using the manifest app id and
                // secret. The trailing 1 is the message code that sends the reply to the case 1
                // branch of WxMsgHandler.
                SWxNetworkUtil.sendWxAPI(mHandler,
                        String.format("https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code",
                                SWechat.getWxAppId(this), SWechat.getWxAppSecret(this), code),
                        1);
                break;
            //支付
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                int err;
                String errMsg;
                // Maps WeChat's errCode to library pay codes: -2 to 1 (cancel), -1 to 202, 0 to 0,
                // and any other value n to 3 with "Unknown errCode: n".
                switch (resp.errCode) {
                    case -2:
                        log("onResp: resp.errCode = -2  用户取消");
                        err = 1;
                        errMsg = "Cancelled by user.";
                        break;
                    case -1:
                        log("onResp: resp.errCode = -1  支付错误");
                        err = 202;
                        errMsg = "signature error, unauthorized appid, wrong appid, etc.";
                        break;
                    case 0:
                        log("onResp: resp.errCode = 0   支付成功");
                        err = 0;
                        errMsg = "";
                        break;
                    default:
                        result = "Unknown errCode: " + resp.errCode;
                        err = 3;
                        errMsg = result;
                        break;
                }
                // Reaches whichever handler was last stored in SWechat, normally the one given to
                // launchPayUi.
                SWechat.getInstance().onPayDone(err, errMsg);
                break;

            // The remaining cases only format the response fields into result for logging, and
            // have no other effect.
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
                result = String.format(Locale.getDefault(),
                        "openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s",
                        subscribeMsgResp.openId,
                        subscribeMsgResp.templateID,
                        subscribeMsgResp.scene,
                        subscribeMsgResp.action,
                        subscribeMsgResp.reserved);
                log("COMMAND_SUBSCRIBE_MESSAGE: " + result);
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;
                result = String.format("openid=%s\nextMsg=%s\nerrStr=%s",
                        launchMiniProgramResp.openId,
                        launchMiniProgramResp.extMsg,
                        launchMiniProgramResp.errStr);
                log("COMMAND_LAUNCH_WX_MINIPROGRAM: " + result);
                break;
            case ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW:
                WXOpenBusinessView.Resp openBusinessViewResp = (WXOpenBusinessView.Resp) resp;
                result = String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s",
                        openBusinessViewResp.openId,
                        openBusinessViewResp.extMsg,
                        openBusinessViewResp.errStr,
                        openBusinessViewResp.businessType);
                log("COMMAND_OPEN_BUSINESS_VIEW: " + result);
                break;
            case ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW:
                WXOpenBusinessWebview.Resp openBusinessWebviewResp = (WXOpenBusinessWebview.Resp) resp;
                result = String.format(Locale.getDefault(), "businessType=%d\nresultInfo=%s\nret=%d",
                        openBusinessWebviewResp.businessType,
                        openBusinessWebviewResp.resultInfo,
                        openBusinessWebviewResp.errCode);
                log("COMMAND_OPEN_BUSINESS_WEBVIEW: " + result);
                break;
            default:
                break;
        }
        // Runs for every response type, including failed logins.
        finish();
    }

    private WxMsgHandler getHandler() {
        return mHandler;
    }

    private static class WxMsgHandler extends SHandler {
        private final WeakReference<SWxEntryActivityBase> wxEntryActivityWeakReference;

        public WxMsgHandler(SWxEntryActivityBase ctx) {
            wxEntryActivityWeakReference = new WeakReference<>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {
            String openId;
            String accessToken;
            // Messages 1 and 3 share the token-parsing path, and only the log prefix differs; 4 is
            // the user-info reply.
            int what = msg.what;
            Bundle data = msg.getData();
            log("handleMessage: " + what);

            SWxEntryActivityBase wxCtx = wxEntryActivityWeakReference.get();
            if (wxCtx == null) {
                return;
            }
            // The handler is taken back from the activity so the follow-up request posts its reply
            // to the same handler.
            WxMsgHandler handler = wxCtx.getHandler();

            switch (what) {
                case 1:
                case 3:
                    try {
                        String result = data.getString("result");
                        // getString throws JSONException for a missing key. An error reply without
                        // "openid" or "access_token" therefore ends in the catch below and is
                        // reported through onSignInError.
                        JSONObject obj = new JSONObject(result);
                        openId = obj.getString("openid");
                        accessToken = obj.getString("access_token");
                        log((what == 3 ? "REFRESH_TOKEN: " : "GET_TOKEN: ")
                                + " openId(" + openId + ")"
                                + " accessToken(" + accessToken + ")"
                                + " refreshToken(" + obj.getString("refresh_token") + ")"
                                + " scope(" + obj.getString("scope") + ")"
                        );
                        // The trailing 4 routes the user-info reply to the case 4 branch.
                        SWxNetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId), 4);
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                        SWechat.getInstance().onSignInError(e.getMessage());
                    }
                    break;
                // Failures in this branch are only logged, and on success the account is saved
                // without calling any event handler.
                case 4:
                    try {
                        JSONObject object = new JSONObject(data.getString("result"));
                        String photoUrl = object.getString("headimgurl");
                        String nickName = object.getString("nickname");
                        // getEncode returns the first charset in which the nickname survives an
                        // encode/decode round trip, so re-decoding with it yields the same text.
                        // An empty result makes getBytes throw, which the generic catch swallows,
                        // and then nothing is saved.
                        String code = getEncode(nickName);
                        String nickName2 = new String(object.getString("nickname").getBytes(code), code);
                        // Only a positive sex value is stored, so 0 leaves sigender as SUserAcc
                        // already has it.
                        int sex = object.getInt("sex");

                        String province = object.getString("province");
                        String city = object.getString("city");
                        String country = object.getString("country");
                        // A reply without "unionid" throws here, which skips the save entirely.
                        String unionId = object.getString("unionid");
                        String uniOpenId = object.getString("openid");
                        log("GET_INFO: "
                                + " nickname(" + nickName2 + ")"
                                + " unionid(" + unionId + ")"
                                + " sex(" + sex + ")"
                                + " country(" + country + ")"
                                + " province(" + province + ")"
                                + " city(" + city + ")"
                                + " headimgurl(" + photoUrl + ")"
                        );
                        // Replaces the empty siid saved by SWechat.signIn; siid holds the union id
                        // and sitoken holds the openid.
                        SUserAcc usrAcc = new SUserAcc();
                        usrAcc.type = "wx";
                        usrAcc.siid = unionId;
                        usrAcc.sitoken = uniOpenId;
                        usrAcc.siname = nickName2;
                        if (sex > 0) {
                            usrAcc.sigender = sex;
                        }
                        usrAcc.siavatar = photoUrl;
                        usrAcc.save();
                    } catch (JSONException e) {
                        log("JSONException: " + e.getMessage());
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Tries the charsets in the listed order and returns the first one where encoding then
         * decoding gives back the same string. A character that a charset cannot map is replaced
         * during getBytes, so that charset fails the check; for example, "abc" already passes with
         * "GB2312".
         */
        private static String getEncode(String str) {
            String encode;
            String[] potentialEncodes = new String[]{"GB2312", "ISO-8859-1", "UTF-8", "GBK", "Big5", "UTF-16LE", "Shift_JIS", "EUC-JP"};

            for (String potentialEncode : potentialEncodes) {
                encode = potentialEncode;
                try {
                    if (str.equals(new String(str.getBytes(encode), encode))) {
                        return encode;
                    }
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            // Returned when no charset round-trips the string.
            return "";
        }
    }

    private static void log(String s) {
        if (DEBUG) {
            Log.v(TAG, s);
        }
    }
}
