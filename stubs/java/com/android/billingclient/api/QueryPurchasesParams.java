/*
 * Stand-in for com.android.billingclient.api.QueryPurchasesParams of the Play Billing Library 7.1.1
 * (com.android.billingclient:billing), whose client needs the Play Store that this machine lacks.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            return new QueryPurchasesParams(productType);
        }
    }
}
