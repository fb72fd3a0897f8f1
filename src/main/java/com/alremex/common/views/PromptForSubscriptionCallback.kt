/*
 * Base purchase-result handler for the subscription prompt; subclasses supply onContinue.
 * Cancelling shows a toast and sends the activity home. A completed purchase only hides the
 * progress indicator. An error is logged and shown as a yes/no dialog whose two button listeners
 * are each built around this callback.
 */
package com.alremex.common.views

import android.widget.Toast
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.billing.InAppProduct
import com.alremex.propertyforcecore.R

abstract class PromptForSubscriptionCallback(
    val farmMap: FarmMap,
    val activity: MainActivity
) : InAppProduct.PurchaseResult {
    abstract fun onContinue()

    override fun canceled() {
        Toast.makeText(activity, "Purchase canceled", Toast.LENGTH_SHORT).show()
        activity.goHome()
    }

    /**
     * Hiding progress is the only effect here; no navigation follows a purchase.
     */
    override fun purchased() {
        activity.hideProgress()
    }

    override fun error(message: String) {
        farmMap.logger.severe("Error purchasing subscription: $message")
        DialogUtils.getInstance().showDialog(
            activity, R.string.error_purchase, R.string.error,
            KUtils.getDialogClickListener(FarmMapPromptForSubscriptionCallback1Error1(this)),
            KUtils.getDialogClickListener(FarmMapPromptForSubscriptionCallback1Error2(this)),
            android.R.string.yes,
            android.R.string.no
        )
    }
}
