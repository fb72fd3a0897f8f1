/*
 * Handles the farm-key reply by hiding progress and passing it to WebServiceResultHandler. Its
 * callback opens the map with params on success or forwards the accepted terms version to
 * FarmMap.termsAccepted; error and rejection do nothing here.
 */
package com.alremex.common.views

import com.google.gson.JsonObject
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Authentication
import com.alremex.common.utils.WebServiceResultHandler
import com.alremex.common.utils.services.WebServiceResult

class GetKeyResultCallback(private val activity: MainActivity,
                           private val params: JsonObject?
) : (WebServiceResult<Authentication>?) -> Unit {
    override fun invoke(result: WebServiceResult<Authentication>?) {
        activity.hideProgress()
        val handler = WebServiceResultHandler(activity, object : WebServiceResultHandler.Callback {
            override fun success() {
                FarmMap.showMap(params, activity)
            }

            override fun termsAccepted(version: String?) {
                FarmMap.termsAccepted(params, version, activity)
            }

            override fun error() {}
            override fun termsRejected() {}
        })
        // result must not be null, or the !! throws before the handler runs.
        handler.handleResult(result!!, activity)
    }
}
