package com.tencent.mm.opensdk.openapi;

/** Test code only: makes the WeChat stand-in answer pay requests as paid, or as cancelled again. */
public final class WeChatAnswer {
    public static void paid(boolean paid) {
        WXAPIFactory.sPayAnswer = paid ? WXAPIFactory.ERR_OK : WXAPIFactory.ERR_USER_CANCEL;
    }
}
