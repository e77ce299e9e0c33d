/*
 * Client for the app's server API, reached through a lazily created singleton. enable must succeed
 * once before any request is sent; until then every request method returns silently. It checks in
 * for server flags and for the logged-in account, reports watched rewarded ads, fetches SPmtInfo
 * and posts remote logs, all as POSTs through SHttpApi whose callbacks receive the nested response
 * classes. Before a check-in it stores its own request timestamp in SConfigsBase. An encrypted
 * field in the reply is decrypted with the app's qcode and accepted only when that stored
 * timestamp is at its front and the reply's timestamp is at its end; the text between them is
 * saved to SConfigsBase or SUserAcc.
 */
package com.velsadex.slib.core;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SPmtInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

public class SCoreApi {
    private static final String TAG = "SCoreApi";
    private static final boolean DEBUG = false;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SCoreApi sInstance = null;
    private SHttpApi mHttpApi;
    private String mGid;
    private String mPkg;
    private String mVer;
    private String mPlatform;

    public static SCoreApi getInstance() {
        if (sInstance == null) {
            sInstance = new SCoreApi();
        }
        return sInstance;
    }

    public void enable(String apiBase, SActivityBase context) {
        // Only the first successful call takes effect: a null or empty base, a null context or an
        // existing client leaves everything unchanged, so a later call with a different base is
        // ignored.
        if (apiBase == null || apiBase.isEmpty() || context == null || mHttpApi != null) return;

        mHttpApi = new SHttpApi(apiBase);
        // Group id, package name, version and platform are captured once here and sent with later
        // requests.
        mGid = SAppInfo.getGroupId(context);
        mPkg = context.getApplicationInfo().packageName;
        mVer = SAppInfo.getVer(context);
        mPlatform = SAppInfo.getPlatform(context);
    }

    /**
     * Parsed form of the stat/ckin reply; t carries the encrypted payload, while sys and pp are
     * the plain values used when t is empty.
     */
    private static class ApiStatCkin extends SHttpApi.Resp {
        static class Body {
            String t;
            String sys;
            int pp;
            int timestamp;
            String pkg;
        }
        Body body;
    }

    public void queryServerFlags(SActivityBase context) {
        if (mHttpApi == null) return;

        Map<String, String> params = new HashMap<>();
        params.put("pkg", mPkg);
        params.put("ver", mVer);
        params.put("lang", SAppInfo.getLang());
        params.put("tkn", "YOUR_STAT_TOKEN");
        int timestamp = SDateTime.getEpochTime();
        // Stored before posting because checkStatExt reads it back as the expected prefix; if
        // another query starts before this reply arrives, only the newer reply can match.
        SConfigsBase.setStatCkinTimestamp(timestamp);
        params.put("timestamp", "" + timestamp);//sec

        log("queryServerFlags " + timestamp);

        SHttpApi.Callback callback = new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp res) {
                log("onDone resp ");
                if (res != null) {
                    // The cast matches the class returned by getParseClass below.
                    ApiStatCkin apiRes = (ApiStatCkin) res;
                    log("QueryStat res.body.timestamp " + apiRes.body.timestamp);
                    log("QueryStat res.body.pkg " + apiRes.body.pkg);
                    log("QueryStat res.body.sys " + apiRes.body.sys);
                    log("QueryStat res.body.pp " + apiRes.body.pp);
                    // A non-empty t takes the encrypted path, which also sets the three ad
                    // intervals; without t, only the flags and the privacy timestamp are stored.
                    if (apiRes.body.t != null && !apiRes.body.t.isEmpty()) {
                        checkStatExt(context, apiRes.body.t, apiRes.body.timestamp);
                    } else {//compatible setup
                        SConfigsBase.setServerFlags(apiRes.body.sys);
                        SConfigsBase.setServerPrivacyTimestamp(apiRes.body.pp);
                        log("QueryStat compatible setup DONE.");
                    }
                }
            }

