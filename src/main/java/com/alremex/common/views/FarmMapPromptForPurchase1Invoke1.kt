/*
 * Listens for billing results of the farm report purchase in two stages. A purchase update whose
 * SKU matches triggers consumption. A successful consume of that same token marks the report
 * purchased, saves it in the background and shows it. The purchase token and this listener itself
 * are shared through the outer object.
 */
package com.alremex.common.views

import com.android.billingclient.api.Purchase
import com.parse.ParseException
import com.parse.SaveCallback
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.billing.BaseBillingUtils
import com.alremex.common.utils.billing.InAppProduct

class FarmMapPromptForPurchase1Invoke1(val outer: FarmMapPromptForPurchase1, val dialogUtils: DialogUtils, val mainActivity: MainActivity) : BaseBillingUtils.ProductUpdateListener {
    override fun onConsumeFinished(token: String, result: Int) {
        // 0 is the billing OK response code
        if (result == 0 && token == outer.purchaseToken) {
            outer.map.logger.debug("Consumed purchase $token")
            outer.cloudReport.setPurchased()
            // Not awaited: the report is shown right away, and a failed save only logs and warns
            // the user.
            outer.cloudReport.saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        outer.map.logger.debug("Saved purchased flag to farm report record")
                    } else {
                        outer.map.logger.severe("Error saving farm report purchase status", e)
                        dialogUtils.showDialog(mainActivity, "An error occurred recording your report purchase.  You will need to contact support in order to gain access to this report in the future.")
                    }
                }
            })
            outer.map.showReport(outer.cloudReport, mainActivity)
        } else {
            outer.map.logger.severe("Error consuming report purchase: ${BaseBillingUtils.getResponseCodeName(result)}")
            dialogUtils.showDialog(mainActivity, "An error occurred in the purchase process.  Please try again or contact support.")
        }
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>?) {
        // A null or empty list does nothing, so no progress is shown.
        if (!purchases.isNullOrEmpty()) {
            try {
                mainActivity.showProgress()
            }
            catch (e: IllegalStateException) {
            }

            outer.map.logger.debug("Got list of purchases")

            for (purchase in purchases) {
                if (purchase.sku == InAppProduct.Sku.FARM_REPORT.getSku()) {
                    outer.map.logger.debug("Purchase successful")
                    // Stored before consuming so onConsumeFinished can match the token; the break
                    // means only the first matching purchase is consumed.
                    outer.purchaseToken = purchase.purchaseToken
                    mainActivity.consume(outer.purchaseToken!!, outer.listener!!)
                    break
                }
            }
        }
    }
}
