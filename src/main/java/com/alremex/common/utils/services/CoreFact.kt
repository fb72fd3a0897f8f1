/*
 * Talks to a remote web service through Retrofit to link or create a user account and to upload
 * farm reports. One shared instance is built with an interceptor that adds an access token to each
 * request. The account flow posts to the link endpoint and saves the returned account id in
 * Settings. Every upload path reads that id back, so an account must be linked first. Single
 * uploads fetch the report from Parse and post it asynchronously, while list uploads run on an
 * AsyncTask that calls the blocking upload once per report and then reports either the first error
 * or success.
 */
package com.alremex.common.utils.services

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.widget.Toast

import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.alremex.common.WebServiceException
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.RetrofitHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The constructor is private, so instances come only from getInstance.
 */
class CoreFact private constructor(context: Context) {

    companion object {
        /**
         * The first context passed to getInstance is the one used to build Retrofit for the life
         * of the process.
         */
        private var instance: CoreFact? = null
        /**
         * The interceptor lambda reads this field each time it runs, not once at construction, so
         * reassigning it affects later requests.
         */
        internal var ACCESS_TOKEN = "YOUR_COREFACT_ACCESS_TOKEN"

        /**
         * The context is used only on the first call, and later calls return the cached instance
         * whatever context they pass.
         */
        fun getInstance(context: Context): CoreFact {
            if (instance == null) {
                instance = CoreFact(context)
            }
            return instance!!
        }
    }

    /**
     * Retrofit-generated implementation of PfData, bound to the base URL and interceptor set up
     * below.
     */
    private val pfData: PfData

    init {
        // Each outgoing request is passed to interceptRequest with the key "access_token" and the
        // current token.
        val authInterceptor = RetrofitHelper.getInterceptor { chain ->
            RetrofitHelper.interceptRequest(chain, "access_token", ACCESS_TOKEN)
        }

        // The base URL comes from a string resource, and a 180-second timeout is applied to this
        // client.
        pfData = RetrofitHelper.getRetrofit(
            RetrofitHelper.RetrofitParams(context.getString(R.string.corefact_url))
                .setInterceptor(authInterceptor)
                .setTimeout(180L, TimeUnit.SECONDS), context)
            .create(PfData::class.java)
    }

    /**
     * Password, names and state are sent as null. On success the order is: id saved,
     * cf_account_create tracked, cf_account_link tracked, then the caller's callback.
     */
    fun linkAccount(context:MainActivity, email: String, callback: (CoreFactUserResponse) -> Unit,
                    error: (Throwable) -> Unit) {
        // Linking goes through the create flow, so both tracking events are sent
        createAccount(context, email, null, null, null, null,
            callback = {
                context.track("corefact", "cf_account_link")
                callback(it)
            }, error = error)
    }

    /**
     * The inner lambda has the response as its receiver, so `this` is the CoreFactUserResponse
     * passed on to the caller.
     */
    fun createAccount(context:MainActivity, email: String, password:String?, firstName:String?, lastName:String?, state: String?,
                      callback: (CoreFactUserResponse) -> Unit, error: (Throwable) -> Unit) {
        createOrLinkAccount(context, email, password, firstName, lastName, state,
            callback = {
                context.track("corefact", "cf_account_create")
                callback(this)
            }, error = error)
    }

