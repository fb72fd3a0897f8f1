/*
 * Loads a farm report by the reportId argument, sets the fragment's property index and builds its
 * report helper, then asks the fragment to show the report. The getById callback fills cloudFarm
 * and the getInstance callback fills helper, so getReport runs only after both are set. Either
 * failure logs the error and shows the walking-farm error dialog.
 */
package com.alremex.common.views

import android.content.Context
import android.os.Bundle

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.FarmReportHelper

class WalkingFarmDetailOnResumeAction(private val detail: WalkingFarmDetail) : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        activity.track("walking_farm", "get_details")
        // The fragment must have arguments holding a reportId string, or the !! throws.
        val args = detail.arguments!!
        val reportId = args.getString("reportId")!!
        val context : Context = activity
        FarmReportHelper.getById(context, reportId, true, { farm ->
            detail.cloudFarm = farm

            val propertyNumber = args.getInt("propertyNumber")
            // getInt returns 0 when the key is absent, so a missing or zero propertyNumber falls
            // back to the index argument.
            if (propertyNumber > 0) {
                detail.index = detail.cloudFarm!!.getIndexFromPropertyNumber(propertyNumber)
            }
            else {
                detail.index = args.getInt("index")
            }

            FarmReportHelper.getInstance(detail.cloudFarm!!, activity, { result ->
                val change = args.containsKey("change") && args.getBoolean("change")
                detail.helper = result
                detail.getReport(change)
            }, { e ->
                detail.logger!!.severe("Error with farm report", e)
                WalkingFarmDetailShowError(activity)
            })

        }, { e ->
            detail.logger!!.severe("Error loading farm report", e)
            WalkingFarmDetailShowError(activity)
        })
    }
}
