// Stand-in for the WeChat OpenSDK (the WeChat app cannot run here): the app's handle on WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /**
     * Hands an answer that WeChat delivered in the intent to the handler; false when the intent
     * holds none.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
