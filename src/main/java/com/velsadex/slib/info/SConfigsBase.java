/*
 * Stores an app's settings and bookkeeping values in one private SharedPreferences file and
 * exposes them as static getter and setter pairs. load must run first, because it opens the file
 * into the shared static sSp and every accessor uses that field. Each key is the name of a
 * BASE_CFG constant, and each getter supplies its own default for a key that was never written.
 * Setters open an editor, put one value and call apply. A few methods add logic on top: tone
 * lookup with index clamping, mapping notify modes to string resources, clearing the password, and
 * generating a random backup code that is also stored.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.R;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Every member is static, so subclasses and callers all share one preferences file through sSp;
 * the class holds no per-instance state.
 */
public abstract class SConfigsBase {
    private static final String TAG = "SConfigsBase";
    /**
     * While DEBUG is false, log() discards every message, including the per-iteration lines
     * written by newBackupCode.
     */
    private static final boolean DEBUG = false;

    /**
     * Values written by setSynchronization; getSynchronization returns SYNCHRONIZATION_OFF when
     * nothing is stored. The setter does not check the range, so any int can be stored.
     */
    public static final int SYNCHRONIZATION_OFF = 0;
    public static final int SYNCHRONIZATION_ON_WIFI_ONLY = 1;
    public static final int SYNCHRONIZATION_ON_WIFI_DATA = 2;

    /**
     * Sizes written by setFontSize without a range check; getFontSize falls back to
     * FONT_SIZE_NORMAL.
     */
    public static final int FONT_SIZE_SMALL  = 0;
    public static final int FONT_SIZE_NORMAL = 1;
    public static final int FONT_SIZE_LARGE  = 2;
    public static final int FONT_SIZE_MAX    = 3;

    /**
     * Notify modes read by getNotifyWays, whose default is NOTIFY_VIB_SOUND, and mapped to string
     * resources by getNotifyWayName.
     */
    public static final int NOTIFY_SILENCE = 0;
    public static final int NOTIFY_VIB = 1;
    public static final int NOTIFY_SOUND = 2;
    public static final int NOTIFY_VIB_SOUND = 3;

    public static final int PASSWORD_LEN_MIN = 1;
    public static final int PASSWORD_LEN_MAX = 6;

    /**
     * TONE_ID and TONE_NAME are parallel arrays indexed by the same tone index: entry i of one
     * pairs with entry i of the other, so both must keep the same length and order. The stored
     * tone setting is this index, not the TONE_ID value, and setTone checks it against
     * TONE_ID.length.
     */
    private static final int[] TONE_ID = {2, 0, 1, 3, -1};
    private static final int[] TONE_NAME = {R.string.slib_tone_klik, R.string.slib_tone_guru, R.string.slib_tone_ding, R.string.slib_tone_fresh, R.string.slib_system};

    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_AUTO = 3;
    public static final int FLASH_RED_EYE = 4;

    /**
     * Stays null until load runs; every accessor dereferences it without a check, so calling any
     * getter or setter before load throws NullPointerException. It is protected so subclasses can
     * reach the same file.
     */
    protected static SharedPreferences sSp = null;

    /**
     * Only the first call opens the file; later calls keep the first instance, even when given
     * another Context. The file is named after the application's package name and opened in
     * MODE_PRIVATE.
     */
    public static void load(Context context) {
        if (sSp == null) {
            sSp = context.getSharedPreferences(context.getApplicationInfo().packageName, Context.MODE_PRIVATE);
        }
    }

    /**
     * The default Enum.toString returns the constant's name, and that exact name is the stored
     * key. Renaming a constant therefore changes its key, and its getter then returns the default
     * instead of the saved value. Adding or reordering constants is harmless because ordinals are
     * never used. Names such as TOADY_MY_BG_URI must stay as written to keep reading existing
     * data.
     */
    private enum BASE_CFG {
        INITIATE_TIME,
        DEVICE_ID,
        LAST_SHOW_AD_TIME,
        ALREADY_SCORED,
        SCORE_CHECK_COUNT,
        GUIDE_STEP_ID,
        NOTIFICATION_ON,
        NOTIFY_WAYS,

        TONE,
        SHOW_NOTIFICATION_PERMISSION_QUES,

        PASSWORD_PROTECTION,
        PASSWORD,

        SYNCHRONIZATION,
        FOREGROUND_NOTIFY_ENABLE,

        FONT_SIZE,
        USER_ACC_ID,
        USER_ACC_TOKEN,
        USER_ACC_SI_TYPE,
        USER_ACC_SI_ID,
        USER_ACC_SI_TOKEN,
        USER_ACC_SI_NAME,
        USER_ACC_SI_GENDER,
        USER_ACC_SI_AVATAR,
        USER_ACC_UNAME,
        USER_ACC_EMAIL,
        USER_ACC_PHONE,
        USER_ACC_GENDER,
        USER_ACC_BIRTHDAY,
        USER_ACC_SIGNATURE,
        USER_ACC_AVATAR,
        USER_ACC_SCODE,
        USER_ACC_ASSETS_JSON,