            @Override
            public void onError(int err, String errDesc) {
                log("onError err " + err + " " + errDesc);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }
        };
        mHttpApi.post("stat/ckin", params, callback);
    }

    /**
     * Example: with stored timestamp 100 and reply timestamp 105, decrypted text
     * "100x,7,30,60,90105" leaves "x,7,30,60,90". That gives flags "x", privacy timestamp 7, and
     * open, pop and act intervals of 30, 60 and 90.
     */
    public static void checkStatExt(SActivityBase context, String t, int timestamp) {
        if (context == null || t == null || t.isEmpty()) return;

        // The prefix is the check-in timestamp stored at request time, not a value from the reply.
        String p = "" + SConfigsBase.getStatCkinTimestamp();
        log("checkStatExt t " + t);
        // A null result ends the check with nothing stored.
        String s = SEncryption.decryptBase64(t, SAppInfo.getQcode(context));
        if (s == null) return;

        log("checkStatExt s: " + s);
        String e = "" + timestamp;
        // Text that does not start and end with the two timestamps is ignored and nothing changes.
        if (!s.startsWith(p) || !s.endsWith(e)) return;

        String a = s.substring(p.length(), s.length() - e.length());
        if (a == null) {
            log("checkStatExt a is null");
            return;
        }
        log("checkStatExt a: " + a);

        String[] arr = a.split(",");
        // Fields after the fifth are ignored.
        if (arr.length < 5) {
            log("checkStatExt arr is invalid");
            return;
        }

        String sys = arr[0];
        try {
            // All four numbers are parsed before any setter runs, so one bad number leaves every
            // stored value as it was.
            int pp = Integer.parseInt(arr[1]);
            int openInterval = Integer.parseInt(arr[2]);
            int popInterval = Integer.parseInt(arr[3]);
            int actInterval = Integer.parseInt(arr[4]);

            SConfigsBase.setServerFlags(sys);
            SConfigsBase.setServerPrivacyTimestamp(pp);
            SConfigsBase.setOpenAdInterval(openInterval);
            SConfigsBase.setPopAdInterval(popInterval);
            SConfigsBase.setActAdInterval(actInterval);

            log("checkStatExt DONE.");
        } catch (Exception e1) {
            log("Exception: " + e1.getMessage());
        }
    }

    /**
     * onComplete gets 0 and a null description on success, otherwise the error code and
     * description from SHttpApi.
     */
    public interface EventHandler {
        void onComplete(int error, String errDesc);
    }

    /**
     * Parsed form of the groups/ckin reply; ext holds encrypted text for
     * SUserAcc.setUserAccAssetsJson, and params is passed on to the activity unread.
     */
    private static class ApiAccountCkin extends SHttpApi.Resp {
        static class _groupsCkin {
            int timestamp;
            String pkg;
            String ext;
            String params;
        }
        _groupsCkin body;
    }

    //check in the logged-in account with server
    public void accountCheckIn(SActivityBase context) {
        accountCheckIn(context, null);
    }

    /**
     * Returns without calling eventHandler when there is no enabled client, no context or no
     * logged-in account (a positive id and a non-empty token).
     */
    public void accountCheckIn(SActivityBase context, EventHandler eventHandler) {
        if (mHttpApi == null || context == null) return;

        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        if (userAcc.id <= 0 || userAcc.token == null || userAcc.token.isEmpty()) {
            return; //log out state, just skip
        }

        Map<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        log("accountCheckIn " + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", mGid);
        params.put("pkg", mPkg);
        log("accountCheckIn " + mPkg);
        int timestamp = SDateTime.getEpochTime();
        // Stored so the reply handler can read it back as the prefix for checkAccountExt.
        SConfigsBase.setAccountCkinTimestamp(timestamp);
        params.put("timestamp", "" + timestamp);//sec
        log("accountCheckIn " + timestamp);

        SHttpApi.Callback callback = new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp res) {
                log("onDone resp ");
                if (res != null) {
                    ApiAccountCkin apiRes = (ApiAccountCkin) res;
                    log("accountCheckIn res.body.timestamp " + apiRes.body.timestamp);
                    log("accountCheckIn res.body.pkg " + apiRes.body.pkg);
                    log("accountCheckIn res.body.params " + apiRes.body.params);
                    String p = "" + SConfigsBase.getAccountCkinTimestamp();
                    // params reaches the activity, and success is reported, even when ext fails
                    // the check and nothing is saved.
                    checkAccountExt(context, apiRes.body.ext,
                            apiRes.body.timestamp, p);
                    context.onAccParamsUpd(apiRes.body.params);//notify
                    if (eventHandler != null) eventHandler.onComplete(0, null);
                }
            }

            @Override
            public void onError(int err, String errDesc) {
                log("onError err " + err + " " + errDesc);
                // Error 100007 clears the stored account and saves it; eventHandler then gets the
                // error like any other.
                if (err == 100007) {
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.clear();
                    userAcc.save();
                }
                if (eventHandler != null) eventHandler.onComplete(err, errDesc);
            }

            @Override
            public Class<?> getParseClass() {
                return ApiAccountCkin.class;
            }
        };
        mHttpApi.post("groups/ckin", params, callback);
    }

    /**
     * Uses the same timestamp check as checkStatExt, but the prefix p comes from the caller. For
     * example, p "200", timestamp 205 and decrypted "200{...}205" pass "{...}" to SUserAcc.
     */
    public static void checkAccountExt(SActivityBase context, String ext, int timestamp, String p) {
        if (context == null || ext == null || ext.isEmpty()) return;

        log("checkAccountExt ext " + ext);
        String s = SEncryption.decryptBase64(ext, SAppInfo.getQcode(context));
        if (s == null) return;

        log("checkAccountExt s: " + s);
        String e = "" + timestamp;
        if (!s.startsWith(p) || !s.endsWith(e)) return;

        String a = s.substring(p.length(), s.length() - e.length());
        if (a == null) {
            log("checkAccountExt a is null");
            return;
        }
        log("checkAccountExt a: " + a);

        SUserAcc.setUserAccAssetsJson(a);
    }

    private static class PmtPdtInfo extends SHttpApi.Resp {
        SPmtInfo body;
    }

    //report a watched rewarded ad to server
    public void reportWatchedRewardedAd(SActivityBase context, EventHandler eventHandler) {
        if (mHttpApi == null) return;

        Map<String, String> params = new HashMap<>();
        SUserAcc user = new SUserAcc();
        user.load();
        if (user.isEmpty()) {
            return; //log out state, just skip
        }
        params.put("id", "" + user.id);
        params.put("token", user.token);
        params.put("gid", mGid);
        params.put("pkg", mPkg);
        int t = SDateTime.getEpochTime();
        params.put("t", "" + t);//sec
        String p = SAppInfo.getAppSecret(context) + "WTRWAD";
        // a encrypts the getAppSecret value with "WTRWAD" appended, followed by the same t that is
        // sent in plain text, using the getQcode value.
        params.put("a", SEncryption.encryptBase64(p + t, SAppInfo.getQcode(context)));

        SHttpApi.Callback callback = new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp res) {
                log("onDone resp ");
                // No reply body is parsed, so any completed request counts as success.
                if (eventHandler != null) eventHandler.onComplete(0, null);
            }

            @Override
            public void onError(int err, String errDesc) {
                log("onError err " + err + " " + errDesc);
                if (eventHandler != null) eventHandler.onComplete(err, errDesc);
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        };
        mHttpApi.post("users/rwrw", params, callback);
    }

    public void fetchPmt(EventHandler eventHandler) {
        if (mHttpApi == null) return;

        Map<String, String> params = new HashMap<>();
        SUserAcc user = new SUserAcc();
        user.load();
        // Account id and token are sent only for a logged-in account; otherwise the request
        // carries only gid, pkg, lang and platform.
        if (user.id > 0 && user.token != null && !user.token.isEmpty()) {
            log("dbgmark fetchpmt: " + user.id);
            params.put("id", "" + user.id);
            params.put("token", user.token);
        }
        log("dbgmark fetchpmt: " + mGid + ", " + mPkg);
        params.put("gid", mGid);
        params.put("pkg", mPkg);
        params.put("lang", SAppInfo.getLang());
        params.put("platform", mPlatform);

        SHttpApi.Callback callback = new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp res) {
                log("onDone resp ");
                // A reply that is not a PmtPdtInfo, including null, calls nothing; a PmtPdtInfo
                // with a null body still reports success but saves nothing.
                if (res instanceof PmtPdtInfo) {
                    SPmtInfo pmtInfo = ((PmtPdtInfo) res).body;
                    if (pmtInfo != null) {
                        log("fetchPmt: " + pmtInfo.pkg);
                        pmtInfo.save();
                    }
                    if (eventHandler != null) eventHandler.onComplete(0, null);
                }
            }

            @Override
            public void onError(int err, String errDesc) {
                log("onError err " + err + " " + errDesc);
                if (eventHandler != null) eventHandler.onComplete(err, errDesc);
            }

            @Override
            public Class<?> getParseClass() {
                return PmtPdtInfo.class;
            }
        };
        mHttpApi.post("products/fetchpmt", params, callback);
    }

    public void shopLog(String cont) {
        wlog(cont, 68);
    }

    public void adLog(String cont) {
        wlog(cont, 89);
    }

    /**
     * Results are only logged and never reported back. The package and version are appended, so
     * "hi" with package "p" and version "3" is sent as "hi[p, 3]"; a null cont or a missing client
     * sends nothing.
     */
    public void wlog(String cont, int level) {
        if (mHttpApi == null || cont == null) return;

        cont += "[" + mPkg + ", " + mVer + "]";

        Map<String, String> post = new HashMap<>();
        post.put("gid", mGid);
        post.put("pkg", mPkg);
        post.put("cont", cont);
        post.put("level", "" + level);

        SHttpApi.Callback callback = new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp res) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String errDesc) {
                log("onError err " + err + " " + errDesc);
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        };
        mHttpApi.post("logs/sslq", post, callback);
    }

    private static void log(String log) {
        if (DEBUG) android.util.Log.d(TAG, log);
    }
}
