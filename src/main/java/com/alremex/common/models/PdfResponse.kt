/*
 * Gson-mapped web service response that carries the generated PDF as a string under "DocPdfData".
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alremex.common.utils.services.AbstractWebServiceBody

class PdfResponse protected constructor() : AbstractWebServiceBody() {

    @Expose
    @SerializedName("DocPdfData")
    var pdfData: String? = null

}
