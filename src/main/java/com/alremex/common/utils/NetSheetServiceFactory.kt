package com.alremex.common.utils

import android.content.Context

object NetSheetServiceFactory {
    fun get(context: Context): AbstractNetSheetService {
        // Only the "orTouch" build uses the ORT service
        return if ("" == "orTouch") NetSheetServiceORT(context)
        else NetSheetService(context)
    }
}
