/*
 * Sends the farm terms acceptance for the given version through LoginService while a progress
 * indicator shows, then routes the outcome. The result lambda hides progress and branches on the
 * error code. The throwable lambda treats a failed call like an unexpected code: it logs, shows
 * the internal-error dialog, then leaves the screen.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Authentication
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

class AcceptTermsCallback(private val farmMap: FarmMap,
                          private val version: String?
) : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        val instance = DialogUtils.getInstance()
        activity.showProgress(R.string.contact_provider_text)
        val service = LoginService(activity)
        // version must be non-null here, or the !! throws NullPointerException before any request
        // is sent, with progress already showing.
        service.acceptTermsFarm(version!!,
            activity,
            { result: WebServiceResult<Authentication> ->
                activity.hideProgress()
                if (result.error == PropertyInfoService.ErrorCode.OK){
                    farmMap.getCount()
                }
                else if (result.error == PropertyInfoService.ErrorCode.NETWORK){
                    // A network failure only shows a dialog and does not call onBackPressed, so
                    // the user stays on this screen to try again.
                    instance.showDialog(activity, R.string.error_network_data_provider)
                }
                else {
                    farmMap.logger.severe("Error accepting terms: " + result.errorMessage!!)
                    instance.showDialog(activity, R.string.error_internal)
                    activity.onBackPressed()
                }
            },
            { error: Throwable ->
                activity.hideProgress();
                farmMap.logger.severe("Error accepting terms", error)
                instance.showDialog(activity, R.string.error_internal)
                activity.onBackPressed()
            }
        )
    }
}
