/*
 * A process-wide singleton that posts a PdfRequest to the PDF mail endpoint through a Retrofit
 * interface built once from the URL resource. sendPdf enqueues the call asynchronously. A 2xx
 * response runs success. Any other HTTP status becomes a WebServiceException with the code and
 * status message, and transport errors reach failure unchanged.
 */
package com.alremex.common.utils

import android.content.Context
import com.alremex.common.WebServiceException
import com.alremex.common.models.PdfRequest
import com.alremex.propertyforcecore.R
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

class PdfService private constructor(context: Context) {
    private val pdfWebService: PdfWebService

    companion object {
        private var instance: PdfService? = null

        /**
         * The context of the first call builds the instance, and later contexts are ignored.
         */
        fun getInstance(context: Context): PdfService {
            if (instance == null)
                instance = PdfService(context)
            return instance!!
        }
    }

    init {
        pdfWebService = RetrofitHelper.getRetrofit(context.getString(R.string.pdf_web_service_url), context).create(PdfService.PdfWebService::class.java)
    }

    private interface PdfWebService {
        @Headers("NETCALCS-SECURITY-KEY: YOUR_SECURITY_KEY")
        @POST("/api/v2/report/pdf/mail")
        fun sendPdf(@Body data: PdfRequest): Call<ResponseBody>
    }

    fun sendPdf(request: PdfRequest, success: () -> Unit, failure: (t: Throwable) -> Unit) {
        pdfWebService.sendPdf(request).enqueue(object: Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    success.invoke()
                }
                else {
                    // Uses the HTTP status message rather than the response body as the error
                    // text.
                    failure.invoke(WebServiceException(response.code(), response.message()))
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                failure.invoke(t)
            }
        })
    }
}
