package com.renrevex.waterreminder;

import java.lang.reflect.Field;

/**
 * The app's Application, started as in a fresh process: Robolectric keeps static fields from one
 * test to the next, so the singletons and flags are cleared before the app's own onCreate runs.
 */
public class TestApplication extends Application {
    private static final String[][] STATICS = {
            {"com.renrevex.waterreminder.DataController", "sDataController"},
            {"com.velsadex.slib.ad.business.SPmtAppAd", "sInstance"},
            {"com.velsadex.slib.activity.SMsgDlgManager", "sMsgDlgManager"},
            {"com.velsadex.slib.activity.SActivityBase", "sMainCb"},
            {"com.velsadex.slib.platform.SQAnalyse", "sInstance"},
            {"com.velsadex.slib.business.SPayController", "sInstance"},
            {"com.velsadex.slib.business.SAdController", "sInstance"},
            {"com.velsadex.slib.android.SNotifySounds", "sNotifySounds"},
            {"com.velsadex.slib.login.SLogin", "sHost"},
            {"com.velsadex.slib.opensdk.SWechat", "sWechat"},
            {"com.velsadex.slib.core.SCoreApi", "sInstance"},
            {"com.velsadex.slib.core.SNotifyController", "sInstance"},
            {"com.velsadex.slib.core.SRes", "sInstance"},
            {"com.velsadex.slib.utils.SHttpApi", "sExecutor"},
            {"com.velsadex.slib.info.SConfigsBase", "sSp"},
            {"com.velsadex.slib.business.SShopItem", "donationA"},
            {"com.velsadex.slib.business.SShopItem", "donationB"},
            {"com.velsadex.slib.android.SNotification", "sAskingNotification"},
            {"com.velsadex.slib.android.SPermissions", "askingNotificationPermission"},
            {"com.velsadex.slib.info.SAppInfo", "sHasStoragePermission"},
    };

    @Override
    public void onCreate() {
        try {
            for (String[] s : STATICS) {
                Field field = Class.forName(s[0]).getDeclaredField(s[1]);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
