/*
 * Runs a property lookup for an address through PropertyInfoService and routes the outcome to a
 * screen or dialog on MainActivity. queryWebService checks connectivity and stored credentials,
 * shows progress, remembers the address and type, and then picks a finder by address type. Success
 * and failure callbacks both end in handleResponse, which dispatches on the error code. An OK
 * result with one property is saved and shown in PropertyInfoDisplay, while multi-match status
 * codes open PropertySelector. A TERMS error waits for the terms dialog's answer by local
 * broadcast, and acceptance re-runs the last query with the remembered address and type.
 */
package com.alremex.common.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Address
import android.os.Bundle
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Property
import com.alremex.common.models.PropertyReport
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.common.views.PropertyInfoDisplay
import com.alremex.common.views.PropertySelector
import com.alremex.propertyforcecore.R

import java.util.Date

import org.parceler.Parcels

/**
 * Holds the state of the most recent query, so one instance serves a sequence of queries from the
 * same activity.
 */
class PropertyQueryManager(private val activity: MainActivity) {
    /**
     * Set by queryWebService before the request. Read again by acceptTerms to repeat the query and
     * by handleResponse to pass the address on to the property view.
     */
    private var address: Address? = null
    private var addressType: PropertyInfoService.EAddressType? = null
    private val logger: RemoteLogger = RemoteLogger.getLogger(activity)
    /**
     * Only one callback is kept, so a later registerCallback replaces the earlier one.
     */
    private var success: ((WebServiceResult<Property>) -> Unit)? = null

    /**
     * Implemented only by responseHandler. The terms broadcast receiver and acceptTerms report
     * through it.
     */
    interface QueryResponseHandler {
        fun handleResponse(result: WebServiceResult<Property>)
        fun termsAccepted(version: String, context: Context)
        fun termsRejected()
        fun termsError(result: WebServiceResult<*>?, t: Throwable?)
    }

    fun registerCallback(cb: (WebServiceResult<Property>) -> Unit) {
        success = cb
    }

    /**
     * Once the online and credential checks pass, currentAddress must be non-null, because every
     * branch below dereferences it with !!.
     */
    fun queryWebService(currentAddress: Address?, addressType: PropertyInfoService.EAddressType?) {
        if (!AppUtils.getInstance(activity).isOnline(activity)) {
            DialogUtils.getInstance().showDialog(activity, R.string.error_network)
            return
        }

        activity.showProgress(activity.getString(R.string.query_text))
        // Black Knight queries need stored credentials
        if (!Settings(activity).hasUsernamePassword() && Settings(activity).isBlackKnight(activity)) {
            Toast.makeText(
                activity,
                "Please set username and password in Settings screen",
                Toast.LENGTH_LONG
            ).show()
            // Progress was already shown above, so it has to be hidden before this early return.
            // The offline return happens before progress is shown and needs no hide.
            activity.hideProgress()
            return
        }

        // Stored before the request starts, so the result handlers and a later terms retry see
        // this query's values.
        address = currentAddress
        this.addressType = addressType
        PropertyInfoService.getInstance(activity) { service ->
            if (addressType == PropertyInfoService.EAddressType.ZIP) {
                service.findByZip(currentAddress!!,
                    activity,
                    { result -> handleResponse(result) },
                    { e -> handleError(e) }
                )
            } else if (addressType == PropertyInfoService.EAddressType.CITYSTATE) {
                service.findByCityState(currentAddress!!,
                    activity,
                    { result -> handleResponse(result) },
                    { e -> handleError(e) }
                )
            } else if (addressType == PropertyInfoService.EAddressType.OWNER) {
                service.findByOwner(currentAddress!!,
                    activity,
                    { result -> handleResponse(result) },
                    { e -> handleError(e) }
                )
            } else {
                // Handles APN lookups and also any other type, including a null addressType.
                service.findByApn(currentAddress!!,
                    activity,
                    { result -> handleResponse(result) },
                    { e -> handleError(e) }
                )
            }
        }
    }

    /**
     * Records the accepted terms version. On an OK result it repeats the last query from the
     * stored address and type. A non-OK code or a thrown error goes to termsError, which shows a
     * dialog.
     */
    private fun acceptTerms(version: String, context: Context) {
        val loginService = LoginService(context)
        loginService.acceptTermsProperty(version, activity,
            { result ->
                if (result.error == PropertyInfoService.ErrorCode.OK) {
                    queryWebService(address, addressType)
                } else {
                    responseHandler.termsError(result, null)
                }
            },
            { err -> responseHandler.termsError(null, err)}
        )
    }

