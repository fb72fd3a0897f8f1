/*
 * Requests the farm count for the FarmMap and turns the reply into results, a dialog, a terms
 * prompt or a back navigation. Before the request it reads the search box, records a tracking
 * event and shows progress. The result lambda hides progress and branches on the error code,
 * writing turnover and termsRequestId into the FarmMap's shared state.
 */
package com.alremex.common.views

import android.widget.TextView
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R
import java.util.Date

class GetCountCallback(private val farmMap: FarmMap) : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        val instance = DialogUtils.getInstance()
        activity.showProgress(R.string.retrieving_farm_count)
        val tv = farmMap.rootView!!.findViewById<TextView>(R.id.searchTxt)
        // Typing the secret code into the search box clears the stored farm key
        if (tv.text.toString()
                .equals("The secret code", ignoreCase = true)
        ) {
            Settings(activity).clearFarmKey()
            tv.text = ""
        }
        activity.track("neighborhood_farm", "get_count")
        farmMap.getFarmCountFromService(
            activity,
            { result: WebServiceResult<FarmCount> ->
                activity.hideProgress()
                // Success needs both an OK code and a non-null turnover in the body. An OK reply
                // without turnover falls through to the last branch and shows errorMessage.
                if (result.error == PropertyInfoService.ErrorCode.OK && (result.body as FarmCount?)!!.turnover != null) {
                    farmMap.turnover = (result.body as FarmCount?)!!.turnover
                    farmMap.showCountResults(result)
                } else if (result.error == PropertyInfoService.ErrorCode.NETWORK) {
                    instance.showDialog(activity, R.string.error_network_data_provider)
                    activity.onBackPressed()
                } else if (result.error == PropertyInfoService.ErrorCode.TERMS) {
                    // The current time in milliseconds becomes termsRequestId, stored on farmMap
                    // and also handed to showTermsError.
                    farmMap.termsRequestId = Date().time
                    instance.showTermsError(result, farmMap.termsRequestId, activity)
                } else {
                    instance.showDialog(activity, result.errorMessage!!)
                }
            },
            { error: Throwable ->
                instance.showDialog(activity, R.string.error_internal)
                farmMap.logger.severe("Error getting farm count", error)
            })
        // Runs as soon as getFarmCountFromService returns, not inside either lambda.
        farmMap.getCountBtn!!.isEnabled = true
    }
}