        SERVER_FLAGS,
        LAST_QUERY_STAT_TIME,
        PARAMS_LAST_SYNC_TIMESTAMP,
        PARAMS_LAST_SYNC_VERSION,
        DISCOVERY_LAST_TIMESTAMP,
        NOTIFICATION_WINDOW_ON,
        LAST_ASK_AD_PERMISSION_DEPOCH,
        LAST_ASK_SET_PERMISSION_DEPOCH,
        WELCOME_POLICY_DLG_SHOWN,
        PRIVACY_POLICY_TIMESTAMP,
        SERVER_PRIVACY_TIMESTAMP,
        TOADY_MY_BG_URI,
        TODAY_MY_BG_CLIP,
        IN_TODAY_MODE,
        FAQ_CHECK_TIMESTAMP,
        AUTH_WORK_CHECK_TIMESTAMP,

        COPY_PICS,
        LAST_BACKUP_CODE,
        LAST_SHOW_QRCODE_DEPOCH,

        LAST_SHOW_SPLASH_TIME,
        LAST_CHECKED_PROMOTION_ID,
        LAST_SHOW_PMT_DLG_DEPOCH,
        AD_DLG_DO_NOT_ASK,
        AD_DLG_SHOWN,

        STORAGE_PERMISSION_ASKED,
        LOCATION_PERMISSION_ASKED,

        STAT_CKIN_TIMESTAMP,
        ACCOUNT_CKIN_TIMESTAMP,
        ACCOUNT_LOGIN_TIMESTAMP,

        PMT_ID,
        PMT_PKG,
        PMT_NAME,
        PMT_LOGO,
        PMT_BRIEF,
        PMT_SCORE,
        PMT_PROMOTION,

        OPEN_AD_SHOW_TIMESTAMP,
        OPEN_AD_INTERVAL,
        POP_AD_SHOW_TIMESTAMP,
        POP_AD_INTERVAL,
        ACT_AD_SHOW_TIMESTAMP,
        ACT_AD_INTERVAL,
        MEM_DLG_SHOW_TIMESTAMP,

        PAYING_ITEM_ID,
        MEMBER_PRICES_JSON,

        PASSWORD_VIBRATION_ON,
        NOTIFY_LIST_JSON,
        WIDGET_ITEM_PAIR_LIST_JSON,

        LAST_USED_DEPOCH,
        USED_DAYS,

        LAST_OPEN_AD_FETCH_TIMESTAMP,
        LIGHTING_ON,
    }

