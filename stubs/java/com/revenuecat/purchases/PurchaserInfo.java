// Stand-in for RevenueCat's PurchaserInfo: which entitlements the purchaser has active.
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PurchaserInfo {

    private final EntitlementInfos entitlements;

    PurchaserInfo(Map<String, Entitlement> active) {
        this.entitlements = new EntitlementInfos(active);
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public static final class EntitlementInfos {
        /**
         * Values are Entitlement here; RevenueCat's EntitlementInfos.active holds EntitlementInfo
         * objects instead.
         */
        private final Map<String, Entitlement> active;

        EntitlementInfos(Map<String, Entitlement> active) {
            this.active = Collections.unmodifiableMap(new LinkedHashMap<>(active));
        }

        public Map<String, Entitlement> getActive() {
            return active;
        }
    }
}
