/*
 * Subscribes a name and email address to a list through a Retrofit API whose base URL, API key and
 * list id come from string resources at construction. Every request passes through an interceptor
 * that adds a Basic Authorization header made from the API key, and the request body also sets two
 * flags to true. subscribeUser does nothing when the key is blank; otherwise a non-success HTTP
 * response is retried once before failure is reported, while a transport error goes straight to
 * failure.
 */
package com.alremex.common.utils

import android.content.Context
import android.util.Base64

import com.alremex.common.Resource
import com.alremex.common.WebServiceException
import com.alremex.propertyforcecore.R

import okhttp3.Interceptor
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path


class CampaignMonitor (context: Context) {

    interface CMInterface {

        /**
         * The list id is substituted into the path, relative to the base URL given to Retrofit.
         */
        @POST("subscribers/{listid}.json")
        fun subscribe(@Path("listid") listId: String, @Body request: CampaignMonitorRequest): Call<ResponseBody>
    }

    private val cmInterface : CMInterface

    private val apiKey : String

    private val listID : String

    private inner class AuthenticationInterceptor : Interceptor {
        private val authToken : String

        init {
            // Basic credentials are user:password, so the API key is the user and x the password,
            // Base64-encoded with NO_WRAP because a header value must stay on one line.
            val credentials = apiKey + ":x"

            this.authToken = "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)
        }

        /**
         * header() replaces any Authorization header already on the request instead of adding a
         * second one.
         */
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val original = chain.request()

            // Request customization: add request headers
            val requestBuilder = original.newBuilder()
                    .header("Authorization", authToken)

            val request = requestBuilder.build()

            return chain.proceed(request)
        }
    }

    fun subscribeUser(name: String, email: String, callback: () -> Unit, failure: (Throwable) -> Unit) {
        // A blank key skips the request, so neither callback nor failure is called.
        if (StringUtilities.isNotBlank(this.apiKey)) {
            subscribeUser(true, name, email, callback, failure)
        }
    }

    private fun subscribeUser(
            retry: Boolean,
            name: String,
            email: String,
            callback: () -> Unit,
            failure: (Throwable) -> Unit) {
        val request = CampaignMonitorRequest(email, name)

        cmInterface.subscribe(this.listID, request).enqueue(object : Callback<ResponseBody> {

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    callback()
                }
                else {
                    // Only one retry: the repeat call passes retry false, so a second non-success
                    // response reports a WebServiceException with its status code and message.
                    if (retry) {
                        subscribeUser(false, name, email, callback, failure)
                    }
                    else {
                        failure(WebServiceException(response.code(), response.message()))
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Network or conversion errors are not retried.
                failure(t)
            }
        })
    }

    inner class CampaignMonitorRequest (internal val EmailAddress: String, internal val Name: String) {

        /**
         * Both flags are always true and are never read in this class; they travel as part of the
         * request body.
         */
        @SuppressWarnings("unused")
        internal val Resubscribe : Boolean = true

        @SuppressWarnings("unused")
        internal val RestartSubscriptionBasedAutoresponders : Boolean = true
    }

    init {
        val baseUrl = context.getString(R.string.createsend_url)
        this.apiKey = Resource.getString(context, R.string.createsend_api_key)

        // Created only after apiKey is assigned above, because the interceptor reads apiKey when
        // it builds its header value.
        val cmInterceptor = AuthenticationInterceptor()

        val retrofit = RetrofitHelper.getRetrofit(RetrofitHelper.RetrofitParams(baseUrl).setInterceptor(cmInterceptor), context)

        this.listID = Resource.getString(context, R.string.createsend_list_id)

        this.cmInterface = retrofit.create(CMInterface::class.java)
    }
}
