/*
 * Stand-in for com.android.billingclient.api.SkuDetailsResponseListener of the Play Billing Library
 * 7.1.1 (com.android.billingclient:billing), whose client needs the Play Store that this machine
 * lacks.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
