/*
 * Parses a JSON array of asset records into a list sorted by begin time (then end time) and
 * answers membership questions from it. Member assets of types VIP, WKVIP and DVIP are merged into
 * contiguous periods by getVipValidityPeriod, which isVip, isTempVip, getVipType and
 * getVipValidityPeriodStr evaluate against the current epoch time from SDateTime. Other queries
 * scan the sorted list from the front or the back, or only check whether an asset of some type
 * exists at all, ignoring its dates. The list is filled in the constructor and nothing else in the
 * class changes it.
 */
package com.velsadex.slib.info;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class SUserAssets {
    private final static String TAG = "SUserAssets";
    private final static boolean DEBUG = false;

    private final static String ASSET_TYPE_VIP = "VIP";
    private final static String ASSET_TYPE_WK_VIP = "WKVIP";
    private final static String ASSET_TYPE_DAY_VIP = "DVIP";
    private final static String ASSET_TYPE_DONOR = "DONOR";

    /**
     * Sorted ascending by begin_at after construction; the first/latest lookups and the period
     * merging depend on that order.
     */
    private final List<Asset> mAssets = new ArrayList<>();

    private static void log(final String log) {
    }

    /**
     * When Gson returns null or anything throws, the list stays empty and every query answers as
     * if there were no membership.
     */
    SUserAssets(final String assetJson) {
        log("assetJson: " + assetJson);
        final Gson gson = new Gson();

        try {
            mAssets.clear();
            final Asset[] as = gson.fromJson(assetJson, Asset[].class);
            if (as == null) {
                return;
            }
            mAssets.addAll(Arrays.asList(as));
            log("mxtester mAssets " + mAssets.size());
            if (mAssets.size() > 0) {
                log("mxtester mAssets[0] " + mAssets.get(0).type);
            }
            // Sorting is required before any query: without it getFirstMemberAsset would not
            // return the earliest asset and the merge loop could split or skip periods.
            Collections.sort(mAssets, new SComparator());
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Returns the first asset of the given type whose inclusive range begin_at..end_at covers
     * epochTime; null for a null or empty type or a non-positive time.
     */
    private Asset getAsset(final String type, final int epochTime) {
        if (type != null && !type.isEmpty() && epochTime > 0) {
            for (Asset asset : mAssets) {
                if (asset.type.equals(type) && epochTime >= asset.begin_at && epochTime <= asset.end_at) {
                    return asset;
                }
            }
        }

        return null;
    }

    /**
     * Because of the sort, this is the member asset with the smallest begin_at; vipDays counts
     * from it.
     */
    private Asset getFirstMemberAsset() {
        for (int i = 0; i < mAssets.size(); i++) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) ||
                    asset.type.equals(ASSET_TYPE_WK_VIP) ||
                    asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                return asset;
            }
        }

        return null;
    }

    /**
     * Scanning backwards yields the member asset with the largest begin_at (ties resolved by
     * larger end_at), which is not necessarily the one that ends last.
     */
    private Asset getLatestMemberAsset() {
        for (int i = mAssets.size() - 1; i >= 0; i--) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) ||
                    asset.type.equals(ASSET_TYPE_WK_VIP) ||
                    asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                return asset;
            }
        }

        return null;
    }

    /**
     * Dates are ignored, so an expired asset of the type still counts.
     */
    private boolean hasAsset(final String type) {
        if (type != null && !type.isEmpty()) {
            for (Asset asset : mAssets) {
                if (asset.type.equals(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Joins adjoining member assets into periods and returns the one containing epochTime.
    ValidityPeriod getVipValidityPeriod(final int epochTime) {
        final ValidityPeriod vp = new ValidityPeriod();
        vp.type = "";
        vp.begin = 0;
        vp.end = 0;

        boolean eligibleFound = false;
        for (int i = 0; i < mAssets.size(); i++) {
            Asset asset = mAssets.get(i);
            if (asset.type.equals(ASSET_TYPE_VIP) ||
                    asset.type.equals(ASSET_TYPE_WK_VIP) ||
                    asset.type.equals(ASSET_TYPE_DAY_VIP)) {
                // A new period starts at the first member asset or when an asset begins more than
                // one second after the current end; before starting it, the finished period is
                // tested against epochTime. Example: VIP 100..200, DVIP 201..300, VIP 400..500
                // with epochTime 250: the first two merge into 100..300, the third starts a new
                // period, 250 lies in 100..300, so the loop breaks with that period.
                if (vp.begin == 0 || asset.begin_at > vp.end + 1) {
                    if (epochTime >= vp.begin && epochTime <= vp.end) {
                        eligibleFound = true;
                        break;
                    }
                    vp.begin = asset.begin_at;
                }
                vp.end = asset.end_at;

                // vp.type holds the highest-ranked member type seen so far in the scan: VIP beats
                // WKVIP, which beats DVIP, regardless of order.
                if (vp.type.isEmpty()) {
                    vp.type = asset.type;
                } else {
                    if (asset.type.equals(ASSET_TYPE_VIP)) {
                        vp.type = ASSET_TYPE_VIP;
                    } else if (asset.type.equals(ASSET_TYPE_WK_VIP) && !vp.type.equals(ASSET_TYPE_VIP)) {
                        vp.type = ASSET_TYPE_WK_VIP;
                    }
                }
            }
        }

        // Without a break, vp holds the last period and is kept only if it contains epochTime;
        // e.g. epochTime 600 against a last period 400..500 resets it to empty type and zero
        // bounds.
        if (!eligibleFound) {
            if (epochTime < vp.begin || epochTime > vp.end) {
                vp.type = "";
                vp.begin = 0;
                vp.end = 0;
            }
        }

        return vp;
    }

    boolean isVip() {
        final ValidityPeriod vp = getVipValidityPeriod(SDateTime.getEpochTime());
        // WKVIP counts as full membership here; a DVIP-only period is reported by isTempVip
        // instead.
        return vp != null && (vp.type.equals(ASSET_TYPE_VIP) || vp.type.equals(ASSET_TYPE_WK_VIP));
    }

    boolean isTempVip() {
        final ValidityPeriod vp = getVipValidityPeriod(SDateTime.getEpochTime());
        return vp != null && vp.type.equals(ASSET_TYPE_DAY_VIP);
    }

    String getVipType() {
        final ValidityPeriod vp = getVipValidityPeriod(SDateTime.getEpochTime());
        if (vp != null && vp.type != null) {
            if (vp.type.equals(ASSET_TYPE_VIP) || vp.type.equals(ASSET_TYPE_WK_VIP)) {
                return "vip";
            } else if (vp.type.equals(ASSET_TYPE_DAY_VIP)) {
                return "temp";
            }
        }

        return "";
    }

    boolean vipNotMemberYet() {
        return getLatestMemberAsset() == null;
    }

    /**
     * Uses the latest-beginning member asset's end_at, not the merged periods, so it can disagree
     * with isVip when assets overlap.
     */
    boolean vipExpired() {
        final int epochTime = SDateTime.getEpochTime();
        final Asset lma = getLatestMemberAsset();
        return lma == null || epochTime > lma.end_at;
    }

    /**
     * Inclusive count of getDepoch values from the first member asset's start to now, e.g.
     * getDepoch(now) = 105 and getDepoch(begin_at) = 100 give 6; 0 when there is no member asset.
     */
    int vipDays() {
        int days = 0;
        int depoch = SDateTime.getDepoch(SDateTime.getEpochTime());
        Asset fma = getFirstMemberAsset();
        if (fma != null) {
            days = depoch - SDateTime.getDepoch(fma.begin_at) + 1;
        }
        return days;
    }

    boolean isDonor() {
        return hasAsset(ASSET_TYPE_DONOR);
    }

    boolean alreadyTriedTempVip() {
        return hasAsset(ASSET_TYPE_DAY_VIP);
    }

    boolean alreadyTriedWeekVip() {
        return hasAsset(ASSET_TYPE_WK_VIP);
    }

    /**
     * Chosen by whether an asset of the type ever existed, checked in the fixed order VIP, WKVIP,
     * DVIP, not by current validity.
     */
    String vipName(final Context context) {
        if (context == null) {
            return "";
        }

        if (hasAsset(ASSET_TYPE_VIP)) {
            return context.getString(R.string.slib_pay_annual_member);
        } else if (hasAsset(ASSET_TYPE_WK_VIP)) {
            return context.getString(R.string.slib_pay_week_trial_member);
        } else if (hasAsset(ASSET_TYPE_DAY_VIP)) {
            return context.getString(R.string.slib_pay_temp_member);
        }

        return "";
    }

    String getVipValidityPeriodStr(final Context context) {
        int epochTime = SDateTime.getEpochTime();
        ValidityPeriod vp = getVipValidityPeriod(epochTime);
        // Zero bounds mean no period contains the current time.
        if (vp == null || vp.begin <= 0 || vp.end <= 0) {
            return "";
        }

        String pattern;
        // Without a context a fixed "yyyy-M-d" pattern is used.
        if (context == null) {
            pattern = "yyyy-M-d";
        } else {
            pattern = context.getString(R.string.slib_yyyymmmd_format);
        }

        String str;
        // While the period runs the result is "begin ~ end"; otherwise the localized expiry note
        // with "X" replaced by the end date, which needs a context.
        if (epochTime <= vp.end) {
            str = SDateTime.getDateStringWithPattern(vp.begin, pattern) + " ~ ";
            str += SDateTime.getDateStringWithPattern(vp.end, pattern);
        } else {
            if (context == null) {
                return "";
            }
            str = context.getString(R.string.slib_amb_member_expired_note);
            str = str.replace("X", SDateTime.getDateStringWithPattern(vp.end, pattern));
        }

        return str;
    }

    /**
     * Filled by Gson from JSON keys of the same names; begin_at and end_at are epoch times
     * compared inclusively with SDateTime.getEpochTime().
     */
    private static class Asset {
        String type;
        int value;
        String unit;
        int begin_at;
        int end_at;
    }

    /**
     * An empty type with zero begin and end means no current period.
     */
    private static class ValidityPeriod {
        String type;
        int begin;
        int end;
    }

    /**
     * Orders by begin_at ascending, equal begins by end_at ascending; null entries sort first.
     */
    private static class SComparator implements Comparator<Asset> {
        @Override
        public int compare(Asset asset1, Asset asset2) {
            if (asset1 == null && asset2 == null) {
                return 0;
            } else if (asset1 == null) {
                return -1;
            } else if (asset2 == null) {
                return 1;
            }

            if (asset1.begin_at == asset2.begin_at) {
                return Integer.compare(asset1.end_at, asset2.end_at);
            }

            return asset1.begin_at < asset2.begin_at ? -1 : 1;
        }
    }
}
