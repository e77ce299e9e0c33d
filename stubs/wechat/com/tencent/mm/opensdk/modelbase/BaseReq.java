// Stand-in for the WeChat OpenSDK (the WeChat app cannot run here): a request sent to WeChat.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
