/*
 * Gson body for a web-service call, carrying a key, agreement HTML and the agreement version under
 * their SerializedName JSON names.
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alremex.common.utils.services.AbstractWebServiceBody

class Authentication : AbstractWebServiceBody {

    @SerializedName("Key")
    @Expose
    var key: String? = null

    @SerializedName("AgreementHtml")
    @Expose
    var agreementHtml: String? = null

    @SerializedName("AgreementVersion")
    @Expose
    var agreementVersion : String? = null

    /**
     * Sets only the key; both agreement fields stay null.
     */
    constructor(theKey: String) {
        this.key = theKey
    }

    constructor() {

    }
}
