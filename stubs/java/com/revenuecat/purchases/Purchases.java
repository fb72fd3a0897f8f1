// Stand-in for the RevenueCat Purchases SDK: a billing service that cannot be reached here, so it answers unpaid.
package com.revenuecat.purchases;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveEntitlementsListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * No entitlement is ever active through this class and every purchase ends in a PurchasesError.
 * The entitlement catalog (what the service's dashboard would hold) is empty unless a test fills
 * it with {@link #setEntitlementsForTesting}.
 */
public final class Purchases {

    private static final String TAG = "Purchases";

    /** Set by configure; null until then. */
    public static Purchases sharedInstance;

    private static boolean debugLogsEnabled;

    private static final Map<String, Entitlement> catalog = new LinkedHashMap<>();

    private Purchases() {
    }

    public static void setDebugLogsEnabled(boolean enabled) {
        debugLogsEnabled = enabled;
    }

    public static synchronized Purchases configure(Context context, String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("An API key is required");
        }
        sharedInstance = new Purchases();
        debugLog("Configured for " + context.getPackageName());
        return sharedInstance;
    }

    /** Hands the catalog's entitlements, each with its offerings, to the listener. */
    public void getEntitlements(ReceiveEntitlementsListener listener) {
        Map<String, Entitlement> copy;
        synchronized (catalog) {
            copy = Collections.unmodifiableMap(new LinkedHashMap<>(catalog));
        }
        debugLog("Entitlements fetched: " + copy.keySet());
        listener.onReceived(copy);
    }

    /** No purchase can be paid here: the listener always gets an error. */
    public void makePurchase(Activity activity, SkuDetails skuDetails, MakePurchaseListener listener) {
        debugLog("Purchase of " + skuDetails.getSku() + " refused");
        listener.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                "The billing service is not available: " + skuDetails.getSku() + " was not purchased"), false);
    }

    /** For tests only: replaces the catalog that getEntitlements hands out. */
    public static void setEntitlementsForTesting(Map<String, Entitlement> entitlements) {
        synchronized (catalog) {
            catalog.clear();
            catalog.putAll(entitlements);
        }
    }

    /** For tests only: purchaser information with exactly the given entitlements active. */
    public static PurchaserInfo purchaserInfoForTesting(String... activeEntitlements) {
        Map<String, Entitlement> active = new LinkedHashMap<>();
        synchronized (catalog) {
            for (String id : Arrays.asList(activeEntitlements)) {
                Entitlement entitlement = catalog.get(id);
                active.put(id, entitlement != null ? entitlement
                        : new Entitlement(Collections.<String, Offering>emptyMap()));
            }
        }
        return new PurchaserInfo(active);
    }

    private static void debugLog(String message) {
        if (debugLogsEnabled) {
            Log.d(TAG, message);
        }
    }
}
