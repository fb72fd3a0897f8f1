package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Sender and recipient of a mailed PDF report.
 */
class EmailConfiguration {
    @Expose
    @SerializedName("from")
    var from: String? = null

    @Expose
    @SerializedName("to")
    var to: String? = null
}
