// Stand-in for the WeChat OpenSDK (the WeChat app cannot run here): WeChat's answer to a request.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String errStr;
    public String openId;

    public abstract int getType();
}
