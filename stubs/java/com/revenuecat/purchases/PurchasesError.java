// Stand-in for RevenueCat's PurchasesError: an error code with a message.
package com.revenuecat.purchases;

public final class PurchasesError {

    private final PurchasesErrorCode code;
    private final String message;

    public PurchasesError(PurchasesErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public PurchasesErrorCode getCode() {
        return code;
    }

    /**
     * Gives the text passed in; RevenueCat gives the code's description instead.
     */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code.getDescription() + ": " + message;
    }
}
