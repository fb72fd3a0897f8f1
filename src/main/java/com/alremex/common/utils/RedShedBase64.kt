/*
 * Encodes a string's UTF-8 bytes as Base64 text; the DEFAULT flags wrap long output and end it
 * with a newline.
 */
package com.alremex.common.utils

import android.util.Base64

import kotlin.text.Charsets

class RedShedBase64 {
    fun encode(toEncode: String): String {

        val base64Byte = Base64.encode(toEncode.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        return String(base64Byte, Charsets.UTF_8)
    }
}
