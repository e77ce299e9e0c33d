/*
 * Sends a throttled usage report to the "qanalyse/rpt" endpoint when an activity starts or is
 * destroyed, and stores the device id the server returns. One shared instance is built from the
 * first activity passed in and caches app and build details. sendReport gathers account
 * credentials and a Gson-serialized DeviceInfo, encrypts the JSON with mQcode and posts it through
 * SHttpApi. A reply is decrypted with the same mQcode and saved through SConfigsBase.setDeviceId,
 * and later reports carry that id because DeviceInfo reads it when constructed.
 */
package com.velsadex.slib.platform;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SQAnalyse {
    private static final String TAG = "SQAnalyse";
    private static final boolean DEBUG = false;

    /**
     * 120000 ms, the two minutes during which further reports are dropped.
     */
    private static final int COOL_DOWN_TIMEOUT = 1000 * 60 * 2;

    private static SQAnalyse sInstance;

    /**
     * Later calls ignore their activity argument and return the first instance.
     */
    public static SQAnalyse getInstance(SActivityBase activity) {
        if (sInstance == null) sInstance = new SQAnalyse(activity);
        return sInstance;
    }

    private final SHttpApi mHttpApi;
    private final String mGid;
    private final String mPkg;
    private String mQcode;
    private final String mChannel;
    private final int mBn;
    private final String mVer;
    /**
     * Shared by onStart and onDestroy, so an onDestroy within two minutes of the last sent report
     * sends nothing.
     */
    private boolean mCoolingDown;

    private SQAnalyse(SActivityBase activity) {
        final String url = SAppInfo.getApiUrlPrefix(activity);
        mHttpApi = new SHttpApi(url);
        mQcode = SAppInfo.getQcode(activity);
        mGid = SAppInfo.getGroupId(activity);
        mPkg = activity.getApplicationInfo().packageName;
        mChannel = SAppInfo.getChannel(activity);
        mBn = SAppInfo.getBuildNumber(activity);
        mVer = SAppInfo.getVer(activity);
        mCoolingDown = false;
    }

    public void onStart() {
        sendReport("onStart");
    }

    public void onDestroy() {
        sendReport("onDestroy");
    }

    private void sendReport(String type) {
        if (mCoolingDown) return;
        mCoolingDown = true;

        final SHandler handler = new SHandler();
        // The cooldown is armed before the request, so it lasts two minutes whether the post
        // succeeds or fails.
        handler.postDelayed(this::coolDownTimeOut, COOL_DOWN_TIMEOUT);

        final SUserAcc acc = new SUserAcc();
        acc.load();

        final HashMap<String, String> params = new HashMap<>();

        // Credentials are attached only for a signed-in account with a positive id and a nonempty
        // token.
        if ((acc.id > 0) && (acc.token != null) && (!acc.token.isEmpty())) {
            params.put("id", "" + acc.id);
            params.put("token", acc.token);
        }
        params.put("gid", mGid);
        params.put("pkg", mPkg);

        DeviceInfo di = new DeviceInfo();
        di.channel = mChannel;
        di.bn = mBn;
        di.ver = mVer;
        di.type = type;

        String str = di.encode();
        if (DEBUG) log("str: " + str);

        str = SEncryption.encryptBase64(str, mQcode);
        if (DEBUG) log("report: " + str);
        if (DEBUG) {
            if (str != null) log("report: " + str.length());
        }

        params.put("report", str);
        params.put("cip", "g");

        mHttpApi.post("qanalyse/rpt", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiQanalyseRpt.class;
            }

            @Override
            public void onDone(SHttpApi.Resp data) {
                // Replies of another type or without a result string are ignored.
                if (!(data instanceof ApiQanalyseRpt)) return;
                final ApiQanalyseRpt res = (ApiQanalyseRpt) data;
                if (res.body.res == null) return;
                if (DEBUG) log("onDone res " + res.body.res);

                String str = SEncryption.decryptBase64(res.body.res, mQcode);
                if (str == null) return;
                if (DEBUG) log("onDone dev " + str);

                // A decrypted value that is not an integer leaves the stored device id as it was.
                try {
                    final int id = Integer.parseInt(str);
                    if (DEBUG) log("onDone id " + id);
                    SConfigsBase.setDeviceId(id);
                } catch (Exception e) {
                    if (DEBUG) log("Exception: " + e.getMessage());
                }
            }

            @Override
            public void onError(int err, String statusLine) {
                if (DEBUG) log("onError err " + err + " " + statusLine);
            }
        });
    }

    private void coolDownTimeOut() {
        mCoolingDown = false;
    }

    /**
     * Fields with initializers are read once, when a DeviceInfo is created; type is set per
     * report. Gson by default leaves null fields, such as the unset log, out of the JSON.
     */
    private static class DeviceInfo {
        int devid = SConfigsBase.getDeviceId();
        String model = SAppInfo.getBrandId();
        String os = "android";
        int osver = SBuild.num();
        String osdetail = "Android" + SBuild.num();
        String lang = SAppInfo.getLang();
        String channel;
        int bn;
        String ver;
        String type;
        String log;

        public DeviceInfo decode(String str) {
            final Gson g = new Gson();
            return g.fromJson(str, DeviceInfo.class);
        }

        public String encode() {
            final Gson g = new Gson();
            return g.toJson(this);
        }
    }

    /**
     * Reply shape that SHttpApi parses into through getParseClass; body.res holds the encrypted
     * device id.
     */
    private static class ApiQanalyseRpt extends SHttpApi.Resp {
        Body body;
        static class Body {
            String res;
        }
    }

    private static void log(String str) {
        if (!DEBUG) return;
        Log.d(TAG, str);
    }
}
