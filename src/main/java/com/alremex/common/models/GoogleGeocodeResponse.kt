package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model of a Google reverse geocoding reply; only the fields CameraSearchFragment reads.
 */
class GoogleGeocodeResponse {
    /**
     * "OK", "ZERO_RESULTS", "UNKNOWN_ERROR", ...
     */
    @SerializedName("status")
    @Expose
    var status: String? = null

    @SerializedName("results")
    @Expose
    var results: List<Result>? = null

    class Result {
        @SerializedName("types")
        @Expose
        var types: List<String>? = null

        @SerializedName("geometry")
        @Expose
        var geometry: Geometry? = null

        @SerializedName("formatted_address")
        @Expose
        var formattedAddress: String? = null
    }

    class Geometry {
        /**
         * "ROOFTOP" for an exact street address.
         */
        @SerializedName("location_type")
        @Expose
        var locationType: String? = null
    }
}
