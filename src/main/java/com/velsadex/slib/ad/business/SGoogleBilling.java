/*
 * Runs Google Play Billing for a one-time in-app product whose id is SPayController's current item
 * id, and reports results as numeric codes through EventHandler.onComplete. start rebuilds the
 * client, connects, queries the product and launches the purchase flow; the client's purchases
 * listener then consumes a matching purchase and reports to mEventHandler. onResume queries owned
 * purchases and consumes those that SPayController.checkPurchasedId confirms, reporting to
 * mAsyncEventHandler. connect dispatches the pending operation named by an OPT_ code once setup
 * succeeds. All paths share one BillingClient, whose purchases listener is fixed by whichever of
 * start, onResume or queryPurchaseHistory built it.
 */
package com.velsadex.slib.ad.business;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SPayment;
import com.velsadex.slib.core.SCoreApi;

import java.util.ArrayList;
import java.util.List;

public class SGoogleBilling {
    private static final String TAG = "SGoogleBilling";

    static final boolean DEBUG = false;

    private static SGoogleBilling sInstance = null;

    /**
     * start replaces this client on every call, while onResume and queryPurchaseHistory build one
     * only when none exists. So after start, purchase updates keep going to
     * onQueryPurchasesResponse even when onResume runs later.
     */
    private BillingClient mBillingClient;

    public interface EventHandler {
        void onComplete(int resultCode, String msg, SPayment payment);
    }

    private EventHandler mEventHandler;
    /**
     * Receives results of the resume-time purchase check, separately from the handler given to
     * start. Setup and connection failures are sent to both.
     */
    private EventHandler mAsyncEventHandler;

    static public SGoogleBilling getInstance() {
        if (sInstance == null)
            sInstance = new SGoogleBilling();
        return sInstance;
    }

    private SGoogleBilling() {
    }

