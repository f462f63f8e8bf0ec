/*
 * Stand-in for com.android.billingclient.api.BillingClientStateListener of the Play Billing Library
 * 7.1.1 (com.android.billingclient:billing), whose client needs the Play Store that this machine
 * lacks.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
