/*
 * An IOException for web-service errors. The message joins the code or status with the text, e.g.
 * "404 / Not found", while errorMessage keeps only the text.
 */
package com.alremex.common

import java.io.IOException

class WebServiceException : IOException {
    val errorMessage: String

    constructor(code: Int, message: String) : super(code.toString() + " / " + message) {
        this.errorMessage = message
    }

    constructor(status: String, message: String) : super(status + " - " + message) {
        this.errorMessage = message
    }
}
