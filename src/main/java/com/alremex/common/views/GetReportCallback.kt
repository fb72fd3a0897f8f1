/*
 * Fetches the farm report with a progress indicator and reacts to the reply. An OK reply either
 * shows a no-properties dialog or goes to promptForSave. Any other reply, or none, shows an error
 * dialog, and a thrown error is logged and reported as a system error.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceFarmReport
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

class GetReportCallback(private val farmMap: FarmMap) : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        activity.showProgress(R.string.retrieving_farm)
        farmMap.getFarmReportFromService(
            activity,
            { result: WebServiceResult<WebServiceFarmReport>? ->
                if (result != null && result.error == PropertyInfoService.ErrorCode.OK) {
                    // On an OK reply, body and its properties list must be non-null, or !! throws.
                    if ((result.body as WebServiceFarmReport?)!!.properties!!.isEmpty()) {
                        DialogUtils.getInstance().showDialog(
                            activity,
                            farmMap.resources.getString(R.string.farm_no_props)
                        )
                    } else {
                        farmMap.promptForSave(result.body)
                    }
                } else {
                    // With no result or no errorMessage the text is " no response from server". An
                    // "ERROR: " prefix is stripped, so "ERROR: timeout" shows as "Error running
                    // farm report: timeout".
                    val msg =
                        if (result != null && result.errorMessage != null) result.errorMessage else " no response from server"
                    DialogUtils.getInstance()
                        .showDialog(activity,  "Error running farm report: " + msg!!.replace("ERROR: ", ""))
                }
            },
            { error: Throwable ->
                farmMap.logger.severe("Error getting farm report", error)
                DialogUtils.getInstance().reportSystemError(activity)
            })
    }
}
