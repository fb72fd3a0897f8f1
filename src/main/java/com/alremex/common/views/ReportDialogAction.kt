/*
 * Builds the farm-report confirmation prompt from a web result and the map's turnover rate. When
 * Settings.farmPurchase returns true, the report price is looked up first and
 * ReportPurchaseDetailsHandler shows the dialog, or ReportQueryErrorHandler reports a system
 * error. Otherwise the plain confirm string with the record count is shown at once.
 */
package com.alremex.common.views

import androidx.fragment.app.FragmentActivity
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.billing.InAppProduct
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

class ReportDialogAction(val farmMap: FarmMap, private val result: WebServiceResult<*>, val count: Int) :
    (MainActivity) -> Unit {

    override fun invoke(activity: MainActivity) {
        // The body must be a non-null FarmCount; anything else throws here.
        val message = (result.body!! as FarmCount).message
        val noticeMsg = FarmReportHelper.getNoticeString(message, activity as FragmentActivity)
        val tr = farmMap.turnover
        // The turnover text is empty when the map has no rate, so both format strings receive an
        // empty argument in that slot.
        var turnoverMsg = if (tr != null && tr.length > 0) farmMap.getString(R.string.turnover_rate_param, tr) else ""

        if (Settings(activity).farmPurchase(activity)) {
            val dialogUtils = DialogUtils.getInstance()
            activity.queryConsumableProduct(
                InAppProduct.Sku.FARM_REPORT,
                ReportPurchaseDetailsHandler(this, noticeMsg, turnoverMsg, activity),
                ReportQueryErrorHandler(this, dialogUtils, activity)
            )
        } else {
            val prompt = farmMap.getString(R.string.farm_report_confirm, noticeMsg, count, turnoverMsg)
            farmMap.showGetReportDialog(activity as FragmentActivity, prompt)
        }
    }
}
