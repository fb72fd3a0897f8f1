/*
 * Wraps the login web service. Each public method builds a Retrofit call and passes it to enqueue,
 * which brings every reply back on the main thread. Authentication and status replies also go
 * through enqueueResult, which turns the status fields into an error code on a WebServiceResult.
 * Because handlers run on the main thread, they write Settings before calling back, so a callback
 * already sees the stored credentials or keys. Login and password change store credentials only on
 * an OK result and then reset DeviceData. doCachedLogin compares stored credentials with the
 * cached copy so it can skip a login that already succeeded.
 */
package com.alremex.common.utils.services

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.alremex.common.WebServiceException
import com.alremex.common.activities.MainActivity
import com.alremex.common.activities.StartupActivity
import com.alremex.common.models.Authentication
import com.alremex.common.models.RepData
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.RetrofitHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Rep data (security code), provider login, profile and farm keys, terms acceptance and password
 * change. Replies come in the same {"d": body} envelope as PropertyInfoService, from the same
 * address. What it fetches it stores: the rep data through Settings.saveSettings, the profile key
 * as Settings.cachedKey and the farm key (with its time) as Settings.farmKey.
 */
class LoginService(private val context: Context) {

    /**
     * Used only by enqueueResult, to warn when the service could not be reached.
     */
    private val logger = RemoteLogger.Instance.getLogger(context)
    /**
     * Created once in init, so every request from this instance shares the same base address,
     * interceptor and timeout.
     */
    private val service: LoginOperations

    /**
     * fetchRepData sets error in each of its three branches. response holds the raw body, so it
     * can be non-null even when error is INVALID_SECURITY_CODE.
     */
    class RepDataResult {
        var error: PropertyInfoService.ErrorCode? = null
        var response: RepData? = null
    }

    /**
     * The web service address is read from Settings only here. A stored address that changes later
     * applies only to a LoginService created afterwards.
     */
    init {
        val settings = Settings(context)
        // Adds a deviceData query value to requests, taken from DeviceData.instance(context). It
        // is looked up inside the lambda rather than once at construction.
        val interceptor = RetrofitHelper.getInterceptor { chain: Interceptor.Chain ->
            RetrofitHelper.interceptRequest(chain, "deviceData", DeviceData.instance(context).deviceDataURLString)
        }
        // Waits up to 60 seconds. A request that runs out of time arrives at enqueue's failure
        // path as a transport error.
        val params = RetrofitHelper.RetrofitParams(settings.getWebServiceAddress(context))
                .setInterceptor(interceptor)
                .setTimeout(60L, TimeUnit.SECONDS)
        service = RetrofitHelper.getRetrofit(params, context).create(LoginOperations::class.java)
    }

    interface LoginOperations {
        @GET("GetRepData")
        fun getRepData(@Query("securityCode") securityCode: String): Call<WebServiceResponse<RepData>>

        @GET("Login")
        fun login(@Query("username") username: String?, @Query("password") password: String?,
                  @Query("securityCode") securityCode: String?): Call<WebServiceResponse<Authentication>>

        @GET("GetProfileKey")
        fun getProfileKey(@Query("username") username: String?, @Query("password") password: String?,
                          @Query("securityCode") securityCode: String?): Call<WebServiceResponse<Authentication>>

        @GET("GetFarmKey")
        fun getFarmKey(@Query("username") username: String?, @Query("password") password: String?,
                       @Query("securityCode") securityCode: String?): Call<WebServiceResponse<Authentication>>

        /**
         * type is "property" or "farm", as chosen by acceptTermsProperty and acceptTermsFarm.
         */
        @GET("AcceptTerms")
        fun acceptTerms(@Query("username") username: String?, @Query("securityCode") securityCode: String?,
                        @Query("version") version: String, @Query("type") type: String): Call<WebServiceResponse<Authentication>>

