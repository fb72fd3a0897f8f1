/*
 * Starts the one-off farm report purchase for a saved report and keeps the state its listener
 * needs between billing callbacks.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.billing.BaseBillingUtils
import com.alremex.common.utils.billing.InAppProduct

class FarmMapPromptForPurchase1(val map: FarmMap, val cloudReport: CloudFarmReport) : Function1<MainActivity, Unit> {
        /**
         * Set by the listener when a matching purchase arrives, then compared with the token whose
         * consumption finished.
         */
        var purchaseToken: String? = null
        var listener: BaseBillingUtils.ProductUpdateListener? = null

        override fun invoke(mainActivity: MainActivity) {
            val dialogUtils = DialogUtils.getInstance()

            // Kept so the listener can pass itself to consume later.
            listener = FarmMapPromptForPurchase1Invoke1(this, dialogUtils, mainActivity)

            mainActivity.purchaseProduct(InAppProduct.Sku.FARM_REPORT, "inapp", listener!!)
        }
    }
