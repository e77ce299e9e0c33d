// Stand-in for the WeChat OpenSDK (the WeChat app cannot run here): the kinds of request and
// answer that pass between the app and WeChat.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_SENDAUTH = 1;
    public static final int COMMAND_GETMESSAGE_FROM_WX = 2;
    public static final int COMMAND_SHOWMESSAGE_FROM_WX = 3;
    public static final int COMMAND_PAY_BY_WX = 4;
    public static final int COMMAND_SUBSCRIBE_MESSAGE = 5;
    public static final int COMMAND_LAUNCH_WX_MINIPROGRAM = 6;
    public static final int COMMAND_OPEN_BUSINESS_VIEW = 7;
    public static final int COMMAND_OPEN_BUSINESS_WEBVIEW = 8;
}
