/*
 * Turns a WebServiceResult into either a success callback or a modal error dialog, and passes the
 * outcome of a terms-acceptance flow back through the same Callback. Construction registers a
 * local broadcast receiver for the terms-complete action. handleResult unregisters it unless the
 * result's error is TERMS, so it stays registered only while terms are pending. Each error code
 * picks a localized message, and most branches end in showDialog, whose default OK button reports
 * Callback.error. EXPIRED_PASSWORD and TERMS hand off to the activity and to DialogUtils instead.
 */
package com.alremex.common.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alremex.common.PasswordChange
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R
import java.util.Date

class WebServiceResultHandler(
    context: Activity,
    private val responseHandler: Callback,
) {

    private val logger = RemoteLogger.getLogger(context)
    private val resources = context.resources

    /**
     * Success fires for an OK result, error when the user presses the default button of an error
     * dialog, and the terms methods when the terms-complete broadcast arrives.
     */
    interface Callback {
        fun success()
        fun error()
        fun termsAccepted(version: String?)
        fun termsRejected()
    }

    /**
     * Assigned inside init through also, so handleResult can later unregister the same receiver
     * object.
     */
    private lateinit var termsReceiver: BroadcastReceiver

    init {
        // Each instance registers its own receiver when constructed. It answers one terms-complete
        // broadcast, and handleResult releases it when the result asks for no terms.
        LocalBroadcastManager.getInstance(context).registerReceiver(object: BroadcastReceiver() {
            // Unregisters itself first so any later broadcast is ignored. A broadcast without
            // extras throws at the non-null assertion, and a missing "accepted" flag reads as
            // false and counts as a rejection. The progress indicator is hidden after either
            // callback.
            override fun onReceive(context: Context, intent: Intent) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                val extras = intent.extras!!
                if (extras.getBoolean("accepted")) {
                    val version = extras.getString("version")
                    responseHandler.termsAccepted(version)
                }
                else {
                    responseHandler.termsRejected()
                }
                DialogUtils.getInstance().hideProgress()
            }
        }.also { termsReceiver = it }, IntentFilter("com.alremex.bkfs-terms-complete"))
    }

    fun handleResult(result: WebServiceResult<*>, activity: FragmentActivity) {
        if (result.error != PropertyInfoService.ErrorCode.TERMS) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(termsReceiver)
        }
        // OK is checked before the error dispatch, so a successful result triggers only success
        // and shows no dialog.
        if (result.isOK) {
            responseHandler.success()
            return
        }

        when(result.error) {
            PropertyInfoService.ErrorCode.TLS ->
                localStorageError(activity)
            PropertyInfoService.ErrorCode.LOGIN_WS -> {
                logger.info("Login failure")
                loginFailureWebService(result, activity)
            }
            // The activity must implement PasswordChange, or this cast throws ClassCastException.
            PropertyInfoService.ErrorCode.EXPIRED_PASSWORD ->
                (activity as PasswordChange).promptForPasswordChange()
            PropertyInfoService.ErrorCode.INVALID_SECURITY_CODE ->
                noSecurityCodeResults(activity)
            PropertyInfoService.ErrorCode.ILLEGAL_CHAR -> {
                // This branch and NETWORK overwrite result.errorMessage, so the caller sees the
                // localized text afterwards.
                result.errorMessage = resources.getString(R.string.error_login)
                showDialog(result.errorMessage, activity, result.error)
            }
            PropertyInfoService.ErrorCode.NETWORK -> {
                result.errorMessage = resources.getString(R.string.error_network_data_provider)
                showDialog(result.errorMessage, activity, result.error)
            }
            PropertyInfoService.ErrorCode.WEB_SERVICE ->
                showDialog(result.errorMessage, activity, PropertyInfoService.ErrorCode.WEB_SERVICE)
            PropertyInfoService.ErrorCode.TERMS -> {
                // The current time in epoch milliseconds is passed along, and the terms receiver
                // stays registered for the answer.
                val termsDate = Date().time
                DialogUtils.getInstance().showTermsError(result, termsDate, activity)
            }
            PropertyInfoService.ErrorCode.EXCEPTION -> {
                var errorMsg = result.errorMessage
                // Detail is appended only when a message exists. For example, "Timeout" with
                // exception message "read timed out" becomes "Timeout\n\nError Detail: read timed
                // out". The user sees only the generic internal-error text.
                if (null != errorMsg) {
                    errorMsg = "$errorMsg\n\nError Detail: ${result.exception?.message}"
                }

                // The exception is logged when the result carries one; the dialog appears either way.
                logger.severe("Error in QueryHandler: $errorMsg", result.exception)
                showDialog(resources.getString(R.string.error_internal), activity, result.error)
            }
            else -> {
                // The raw code and message are logged before the message is replaced with generic
                // text.
                val errMsg = "Unknown error in query handler: ${result.error} - ${result.errorMessage}"
                logger.severe(errMsg)
                result.errorMessage = resources.getString(R.string.error_internal)
                showDialog(result.errorMessage, activity, result.error)
            }
        }
    }

    /**
     * Show error if security code is missing or invalid
     *
     * @param activity
     */
    private fun noSecurityCodeResults(activity: Activity): String {
        val ctx : Context = activity as Context
        val settings = Settings(ctx)
        val seccode: String? = settings.securityCode
        val errorMessage: String
        // A null or empty stored code selects the empty-code text; otherwise the code is formatted
        // into the invalid-code text. The concatenation applies to the whole if/else result, so
        // both branches get the security-code suffix and the " [code10] " marker.
        errorMessage = if (seccode == null || seccode.isEmpty()) {
            resources.getString(R.string.error_seccode_empty)
        } else {
            String.format(
                RepConstants.LOCALE,
                resources.getString(R.string.error_seccode_invalid),
                seccode
            )
        } + " " + resources.getString(R.string.error_security_code) + " [code10] "


        showDialog(errorMessage, ctx, PropertyInfoService.ErrorCode.INVALID_SECURITY_CODE)
        return errorMessage
    }

    private fun localStorageError(activity: Context): String {
        val errorMessage = resources.getString(R.string.error_local_storage)
        showDialog(errorMessage, activity, PropertyInfoService.ErrorCode.TLS)
        return errorMessage
    }

    private fun loginFailureWebService(result: WebServiceResult<*>, activity: Activity) {
        var errorMessage = ""
        val ctx : Context = activity
        val settings = Settings(ctx)
        val securityCode : String? = settings.securityCode
        val username : String? = settings.username
        val password : String? = settings.password
        errorMessage = when {
            // The body's status wins over errorMessage. Both start from the empty string, so they
            // get a leading space: status "ERROR: bad" becomes " ERROR: bad", then "  bad" after
            // the prefix is removed. The fallback formats the stored security code, username and
            // password into error_creds_explicit.
            null != result.body && null != result.body!!.status -> {
                "$errorMessage ${result.body!!.status}"
            }
            null != result.errorMessage && result.errorMessage?.isNotEmpty() == true -> {
                "$errorMessage ${result.errorMessage}"
            }
            else -> {
                String.format(
                    activity.resources.getString(R.string.error_creds_explicit),
                    securityCode,
                    username,
                    password
                ) + " "
            }
        }

        if (errorMessage.contains(ERR_PREFIX)) {
            val prefixRegEx = Regex(pattern = ERR_PREFIX)
            // Only the first occurrence of the prefix is removed.
            errorMessage = prefixRegEx.replaceFirst(input = errorMessage, replacement = "")
        }

        showDialog(errorMessage, ctx, PropertyInfoService.ErrorCode.LOGIN_WS)
    }

    /**
     * Passes a null listener, so the dialog gets the default button behavior.
     */
    private fun showDialog(errMsg: String?, context: Context, error: PropertyInfoService.ErrorCode?) {
        showDialog(errMsg, error, context, null)
    }

    private fun showDialog(errMsg: String?, error: PropertyInfoService.ErrorCode?, context: Context, okListener: DialogInterface.OnClickListener?) {
        val b = AlertDialog.Builder(context)
        b.setTitle(context.getString(R.string.data_error_title))
        b.setMessage(errMsg)
        // The dialog is not cancelable, so only the button dismisses it, and dismissal always runs
        // its listener.
        b.setCancelable(false)
        // The default listener cancels the dialog and reports error. A supplied okListener
        // replaces it, and then error is not called.
        b.setNeutralButton(android.R.string.ok, okListener ?: DialogUtils.getListener { `in`, which ->
            `in`?.cancel()
            responseHandler.error()
        })
        val d = b.create()

        DialogUtils.setButtonTextColor(d)
        // Any exception from show is swallowed; no dialog appears and error is not reported in
        // that case.
        try {
            d.show()
        }
        catch(e: java.lang.Exception) { }
    }

    companion object {
        /**
         * Stripped from login-failure messages before they are displayed.
         */
        private var ERR_PREFIX = "ERROR:"
    }
}
