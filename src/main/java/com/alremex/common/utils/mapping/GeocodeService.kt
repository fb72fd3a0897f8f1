/*
 * Defines forward and reverse geocoding into android Address lists, where lookups may throw
 * IOException and a reverse lookup may return null.
 */
package com.alremex.common.utils.mapping

import android.location.Address

import java.io.IOException

interface GeocodeService {

    fun geocodingSupported(): Boolean

    fun reverseGeocodingSupported(): Boolean

    @Throws(IOException::class)
    fun getFromPoint(lat: Double, lon: Double, maxResults: Int): List<Address>?

    @Throws(IOException::class)
    fun getFromName(address: String, maxResults: Int): List<Address>

    fun getApiName(): String?
}
