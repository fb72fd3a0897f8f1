// Stand-in for RevenueCat's Entitlement: the offerings that grant one entitlement.
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Entitlement {

    private final Map<String, Offering> offerings;

    public Entitlement(Map<String, Offering> offerings) {
        this.offerings = Collections.unmodifiableMap(new LinkedHashMap<>(offerings));
    }

    public Map<String, Offering> getOfferings() {
        return offerings;
    }
}