        /**
         * The reply carries only the common status fields, so it is read as a WebServiceBody.
         */
        @GET("ChangePassword")
        fun changePassword(@Query("username") username: String, @Query("password") password: String,
                           @Query("newPassword") newPassword: String, @Query("securityCode") securityCode: String?)
                : Call<WebServiceResponse<WebServiceBody>>

        @GET("UpdateReferral")
        fun updateReferral(@Query("securityCode") securityCode: String, @Query("referralCode") referralCode: String?,
                           @Query("phone") phone: String?, @Query("firstName") firstName: String?,
                           @Query("lastName") lastName: String?, @Query("company") company: String?)
                : Call<WebServiceResponse<WebServiceBody>>
    }

    /**
     * A good code (RepData.isSuccessful) is saved to Settings before the callback; the callback
     * gets null when the reply has no body.
     */
    fun requestRepDataForStartup(code: String, activity: StartupActivity, callback: (RepData?) -> Unit,
                                 failure: (Throwable) -> Unit) {
        // Only the body reaches the callback, so the error code that fetchRepData worked out is
        // not passed on.
        fetchRepData(code, { callback(it.response) }, failure)
    }

    fun requestRepData(code: String, activity: MainActivity, callback: (RepDataResult?) -> Unit,
                       failure: (Throwable?) -> Unit) {
        fetchRepData(code, callback, failure)
    }

    /**
     * Uses the stored security code.
     */
    fun requestRepData(context: Context, callback: (RepDataResult?) -> Unit, failure: (Throwable) -> Unit) {
        // The !! throws NullPointerException before any request is made if no security code is
        // stored.
        fetchRepData(Settings(context).securityCode!!, callback, failure)
    }

    /**
     * OK: saved; INVALID_SECURITY_CODE: the service does not know the code; WEB_SERVICE: no body.
     */
    private fun fetchRepData(code: String, callback: (RepDataResult) -> Unit, failure: (Throwable) -> Unit) {
        // repData is null when a 2xx reply has no envelope or the envelope has no body.
        enqueue(service.getRepData(code), failure) { repData ->
            val result = RepDataResult()
            result.response = repData
            // The null check comes first because isSuccessful needs a body to test.
            if (repData == null) {
                result.error = PropertyInfoService.ErrorCode.WEB_SERVICE
            } else if (repData.isSuccessful()) {
                Settings(context).saveSettings(code, repData, context)
                result.error = PropertyInfoService.ErrorCode.OK
            } else {
                result.error = PropertyInfoService.ErrorCode.INVALID_SECURITY_CODE
            }
            callback(result)
        }
    }

    /**
     * Logs in with the stored security code. A good login also stores the username and password.
     */
    fun login(username: String, password: String, activity: Activity,
              callback: (WebServiceResult<Authentication>) -> Unit, failure: (Throwable) -> Unit) {
        // The security code is read from Settings when the call is built. A code saved later does
        // not affect this request.
        val settings = Settings(activity)
        enqueueAuthentication(service.login(username, password, settings.securityCode), { result ->
            if (result.isOK) {
                settings.setUsername(username)
                settings.setPassword(password)
                // Runs only after the new credentials are stored, so the next DeviceData.instance
                // lookup happens after the login changed.
                DeviceData.reset()
            }
            callback(result)
        }, failure)
    }

    /**
     * Checks the credentials only; nothing is stored.
     */
    fun login(username: String, password: String, repCode: String, context: Context,
              callback: (WebServiceResult<Authentication>?) -> Unit, failure: (Throwable) -> Unit) {
        enqueueAuthentication(service.login(username, password, repCode), callback, failure)
    }