    private fun createOrLinkAccount(context:MainActivity, email: String, password: String?, firstName: String?,
                      lastName: String?, state: String?, callback: CoreFactUserResponse.() -> Unit,
                                    error: (Throwable) -> Unit) {
        // The email is sent both as the login and as external_id.
        val request = LinkAccountRequest(email = email, password = password,
            first = firstName, last = lastName, state = state, external_id = email)
        pfData.linkAccount(request).enqueue(object: Callback<CoreFactUserResponse> {
            override fun onResponse(call: Call<CoreFactUserResponse>, response: Response<CoreFactUserResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()

                    // A 2xx reply with no body goes to error, and Settings is left unchanged.
                    if (body == null) {
                        error(IllegalStateException("No body returned from PfData"))
                    } else {
                        // Saved before the callback runs, so code in the callback can already
                        // upload farms. It may be stored as null if the reply omitted the field.
                        Settings(context).corefactAccountId = body.corefactAccountId

                        callback(body)
                    }
                } else {
                    // Non-2xx replies carry the HTTP code and message to the error handler instead
                    // of a parsed body.
                    error(WebServiceException(response.code(), response.message()))
                }
            }

            override fun onFailure(call: Call<CoreFactUserResponse>, t: Throwable) {
                // Network or conversion failures arrive here and are passed on unchanged.
                error(t)
            }
        })
    }

    /**
     * A missing account id is thrown synchronously to the caller rather than delivered through
     * error.
     */
    fun uploadFarm(context:Context, report: CloudFarmReport, callback: (CoreFactResponse) -> Unit, error: (Throwable) -> Unit) {
        val corefactAccountId = Settings(context).corefactAccountId

        if (corefactAccountId == null) {
            throw IllegalStateException("Must set CoreFact account ID before executing CoreFact operations")
        }

        // The report is refreshed from Parse before reading name and properties, so the posted
        // data reflects the stored object.
        report.fetchInBackground(object:GetCallback<ParseObject> {
            override fun done(obj:ParseObject?, e:ParseException?) {
                if (e != null) {
                    error(e)
                } else {
                    val name = report.name
                    val properties = report.properties

                    // A report with no name, no properties or an empty properties array is
                    // rejected without contacting the service.
                    if (name == null || properties == null || properties.size() == 0)
                    {
                        error(IllegalStateException("Invalid farm data"))
                        return
                    }

                    val request = UploadFarmRequest(
                        corefact_account_id = corefactAccountId,
                        farm_name = name,
                        farm = properties
                    )
                    
                    pfData.uploadFarm(request).enqueue(object : Callback<CoreFactResponse> {
                        override fun onResponse(call: Call<CoreFactResponse>, response: Response<CoreFactResponse>) {
                            if (response.isSuccessful) {
                                callback(response.body()!!)
                            } else {
                                // Only non-2xx codes land here. A 2xx reply whose status is not
                                // "ok" still goes to callback.
                                error(WebServiceException(response.code(), response.message()))
                            }
                        }

                        override fun onFailure(call: Call<CoreFactResponse>, t: Throwable) {
                            error(t)
                        }
                    })
                }
            }
        })
    }

    /**
     * Blocking counterpart of uploadFarm: it fetches and posts on the calling thread, throws
     * instead of using callbacks, and may return null when the body is empty. UploadTask calls it
     * from a worker.
     */
    private fun uploadFarm(context:Context, report: CloudFarmReport): CoreFactResponse? {
        val corefactAccountId = Settings(context).corefactAccountId

        if (corefactAccountId == null) {
            throw IllegalStateException("Must set CoreFact account ID before executing CoreFact operations")
        }

        // Synchronous Parse fetch, which throws ParseException on failure.
        report.fetch<CloudFarmReport>()

        val name = report.name
        val properties = report.properties

        if (name == null || properties == null || properties.size() == 0)
        {
            throw IllegalStateException("Invalid farm data")
        }

        val request = UploadFarmRequest(
            corefact_account_id = corefactAccountId,
            farm_name = name,
            farm = properties
        )

        // execute blocks until the reply or the 180-second timeout.
        val response = pfData.uploadFarm(request).execute()

        if (!response.isSuccessful) {
            throw WebServiceException(response.code(), response.message())
        } else {
            return response.body()
        }
    }

    /**
     * The list is spread into varargs, so each report becomes one element of doInBackground's
     * argument.
     */
    fun uploadFarmList(activity: Activity, reportList: List<CloudFarmReport>,
                       callback: () -> Unit, error: (Throwable) -> Unit) {
        val task = UploadTask(activity, callback,  error)

        task.execute(*reportList.toTypedArray())
    }

    internal class UploadTask(activity: Activity, internal val callback: () -> Unit,
                              internal val error: (Throwable) -> Unit) :
        AsyncTask<CloudFarmReport, Void, Void>() {

        /**
         * Held weakly so the task does not keep the activity alive. The get()!! below throws if it
         * has already been collected.
         */
        internal val activityRef = WeakReference(activity)

        override fun doInBackground(vararg reportList: CloudFarmReport): Void? {
            val activity = activityRef.get()!!
            val logger = RemoteLogger.Instance.getLogger(activity)
            val coreFact = CoreFact.getInstance(activity)

            // Each Callable returns its failure as a value instead of throwing, so the results
            // loop can tell success (null) from failure per report.
            val tasks = arrayListOf<Callable<Exception?>>()

            for (report in reportList) {
                tasks.add(object: Callable<Exception?> {
                    override fun call(): Exception? {
                        try {
                            val response = coreFact.uploadFarm(activity, report)!!

                            // ok() is false for any status other than "ok", including a null
                            // status. Such replies become a WebServiceException built from status
                            // and message, each defaulting to "".
                            if (!response.ok()) {
                                logger.warning("Unable to upload farm: ${response.status} - ${response.message}")
                                toast(activity, "Upload error for report ${report.name}: ${response.message}")
                                return WebServiceException(response.status ?: "", response.message ?: "")
                            } else {
                                toast(activity, "Upload successful - ${response.message ?: ""}")
                                return null
                            }
                        } catch (e: Exception) {
                            logger.severe("CoreFact error", e)
                            toast(activity, "Upload error for report ${report.name}")
                            return e
                        }
                    }
                })
            }

            // A null return from AsyncUtils.await is treated as a failure of the whole batch.
            val results = AsyncUtils.await(tasks)

            if (results == null) {
                error(IllegalStateException("Did not get results of CoreFact upload"))
            } else {
                // Results are checked in list order and only the first failure is reported. For
                // example, with three reports where the second fails, error receives the second's
                // exception once, the third is not inspected and callback is skipped.
                for (result in results) {
                    try {
                        val exception = result.get()

                        if (exception != null) {
                            error(exception)

                            return null
                        }
                    } catch (e: ExecutionException) {
                        // get() failing here yields a system error dialog as well as the error
                        // callback.
                        logger.severe("Error waiting for task that should have completed already", e)
                        DialogUtils.getInstance().reportSystemError(activity)
                        error(e)

                        return null
                    } catch (e: InterruptedException) {
                        logger.severe("Error waiting for task that should have completed already", e)
                        DialogUtils.getInstance().reportSystemError(activity)
                        error(e)

                        return null
                    }
                }

                // Reached only when every task returned null. Both callback and error run on the
                // background thread, not the UI thread.
                callback()
            }

            return null
        }

        /**
         * Tasks run off the main thread, so toasts are posted to the UI thread.
         */
        private fun toast(activity: Activity, msg: String) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity, msg,
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Both endpoints are POSTs relative to the base URL.
     */
    private interface PfData {
        @POST("linkAccount")
        fun linkAccount(@Body request: LinkAccountRequest): Call<CoreFactUserResponse>

        @POST("farm")
        fun uploadFarm(@Body request: UploadFarmRequest): Call<CoreFactResponse>
    }

    private inner class LinkAccountRequest(
        internal val email: String,
        internal val password: String?,
        internal val first: String?,
        internal val last: String?,
        internal val state: String?,
        internal val external_id: String
    )

    internal inner class UploadFarmRequest(
        internal val corefact_account_id: Int?,
        internal val farm_name: String,
        internal val farm: JsonArray
    )

    open inner class CoreFactResponse {
        @SerializedName("status") internal var status: String? = null
        @SerializedName("errorMessage") internal var message: String? = null

        fun ok():Boolean {
            // Compared ignoring case, so "OK" and "ok" pass and a null status gives false.
            return status?.equals("ok", ignoreCase = true) ?: false
        }
    }

    /**
     * Inherits status and message, so ok() applies to account replies too.
     */
    inner class CoreFactUserResponse : CoreFactResponse() {
        @SerializedName("external_id") var externalId: String? = null
        /**
         * This is the id createOrLinkAccount writes into Settings for later uploads.
         */
        @SerializedName("corefact_account_id") var corefactAccountId: Int? = null
        @SerializedName("sso_url") var ssoUrl: String? = null
        @SerializedName("account_status") var accountStatus: String? = null
    }
}
