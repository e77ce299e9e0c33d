/*
 * Reads facts about the running app and device for the rest of the library: label, version,
 * package name, a language tag, manifest meta-data values, group-keyed hosts and contacts, a brand
 * code and a cached storage-permission flag. Lookups turn failures into "", 0 or a default, so
 * callers never see exceptions. getMetaData and getMetaNumber sit under the group, channel, server
 * and payment rules, which re-read the manifest on every call. getResUrl and getApiUrlPrefix
 * prefer the slightfun.SERVER value over the fixed hosts.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SPermissions;

import java.util.Locale;

public class SAppInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "SAppInfo";

    /**
     * Returns the package manager's application label, or "" if the lookup or label conversion
     * fails for any reason.
     */
    public static String getName(Activity activity) {
        String name = "";
        try {
            PackageManager packageManager = activity.getApplicationContext().getPackageManager();
            // The Flags overload is offered by the platform from API 33; older releases take plain
            // int flags.
            ApplicationInfo applicationInfo = SBuild.isTiramisu() ?
                    packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.ApplicationInfoFlags.of(0)) :
                    packageManager.getApplicationInfo(activity.getPackageName(), 0);
            name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * Returns null when the package cannot be found; each public caller maps that null to "" or 0.
     */
    private static PackageInfo getPkgInfo(Activity activity) {
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = SBuild.isTiramisu() ?
                    activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), PackageManager.PackageInfoFlags.of(0)) :
                    activity.getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pkgInfo;
    }

    public static String getVer(Activity activity) {
        PackageInfo pkgInfo = getPkgInfo(activity);
        return pkgInfo == null ? "" : pkgInfo.versionName;
    }

    public static int getBuildNumber(Activity activity) {
        PackageInfo pkgInfo = getPkgInfo(activity);
        if (pkgInfo == null)
            return 0;
        // On Pie and later the long version code is cast to int, keeping only its low 32 bits;
        // earlier releases read the int field directly.
        return SBuild.isPie() ? (int) (pkgInfo.getLongVersionCode()) : pkgInfo.versionCode;
    }

    public static String getPackageName(Activity activity) {
        PackageInfo pkgInfo = getPkgInfo(activity);
        return pkgInfo == null ? "" : pkgInfo.packageName;
    }

    /**
     * @return en-us/zh-cn/zh-tw/...
     */
    public static String getLang() {
        // The locale string is cut to five characters, so "zh_TW_#Hant" becomes "zh_TW"; anything
        // shorter than two characters gives "en-us".
        String lang = Locale.getDefault().toString();
        if (lang.length() > 5)
            lang = lang.substring(0, 5);
        if (lang.length() < 2)
            return "en-us";
        String langPre = lang.substring(0, 2);
        log("lang " + lang);
        // Matches the two-letter language alone, so every region of a listed language gets one
        // fixed tag, for example "pt_BR" gives "pt-pt" and "ja" gives "ja-jp".
        switch (langPre) {
            case "ja":
                return "ja-jp";
            case "pt":
                return "pt-pt";
            case "fr":
                return "fr-fr";
            case "es":
                return "es-es";
            case "ar":
                return "ar";
            case "ru":
                return "ru-ru";
            case "de":
                return "de-de";
            case "ko":
                return "ko-kr";
            case "in":
                return "in-id";
            case "ms":
                return "ms-my";
            case "th":
                return "th-th";
            case "tl":
                return "tl-ph";//filipino
        }
        // Reached only for unlisted languages; here the region counts, so "zh_HK" and "zh_TW" give
        // "zh-tw", "zh_CN" gives "zh-cn", and "fil_PH" arrives truncated to "fil_P".
        switch (lang) {//especially process Chinese
            //Hong Kong is mapped to zh-tw as well
            case "fil_P"://filipino
                return "tl-ph";
            case "zh_CN":
                return "zh-cn";
            case "zh_TW":
            case "zh_HK":
                return "zh-tw";
        }
        lang = Locale.getDefault().toString();
        switch (lang) {
            case "zh_CN_#Hans":
                return "zh-cn";
            case "zh_TW_#Hant":
            case "zh_HK_#Hant":
                return "zh-tw";
        }
        return "en-us";
    }

    /**
     * Returns the named string from application meta-data, or "" for a null context, null or empty
     * name, missing key or non-string value, since Bundle.getString gives null then. An app with
     * no meta-data has a null metaData bundle; the resulting exception is caught and also gives
     * "".
     */
    public static String getMetaData(Context context, String name) {
        if (context == null || name == null || name.isEmpty())
            return "";
        try {
            ApplicationInfo appInfo = SBuild.isTiramisu() ?
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)) :
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = appInfo.metaData.getString(name);
            return value == null ? "" : value;
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
    }

    /**
     * Integer form of getMetaData: Bundle.getInt yields 0 for a missing key or a value of another
     * type, and every error path returns 0 too, so 0 cannot be told apart from unset.
     */
    public static int getMetaNumber(Context context, String name) {
        if (context == null || name == null || name.isEmpty())
            return 0;
        try {
            ApplicationInfo appInfo = SBuild.isTiramisu() ?
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)) :
                    context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getInt(name);
        } catch (Exception e) {
            log(e.getMessage());
            return 0;
        }
    }

    public static String getGroupId(Context context) {
        int groupId = getMetaNumber(context, "slightfun.GROUP_ID");
        // Ids of zero or less, an unset key included, become "1"; a stored 3 gives "3".
        return "" + (groupId > 0 ? groupId : 1);
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "CHANNEL");
    }

    public static boolean isMajorName(Context context) {
        String nameType = getMetaData(context, "slightfun.NAME_MAJOR_OR_ALIAS");
        // True unless the value is exactly "alias", compared case-sensitively; an unset key reads
        // as "" and so counts as major.
        return nameType == null || !nameType.equals("alias");
    }

    public static String getQcode(Context context) {
        return getMetaData(context, "qanalyse.QCODE");
    }

    public static String getPlatform(Context context) {
        String channel = getMetaData(context, "CHANNEL");
        // Maps the CHANNEL meta-data to a one-letter code; any channel outside the three listed,
        // an unset one included, gives "*".
        switch (channel) {
            case "Play":
                return "P";
            case "Huawei":
                return "H";
            case "Global":
                // For "Global" the brand id decides: "xm" gives "M", "vv" gives "V", and every
                // other id, "unknown" included, gives "O".
                String brand = getBrandId();
                if (brand.equals("xm"))
                    return "M"; //miui
                if (brand.equals("vv"))
                    return "V"; //vivo
                return "O";//oppo
        }
        return "*";
    }

    public static String getWebUrl(Context context) {
        String url = "https://www.team-one.example/#/";
        try {
            switch (getMetaNumber(context, "slightfun.GROUP_ID")) {
                case 2:
                    url = "https://www.team-two.example/#/";
                    break;
                case 3:
                    url = "https://www.team-three.example/#/";
                    break;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        return url;
    }

    public static String getResUrl(Context context, String path) {
        // A path already starting with "http" is absolute, so the prefix is "" and prefix + path
        // leaves it unchanged; null or relative paths get a base address.
        if (path != null && path.indexOf("http") == 0) {
            return "";
        }
        String server = getServer(context);
        // A configured server overrides the group hosts and is returned as-is, so it must end with
        // "/" for prefix + path to join correctly.
        if (!server.isEmpty()) return server;
        int group = getMetaNumber(context,"slightfun.GROUP_ID");
        switch (group) {
            case 2:
                return "https://www.team-two.example/";
            case 3:
                return "https://www.team-three.example/";
        }
        return "https://www.team-one.example/";
    }

    /**
     * The server address that the slightfun.SERVER meta-data sets, such as "http://127.0.0.1:8780/";
     * "" when unset, and then the group's fixed host applies.
     */
    private static String getServer(Context context) {
        return getMetaData(context, "slightfun.SERVER");
    }

    public static String getApiUrlPrefix(Context context) {
        String server = getServer(context);
        // With a server set, the prefix is that value plus "api/"; otherwise group 2 or 3 picks
        // its host and any other group, 0 for unset included, the default.
        if (!server.isEmpty()) return server + "api/";
        int group = getMetaNumber(context,"slightfun.GROUP_ID");
        switch (group) {
            case 2:
                return "https://www.team-two.example/api/";
            case 3:
                return "https://www.team-three.example/api/";
        }
        return "https://www.team-one.example/api/";
    }

    public static String getSpecialReq(Context context) {
        return getMetaData(context, "slightfun.SPECIAL_REQ");
    }

    public static boolean paymentDisallowed(Context context) {
        // Never disallowed on the "Play" channel; elsewhere only when slightfun.WXPAY is exactly
        // "no", so an unset key allows payment.
        String channel = getChannel(context);
        if (channel.equals("Play"))
            return false;
        return getMetaData(context, "slightfun.WXPAY").equals("no");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "slightfun.APP_SECRET");
    }

    /**
     * Compares Build.BRAND case-insensitively against five names; a null, empty or unmatched brand
     * gives "unknown".
     */
    public static String getBrandId() {
        String brand = Build.BRAND;
        if (brand == null || brand.isEmpty())
            return "unknown";
        if (brand.equalsIgnoreCase("HUAWEI"))
            return "hw";
        if (brand.equalsIgnoreCase("XIAOMI"))
            return "xm"; //miui
        if (brand.equalsIgnoreCase("VIVO"))
            return "vv"; //vivo
        if (brand.equalsIgnoreCase("OPPO"))
            return "op"; //oppo-oplus
        if (brand.equalsIgnoreCase("ONEPLUS"))
            return "1+";//oneplus-oplus
        return "unknown";
    }

    public static String getEmail(Context context) {
        switch (getMetaNumber(context, "slightfun.GROUP_ID")) {
            case 2:
                return "team-two@mail.example";
            case 3:
                return "team-three@mail.example";
        }
        return "team-one@mail.example";
    }

    /**
     * Process-wide cache that stays false until updateStoragePermission runs; hasStoragePermission
     * reports the last cached result without checking again.
     */
    private static boolean sHasStoragePermission = false;

    public static boolean hasStoragePermission() {
        return sHasStoragePermission;
    }

    public static void updateStoragePermission(SActivityBase activity) {
        if (activity == null)
            return;

        // A null activity leaves the cached value as it was rather than resetting it.
        sHasStoragePermission = SPermissions.hasStoragePermission(activity);
    }

    private static void log(String msg) {
        if (DEBUG)
            android.util.Log.d(TAG, (msg == null) ? "null" : msg);
    }
}
