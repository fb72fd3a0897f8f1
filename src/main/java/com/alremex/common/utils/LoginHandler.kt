/*
 * Decides whether a fresh login is needed and, if so, runs one with the credentials saved in
 * Settings. logInIfNeeded returns false when no update interval is stored. While the interval has
 * not expired it reports an OK result to callback at once. Once it expires and the device is
 * online, validateCredentials reads the saved security code, username and password and starts an
 * asynchronous LoginService call. A login result goes through WebServiceResultHandler to callback,
 * while a null result, a thrown exception or a service error goes to failure through
 * reportFailure.
 */
package com.alremex.common.utils

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.alremex.common.models.Authentication
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R
import java.util.Calendar

// Logs in with the stored credentials once the update interval has expired
class LoginHandler(private val context: FragmentActivity,
                        private val callback: (data: WebServiceResult<Authentication>) -> Unit,
                        private val failure: (error: Throwable) -> Unit) {

    private val logger = RemoteLogger.getLogger(context)

    /**
     * A missing last-update time counts as expired. For example, with an interval of 3600000 and a
     * last update 4000000 ms ago, diff exceeds the interval and this returns true.
     */
    private fun isIntervalExpired() : Boolean {
        val settings = Settings(context)
        val interval = settings.updateInterval
        val lastUpdate = settings.updateDateTimeString
        val now = Calendar.getInstance().timeInMillis
        if (lastUpdate == null)
            return true

        val diff = now - lastUpdate.toLong()      // millis since the last update

        // The !! only holds because logInIfNeeded returns early when updateInterval is null, so
        // call this method only after that check.
        return (diff > interval!!.toLong())
    }

    fun logInIfNeeded() : Boolean {
        val settings = Settings(context)
        // Without a configured interval nothing is invoked and the caller gets false.
        settings.updateInterval ?: return false

        return if (isIntervalExpired()) {
            if (AppUtils.getInstance(context).isOnline(context))
                validateCredentials() else false
        }
        else {
            // No network call is made on this path; callback runs synchronously with an OK code.
            val authentication = WebServiceResult<Authentication>().apply {
                error = PropertyInfoService.ErrorCode.OK
            }

            callback.invoke(authentication)
            true
        }
    }

    /**
     * failure receives the given error, or a RuntimeException carrying the message when error is
     * null.
     */
    private fun reportFailure(errorMessage: String, error: Throwable?) {
        val authentication = WebServiceResult<Authentication>().apply {
            this.error = PropertyInfoService.ErrorCode.LOGIN_WS
            this.errorMessage = errorMessage
        }

        failure.invoke(error ?: RuntimeException(errorMessage))
    }

    private fun validateCredentials() : Boolean {
        val settings = Settings(context)
        val repCode = settings.securityCode
        val userName = settings.username
        val userPassword = settings.password

        // If either blank check holds, no login starts and false is returned; otherwise the !!
        // below assume the values are present.
        if (StringUtilities.isAllBlank(context.getString(R.string.default_security_code), repCode)
            || StringUtilities.isAnyBlank(userName, userPassword))
            return false

        validateCredentials(userName!!, userPassword!!, repCode!!)
        return true
    }

    /**
     * Returns before the login finishes; one of the two lambdas runs later with the outcome.
     */
    fun validateCredentials(userName: String, password: String, repCode: String) {
        LoginService(context).login(userName, password, repCode, context, { result ->
            val dialog = DialogUtils.getInstance()

            try {
                // Each of the four outcomes forwards the same result to callback, and only success
                // also hides the progress dialog.
                val webServiceResultHandler = WebServiceResultHandler(context, object: WebServiceResultHandler.Callback {
                    override fun success() {
                        callback.invoke(result!!)
                        dialog.hideProgress()
                    }

                    override fun error() {
                        callback.invoke(result!!)
                    }

                    override fun termsAccepted(version: String?) {
                        callback.invoke(result!!)
                    }

                    override fun termsRejected() {
                        callback.invoke(result!!)
                    }
                })

                // A null result skips the handler and goes to failure with the internal-error
                // text.
                if (result == null) {
                    logger.severe("Error in login handler: no login result")
                    reportFailure(context.getString(R.string.error_internal), null)
                }
                else
                    webServiceResultHandler.handleResult(result, context)
            }
            catch (ex: Exception) {
                // Any exception while handling the result is logged and turned into a failure with
                // the internal-error text.
                logger.severe("Error in login handler", ex)
                reportFailure(context.getString(R.string.error_internal), ex)
            }
        }, { e ->
            logger.severe("Error in login handler", e)
            reportFailure(context.getString(R.string.error_internal), e)
        })
    }
}
