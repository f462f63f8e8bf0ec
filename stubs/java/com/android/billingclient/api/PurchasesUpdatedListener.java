/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the Play Billing Library
 * 7.1.1 (com.android.billingclient:billing), whose client needs the Play Store that this machine
 * lacks. The stand-in's purchase flows end here as USER_CANCELED.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
