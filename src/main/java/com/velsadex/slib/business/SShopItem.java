/*
 * Catalogue of the four purchasable items, held in static fields. init builds each item once,
 * taking its name from string resources, its unit from the controller's SDK and its price from
 * SMemberPrices. get maps a sku back to its item, makePayment turns an item into an SPayment for
 * SPayController.start, and skus supplies the list sent with the price update request.
 */
package com.velsadex.slib.business;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SShopItem {
    private static final String TAG = "SShopItem";
    static final boolean DEBUG = false;

    public static final String SKU_ANNUAL_MEMBER = "ANNUALMEMBER";
    public static final String SKU_WEEK_MEMBER = "WEEKMEMBER";
    public static final String SKU_DONATION_A = "DONATIONA";
    public static final String SKU_DONATION_B = "DONATIONB";

    /**
     * These stay null until init runs; get returns them as they are.
     */
    public static SShopItem annualMember;
    public static SShopItem weekTrial;
    public static SShopItem donationA;
    public static SShopItem donationB;

    public int id;
    public String sku;
    public String name;
    public String desc;
    public int priceAmount;
    public String priceUnit;

    public SShopItem() {
    }

    public SShopItem(String sku, String name, String desc) {
        this.sku = sku;
        this.name = name;
        this.desc = desc;
    }

    /**
     * Each item is built only while its field is null, so later calls refresh neither names nor
     * prices, even if the SDK's unit has changed. A null activity gives empty names.
     */
    public static void init(SActivityBase activity) {
        SMemberPrices sMemberPrices = SMemberPrices.load(activity);
        // setSdk must run first; otherwise the unit is "" and prices are looked up for an empty
        // unit.
        String unit = SPayController.getInstance().paymentUnit();
        if (annualMember == null) {
            String name = "";
            String desc = "";
            if (activity != null) {
                name = activity.getString(R.string.slib_pay_annual_member);
                desc = activity.getString(R.string.slib_pay_annual_membership);
            }
            annualMember = new SShopItem(SKU_ANNUAL_MEMBER, name, desc);
            annualMember.priceUnit = unit;
            annualMember.priceAmount = sMemberPrices.getAnnualMemberPriceAmount(unit);
        }
        if (weekTrial == null) {
            String name = "";
            String desc = "";
            if (activity != null) {
                name = activity.getString(R.string.slib_pay_week_trial_member);
                desc = activity.getString(R.string.slib_pay_try_for_a_week);
            }
            weekTrial = new SShopItem(SKU_WEEK_MEMBER, name, desc);
            weekTrial.priceUnit = unit;
            weekTrial.priceAmount = sMemberPrices.getWeekTrialPriceAmount(unit);
        }
        if (donationA == null) {
            String name = "";
            if (activity != null) {
                name = activity.getString(R.string.slib_pay_donate) + " A";
            }
            donationA = new SShopItem(SKU_DONATION_A, name, "");
            donationA.priceUnit = unit;
            donationA.priceAmount = sMemberPrices.getDonationAPriceAmount(unit);
        }
        if (donationB == null) {
            String name = "";
            if (activity != null) {
                name = activity.getString(R.string.slib_pay_donate) + " B";
            }
            donationB = new SShopItem(SKU_DONATION_B, name, "");
            donationB.priceUnit = unit;
            donationB.priceAmount = sMemberPrices.getDonationBPriceAmount(unit);
        }
    }

    /**
     * A known sku returns its static item, which is null before init; any other sku returns a new
     * empty item rather than null.
     */
    public static SShopItem get(String sku) {
        switch (sku) {
            case SKU_ANNUAL_MEMBER: return annualMember;
            case SKU_WEEK_MEMBER: return weekTrial;
            case SKU_DONATION_A: return donationA;
            case SKU_DONATION_B: return donationB;
        }
        return new SShopItem();
    }

    /**
     * Copies the same four values that SPayController.start copies from a payment.
     */
    public SPayment makePayment() {
        SPayment sPayment = new SPayment();
        sPayment.itemId = id;
        sPayment.sku = sku;
        sPayment.amount = priceAmount;
        sPayment.unit = priceUnit;
        return sPayment;
    }

    /**
     * Yields ["ANNUALMEMBER","WEEKMEMBER","DONATIONA","DONATIONB"], a JSON array that updatePrices
     * sends as the skus field.
     */
    static String skus() {
        return new StringBuilder().append("[")
                .append("\"").append(SKU_ANNUAL_MEMBER).append("\"").append(",")
                .append("\"").append(SKU_WEEK_MEMBER).append("\"").append(",")
                .append("\"").append(SKU_DONATION_A).append("\"").append(",")
                .append("\"").append(SKU_DONATION_B).append("\"")
                .append("]")
                .toString();
    }

    /**
     * Discards every message, so DEBUG logging produces no output.
     */
    private static void log(String m) {
    }
}
