/*
 * Geocodes text addresses and reverse-geocodes points with MapQuest, returning Android Address
 * objects. Both lookups go through handleResponse. It runs the call on the calling thread and
 * checks the HTTP result and the MapQuest status code. It then turns each returned location that
 * has a street into an Address, stopping at maxResults. The API key is bound once in init, through
 * an interceptor built on RetrofitHelper.interceptRequest with the parameter name "key".
 */
package com.alremex.common.utils.mapping

import android.content.Context
import android.location.Address

import com.alremex.common.WebServiceException
import com.alremex.common.models.MQGeocodeResponse
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.RetrofitHelper
import com.alremex.propertyforcecore.R

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * MapQuest geocoding, tried after MapBox. Blocking calls, made off the UI thread by
 * GeocoderDelegate.
 */
class MapQuestGeocodeService(ctx: Context) : GeocodeService {

    private val service: MapQuestService

    init {
        val key = ctx.getString(R.string.mapquest_key)
        // Binding the key in the interceptor keeps it out of the MapQuestService method
        // signatures.
        val interceptor = RetrofitHelper.getInterceptor { chain -> RetrofitHelper.interceptRequest(chain, "key", key) }
        val params = RetrofitHelper.RetrofitParams(ctx.getString(R.string.mapquest_geocode_url))
        params.setInterceptor(interceptor)
        service = RetrofitHelper.getRetrofit(params, ctx).create(MapQuestService::class.java)
    }

    override fun getFromName(address: String, maxResults: Int): MutableList<Address> =
            handleResponse(service.address(address), maxResults)

    /**
     * The point is sent as one "lat,lon" string, e.g. 37.5 and -122.1 give "37.5,-122.1".
     */
    override fun getFromPoint(lat: Double, lon: Double, maxResults: Int): MutableList<Address> =
            handleResponse(service.reverse("$lat,$lon"), maxResults)

    /**
     * Locations without a street are skipped. A non-2xx reply or a status code other than 0 is
     * thrown as WebServiceException.
     */
    private fun handleResponse(call: Call<MQGeocodeResponse>, maxResults: Int): MutableList<Address> {
        // execute blocks until the reply arrives, and its IOException reaches the caller
        // unhandled.
        val response = call.execute()
        val result = response.body()
        if (!response.isSuccessful || result == null) {
            throw WebServiceException(response.code(), response.message())
        }
        val status = result.info?.statuscode
        // A missing status code counts as success; only a present non-zero code is an error.
        if (status != null && status != 0) {
            throw WebServiceException(status.toString(), result.info?.messages?.joinToString() ?: "")
        }

        val addresses = mutableListOf<Address>()
        // Locations from every result group are taken in order, and missing lists count as empty.
        for (location in result.results.orEmpty().flatMap { it.locations.orEmpty() }) {
            if (location.street.isNullOrBlank()) {
                continue
            }
            val address = Address(RepConstants.LOCALE)
            address.setAddressLine(0, location.street)
            address.locality = location.adminArea5
            address.subAdminArea = location.adminArea4
            address.adminArea = location.adminArea3
            address.countryCode = location.adminArea1
            address.postalCode = location.postalCode
            // Without latLng the Address keeps no latitude or longitude.
            location.latLng?.let {
                address.latitude = it.lat
                address.longitude = it.lng
            }
            addresses.add(address)
            // The check follows the add, so maxResults 1 returns the first location with a street.
            // A maxResults of 0 or less never matches, so every such location is kept.
            if (addresses.size == maxResults) {
                break
            }
        }
        return addresses
    }

    override fun geocodingSupported(): Boolean = true

    override fun reverseGeocodingSupported(): Boolean = true

    override fun getApiName(): String = "MapQuest"

    private interface MapQuestService {
        @GET("geocoding/v1/address")
        fun address(@Query("location") location: String): Call<MQGeocodeResponse>

        @GET("geocoding/v1/reverse")
        fun reverse(@Query("location") location: String): Call<MQGeocodeResponse>
    }
}
