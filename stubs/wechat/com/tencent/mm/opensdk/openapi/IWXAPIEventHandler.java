// Stand-in for the WeChat OpenSDK (the WeChat app cannot run here): receives WeChat's requests
// and answers in the app's wxapi activities.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