    /**
     * Listens for the answer of the terms dialog about to be shown and hands it to responseHandler
     * once. Returns the id that the dialog sends back with its answer.
     */
    private fun waitForTerms(): Long {
        // The current time in milliseconds serves as the id. Only a broadcast that carries this id
        // is acted on.
        val id = Date().time
        val manager = LocalBroadcastManager.getInstance(activity)
        manager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast on this action must carry extras with an id, and a version whenever
                // accepted is true, or these !! calls throw.
                val extras = intent.extras!!
                if (extras.getLong("id") != id) return
                // Unregistering before dispatch means this receiver answers only once. Broadcasts
                // with other ids leave it registered.
                manager.unregisterReceiver(this)
                if (extras.getBoolean("accepted")) responseHandler.termsAccepted(extras.getString("version")!!, context)
                else responseHandler.termsRejected()
            }
        }, IntentFilter("com.alremex.bkfs-terms-complete"))
        return id
    }

    private val responseHandler = object: QueryResponseHandler {
        override fun handleResponse(result: WebServiceResult<Property>) {
            this@PropertyQueryManager.handleResponse(result)
        }

        override fun termsAccepted(version: String, context: Context) {
            acceptTerms(version, context)
        }

        override fun termsRejected() {}

        // Only a result whose code is NETWORK gets the network message. A thrown error arrives
        // with a null result and gets the internal-error message.
        override fun termsError(result: WebServiceResult<*>?, t: Throwable?) {
            DialogUtils.getInstance().showDialog(activity,
                    if (result?.error == PropertyInfoService.ErrorCode.NETWORK)
                        R.string.error_network_data_provider
                    else
                        R.string.error_internal
            )
        }
    }

    /**
     * Dispatches on the result's error code. Progress is hidden here only in the null and
     * generic-error branches. The OK path leaves hiding to receivedPropertyInfo.
     */
    fun handleResponse(result: WebServiceResult<Property>?) {
        val dialogUtils = DialogUtils.getInstance()
        if (result == null) {
            activity.hideProgress()
            dialogUtils.showDialog(activity, "A query error occurred")
        } else if (result.error == PropertyInfoService.ErrorCode.OK) {
            // An OK result is expected to carry a body.
            receivedPropertyInfo(result.body!!, address, addressType, activity)
        } else if (result.error == PropertyInfoService.ErrorCode.NETWORK) {
            dialogUtils.showDialog(
                activity, R.string.error_network_data_provider
            )
        } else if (result.error == PropertyInfoService.ErrorCode.EXPIRED_PASSWORD) {
            // The password-change prompt needs both a stored username and password. Either being
            // null throws.
            val settings = Settings(activity)
            dialogUtils.promptForPasswordChange(
                settings.username!!, settings.password!!, activity
            )
        } else if (result.error == PropertyInfoService.ErrorCode.TERMS) {
            // waitForTerms registers the receiver before the dialog is shown and passes the dialog
            // the id it must send back.
            dialogUtils.showTermsError(result, waitForTerms(), activity)
        } else {
            activity.hideProgress()
            // The message comes from errorMessage when there is no body, and from the body's
            // status otherwise. For example, handleError with an exception whose message is null
            // gives a null message and no body, so the dialog shows "A query error occurred".
            val errorMessage = if (result.body == null) {
                result.errorMessage
            } else {
                result.body!!.status
            }
            dialogUtils.showDialog(activity, errorMessage ?: "A query error occurred")
            if (result.exception != null) {
                logger.severe("Error from QueryHandler", result.exception!!)
            }
        }
        // Runs after every branch for any non-null result, including errors, so the registered
        // callback also sees failures.
        if (result != null) success?.let { it(result) }
    }

    /**
     * Wraps the throwable in an EXCEPTION result so failures go through the same dispatch and
     * callback as service responses.
     */
    fun handleError(e: Throwable?) {
        var result = WebServiceResult<Property>()
        result.error = PropertyInfoService.ErrorCode.EXCEPTION
        result.errorMessage = e?.message
        result.exception = e
        handleResponse(result)
    }

    private fun receivedPropertyInfo(
        theProperty: Property,
        address: Address?,
        addressType: PropertyInfoService.EAddressType?,
        activity: MainActivity
    ) {
        // An unsuccessful body either lists several matches or carries a status message to show.
        if (!theProperty.isSuccessful()) {
            if (isMultipleProperty(theProperty.statusCode)) {
                logger.info("Query manager found multiple properties, sending to property list")
                val bundle = Bundle()
                bundle.putParcelable("com.alremex.common.propertyData", Parcels.wrap(theProperty))
                val multiPropertyView = PropertySelector()
                multiPropertyView.arguments = bundle
                activity.replaceFragment(multiPropertyView)
                activity.hideProgress()
            } else {
                // Only the first "ERROR:" is removed. For example, "ERROR: Not found" is shown as
                // " Not found", with its leading space kept.
                var theStatus = theProperty.status!!
                if (theStatus.contains("ERROR:")) {
                    theStatus = theStatus.replaceFirst(("ERROR:").toRegex(), "")
                }
                DialogUtils.getInstance().showDialog(activity, theStatus)
            }
        } else {
            // The report is saved before the view opens. The outcome of the save is only logged
            // and does not affect navigation.
            storeProperty(theProperty)
            logger.info("Query manager found single property, sending to property view")
            val bundle = Bundle()
            bundle.putParcelable("com.alremex.common.propertyData", Parcels.wrap(theProperty))
            bundle.putParcelable("com.alremex.common.propertyAddress", address)
            bundle.putSerializable("com.alremex.common.addressType", addressType)
            bundle.putBoolean("com.alremex.common.queryWebservice", false)
            val infoView = PropertyInfoDisplay()
            infoView.arguments = bundle
            activity.replaceFragment(infoView)
        }
    }

    /**
     * An exact, case-sensitive match against multiPropertyCodes. A null status code never matches.
     */
    private fun isMultipleProperty(statusCode: String?): Boolean {
        return multiPropertyCodes.contains(statusCode)
    }

    private fun storeProperty(theProperty: Property) {
        PropertyReport.save(
            activity, theProperty,
            { result -> logger.info("Saved property to cloud storage") },
            { error -> logger.severe("Error uploading property report", error) }
        )
    }

    companion object {
        /**
         * Filled once when the class is initialised and never changed afterwards.
         */
        private val multiPropertyCodes: MutableSet<String> = HashSet()

        init {
            multiPropertyCodes.add("NM")
            multiPropertyCodes.add("MM")
        }
    }
}