    /**
     * Does nothing without a client and an activity. Each call resets mRetryCnt to RETRY_MAX and
     * setup completion sets it to 0. A disconnect after a finished setup is therefore reported as
     * RC_BILLING_NETWORK_ERROR, while a disconnect before setup triggers another connect with the
     * same opt.
     */
    private void connect(SActivityBase activity, int opt) {
        if (mBillingClient != null && activity != null) {
            mRetryCnt = RETRY_MAX;
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    mRetryCnt = 0;
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // An opt outside the three OPT_ codes runs nothing and reports nothing.
                        switch (opt) {
                            case OPT_QUERY_PRODUCTS:
                                queryProducts(activity);
                                break;
                            case OPT_QUERY_PURCHASES_ASYNC:
                                queryPurchasesAsync();
                                break;
                            case OPT_QUERY_PURCHASE_HISTORY_ASYNC:
                                queryPurchaseHistoryAsync();
                                break;
                        }
                    } else {
                        // Message format is "(<response code>) <debug message>", used for every
                        // billing error reported by this class.
                        String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                        // connect does not record which path asked for it, so both handlers hear
                        // the failure.
                        if (mEventHandler != null)
                            mEventHandler.onComplete(RC_BILLING_FATAL, msg, null);
                        if (mAsyncEventHandler != null)
                            mAsyncEventHandler.onComplete(RC_BILLING_FATAL, msg, null);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    if (mRetryCnt <= 0) {
                        if (mEventHandler != null)
                            mEventHandler.onComplete(RC_BILLING_NETWORK_ERROR, "", null);
                        if (mAsyncEventHandler != null)
                            mAsyncEventHandler.onComplete(RC_BILLING_NETWORK_ERROR, "", null);
                    } else {
                        mRetryCnt--;
                        // Passing the same opt means the deferred operation still runs once a
                        // reconnect succeeds.
                        connect(activity, opt);
                    }
                }
            });
        }
    }

    private static final int RETRY_MAX = 5;
    private int mRetryCnt;

    /**
     * A null activity returns without calling any handler. The handler is stored before the
     * item-id check, so the invalid-id error reaches this caller. The item id must be positive
     * because it becomes the product id.
     */
    public void start(SActivityBase activity, EventHandler eventHandler) {
        if (activity == null)
            return;

        mEventHandler = eventHandler;
        if (SPayController.getInstance().getItemId() > 0) {
            mRetryCnt = 0;
            // Purchase updates from this client go to onQueryPurchasesResponse and so to
            // mEventHandler.
            mBillingClient = BillingClient.newBuilder(activity)
                    .setListener(this::onQueryPurchasesResponse)
                    .enablePendingPurchases()
                    .build();
            SCoreApi.getInstance().shopLog("SGB start");
            connect(activity, OPT_QUERY_PRODUCTS);
        } else {
            if (mEventHandler != null)
                mEventHandler.onComplete(RC_ERROR_VALID_ITEM_ID, "Invalid Shop Item Id!", null);
            SCoreApi.getInstance().shopLog("SGB fail: start terminated by invalid item id");
        }
    }

    /**
     * The product id is the item id in decimal: item 42 is queried as "42", of type INAPP.
     */
    private void queryProducts(SActivityBase activity) {
        if (mBillingClient != null && activity != null) {
            log("ItemId: " + SPayController.getInstance().getItemId());
            SCoreApi.getInstance().shopLog("SGB queryProducts " + SPayController.getInstance().getItemId());
            ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
            list.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("" + SPayController.getInstance().getItemId())
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(list)
                            .build();
            mBillingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    (billingResult, productDetailsList) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An OK result with no details means the store does not know the
                            // product; the fixed "(0) " prefix matches the OK response code.
                            if (productDetailsList.size() <= 0) {
                                if (mEventHandler != null) {
                                    String msg = "(0) " + billingResult.getDebugMessage();
                                    mEventHandler.onComplete(RC_BILLING_NO_InAPPS, msg, null);
                                }
                            } else {
                                // Only one product was requested, so the first details entry is
                                // the one bought.
                                launchBillingFlow(activity, productDetailsList.get(0));
                            }
                        } else {
                            if (mEventHandler != null) {
                                String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                                mEventHandler.onComplete(RC_BILLING_QUERY_PRODUCT_FAILED, msg, null);
                            }
                        }
                    }
            );
        }
    }

    private void launchBillingFlow(SActivityBase activity, ProductDetails productDetails) {
        if (mBillingClient != null && activity != null) {
            SCoreApi.getInstance().shopLog("SGB launchBillingFlow");
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            BillingResult billingResult = mBillingClient.launchBillingFlow(
                    activity,
                    billingFlowParams
            );
            // Only a failure to open the flow is reported here; the purchase outcome arrives later
            // through the client's purchases listener.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                if (mEventHandler != null)
                    mEventHandler.onComplete(RC_BILLING_FLOW_LAUNCH_FAILED, msg, null);
            }
        }
    }

    /**
     * Purchases listener for clients built by start. On OK, each PURCHASED entry is handled and
     * pending entries are skipped with no callback. An OK result with a null list falls through to
     * RC_BILLING_NOT_OK.
     */
    private void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                          List<Purchase> list) {
        log("PurchasesResponse CODE " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            log("PurchasesResponse found " + list.size());
            for (Purchase p : list) {
                log("Purchase state: " + p.getPurchaseState());
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchasedResult(p);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // canceled
            if (mEventHandler != null)
                mEventHandler.onComplete(RC_BILLING_USER_CANCELED, billingResult.getDebugMessage(), null);
        } else {
            // other code
            if (mEventHandler != null) {
                String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                log("PurchasesResponse ERR " + msg);
                mEventHandler.onComplete(RC_BILLING_NOT_OK, msg, null);
            }
        }
    }

    /**
     * Picks the first product id that parses to a positive int; non-numeric ids are logged and
     * skipped. For products "abc", "0", "17", the result is 17. The purchase is consumed only if
     * it equals the current item id; otherwise no handler is called.
     */
    private void handlePurchasedResult(Purchase purchase) {
        if (mBillingClient != null && purchase != null) {
            int itemId = 0;
            for (String productId : purchase.getProducts()) {
                try {
                    int id = Integer.parseInt(productId);
                    log("Found ID: " + id);
                    if (id > 0) {
                        itemId = id;
                        break;
                    }
                } catch (Exception e) {
                    log("Invalid product ID: " + productId + ", " + e.getMessage());
                }
            }

            if (itemId > 0 && itemId == SPayController.getInstance().getItemId())
                consumePurchase(itemId, purchase, mEventHandler);
        }
    }

    /**
     * Stores the async handler first, so results of this call or of a pending connect go to it.
     */
    public void onResume(SActivityBase activity,
                         EventHandler asyncEventHandler) {
        mAsyncEventHandler = asyncEventHandler;
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity)
                    .setListener(this::onQueryAsyncPurchasesResponse)
                    .enablePendingPurchases()
                    .build();
            connect(activity, OPT_QUERY_PURCHASES_ASYNC);
        } else {
            queryPurchasesAsync();
        }
    }

    private void queryPurchasesAsync() {
        if (mBillingClient == null)
            return;
        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        log("queryPurchaseAsync");
        // The same method serves as the purchases listener for clients built in onResume.
        mBillingClient.queryPurchasesAsync(queryPurchasesParams, this::onQueryAsyncPurchasesResponse);
    }

    /**
     * Same branching as onQueryPurchasesResponse, but results go to mAsyncEventHandler.
     */
    private void onQueryAsyncPurchasesResponse(@NonNull BillingResult billingResult,
                                               List<Purchase> list) {
        log("PurchasesResponse CODE " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            log("PurchasesResponse found " + list.size());
            for (Purchase p : list) {
                log("Purchase state: " + p.getPurchaseState());
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handleAsyncPurchasedResult(p);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // canceled
            if (mAsyncEventHandler != null)
                mAsyncEventHandler.onComplete(RC_BILLING_USER_CANCELED, billingResult.getDebugMessage(), null);
        } else {
            // other code
            if (mAsyncEventHandler != null) {
                String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                log("PurchasesResponse ERR " + msg);
                mAsyncEventHandler.onComplete(RC_BILLING_NOT_OK, msg, null);
            }
        }
    }

    /**
     * Unlike handlePurchasedResult, this does not compare against the current item id.
     * SPayController.checkPurchasedId decides, and consumption happens only when its callback
     * reports true.
     */
    private void handleAsyncPurchasedResult(Purchase purchase) {
        if (mBillingClient != null && purchase != null) {
            int itemId = 0;
            for (String productId : purchase.getProducts()) {
                try {
                    int id = Integer.parseInt(productId);
                    log("Found ID: " + id);
                    if (id > 0) {
                        itemId = id;
                        break;
                    }
                } catch (Exception e) {
                    log("Invalid product ID: " + productId + ", " + e.getMessage());
                }
            }

            if (itemId <= 0)
                return;

            // itemId is reassigned in the loop, so it cannot be captured by the lambda; this
            // effectively-final copy can.
            int purchasedId = itemId;
            SPayController.getInstance()
                    .checkPurchasedId(itemId, purchased -> {
                        if (purchased)
                            consumePurchase(purchasedId, purchase, mAsyncEventHandler);
                    });
        }
    }

    /**
     * Builds the SPayment record before consuming: order id as paymentNo, purchase token as note,
     * and purchase time converted from milliseconds to whole seconds (5000 ms becomes 5). Callers
     * have already checked that mBillingClient is non-null.
     */
    private void consumePurchase(int itemId, Purchase purchase, EventHandler eventHandler) {
        String orderId = purchase.getOrderId();
        String receipt = purchase.getPurchaseToken();
        int epoch = (int) (purchase.getPurchaseTime() / 1000);
        SPayment payment = new SPayment();
        payment.itemId = itemId;
        payment.paymentType = "ggbil";
        payment.paymentNo = orderId;
        payment.note = receipt;
        payment.paymentTime = epoch;
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // Consuming lets the one-time product be bought again. The payment is passed even on
        // failure, so the handler can tell which purchase was not consumed.
        mBillingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                log("billing OK: " + s);
                if (eventHandler != null)
                    eventHandler.onComplete(RC_BILLING_OK, null, payment);
            } else {
                if (eventHandler != null) {
                    String msg = "(" + billingResult.getResponseCode() + ") " + billingResult.getDebugMessage();
                    eventHandler.onComplete(RC_BILLING_CONSUME_FAILED, msg, payment);
                }
            }
        });
    }

    /**
     * Results of this path are only logged. A client built here uses
     * onQueryPurchaseHistoryResponse as its purchases listener, and that method calls no handler.
     */
    public void queryPurchaseHistory(SActivityBase activity) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(activity)
                    .setListener(this::onQueryPurchaseHistoryResponse)
                    .enablePendingPurchases()
                    .build();
            connect(activity, OPT_QUERY_PURCHASE_HISTORY_ASYNC);
        } else {
            queryPurchaseHistoryAsync();
        }
    }

    private void queryPurchaseHistoryAsync() {
        if (mBillingClient == null)
            return;
        QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        log("queryPurchaseHistoryAsync");
        mBillingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, this::onQueryPurchaseHistoryAsyncResponse);
    }

    private void onQueryPurchaseHistoryResponse(@NonNull BillingResult billingResult,
                                                List<Purchase> list) {
        log("PurchasesResponse CODE " + billingResult.getResponseCode());
    }

    /**
     * Logs each record's token. No handler is called, and a USER_CANCELED result is not logged.
     */
    private void onQueryPurchaseHistoryAsyncResponse(@NonNull BillingResult billingResult,
                                                     List<PurchaseHistoryRecord> list) {
        log("History CODE " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            log("History found " + list.size());
            for (PurchaseHistoryRecord purchase : list) {
                String token = purchase.getPurchaseToken();
                log("Purchase state: " + token);
            }
        } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
            log("History ERR " + billingResult.getDebugMessage());
        }
    }

    /**
     * Codes passed to onComplete: 0 success, 1 user cancel, 3 bad item id, and 100 and above for
     * billing failures.
     */
    private static final int RC_BILLING_OK = 0;
    private static final int RC_BILLING_USER_CANCELED = 1;
    private static final int RC_ERROR_VALID_ITEM_ID = 3;

    private static final int RC_BILLING_NOT_OK = 100;
    private static final int RC_BILLING_FATAL = 101;
    private static final int RC_BILLING_NETWORK_ERROR = 102;
    private static final int RC_BILLING_NO_InAPPS = 103;
    private static final int RC_BILLING_QUERY_PRODUCT_FAILED = 104;
    private static final int RC_BILLING_FLOW_LAUNCH_FAILED = 105;
    private static final int RC_BILLING_CONSUME_FAILED = 106;

    /**
     * Selectors telling connect which query to run after setup.
     */
    private static final int OPT_QUERY_PURCHASES_ASYNC = 1;
    private static final int OPT_QUERY_PRODUCTS = 2;
    private static final int OPT_QUERY_PURCHASE_HISTORY_ASYNC = 3;

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
