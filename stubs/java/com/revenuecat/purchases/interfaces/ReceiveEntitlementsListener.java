// Stand-in for RevenueCat's entitlements callback.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Entitlement;
import com.revenuecat.purchases.PurchasesError;

import java.util.Map;

public interface ReceiveEntitlementsListener {
    void onReceived(Map<String, Entitlement> entitlementMap);

    void onError(PurchasesError error);
}