    /**
     * Logs in with the stored credentials unless the same credentials already logged in. A change
     * of credentials drops the cached profile key, which belonged to the old login.
     */
    fun doCachedLogin(context: Context, callback: (WebServiceResult<Authentication>?) -> Unit,
                      failure: (Throwable) -> Unit) {
        val settings = Settings(context)
        val username = settings.username
        val password = settings.password
        val securityCode = settings.securityCode
        // The shortcut needs a stored username. For example, username "ann" equal to the cached
        // "ann", with equal passwords and codes (null equals null), returns at once without a
        // request.
        if (username != null && username == settings.cachedUsername && password == settings.cachedPassword
                && securityCode == settings.cachedSecurityCode) {
            // Built by hand rather than through processResponse, so only body.statusCode is set.
            // error and the other result fields keep their defaults.
            val result = WebServiceResult<Authentication>()
            result.body = Authentication()
            result.body!!.statusCode = "OK"
            callback(result)
            return
        }
        enqueueAuthentication(service.login(username, password, securityCode), { result ->
            // The property query that waits on this login reports a transport error itself
            if (result.error == PropertyInfoService.ErrorCode.NETWORK) {
                // enqueueResult sets exception whenever it creates a NETWORK result, which is what
                // the !! depends on.
                failure(result.exception!!)
                return@enqueueAuthentication
            }
            // Only an OK result updates the cache. Any other result leaves the old values in
            // place, so the next call sends the login again.
            if (result.isOK) {
                settings.cachedUsername = username
                settings.cachedPassword = password
                settings.cachedSecurityCode = securityCode
                settings.cachedKey = null
            }
            callback(result)
        }, failure)
    }

    fun getProfileKey(context: Context, callback: (WebServiceResult<Authentication>?) -> Unit,
                      failure: (Throwable) -> Unit) {
        val settings = Settings(context)
        // Sends the stored credentials. On OK the key is stored even when the body has none, which
        // leaves cachedKey null.
        enqueueAuthentication(service.getProfileKey(settings.username, settings.password, settings.securityCode), { result ->
            if (result.isOK) {
                settings.cachedKey = result.body?.key
            }
            callback(result)
        }, failure)
    }

    fun getFarmKey(context: Context, callback: (WebServiceResult<Authentication>?) -> Unit,
                   failure: (Throwable) -> Unit) {
        val settings = Settings(context)
        // Sends the same stored credentials as getProfileKey. On OK, farmKey is written even if
        // the key is null.
        enqueueAuthentication(service.getFarmKey(settings.username, settings.password, settings.securityCode), { result ->
            if (result.isOK) {
                // The setter also stamps the time the key was fetched
                settings.farmKey = result.body?.key
            }
            callback(result)
        }, failure)
    }

    fun acceptTermsProperty(version: String, activity: MainActivity, callback: (WebServiceResult<Authentication>) -> Unit,
                            failure: (Throwable) -> Unit) {
        acceptTerms(version, "property", callback, failure)
    }

    fun acceptTermsFarm(version: String, activity: MainActivity, callback: (WebServiceResult<Authentication>) -> Unit,
                        failure: (Throwable) -> Unit) {
        acceptTerms(version, "farm", callback, failure)
    }

    /**
     * Sends the stored username and security code but no password. Going through
     * enqueueAuthentication means a TERMS reply still carries the agreement text.
     */
    private fun acceptTerms(version: String, type: String, callback: (WebServiceResult<Authentication>) -> Unit,
                            failure: (Throwable) -> Unit) {
        val settings = Settings(context)
        enqueueAuthentication(service.acceptTerms(settings.username, settings.securityCode, version, type), callback, failure)
    }

    /**
     * A good change stores the username and the new password as the saved credentials.
     */
    fun changePassword(username: String, password: String, newPassword: String,
                       callback: (WebServiceResult<WebServiceBody>) -> Unit, failure: (Throwable) -> Unit) {
        val settings = Settings(context)
        // username and password come from the caller, not from Settings. They replace the stored
        // ones, along with a DeviceData reset, only when the result is OK.
        enqueueResult(service.changePassword(username, password, newPassword, settings.securityCode), { result ->
            if (result.isOK) {
                settings.setUsername(username)
                settings.setPassword(newPassword)
                DeviceData.reset()
            }
            callback(result)
        }, failure)
    }

