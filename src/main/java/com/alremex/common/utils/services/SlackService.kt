/*
 * Posts a text message to the address in the slack_url string resource without waiting for the
 * result. sendMessage returns at once, and an unsuccessful outcome is only written to the remote
 * log.
 */
package com.alremex.common.utils.services

import android.content.Context

import com.alremex.common.WebServiceException
import com.alremex.common.utils.RetrofitHelper
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Posts a notice to the support channel. Failures are only logged.
 */
class SlackService(context: Context) {

    private val logger = RemoteLogger.Instance.getLogger(context)
    /**
     * The base address is resolved from the string resource once, at construction.
     */
    private val slack = RetrofitHelper.getRetrofit(context.getString(R.string.slack_url), context)
            .create(SlackInterface::class.java)

    private interface SlackInterface {
        @POST("message")
        fun sendMessage(@Body message: Message): Call<ResponseBody>
    }

    /**
     * Sent as the request body; text is its only field.
     */
    private class Message(val text: String)

    /**
     * Returns nothing and takes no callback, so a caller cannot learn whether the message arrived.
     */
    fun sendMessage(text: String) {
        slack.sendMessage(Message(text)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // A reply outside 200 to 299 is logged with its code and message wrapped in a
                // WebServiceException.
                if (!response.isSuccessful) {
                    logger.warning("Slack message not sent", WebServiceException(response.code(), response.message()))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Transport errors, such as an unreachable address, are logged with their
                // exception.
                logger.warning("Slack message not sent", t)
            }
        })
    }
}
