/*
 * Implements GeocodeService on top of a MapBox places endpoint reached through Retrofit. The
 * constructor builds the HTTP client once, and its interceptor adds the access token and filters
 * to every request. Both forward and reverse lookups call the same endpoint, passing either the
 * text or a point string as the path query. They share handleResponse, which executes the call
 * synchronously and retries once on a socket timeout. It then turns address-type features into
 * Address objects, up to maxResults.
 */
package com.alremex.common.utils.mapping

import android.content.Context
import android.location.Address
import android.net.TrafficStats
import com.alremex.common.WebServiceException
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.RetrofitHelper
import com.alremex.propertyforcecore.R
import java.net.SocketTimeoutException
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

class MapBoxGeocodeService(ctx: Context?) : GeocodeService {

    /**
     * Null when constructed without a Context; getFromName and getFromPoint dereference it with
     * !!, so they need a non-null Context.
     */
    private val service: MapBoxService?

    init {
        if (ctx == null) {
            service = null
        } else {
            // Every request gets the key from resources plus country=us and types=address.
            val interceptor = RetrofitHelper.getInterceptor { chain ->
                    var original = chain.request();

                    // Request customization: add query parameters
                    val url = original.url().newBuilder()
                        .addQueryParameter("access_token", ctx.getString( R.string.mapbox_key ))
                        .addQueryParameter("country", "us")
                        .addQueryParameter("types", "address" )
                        .build()
                    val requestBuilder = original.newBuilder()
                        .url(url)

                    // Tags socket traffic on the requesting thread so network statistics attribute
                    // it to this tag.
                    TrafficStats.setThreadStatsTag(121212)

                    chain.proceed(requestBuilder.build())
                }

            val params = RetrofitHelper.RetrofitParams( ctx.getString( R.string.mapbox_geocode_url ) )
            params.setInterceptor( interceptor )


            val retrofit = RetrofitHelper.getRetrofit(params, ctx)
            service = retrofit.create(MapBoxService::class.java)
        }
    }

    override fun getFromName(address: String, maxResults: Int): MutableList<Address> = handleResponse( service!!.geocode(address), maxResults )

    /**
     * The point goes into the path as "lat,lon", e.g. 40.5 and -74.2 request
     * "mapbox.places/40.5,-74.2.json".
     */
    override fun getFromPoint(lat: Double, lon: Double, maxResults: Int): MutableList<Address> = handleResponse( service!!.geocode("$lat,$lon"), maxResults )

    /**
     * Runs on the caller's thread; a non-successful HTTP status throws WebServiceException, and a
     * successful response with no body throws IllegalStateException.
     */
    private fun handleResponse(call: Call<MapBoxResponse>, maxResults: Int, retry: Boolean = true): MutableList<Address> {
        val addresses = mutableListOf<Address>()

        val response: Response<MapBoxResponse>
        try {
            response = call.execute()
        } catch (e: SocketTimeoutException) {
            //  If we have already retried, just let the exception be thrown.  Otherwise, clone the
            //  original call and try it one more time.
            if ( retry ) {
                // A Retrofit Call can be executed only once, so the retry needs a clone;
                // retry=false caps it at one extra attempt.
                return handleResponse(call.clone(), maxResults, false)
            } else {
                throw e
            }
        }
        if (response.isSuccessful) {
            val result = response.body() ?: throw IllegalStateException("No valid response from geocoding service")

            for (feature in result.features!!) {
                if ( !feature.placeType!!.contains("address")) {
                    continue   //  We just want addresses
                }

                val address = Address(RepConstants.LOCALE)
                // GeoJSON coordinates are ordered longitude first, then latitude.
                address.longitude = feature.geometry!!.coordinates!![0]
                address.latitude = feature.geometry.coordinates!![1]
                // House number and street text are joined, e.g. address "12" and text "Main St"
                // give "12 Main St"; without a number only the text is used.
                address.setAddressLine(0, ( if (feature.address != null) "${feature!!.address} " else "" ) + feature.text)
                // Only features that carry context are added, so context-less features are dropped
                // but still read.
                if (feature.context != null) {
                    for (context in feature.context!!) {
                        if (context.id!!.startsWith("postcode")) {
                            address.postalCode = context.text
                        } else if (context.id!!.startsWith("place")) {
                            address.locality = context.text
                        } else if (context.id!!.startsWith("region")) {
                            address.adminArea = context.text
                        }
                    }
                    addresses.add(address)
                }

                // Checked after each feature, so the loop ends as soon as maxResults addresses are
                // collected.
                if (addresses.size == maxResults) {
                    break
                }
            }

        } else {
            throw WebServiceException(response.code(), response.message())
        }

        return addresses
    }

    override fun geocodingSupported(): Boolean = true

    override fun getApiName(): String = "MapBox"

    override fun reverseGeocodingSupported(): Boolean = true

    private interface MapBoxService {
        @GET("mapbox.places/{query}.json")
        fun geocode(@Path("query") address: String): Call<MapBoxResponse>
    }
}
