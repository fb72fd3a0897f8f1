// Stand-in for RevenueCat's Offering: one store product offered for an entitlement.
package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

public final class Offering {

    private final String activeProductIdentifier;
    private final SkuDetails skuDetails;

    public Offering(String activeProductIdentifier, SkuDetails skuDetails) {
        this.activeProductIdentifier = activeProductIdentifier;
        this.skuDetails = skuDetails;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String component1() {
        return activeProductIdentifier;
    }

    public SkuDetails component2() {
        return skuDetails;
    }
}
