/*
 * Mutable record of one purchase. Item fields come from SShopItem.makePayment or are copied by
 * SPayController.start, and order and payment fields are filled later by the controller's setters.
 */
package com.velsadex.slib.business;

public class SPayment {
    private static final String TAG = "SPayment";
    static final boolean DEBUG = false;

    public int itemId;

    public String sku;

    public int amount;
    public String unit;

    public String orderId;
    public String orderType;
    public int orderTime;

    public String paymentId;
    public String paymentType;
    public String paymentNo;
    public int paymentTime;

    public String note;

    /**
     * SShopItem.get returns a blank item for an unknown sku, so this returns null in that case; ""
     * appears only when the matching item was never built by init.
     */
    public String name() {
        SShopItem si = SShopItem.get(sku);
        if (si != null) {
            return si.name;
        }
        return "";
    }

    public String getTitle() {
        SShopItem si = SShopItem.get(sku);
        if (si != null) {
            // The amount is formatted by SMemberPrices and appended after the item name.
            String amountString = SMemberPrices.getPriceAmountString(amount, true);
            return si.name + " " + amountString;
        }
        return "";
    }

    private static void log(String m) {
    }
}
