package com.alremex.common.utils.mapping

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Gson model of a MapBox places reply; only the fields MapBoxGeocodeService reads.
 */
class MapBoxResponse {
    @SerializedName("features")
    @Expose
    val features: List<Feature>? = null

    class Feature {
        @SerializedName("place_type")
        @Expose
        val placeType: List<String>? = null

        /**
         * A val, so callers can smart-cast it after one null check.
         */
        @SerializedName("geometry")
        @Expose
        val geometry: Geometry? = null

        /**
         * The house number.
         */
        @SerializedName("address")
        @Expose
        val address: String? = null

        /**
         * The street name.
         */
        @SerializedName("text")
        @Expose
        val text: String? = null

        @SerializedName("context")
        @Expose
        val context: List<Context>? = null
    }

    class Geometry {
        /**
         * Longitude first, then latitude.
         */
        @SerializedName("coordinates")
        @Expose
        val coordinates: List<Double>? = null
    }

    /**
     * id starts with the kind of entry, e.g. "postcode.123", "place.456", "region.789".
     */
    class Context {
        @SerializedName("id")
        @Expose
        val id: String? = null

        @SerializedName("text")
        @Expose
        val text: String? = null
    }
}
