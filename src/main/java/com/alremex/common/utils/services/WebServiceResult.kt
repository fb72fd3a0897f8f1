/*
 * Carries a call's outcome together with its body and agreement text. isOK tests only the error
 * code, so a null body still counts as OK.
 */
package com.alremex.common.utils.services

class WebServiceResult<T : AbstractWebServiceBody> {

    var error : PropertyInfoService.ErrorCode = PropertyInfoService.ErrorCode.OK
    var errorMessage : String? = null
    var exception : Throwable? = null
    var body : T? = null
    var agreementHtml : String? = null
    var agreementVersion : String? = null

    val isOK : Boolean get() { return error == PropertyInfoService.ErrorCode.OK }

}
