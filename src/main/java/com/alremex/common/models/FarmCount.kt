/*
 * Holds a web service response with a count, a message list and a turnover percent, which Gson
 * maps from the keys Count, Message and TurnoverPercent.
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alremex.common.utils.services.AbstractWebServiceBody

class FarmCount : AbstractWebServiceBody() {
    @Expose
    @SerializedName("Count")
    var count: Int? = null

    @Expose
    @SerializedName("Message")
    var message: Array<String>? = null

    @Expose
    @SerializedName("TurnoverPercent")
    var turnover: String? = null
}
