/*
 * Supplies the CoreLogic farm key from Settings and sends farm count requests through
 * PropertyInfoService's farm service with enqueueCallWithKey. Instances come only from
 * getInstance.
 */
package com.alremex.common.utils.services

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonObject
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.Settings

/**
 * Property service for the CoreLogic data provider.
 */
class CoreLogicInfoService private constructor(context: Context) : PropertyInfoService(context) {

    override fun getFarmKeyFromStorage(context: Context): String? = Settings(context).farmKey

    override fun getFarmCount(filter: JsonObject, params: Bundle, activity: FragmentActivity,
                              success: (WebServiceResult<FarmCount>) -> Unit, failure: (Throwable) -> Unit) {
        // The shape is read from the Bundle as JSON and sent beside the filter.
        val shape = FarmReportHelper.getShapeJson(params)
        enqueueCallWithKey(farmService.getFarmCount(filter, shape), activity, false, success, failure)
    }

    companion object {
        /**
         * Each call builds a new instance.
         */
        fun getInstance(context: Context): CoreLogicInfoService = CoreLogicInfoService(context)
    }
}
