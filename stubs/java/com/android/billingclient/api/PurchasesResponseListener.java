/*
 * Stand-in for com.android.billingclient.api.PurchasesResponseListener of the Play Billing Library
 * 7.1.1 (com.android.billingclient:billing), whose client needs the Play Store that this machine
 * lacks.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
