/*
 * Holds the signed-in account, mirroring the account fields kept in SConfigsBase plus parsed
 * assets that answer VIP and donor queries. load pulls every stored field and then the assets
 * JSON; save writes the profile fields back but not assets, ext or timestamp, whose JSON goes
 * through setUserAccAssetsJson instead. When type is set, the getters prefer the si* name, avatar
 * and gender over the account's own, and avatar paths are resolved through SAppInfo.getResUrl.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SUserAcc {
    private static final boolean DEBUG = false;
    private static final String TAG = "SUserAcc";

    public long id;
    public String token;
    public String type;
    public String siid;
    public String sitoken;
    public String siname;
    public int sigender;
    public String siavatar;
    public String uname;
    public String email;
    public String phone;
    public int gender;
    public int birthday;
    public String signature;
    public String avatar;
    public String scode;
    /**
     * Parsed from the stored JSON by loadAssets; null after clear, which makes every VIP query
     * below return its default.
     */
    private SUserAssets assets;

    /**
     * ext and timestamp are neither read from nor written to the store; load resets them to null
     * and 0.
     */
    public String ext;
    public int timestamp;

    public SUserAcc() {

    }

    public void load() {
        id = SConfigsBase.getUserAccId();
        token = SConfigsBase.getUserAccToken();
        type = SConfigsBase.getUserAccSiType();
        siid = SConfigsBase.getUserAccSiId();
        sitoken = SConfigsBase.getUserAccSiToken();
        siname = SConfigsBase.getUserAccSiName();
        sigender = SConfigsBase.getUserAccSiGender();
        siavatar = SConfigsBase.getUserAccSiAvatar();
        uname = SConfigsBase.getUserAccUname();
        email = SConfigsBase.getUserAccEmail();
        phone = SConfigsBase.getUserAccPhone();
        gender = SConfigsBase.getUserAccGender();
        birthday = SConfigsBase.getUserAccBirthday();
        signature = SConfigsBase.getUserAccSignature();
        avatar = SConfigsBase.getUserAccAvatar();
        scode = SConfigsBase.getUserAccScode();
        ext = null;
        timestamp = 0;
        loadAssets();
    }

    public void loadAssets() {
        String assetsJson = SConfigsBase.getUserAccAssetsJson();
        assets = new SUserAssets(assetsJson);
    }

    /**
     * Reads the stored id, not any instance's field, so it can differ from an instance changed but
     * not yet saved.
     */
    public static long getId() {
        return SConfigsBase.getUserAccId();
    }

    public void save() {
        SConfigsBase.setUserAccId(id);
        SConfigsBase.setUserAccToken(token);
        SConfigsBase.setUserAccSiType(type);
        SConfigsBase.setUserAccSiId(siid);
        SConfigsBase.setUserAccSiToken(sitoken);
        SConfigsBase.setUserAccSiName(siname);
        SConfigsBase.setUserAccSiGender(sigender);
        SConfigsBase.setUserAccSiAvatar(siavatar);
        SConfigsBase.setUserAccUname(uname);
        SConfigsBase.setUserAccEmail(email);
        SConfigsBase.setUserAccPhone(phone);
        SConfigsBase.setUserAccGender(gender);
        SConfigsBase.setUserAccBirthday(birthday);
        SConfigsBase.setUserAccSignature(signature);
        SConfigsBase.setUserAccAvatar(avatar);
        SConfigsBase.setUserAccScode(scode);
    }

    /**
     * Profile fields are reset only in memory until save runs, but the stored assets JSON is
     * overwritten with an empty array at once.
     */
    public void clear() {
        id = 0;
        token = "";
        type = "";
        siid = "";
        sitoken = "";
        siname = "";
        sigender = 0;
        siavatar = "";
        uname = "";
        email = "";
        phone = "";
        gender = 0;
        birthday = 0;
        signature = "";
        avatar = "";
        scode = "";
        setUserAccAssetsJson("[]");
        assets = null;
    }

    public boolean isEmpty() {
        return (id <= 0 || token == null || token.isEmpty());
    }

    public boolean isSiUname() {
        // siname wins over uname only when both type and siname are non-empty; neither may be null
        // here.
        return !type.isEmpty() && !siname.isEmpty();
    }

    public String getUname() {
        return isSiUname() ? siname : uname;
    }

    /**
     * Shared by every instance: shown when there is no avatar and used as the placeholder while a
     * remote one loads.
     */
    private static int sDefAvatar = R.drawable.img_login_head;
    public static void setDefAvatar(int iconId) {
        sDefAvatar = iconId;
    }
    public static int getDefAvatar() {
        return sDefAvatar;
    }

    public boolean isSiAvatar() {
        return !type.isEmpty() && !siavatar.isEmpty();
    }

    public String getAvatarUrl(Context context) {
        // A relative path such as "a/b.png" gets the base address put in front; an absolute
        // "http..." value gets "" from getResUrl and stays as it is.
        String url = isSiAvatar() ? siavatar : avatar;
        if (url != null && !url.isEmpty()) {
            url = SAppInfo.getResUrl(context, url) + url;
        } else {
            url = "";
        }
        return url;
    }

    public void showAvatarImage(ImageView iv) {
        if (iv == null)
            return;

        String url = isSiAvatar() ? siavatar : avatar;
        // An account that is not signed in shows the default image even when an avatar path is
        // stored.
        if (url == null || url.isEmpty() || isEmpty()) {
            iv.setImageResource(sDefAvatar);
            return;
        }

        try {
            Context context = iv.getContext();
            // getDimension returns pixels; a corner radius of half the avatar size draws an image
            // of that size as a circle, e.g. 96 px gives a radius of 48.
            int marginDp = (int) (context.getResources().getDimension(R.dimen.login_avatar_size)/2);
            List<BitmapTransformation> transformations = new ArrayList<>();
            transformations.add(new CenterCrop());
            transformations.add(new RoundedCorners(marginDp));

            Glide.with(context)
                    .load(SAppInfo.getResUrl(context, url) + url)
                    .transform(new MultiTransformation<>(transformations))
                    .placeholder(sDefAvatar)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(iv);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    public boolean isSiGender() {
        return !type.isEmpty() && (sigender > 0);
    }

    public String getGender(Context context) {
        if (context == null) return "";
        // 1 means male, 2 female, anything else not available; sigender is used when type is set
        // and it is positive.
        int gen = isSiGender() ? sigender : gender;
        if (gen == 1) return context.getString(R.string.slib_male);
        if (gen == 2) return context.getString(R.string.slib_female);
        return context.getString(R.string.slib_na);
    }

    public String getBirthday() {
        if (birthday <= 0)
            return "";

        String rs = "";
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern("yyyy-MM-dd");
        try {
            // birthday holds the value setBirthday stored through SDateTime.getDepoch;
            // getDayBeginEpoch maps it back to epoch seconds, and multiplying by 1000 gives the
            // milliseconds format expects.
            long ts = SDateTime.getDayBeginEpoch(birthday) * 1000L;
            rs = sdf.format(ts);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }

        return rs;
    }
    /**
     * On any exception the previous birthday is kept.
     */
    public void setBirthday(int year, int month, int day) {
        try {
            Calendar cal = Calendar.getInstance();
            // Calendar months start at 0, so January is 0; hour, minute and second keep the
            // current time before the division to whole seconds.
            cal.set(year, month, day);
            long bd = cal.getTimeInMillis() / 1000;
            birthday = SDateTime.getDepoch((int) bd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    //Assets
    public static void setUserAccAssetsJson(String assetsJson) {
        SConfigsBase.setUserAccAssetsJson(assetsJson);
    }

    public boolean isVip() {
        // Each query below returns a default (false, "", 0, or true for vipNotMemberYet) when the
        // account is empty or assets are not loaded, and otherwise defers to SUserAssets.
        if (isEmpty() || (assets == null))
            return false;
        return assets.isVip();
    }
    public boolean isTempVip() {
        if (isEmpty() || (assets == null))
            return false;
        return assets.isTempVip();
    }
    public boolean alreadyTriedTempVip() {
        if (isEmpty() || (assets == null))
            return false;
        return assets.alreadyTriedTempVip();
    }
    public boolean alreadyTriedWeekVip() {
        if (isEmpty() || (assets == null))
            return false;
        return assets.alreadyTriedWeekVip();
    }
    public String getVipType() {
        if (isEmpty() || (assets == null))
            return "";
        return assets.getVipType();
    }
    public boolean vipNotMemberYet() {
        if (isEmpty() || (assets == null))
            return true;
        return assets.vipNotMemberYet();
    }
    public boolean vipExpired() {
        if (isEmpty() || (assets == null))
            return false;
        return assets.vipExpired();
    }
    public int vipDays() {
        if (isEmpty() || (assets == null))
            return 0;
        return assets.vipDays();
    }
    public boolean isDonor() {
        if (isEmpty() || (assets == null))
            return false;
        return assets.isDonor();
    }
    public String vipName(Context context) {
        if (isEmpty() || (assets == null))
            return "";
        return assets.vipName(context);
    }
    public String getVipValidityPeriodStr(Context context) {
        if (isEmpty() || (assets == null))
            return "";
        return assets.getVipValidityPeriodStr(context);
    }

    private static void log(String msg) {
        if (DEBUG)
            android.util.Log.d(TAG, (msg == null) ? "null" : msg);
    }
}
