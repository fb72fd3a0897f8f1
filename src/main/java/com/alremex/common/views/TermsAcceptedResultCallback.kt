/*
 * Handles the reply to saving terms acceptance, branching on the error code. OK opens the map with
 * the stored map parameters, NETWORK only shows the network dialog, and any other code logs
 * errorMessage and shows an internal-error dialog. Unlike AcceptTermsCallback, no branch calls
 * onBackPressed.
 */
package com.alremex.common.views

import com.google.gson.JsonObject
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Authentication
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

class TermsAcceptedResultCallback(private val mapParams: JsonObject?,
                                  private val activity: MainActivity,
                                  private val logger: RemoteLogger
) : (WebServiceResult<Authentication>) -> Unit {
    override fun invoke(result: WebServiceResult<Authentication>) {
        val instance = DialogUtils.getInstance()
        if (result.error == PropertyInfoService.ErrorCode.OK){
            FarmMap.showMap(mapParams, activity)
        }
        else if (result.error == PropertyInfoService.ErrorCode.NETWORK){
            instance.showDialog(activity, R.string.error_network_data_provider)
        }
        else{
            // errorMessage must be non-null for any code other than OK and NETWORK, or the !!
            // throws before the dialog shows.
            logger.severe("Error saving terms acceptance: " + result.errorMessage!!)
            instance.showDialog(activity, R.string.error_internal)
        }
    }
}
