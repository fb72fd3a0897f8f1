/*
 * When the billing lookup returns details for the farm report SKU, this adds the price string
 * after the notice, count and turnover arguments of the purchase confirmation and shows the report
 * dialog on the map.
 */
package com.alremex.common.views

import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.SkuDetails
import com.alremex.common.activities.MainActivity
import com.alremex.propertyforcecore.R

class ReportPurchaseDetailsHandler(
    private val outer: ReportDialogAction,
    private val noticeMsg: String,
    private val turnoverMsg: String,
    private val activity: MainActivity
) : (SkuDetails) -> Unit {

    override fun invoke(details: SkuDetails) {
        val price = details.price
        val msg = outer.farmMap.getString(
            R.string.farm_report_confirm_purchase, noticeMsg, outer.count, turnoverMsg, price
        )
        outer.farmMap.showGetReportDialog(activity as FragmentActivity, msg)
    }
}
