package com.velsadex.slib.login;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

/**
 * The account side of a screen: the stored account's check-in, whose params go to the handler
 * given in init, and the anonymous id that pays without an account.
 */
public class SLogin {
    private static final String TAG = "SLogin";
    private static final boolean DEBUG = false;

    public interface AccParamsHandler {
        void onParams(String params);
    }

    public interface ResultCallback {
        void onResult(int code, String data);
    }

    private static SActivityBase sHost;
    private static AccParamsHandler sHandler;

    public static void init(SActivityBase activity, AccParamsHandler handler) {
        sHost = activity;
        sHandler = handler;
    }

    /**
     * With a stored account, checks it in; its params reach the handler through
     * onAccParamsUpdated.
     */
    public static void onResume(SActivityBase activity) {
        SCoreApi.getInstance().accountCheckIn(activity);
    }

    public static void onAccParamsUpdated(SActivityBase activity, String params) {
        if (activity == sHost && sHandler != null) sHandler.onParams(params);
    }

    private static class ApiAnonymous extends SHttpApi.Resp {
        static class Body {
            int id;
            String token;
        }
        Body body;
    }

    /**
     * Obtains the device's anonymous id and token from the server and gives them to
     * SPayController. The callback gets 0 and the id, or the server's error.
     */
    public static void checkAnonymous(SActivityBase activity, ResultCallback callback) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("gid", SAppInfo.getGroupId(activity));
        fields.put("pkg", activity.getApplicationInfo().packageName);
        fields.put("dev", "" + SConfigsBase.getDeviceId());
        activity.httpApi.post("groups/ano", fields, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAnonymous.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                ApiAnonymous ano = (ApiAnonymous) resp;
                if (ano == null || ano.body == null) {
                    callback.onResult(SHttpApi.ERR_PARSE, null);
                    return;
                }
                SPayController.getInstance().setAno(ano.body.id, ano.body.token);
                callback.onResult(0, "" + ano.body.id);
            }

            @Override
            public void onError(int err, String errDesc) {
                if (DEBUG) Log.i(TAG, "checkAnonymous " + err + " " + errDesc);
                callback.onResult(err, errDesc);
            }
        });
    }
}
