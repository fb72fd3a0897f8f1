// Stand-in for the Play Billing client's purchase flow parameters (billing service, answers unpaid).
package com.android.billingclient.api;

public final class BillingFlowParams {

    /**
     * Stored only; the Play Billing class also exposes getSku and getSkuType.
     */
    private final String sku;
    private final String type;

    private BillingFlowParams(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sku;
        private String type;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type);
        }
    }
}
