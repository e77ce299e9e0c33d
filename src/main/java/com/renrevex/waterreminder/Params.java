/*
 * Holds a snapshot of the user's settings that is exchanged with the account server as JSON
 * through Gson. load() fills it from Configs, and upload() posts it, stamped with the current
 * epoch time, along with the account id, token, group id and package name. accParamsUpdated
 * handles the server's copy: missing or unparsable JSON leads to a version stamp and an upload,
 * otherwise save() writes the fields into Configs only when their timestamp is newer than the last
 * sync. The timestamp thus decides which of the local and remote copies wins.
 */
package com.renrevex.waterreminder;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

class Params {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    /**
     * Epoch time of the upload that produced this copy; 0 or less marks the copy as empty.
     */
    int timestamp;
    String version;

    int userId;
    String userName;
    int userGoal;
    int cupMl;
    boolean isGuideOn;
    int lastNotifyTime;
    int weeklyReportNotifyDate;
    boolean isNotificationOn;
    boolean isNotificationWindowOn;
    int notifyWays;

    Params() {}

    /**
     * Any parse failure, including JSON that yields no object, is caught and leaves every field at
     * its default, so isEmpty() then reports true.
     */
    Params(String json) {
        try {
            Gson gson = new Gson();
            Params params = gson.fromJson(json, Params.class);
            copy(params);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Copies fields one by one; a new field must be added here and in load and save to survive a
     * round trip.
     */
    void copy(Params params) {
        this.timestamp = params.timestamp;
        this.version = params.version;
        this.userId = params.userId;
        this.userName = params.userName;
        this.userGoal = params.userGoal;
        this.cupMl = params.cupMl;
        this.isGuideOn = params.isGuideOn;
        this.lastNotifyTime = params.lastNotifyTime;
        this.weeklyReportNotifyDate = params.weeklyReportNotifyDate;
        this.isNotificationOn = params.isNotificationOn;
        this.isNotificationWindowOn = params.isNotificationWindowOn;
        this.notifyWays = params.notifyWays;
    }

    boolean isEmpty() {
        return timestamp <= 0;
    }

    static void setVersion(SActivityBase host) {
        Configs.setParamsLastSyncVersion(SAppInfo.getVer(host));
    }

    static void upload(Context context) {
        if (context == null) return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        // Uploading needs a stored account with a positive id and a non-empty token; otherwise
        // nothing is sent.
        if (userAcc.id <= 0 || userAcc.token == null || userAcc.token.isEmpty()) return;

        Gson gson = new Gson();
        HashMap<String, String> data = new HashMap<>();
        data.put("id", "" + userAcc.id);
        data.put("token", userAcc.token);
        Params params = new Params();
        params.load();
        // The same timestamp is stored locally as the last sync and sent in the JSON, so when the
        // server hands this copy back, save() sees it as not newer and skips it.
        Configs.setParamsLastSyncTimestamp(params.timestamp = SDateTime.getEpochTime());
        data.put("gid", SAppInfo.getGroupId(context));
        data.put("pkg", context.getApplicationInfo().packageName);
        data.put("params", gson.toJson(params));

        String api = SAppInfo.getApiUrlPrefix(context);
        log("apiPrefix: " + api);
        new SHttpApi(api).post("groups/setparams", data, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int errCode, String errInfo) {
                log("onError err " + errCode + " " + errInfo);
                if (errCode == 100007) {
                    // reset the stored account
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.save();
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }

    /**
     * Leaves timestamp untouched; upload sets it right after loading.
     */
    void load() {
        version = Configs.getParamsLastSyncVersion();
        userId = Configs.getUserId();
        userName = Configs.getUserName();
        userGoal = Configs.getUserGoal();
        cupMl = Configs.getCupMl();
        isGuideOn = Configs.isGuideOn();
        lastNotifyTime = Configs.getLastNotifyTime();
        weeklyReportNotifyDate = Configs.getWeeklyReportNotifyDate();
        isNotificationOn = Configs.isNotificationOn();
        isNotificationWindowOn = Configs.isNotificationWindowOn();
        notifyWays = Configs.getNotifyWays();
    }

    /**
     * Example: with a stored sync timestamp of 1000, a copy stamped 1200 overwrites every setting
     * and moves the stored timestamp to 1200, while a copy stamped 1000 changes nothing.
     */
    void save() {
        int sts = Configs.getParamsLastSyncTimestamp();
        log("save " + sts + " vs " + timestamp);
        if (timestamp > sts) {
            log("timestamp > sts");
            Configs.setUserId(userId);
            Configs.setUserName(userName);
            Configs.setUserGoal(userGoal);
            Configs.setCupMl(cupMl);
            Configs.setGuideOn(isGuideOn);
            Configs.setLastNotifyTime(lastNotifyTime);
            Configs.setWeeklyReportNotifyDate(weeklyReportNotifyDate);
            Configs.setNotificationOn(isNotificationOn);
            Configs.setNotificationWindowOn(isNotificationWindowOn);
            Configs.setNotifyWays(notifyWays);
            Configs.setParamsLastSyncVersion(version);
            Configs.setParamsLastSyncTimestamp(timestamp);
        }
    }

    static void accParamsUpdated(SActivityBase host, String acctParamsJson) {
        // With no server copy, the local settings are stamped with the app version and pushed.
        if (acctParamsJson == null || acctParamsJson.isEmpty()) {
            setVersion(host);
            upload(host);
        } else {
            log("accParamsUpdated");
            Params params = new Params(acctParamsJson);
            log("accParamsUpdated json");
            // JSON that parsed to no usable timestamp is treated like no copy at all.
            if (params.isEmpty()) {
                //upload params
                log("accParamsUpdated json failed");
                setVersion(host);
                upload(host);
            } else {
                log("accParamsUpdated json done");
                params.save();
            }
        }
    }

    private static void log(String msg) {
    }
}
