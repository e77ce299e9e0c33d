package com.velsadex.slib.business;

import android.content.Context;

import com.google.gson.Gson;
import com.velsadex.slib.info.SConfigsBase;

import java.util.Locale;

/**
 * Prices of the shop items in cents, in the order of SShopItem.skus(): annual member, week trial,
 * donation A, donation B. The server's list (shop/updprices) replaces the defaults.
 */
public class SMemberPrices {
    private static final int[] DEFAULT_PRICES = {6800, 600, 600, 1800};

    private final int[] mPrices;

    private SMemberPrices(int[] prices) {
        mPrices = prices;
    }

    public static SMemberPrices load(Context context) {
        int[] prices = null;
        try {
            prices = new Gson().fromJson(SConfigsBase.getMemberPricesJson(), int[].class);
        } catch (RuntimeException e) {
            // falls back to the defaults below
        }
        return new SMemberPrices(prices != null && prices.length >= DEFAULT_PRICES.length ? prices : DEFAULT_PRICES);
    }

    public static void set(int[] prices) {
        if (prices != null && prices.length >= DEFAULT_PRICES.length) {
            SConfigsBase.setMemberPricesJson(new Gson().toJson(prices));
        }
    }

    public int getAnnualMemberPriceAmount(String unit) {
        return mPrices[0];
    }

    public int getWeekTrialPriceAmount(String unit) {
        return mPrices[1];
    }

    public int getDonationAPriceAmount(String unit) {
        return mPrices[2];
    }

    public int getDonationBPriceAmount(String unit) {
        return mPrices[3];
    }

    /**
     * 680 gives "6.80".
     */
    public static String getPriceAmountString(int amount) {
        return String.format(Locale.US, "%d.%02d", amount / 100, amount % 100);
    }

    /**
     * With the unit, 680 gives "¥6.80" under the WeChat pay SDK.
     */
    public static String getPriceAmountString(int amount, boolean withUnit) {
        String unit = withUnit ? SPayController.getInstance().paymentUnit() : "";
        return unit + getPriceAmountString(amount);
    }
}