    /**
     * Setters follow one pattern: edit, put one value, apply. apply updates the in-memory map at
     * once, so a getter called right after sees the new value, while the disk write happens in the
     * background.
     */
    public static void setInitiateTime(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.INITIATE_TIME.toString(), timestamp);
        editor.apply();
    }
    /**
     * Returns 0 when the key is absent, so a caller cannot tell a stored 0 apart from a value that
     * was never set; the other int getters here behave the same way.
     */
    public static int getInitiateTime() {
        return sSp.getInt(BASE_CFG.INITIATE_TIME.toString(), 0);
    }

    public static void setDeviceId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.DEVICE_ID.toString(), id);
        editor.apply();
    }
    public static int getDeviceId() {
        return sSp.getInt(BASE_CFG.DEVICE_ID.toString(), 0);
    }

    public static void setLastShowAdTime(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_AD_TIME.toString(), timestamp);
        editor.apply();
    }
    public static int getLastShowAdTime() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_AD_TIME.toString(), 0);
    }

    public static void setAlreadyScored(boolean scored) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.ALREADY_SCORED.toString(), scored);
        editor.apply();
    }
    /**
     * Defaults to false until setAlreadyScored(true) is stored.
     */
    public static boolean isAlreadyScored() {
        return sSp.getBoolean(BASE_CFG.ALREADY_SCORED.toString(), false);
    }

    public static void setScoreCheckCount(int counter) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.SCORE_CHECK_COUNT.toString(), counter);
        editor.apply();
    }
    /**
     * Stores the counter as given; nothing here increments it, so the caller reads, changes and
     * writes it back.
     */
    public static int getScoreCheckCount() {
        return sSp.getInt(BASE_CFG.SCORE_CHECK_COUNT.toString(), 0);
    }

    public static void setGuideStepId(int stepId) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.GUIDE_STEP_ID.toString(), stepId);
        editor.apply();
    }
    public static int getGuideStepId() {
        return sSp.getInt(BASE_CFG.GUIDE_STEP_ID.toString(), 0);
    }

    public static void setNotificationOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.NOTIFICATION_ON.toString(), on);
        editor.apply();
    }
    /**
     * Defaults to true, so notifications count as on until they are explicitly turned off.
     */
    public static boolean isNotificationOn() {
        return sSp.getBoolean(BASE_CFG.NOTIFICATION_ON.toString(), true);
    }

    /**
     * Returns a string resource id, not a string. NOTIFY_VIB_SOUND and every unknown id share the
     * last branch: getNotifyWayName(9) returns R.string.slib_notification_vib_and_sound, which
     * matches the default of getNotifyWays.
     */
    public static int getNotifyWayName(int id) {
        switch (id) {
            case NOTIFY_SILENCE:
                return R.string.slib_notification_silence;
            case NOTIFY_VIB:
                return R.string.slib_notification_vib;
            case NOTIFY_SOUND:
                return R.string.slib_notification_sound;
            case NOTIFY_VIB_SOUND:
            default:
                return R.string.slib_notification_vib_and_sound;
        }
    }
    public static int getNotifyWays() {
        return sSp.getInt(BASE_CFG.NOTIFY_WAYS.toString(), NOTIFY_VIB_SOUND);
    }
    /**
     * Does not validate ways; if an out-of-range value is stored, getNotifyWayName still maps it
     * to a name through its default branch.
     */
    public static void setNotifyWays(int ways) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.NOTIFY_WAYS.toString(), ways);
        editor.apply();
    }

    /**
     * Returns the stored tone index, 0 when unset, not the TONE_ID value; pass the result to
     * getToneId or getToneName to resolve it.
     */
    public static int getTone() {
        return sSp.getInt(BASE_CFG.TONE.toString(), 0);
    }
    /**
     * Rejects any index outside 0 to TONE_ID.length - 1, which is 0 to 4, before the editor is
     * opened, so an invalid value is never written. For example, setTone(5) throws
     * IllegalArgumentException while setTone(4) stores 4.
     */
    public static void setTone(int id) {
        if ((id < 0) || (id >= TONE_ID.length)) {
            throw new IllegalArgumentException("Illegal tone value! (" + id + ")");
        }
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.TONE.toString(), id);
        editor.apply();
    }

    /**
     * Clamps instead of throwing: an out-of-range index falls back to 0. For example, getToneId(7)
     * and getToneId(-1) both read TONE_ID[0] and return 2, and getToneId(1) returns 0.
     */
    public static int getToneId(int id) {
        int sId = (id < 0) || (id >= TONE_ID.length) ? 0 : id;
        return TONE_ID[sId];
    }
    /**
     * Uses the same clamp as getToneId, so the name always pairs with the id: getToneName(7)
     * returns R.string.slib_tone_klik, the partner of the 2 that getToneId(7) returns.
     */
    public static int getToneName(int id) {
        int sId = (id < 0) || (id >= TONE_ID.length) ? 0 : id;
        return TONE_NAME[sId];
    }
    /**
     * Returns the TONE_ID array instance itself; its positions are the indices that setTone
     * accepts.
     */
    public static int[] getToneIdArray() {
        return TONE_ID;
    }

    public static void setShowNotificationPermissionQuestion(boolean show) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.SHOW_NOTIFICATION_PERMISSION_QUES.toString(), show);
        editor.apply();
    }
    /**
     * Defaults to true, so the question shows until setShowNotificationPermissionQuestion(false)
     * is stored.
     */
    public static boolean needShowNotificationPermissionQuestion() {
        return sSp.getBoolean(BASE_CFG.SHOW_NOTIFICATION_PERMISSION_QUES.toString(), true);
    }

    /**
     * Writes the flag first and clears the password only when protection is turned off and
     * removePwd is true. Turning protection off with removePwd false keeps the password, so it can
     * be turned on again with the same password. The flag and the password go out in two separate
     * apply calls rather than one edit.
     */
    public static void setPasswordProtection(boolean enabled, boolean removePwd) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.PASSWORD_PROTECTION.toString(), enabled);
        editor.apply();
        if (!enabled && removePwd) {
            setPassword("");
        }
    }
    /**
     * Defaults to false, so protection is off until it is enabled.
     */
    public static boolean needPasswordProtection() {
        return sSp.getBoolean(BASE_CFG.PASSWORD_PROTECTION.toString(), false);
    }

    /**
     * Stores the string exactly as given; this setter checks neither PASSWORD_LEN_MIN nor
     * PASSWORD_LEN_MAX.
     */
    public static void setPassword(String password) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PASSWORD.toString(), password);
        editor.apply();
    }
    /**
     * Returns an empty string when no password has been stored, the same value
     * setPasswordProtection writes when it clears the password.
     */
    public static String getPassword() {
        return sSp.getString(BASE_CFG.PASSWORD.toString(), "");
    }

    public static int getSynchronization() {
        return sSp.getInt(BASE_CFG.SYNCHRONIZATION.toString(), SYNCHRONIZATION_OFF);
    }
    public static void setSynchronization(int synchronization) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.SYNCHRONIZATION.toString(), synchronization);
        editor.apply();
    }

    /**
     * Read back by isLightingOn, which returns false when the key is absent.
     */
    public static void setLightingOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.LIGHTING_ON.toString(), on);
        editor.apply();
    }

    /**
     * Read back by isForegroundNotifyEnabled further down, which returns false when the key is
     * absent.
     */
    public static void setForegroundNotifyEnabled(boolean enabled) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.FOREGROUND_NOTIFY_ENABLE.toString(), enabled);
        editor.apply();
    }

    /**
     * Returns FONT_SIZE_NORMAL (1) until a size is stored.
     */
    public static int getFontSize() {
        return sSp.getInt(BASE_CFG.FONT_SIZE.toString(), FONT_SIZE_NORMAL);
    }
    public static void setFontSize(int size) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.FONT_SIZE.toString(), size);
        editor.apply();
    }

    public static boolean isForegroundNotifyEnabled() {
        return sSp.getBoolean(BASE_CFG.FOREGROUND_NOTIFY_ENABLE.toString(), false);
    }

    public static boolean isLightingOn() {
        return sSp.getBoolean(BASE_CFG.LIGHTING_ON.toString(), false);
    }

    /**
     * The account accessors from here on are package-private, so only classes in
     * com.velsadex.slib.info can read or change them.
     */
    static long getUserAccId() {
        // The id is stored as a long, so the key must only ever be written with putLong;
        // SharedPreferences throws ClassCastException when getLong meets a value that was stored
        // as an int. Returns 0 when unset.
        return sSp.getLong(BASE_CFG.USER_ACC_ID.toString(), 0);
    }
    static void setUserAccId(long id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putLong(BASE_CFG.USER_ACC_ID.toString(), id);
        editor.apply();
    }

    /**
     * Returns an empty string when no token is stored; the string-valued account fields below
     * share this default.
     */
    static String getUserAccToken() {
        return sSp.getString(BASE_CFG.USER_ACC_TOKEN.toString(), "");
    }
    static void setUserAccToken(String token) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_TOKEN.toString(), token);
        editor.apply();
    }

    static String getUserAccSiType() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_TYPE.toString(), "");
    }
    static void setUserAccSiType(String type) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_TYPE.toString(), type);
        editor.apply();
    }

    static String getUserAccSiId() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_ID.toString(), "");
    }
    static void setUserAccSiId(String id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_ID.toString(), id);
        editor.apply();
    }

    static String getUserAccSiToken() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_TOKEN.toString(), "");
    }
    static void setUserAccSiToken(String token) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_TOKEN.toString(), token);
        editor.apply();
    }

    static String getUserAccSiName() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_NAME.toString(), "");
    }
    static void setUserAccSiName(String name) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_NAME.toString(), name);
        editor.apply();
    }

    /**
     * Stored as an int and defaulting to 0; its values are not interpreted in this class.
     */
    static int getUserAccSiGender() {
        return sSp.getInt(BASE_CFG.USER_ACC_SI_GENDER.toString(), 0);
    }
    static void setUserAccSiGender(int gender) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USER_ACC_SI_GENDER.toString(), gender);
        editor.apply();
    }

    static String getUserAccSiAvatar() {
        return sSp.getString(BASE_CFG.USER_ACC_SI_AVATAR.toString(), "");
    }
    static void setUserAccSiAvatar(String avatar) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SI_AVATAR.toString(), avatar);
        editor.apply();
    }

    static String getUserAccUname() {
        return sSp.getString(BASE_CFG.USER_ACC_UNAME.toString(), "");
    }
    static void setUserAccUname(String uname) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_UNAME.toString(), uname);
        editor.apply();
    }

    static String getUserAccEmail() {
        return sSp.getString(BASE_CFG.USER_ACC_EMAIL.toString(), "");
    }
    static void setUserAccEmail(String email) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_EMAIL.toString(), email);
        editor.apply();
    }

    static String getUserAccPhone() {
        return sSp.getString(BASE_CFG.USER_ACC_PHONE.toString(), "");
    }
    static void setUserAccPhone(String phone) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_PHONE.toString(), phone);
        editor.apply();
    }

    static int getUserAccGender() {
        return sSp.getInt(BASE_CFG.USER_ACC_GENDER.toString(), 0);
    }
    static void setUserAccGender(int gender) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USER_ACC_GENDER.toString(), gender);
        editor.apply();
    }

    /**
     * Kept as a plain int with default 0; nothing here converts or checks it.
     */
    static int getUserAccBirthday() {
        return sSp.getInt(BASE_CFG.USER_ACC_BIRTHDAY.toString(), 0);
    }
    static void setUserAccBirthday(int birthday) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USER_ACC_BIRTHDAY.toString(), birthday);
        editor.apply();
    }

    static String getUserAccSignature () {
        return sSp.getString(BASE_CFG.USER_ACC_SIGNATURE.toString(), "");
    }
    static void setUserAccSignature(String signature) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SIGNATURE.toString(), signature);
        editor.apply();
    }

    static String getUserAccAvatar() {
        return sSp.getString(BASE_CFG.USER_ACC_AVATAR.toString(), "");
    }
    static void setUserAccAvatar(String avatar) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_AVATAR.toString(), avatar);
        editor.apply();
    }

    static String getUserAccScode() {
        return sSp.getString(BASE_CFG.USER_ACC_SCODE.toString(), "");
    }
    static void setUserAccScode(String scode) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_SCODE.toString(), scode);
        editor.apply();
    }

    static String getUserAccAssetsJson() {
        // Defaults to "[]", so a JSON parser receives an empty array instead of an empty string
        // when nothing is stored. getNotifyListJson and getWidgetItemPairListJson use the same
        // default, while getMemberPricesJson returns "".
        return sSp.getString(BASE_CFG.USER_ACC_ASSETS_JSON.toString(), "[]");
    }
    static void setUserAccAssetsJson(String assetsJson) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.USER_ACC_ASSETS_JSON.toString(), assetsJson);
        editor.apply();
    }

    /**
     * Stored and returned as one opaque string, empty when unset; nothing here parses it.
     */
    public static String getServerFlags() {
        return sSp.getString(BASE_CFG.SERVER_FLAGS.toString(), "");
    }
    public static void setServerFlags(String serverFlags) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.SERVER_FLAGS.toString(), serverFlags);
        editor.apply();
    }

    public static int getLastQueryStatTime() {
        return sSp.getInt(BASE_CFG.LAST_QUERY_STAT_TIME.toString(), 0);
    }
    public static void setLastQueryStatTime(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_QUERY_STAT_TIME.toString(), timestamp);
        editor.apply();
    }

    public static int getParamsLastSyncTimestamp() {
        return sSp.getInt(BASE_CFG.PARAMS_LAST_SYNC_TIMESTAMP.toString(), 0);
    }
    public static void setParamsLastSyncTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PARAMS_LAST_SYNC_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }

    /**
     * Returns an empty string when no version has been recorded yet.
     */
    public static String getParamsLastSyncVersion () {
        return sSp.getString(BASE_CFG.PARAMS_LAST_SYNC_VERSION.toString(), "");
    }

    public static void setParamsLastSyncVersion(String serverVersion) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PARAMS_LAST_SYNC_VERSION.toString(), serverVersion);
        editor.apply();
    }

    public static int getDiscoveryLastTimestamp() {
        return sSp.getInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP.toString(), 0);
    }
    public static void setDiscoveryLastTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.DISCOVERY_LAST_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }

    /**
     * Public and mutable, and read again on every isNotificationWindowOn call. Changing it alters
     * the result only while the key is absent; once setNotificationWindowOn has written a value,
     * the stored value is returned instead.
     */
    public static boolean sDefNotificationWindowOn = true;
    public static boolean isNotificationWindowOn() {
        return sSp.getBoolean(BASE_CFG.NOTIFICATION_WINDOW_ON.toString(), sDefNotificationWindowOn);
    }
    public static void setNotificationWindowOn(boolean on) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.NOTIFICATION_WINDOW_ON.toString(), on);
        editor.apply();
    }

    /**
     * Depoch values are plain ints, 0 when unset; this class stores and returns them without
     * converting them.
     */
    public static int getLastAskAdPermissionsDepoch() {
        return sSp.getInt(BASE_CFG.LAST_ASK_AD_PERMISSION_DEPOCH.toString(), 0);
    }
    public static void setLastAskAdPermissionsDepoch(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_ASK_AD_PERMISSION_DEPOCH.toString(), timestamp);
        editor.apply();
    }
    public static int getLastAskSetPermissionsDepoch() {
        return sSp.getInt(BASE_CFG.LAST_ASK_SET_PERMISSION_DEPOCH.toString(), 0);
    }
    public static void setLastAskSetPermissionsDepoch(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_ASK_SET_PERMISSION_DEPOCH.toString(), timestamp);
        editor.apply();
    }

    /**
     * Defaults to false, so the dialog counts as not shown until setWelcomePolicyDlgShown(true) is
     * stored.
     */
    public static boolean isWelcomePolicyDlgShown() {
        return sSp.getBoolean(BASE_CFG.WELCOME_POLICY_DLG_SHOWN.toString(), false);
    }
    public static void setWelcomePolicyDlgShown(boolean shown) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.WELCOME_POLICY_DLG_SHOWN.toString(), shown);
        editor.apply();
    }

    public static int getPrivacyPolicyTimestamp() {
        return sSp.getInt(BASE_CFG.PRIVACY_POLICY_TIMESTAMP.toString(), 0);
    }
    public static void setPrivacyPolicyTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PRIVACY_POLICY_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }

    public static int getServerPrivacyTimestamp() {
        return sSp.getInt(BASE_CFG.SERVER_PRIVACY_TIMESTAMP.toString(), 0);
    }
    public static void setServerPrivacyTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.SERVER_PRIVACY_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }

    public static String getTodayMyBgUri() {
        // The key comes from TOADY_MY_BG_URI, spelled differently from the method name; keep the
        // constant's spelling or the stored URI can no longer be found.
        return sSp.getString(BASE_CFG.TOADY_MY_BG_URI.toString(), "");
    }
    public static void setTodayMyBgUri(String bgUri) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.TOADY_MY_BG_URI.toString(), bgUri);
        editor.apply();
    }

    public static String getTodayMyBgClip() {
        return sSp.getString(BASE_CFG.TODAY_MY_BG_CLIP.toString(), "");
    }
    public static void setTodayMyBgClip(String clip) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.TODAY_MY_BG_CLIP.toString(), clip);
        editor.apply();
    }

    /**
     * Defaults to true, so the app counts as in today mode until setInTodayMode(false) is stored.
     */
    public static boolean isInTodayMode() {
        return sSp.getBoolean(BASE_CFG.IN_TODAY_MODE.toString(), true);
    }

    public static void setInTodayMode(boolean inTodayMode) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.IN_TODAY_MODE.toString(), inTodayMode);
        editor.apply();
    }

    public static int getFaqCheckTimestamp() {
        return sSp.getInt(BASE_CFG.FAQ_CHECK_TIMESTAMP.toString(), 0);
    }
    public static void setFaqCheckTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.FAQ_CHECK_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }

    public static int getAuthWorkCheckTimestamp() {
        return sSp.getInt(BASE_CFG.AUTH_WORK_CHECK_TIMESTAMP.toString(), 0);
    }
    public static void setAuthWorkCheckTimestamp(int authWorkCheckTimestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.AUTH_WORK_CHECK_TIMESTAMP.toString(), authWorkCheckTimestamp);
        editor.apply();
    }

    /**
     * Defaults to true until setCopyPics(false) is stored.
     */
    public static boolean needCopyPics() {
        return sSp.getBoolean(BASE_CFG.COPY_PICS.toString(), true);
    }
    public static void setCopyPics(boolean copy) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.COPY_PICS.toString(), copy);
        editor.apply();
    }

    public static String getLastBackupCode() {
        // Returns the code most recently stored by setLastBackupCode or newBackupCode, or an empty
        // string if there is none.
        return sSp.getString(BASE_CFG.LAST_BACKUP_CODE.toString(), "");
    }
    public static void setLastBackupCode(String code) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.LAST_BACKUP_CODE.toString(), code);
        editor.apply();
    }
    /**
     * Builds four chunks of nextInt(8999) + 1000, each between 1000 and 9998 and therefore always
     * four digits, and joins them into a 16-digit string; chunks 1234, 5678, 1000 and 9998 give
     * "1234567810009998". It stores the code before returning it, so getLastBackupCode then
     * returns the same code, and each call replaces the previous one.
     */
    public static String newBackupCode() {
        Random random = new SecureRandom();
        StringBuilder codeSb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Produces no output while DEBUG is false.
            log("i " + i);
            // append(int) writes decimal digits with no padding; since every value has exactly
            // four digits, the chunks always start at offsets 0, 4, 8 and 12.
            codeSb.append(random.nextInt(8999) + 1000);
        }
        String code = codeSb.toString();
        setLastBackupCode(code);
        return code;
    }

    /**
     * Defaults to 0 when the QR code depoch has never been set.
     */
    public static int getShowQrCodeDepoch() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_QRCODE_DEPOCH.toString(), 0);
    }
    public static void setShowQrCodeDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_QRCODE_DEPOCH.toString(), depoch);
        editor.apply();
    }

    public static void setLastShowSplashTime(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_SPLASH_TIME.toString(), timestamp);
        editor.apply();
    }
    public static int getLastShowSplashTime() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_SPLASH_TIME.toString(), 0);
    }

    public static int getLastCheckedPromotionId() {
        return sSp.getInt(BASE_CFG.LAST_CHECKED_PROMOTION_ID.toString(), 0);
    }
    public static void setLastCheckedPromotionId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_CHECKED_PROMOTION_ID.toString(), id);
        editor.apply();
    }
    public static int getLastShowPmtDlgDepoch() {
        return sSp.getInt(BASE_CFG.LAST_SHOW_PMT_DLG_DEPOCH.toString(), 0);
    }
    public static void setLastShowPmtDlgDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_SHOW_PMT_DLG_DEPOCH.toString(), depoch);
        editor.apply();
    }

    /**
     * Defaults to false, so the ad dialog may be offered until setAdDlgDoNotAsk(true) is stored.
     */
    public static boolean adDlgDoNotAsk() {
        return sSp.getBoolean(BASE_CFG.AD_DLG_DO_NOT_ASK.toString(), false);
    }
    public static void setAdDlgDoNotAsk(boolean noAsk) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.AD_DLG_DO_NOT_ASK.toString(), noAsk);
        editor.apply();
    }

    /**
     * Defaults to false until setAdDlgShown(true) is stored.
     */
    public static boolean adDlgShown() {
        return sSp.getBoolean(BASE_CFG.AD_DLG_SHOWN.toString(), false);
    }
    public static void setAdDlgShown(boolean shown) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.AD_DLG_SHOWN.toString(), shown);
        editor.apply();
    }

    public static boolean isStoragePermissionAsked() {
        return sSp.getBoolean(BASE_CFG.STORAGE_PERMISSION_ASKED.toString(), false);
    }
    /**
     * Always writes true; no method here writes false, so once set the flag stays true until the
     * preferences are cleared.
     */
    public static void setStoragePermissionAsked() {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.STORAGE_PERMISSION_ASKED.toString(), true);
        editor.apply();
    }

    public static boolean isLocationPermissionAsked() {
        return sSp.getBoolean(BASE_CFG.LOCATION_PERMISSION_ASKED.toString(), false);
    }
    /**
     * Like setStoragePermissionAsked, this only ever writes true.
     */
    public static void setLocationPermissionAsked() {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.LOCATION_PERMISSION_ASKED.toString(), true);
        editor.apply();
    }

    /**
     * The check-in and login timestamps below are plain ints with default 0; this class does not
     * compare them with the current time.
     */
    public static void setStatCkinTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.STAT_CKIN_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getStatCkinTimestamp() {
        return sSp.getInt(BASE_CFG.STAT_CKIN_TIMESTAMP.toString(), 0);
    }

    public static void setAccountCkinTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.ACCOUNT_CKIN_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getAccountCkinTimestamp() {
        return sSp.getInt(BASE_CFG.ACCOUNT_CKIN_TIMESTAMP.toString(), 0);
    }

    public static void setAccountLoginTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.ACCOUNT_LOGIN_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getAccountLoginTimestamp() {
        return sSp.getInt(BASE_CFG.ACCOUNT_LOGIN_TIMESTAMP.toString(), 0);
    }

    /**
     * The PMT fields are written one at a time, each with its own apply, so a reader that runs
     * between two of these calls sees some new and some old values.
     */
    public static void setPmtId(int pmtId) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PMT_ID.toString(), pmtId);
        editor.apply();
    }
    public static int getPmtId() {
        return sSp.getInt(BASE_CFG.PMT_ID.toString(), 0);
    }

    public static void setPmtPkg(String pmtPkg) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PMT_PKG.toString(), pmtPkg);
        editor.apply();
    }
    public static String getPmtPkg() {
        return sSp.getString(BASE_CFG.PMT_PKG.toString(), "");
    }

    public static void setPmtName(String pmtName) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PMT_NAME.toString(), pmtName);
        editor.apply();
    }
    public static String getPmtName() {
        return sSp.getString(BASE_CFG.PMT_NAME.toString(), "");
    }

    public static void setPmtLogo(String pmtLogo) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PMT_LOGO.toString(), pmtLogo);
        editor.apply();
    }
    public static String getPmtLogo() {
        return sSp.getString(BASE_CFG.PMT_LOGO.toString(), "");
    }

    public static void setPmtBrief(String pmtBrief) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PMT_BRIEF.toString(), pmtBrief);
        editor.apply();
    }
    public static String getPmtBrief() {
        return sSp.getString(BASE_CFG.PMT_BRIEF.toString(), "");
    }

    public static void setPmtScore(int pmtScore) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PMT_SCORE.toString(), pmtScore);
        editor.apply();
    }
    /**
     * Returns 0 when no score is stored.
     */
    public static int getPmtScore() {
        return sSp.getInt(BASE_CFG.PMT_SCORE.toString(), 0);
    }

    public static void setPmtPromotion(String pmtPromotion) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.PMT_PROMOTION.toString(), pmtPromotion);
        editor.apply();
    }
    public static String getPmtPromotion() {
        return sSp.getString(BASE_CFG.PMT_PROMOTION.toString(), "");
    }

    /**
     * The open, pop and act ad entries each come as a show-timestamp and interval pair, stored
     * independently and defaulting to 0; any comparison between them is done by callers.
     */
    public static void setOpenAdShowTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.OPEN_AD_SHOW_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getOpenAdShowTimestamp() {
        return sSp.getInt(BASE_CFG.OPEN_AD_SHOW_TIMESTAMP.toString(), 0);
    }

    public static void setOpenAdInterval(int interval) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.OPEN_AD_INTERVAL.toString(), interval);
        editor.apply();
    }
    public static int getOpenAdInterval() {
        return sSp.getInt(BASE_CFG.OPEN_AD_INTERVAL.toString(), 0);
    }

    public static void setPopAdShowTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.POP_AD_SHOW_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getPopAdShowTimestamp() {
        return sSp.getInt(BASE_CFG.POP_AD_SHOW_TIMESTAMP.toString(), 0);
    }

    public static void setPopAdInterval(int interval) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.POP_AD_INTERVAL.toString(), interval);
        editor.apply();
    }
    public static int getPopAdInterval() {
        return sSp.getInt(BASE_CFG.POP_AD_INTERVAL.toString(), 0);
    }

    public static void setActAdShowTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.ACT_AD_SHOW_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getActAdShowTimestamp() {
        return sSp.getInt(BASE_CFG.ACT_AD_SHOW_TIMESTAMP.toString(), 0);
    }

    public static void setActAdInterval(int interval) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.ACT_AD_INTERVAL.toString(), interval);
        editor.apply();
    }
    public static int getActAdInterval() {
        return sSp.getInt(BASE_CFG.ACT_AD_INTERVAL.toString(), 0);
    }

    public static void setMemDlgShowTimestamp(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.MEM_DLG_SHOW_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }
    public static int getMemDlgShowTimestamp() {
        return sSp.getInt(BASE_CFG.MEM_DLG_SHOW_TIMESTAMP.toString(), 0);
    }

    /**
     * Returns 0 from getPayingItemId when no item id is stored.
     */
    public static void setPayingItemId(int id) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.PAYING_ITEM_ID.toString(), id);
        editor.apply();
    }
    public static int getPayingItemId() {
        return sSp.getInt(BASE_CFG.PAYING_ITEM_ID.toString(), 0);
    }

    public static void setMemberPricesJson (String json) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.MEMBER_PRICES_JSON.toString(), json);
        editor.apply();
    }
    public static String getMemberPricesJson() {
        // Defaults to an empty string, unlike the list JSON getters, which default to "[]".
        return sSp.getString(BASE_CFG.MEMBER_PRICES_JSON.toString(), "");
    }

    public static boolean isPasswordVibrationOn() {
        // Defaults to true, so vibration stays on until setPasswordVibrationOn(false) is stored.
        return sSp.getBoolean(BASE_CFG.PASSWORD_VIBRATION_ON.toString(), true);
    }
    public static void setPasswordVibrationOn(boolean vibration) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(BASE_CFG.PASSWORD_VIBRATION_ON.toString(), vibration);
        editor.apply();
    }

    public static void setNotifyListJson (String json) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.NOTIFY_LIST_JSON.toString(), json);
        editor.apply();
    }
    public static String getNotifyListJson() {
        // Defaults to "[]" so callers can parse an empty list on first use.
        return sSp.getString(BASE_CFG.NOTIFY_LIST_JSON.toString(), "[]");
    }

    public static void setWidgetItemPairListJson(String json) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(BASE_CFG.WIDGET_ITEM_PAIR_LIST_JSON.toString(), json);
        editor.apply();
    }
    public static String getWidgetItemPairListJson() {
        // Defaults to "[]" so callers can parse an empty list on first use.
        return sSp.getString(BASE_CFG.WIDGET_ITEM_PAIR_LIST_JSON.toString(), "[]");
    }

    /**
     * LAST_USED_DEPOCH and USED_DAYS are stored independently; this class does not derive or
     * update one from the other.
     */
    public static void setLastUsedDepoch(int depoch) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_USED_DEPOCH.toString(), depoch);
        editor.apply();
    }
    public static int getLastUsedDepoch() {
        return sSp.getInt(BASE_CFG.LAST_USED_DEPOCH.toString(), 0);
    }

    public static void setUsedDays(int days) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.USED_DAYS.toString(), days);
        editor.apply();
    }
    public static int getUsedDays() {
        return sSp.getInt(BASE_CFG.USED_DAYS.toString(), 0);
    }

    /**
     * The method says Time but writes LAST_OPEN_AD_FETCH_TIMESTAMP; keep that constant's name
     * unchanged so stored values are still found.
     */
    public static void setLastOpenAdFetchTime(int timestamp) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(BASE_CFG.LAST_OPEN_AD_FETCH_TIMESTAMP.toString(), timestamp);
        editor.apply();
    }

    public static int getLastOpenAdFetchTime() {
        return sSp.getInt(BASE_CFG.LAST_OPEN_AD_FETCH_TIMESTAMP.toString(), 0);
    }

    /**
     * Sends the message to the Android log under TAG only when DEBUG is true; otherwise it does
     * nothing.
     */
    private static void log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
