/*
 * Gson request body that places the netsheet report data and an email configuration under a
 * top-level "data" object.
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class PdfRequest {

    @Expose
    @SerializedName("data")
    val data = Data()

    class Data {
        @Expose
        @SerializedName("ReportData")
        var data: NetSheetResponse? = null

        @Expose
        @SerializedName("EmailConfiguration")
        val emailConfiguration = EmailConfiguration()
    }
}
