/*
 * Stand-in for com.android.billingclient.api.BillingClient of the Play Billing Library 7.1.1
 * (com.android.billingclient:billing), whose client needs the Play Store that this machine lacks.
 * It connects at once and answers as for a user who has paid for nothing: no purchases, unless a
 * test's own call to addTestPurchase put one there for its application; product details made from
 * the ids asked for (title = id, no price); a purchase flow ends as USER_CANCELED, unless a test
 * purchase of its product is there, which the flow then reports as bought.
 * Acknowledging or consuming works on those test purchases only. Answers come on the main thread
 * after the call.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {
    private static final Map<Context, List<TestPurchase>> TEST_PURCHASES = new WeakHashMap<>();
    private static final int DISCONNECTED = 0;
    private static final int CONNECTED = 1;
    private static final int CLOSED = 2;

    private final Context application;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int connectionState = DISCONNECTED;

    private BillingClient(Context application, PurchasesUpdatedListener listener) {
        this.application = application;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** For tests only: a purchase (Purchase JSON) of productType that this application's user owns. */
    public static void addTestPurchase(Context context, String productType, String purchaseJson) {
        synchronized (TEST_PURCHASES) {
            purchasesOf(context.getApplicationContext()).add(new TestPurchase(productType, purchaseJson));
        }
    }

    private static List<TestPurchase> purchasesOf(Context application) {
        List<TestPurchase> purchases = TEST_PURCHASES.get(application);
        if (purchases == null) {
            purchases = new ArrayList<>();
            TEST_PURCHASES.put(application, purchases);
        }
        return purchases;
    }

    public boolean isReady() {
        return connectionState == CONNECTED;
    }

    /**
     * Unlike the real client, which binds to Google Play's billing service, this stub never calls
     * onBillingServiceDisconnected; only a closed client fails here.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        final BillingResult result;
        if (connectionState == CLOSED) {
            result = result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance.");
        } else {
            connectionState = CONNECTED;
            result = result(BillingResponseCode.OK, "");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result);
            }
        });
    }

    /**
     * Unlike the real client, which also releases its service connection, this stub only marks the
     * client closed; later calls then report SERVICE_DISCONNECTED.
     */
    public void endConnection() {
        connectionState = CLOSED;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        final List<Purchase> purchases = new ArrayList<>();
        final BillingResult result;
        if (!isReady()) {
            result = disconnected();
        } else {
            synchronized (TEST_PURCHASES) {
                for (TestPurchase p : purchasesOf(application)) {
                    if (p.productType.equals(params.getProductType())) {
                        purchases.add(p.toPurchase());
                    }
                }
            }
            result = result(BillingResponseCode.OK, "");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = isReady() ? new ArrayList<SkuDetails>() : null;
        final BillingResult result = isReady() ? result(BillingResponseCode.OK, "") : disconnected();
        if (details != null) {
            for (String sku : params.getSkusList()) {
                try {
                    details.add(new SkuDetails(new JSONObject()
                            .put("productId", sku).put("type", params.getSkuType()).put("title", sku)
                            .put("description", "").put("price", "").toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /**
     * Returns OK (the flow started), then tells the PurchasesUpdatedListener of the test purchase of
     * the product, or that the user cancelled the flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        final List<Purchase> bought = new ArrayList<>();
        synchronized (TEST_PURCHASES) {
            for (TestPurchase p : purchasesOf(application)) {
                if (p.toPurchase().getProducts().contains(params.getSkuDetails().getSku())) {
                    bought.add(p.toPurchase());
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bought.isEmpty()) {
                    listener.onPurchasesUpdated(
                            result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow."), null);
                } else {
                    listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult result = isReady() ? changeTestPurchase(params.getPurchaseToken(), false) : disconnected();
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
        final BillingResult result = isReady() ? changeTestPurchase(params.getPurchaseToken(), true) : disconnected();
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    /** Acknowledges, or consumes (removes), the test purchase with purchaseToken. */
    private BillingResult changeTestPurchase(String purchaseToken, boolean consume) {
        synchronized (TEST_PURCHASES) {
            List<TestPurchase> purchases = purchasesOf(application);
            for (int i = 0; i < purchases.size(); i++) {
                TestPurchase p = purchases.get(i);
                if (purchaseToken.equals(p.toPurchase().getPurchaseToken())) {
                    if (consume) {
                        purchases.remove(i);
                    } else {
                        purchases.set(i, p.acknowledged());
                    }
                    return result(BillingResponseCode.OK, "");
                }
            }
        }
        return result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private PendingPurchasesParams pendingPurchasesParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            this.pendingPurchasesParams = params;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (pendingPurchasesParams == null || !pendingPurchasesParams.isEnabledForOneTimeProducts()) {
                throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
            }
            return new BillingClient(context.getApplicationContext(), listener);
        }
    }

    private static final class TestPurchase {
        final String productType;
        final String json;

        TestPurchase(String productType, String json) {
            this.productType = productType;
            this.json = json;
        }

        Purchase toPurchase() {
            try {
                return new Purchase(json, "");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Not a purchase JSON: " + json, e);
            }
        }

        TestPurchase acknowledged() {
            try {
                return new TestPurchase(productType, new JSONObject(json).put("acknowledged", true).toString());
            } catch (JSONException e) {
                throw new IllegalArgumentException("Not a purchase JSON: " + json, e);
            }
        }
    }
}
