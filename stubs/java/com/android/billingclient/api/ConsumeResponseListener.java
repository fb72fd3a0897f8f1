// Stand-in for the Play Billing client's consume callback (billing service, answers unpaid).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
