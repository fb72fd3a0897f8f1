/*
 * Supplies the farm key for the Black Knight and GPS providers from Settings, and sends farm count
 * and farm credit requests. Both go through the farm service that PropertyInfoService sets up,
 * using enqueueCallWithKey. getInstance builds a new instance on each call.
 */
package com.alremex.common.utils.services

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonObject
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.Settings

import retrofit2.Call
import retrofit2.http.GET

/**
 * Property service for the Black Knight (LPS) and GPS data providers; farm requests carry the farm key.
 */
class BlackKnightInfoService private constructor(context: Context) : PropertyInfoService(context) {

    override fun getFarmKeyFromStorage(context: Context): String? = Settings(context).farmKey

    override fun getFarmCount(filter: JsonObject, params: Bundle, activity: FragmentActivity,
                              success: (WebServiceResult<FarmCount>) -> Unit, failure: (Throwable) -> Unit) {
        // The farm shape is taken from the request Bundle as JSON and sent with the filter.
        val shape = FarmReportHelper.getShapeJson(params)
        enqueueCallWithKey(farmService.getFarmCount(filter, shape), activity, false, success, failure)
    }

    /**
     * The farm credits left on the account, as the count of a FarmCount reply.
     */
    fun getFarmCredits(activity: FragmentActivity, success: (WebServiceResult<FarmCount>?) -> Unit,
                       failure: (Throwable) -> Unit) {
        // The credits proxy is created from farmRetrofit on every call rather than kept.
        val credits = farmRetrofit.create(CreditOperations::class.java)
        enqueueCallWithKey(credits.getFarmCredits(), activity, false, success, failure)
    }

    interface CreditOperations {
        /**
         * Relative to farmRetrofit's base URL, with no parameters of its own.
         */
        @GET("GetFarmCredits")
        fun getFarmCredits(): Call<WebServiceResponse<FarmCount>>
    }

    companion object {
        /**
         * The constructor is private, and each call returns a new instance, none shared.
         */
        fun getInstance(context: Context): BlackKnightInfoService = BlackKnightInfoService(context)
    }
}
