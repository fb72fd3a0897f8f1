package com.alremex.common.utils.services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Common fields of every web service reply body (the object under "d"). Property$$Parcelable
 * reads and writes the fields type, status and statusCode by name.
 */
open class AbstractWebServiceBody {

    @Expose
    @SerializedName("__type")
    var type: String? = null

    /**
     * Status message text.
     */
    @Expose
    @SerializedName("Status")
    open var status: String? = null

    /**
     * "OK" for a single good result; "MM"/"NM" mark multiple matches, anything else an error.
     */
    @Expose
    @SerializedName("StatusCode")
    open var statusCode: String? = null

    open fun isSuccessful(): Boolean = "OK" == statusCode
}