    fun updateReferral(activity: Activity, securityCode: String, referralCode: String?, phone: String?,
                       firstName: String?, lastName: String?, company: String?,
                       callback: (WebServiceResult<WebServiceBody>?) -> Unit, failure: (Throwable) -> Unit) {
        // The security code comes from the argument rather than Settings, and nothing is stored
        // whatever the result.
        enqueueResult(service.updateReferral(securityCode, referralCode, phone, firstName, lastName, company),
                callback, failure)
    }

    /**
     * TERMS replies carry the agreement text and version on the result.
     */
    private fun enqueueAuthentication(call: Call<WebServiceResponse<Authentication>>,
                                      callback: (WebServiceResult<Authentication>) -> Unit,
                                      failure: (Throwable) -> Unit) {
        enqueueResult(call, { result ->
            if (result.error == PropertyInfoService.ErrorCode.TERMS) {
                // Both fields stay null if a TERMS reply has no body.
                result.agreementHtml = result.body?.agreementHtml
                result.agreementVersion = result.body?.agreementVersion
            }
            callback(result)
        }, failure)
    }

    /**
     * Status codes map to error codes through PropertyInfoService.processResponse. A request that
     * could not reach the service comes back as a NETWORK result; a non-2xx reply as failure.
     */
    private fun <T : AbstractWebServiceBody> enqueueResult(call: Call<WebServiceResponse<T>>,
                                                           callback: (WebServiceResult<T>) -> Unit,
                                                           failure: (Throwable) -> Unit) {
        // A non-2xx reply, wrapped by enqueue as WebServiceException, goes to failure. Any other
        // Throwable becomes a NETWORK result on callback; for example, a timeout after 60 seconds
        // arrives as a result whose errorMessage is the exception's message.
        enqueue(call, { t ->
            if (t is WebServiceException) {
                failure(t)
            } else {
                logger.warning("Web service not reached: $t")
                val result = WebServiceResult<T>()
                result.error = PropertyInfoService.ErrorCode.NETWORK
                // Falls back to toString when the exception carries no message.
                result.errorMessage = t.message ?: t.toString()
                result.exception = t
                callback(result)
            }
        }) { body ->
            val result = WebServiceResult<T>()
            result.body = body
            // A null body is still processed, with null status code and status; the error that
            // follows is whatever processResponse assigns.
            PropertyInfoService.processResponse(body?.statusCode, body?.status, result)
            callback(result)
        }
    }

    /**
     * Both callbacks run on the UI thread. Transport errors go to failure as they are; a non-2xx
     * reply as WebServiceException.
     */
    private fun <T : AbstractWebServiceBody> enqueue(call: Call<WebServiceResponse<T>>, failure: (Throwable) -> Unit,
                                                     success: (T?) -> Unit) {
        // Handles both callbacks through onUiThread, so callers see the main thread whichever
        // thread Retrofit uses.
        call.enqueue(object : Callback<WebServiceResponse<T>> {
            override fun onResponse(call: Call<WebServiceResponse<T>>, response: Response<WebServiceResponse<T>>) {
                onUiThread {
                    // True for HTTP 200 to 299. A 2xx reply with no envelope passes null to
                    // success.
                    if (response.isSuccessful) {
                        success(response.body()?.body)
                    } else {
                        // For example, HTTP 500 becomes WebServiceException(500, message) on the
                        // failure path.
                        failure(WebServiceException(response.code(), response.message()))
                    }
                }
            }

            override fun onFailure(call: Call<WebServiceResponse<T>>, t: Throwable) {
                onUiThread { failure(t) }
            }
        })
    }

    /**
     * Runs the block at once when already on the main thread. Otherwise it posts the block, which
     * then runs after the main thread's current work.
     */
    private fun onUiThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
