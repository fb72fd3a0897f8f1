/*
 * Wraps a reply whose payload sits under the JSON key "d", typed as T.
 */
package com.alremex.common.utils.services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class WebServiceResponse<T : AbstractWebServiceBody> {

    @Expose
    @SerializedName("d")
    var body: T? = null

}
