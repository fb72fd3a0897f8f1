package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Each property is bound to one JSON key through SerializedName, and a key missing from the
 * payload leaves that property null.
 */
class MQGeocodeResponse {
    @SerializedName("info")
    @Expose
    var info: Info? = null
    @SerializedName("options")
    @Expose
    var options: Options? = null
    /**
     * Declared val, so Kotlin code cannot reassign it and its contents come only from
     * deserialization; null and empty both mean there is nothing to read.
     */
    @SerializedName("results")
    @Expose
    val results: List<Result>? = null

    /**
     * All nested types are inner classes, so each instance belongs to an enclosing
     * MQGeocodeResponse.
     */
    inner class Copyright {

        @SerializedName("imageAltText")
        @Expose
        var imageAltText: String? = null
        @SerializedName("imageUrl")
        @Expose
        var imageUrl: String? = null
        @SerializedName("text")
        @Expose
        var text: String? = null

    }

    inner class DisplayLatLng {

        @SerializedName("lat")
        @Expose
        var lat: Double? = null
        @SerializedName("lng")
        @Expose
        var lng: Double? = null

    }

    inner class Info {

        @SerializedName("copyright")
        @Expose
        var copyright: Copyright? = null
        @SerializedName("messages")
        @Expose
        val messages: List<Any>? = null
        @SerializedName("statuscode")
        @Expose
        var statuscode: Int? = null

    }

    inner class Location {

        /**
         * Area values come in pairs: each adminAreaN has a matching adminAreaNType naming the kind
         * of area, and adminArea2 is not mapped.
         */
        @SerializedName("adminArea1")
        @Expose
        var adminArea1: String? = null
        @SerializedName("adminArea1Type")
        @Expose
        var adminArea1Type: String? = null
        @SerializedName("adminArea3")
        @Expose
        var adminArea3: String? = null
        @SerializedName("adminArea3Type")
        @Expose
        var adminArea3Type: String? = null
        @SerializedName("adminArea4")
        @Expose
        var adminArea4: String? = null
        @SerializedName("adminArea4Type")
        @Expose
        var adminArea4Type: String? = null
        @SerializedName("adminArea5")
        @Expose
        var adminArea5: String? = null
        @SerializedName("adminArea5Type")
        @Expose
        var adminArea5Type: String? = null
        @SerializedName("adminArea6")
        @Expose
        var adminArea6: String? = null
        @SerializedName("adminArea6Type")
        @Expose
        var adminArea6Type: String? = null
        @SerializedName("displayLatLng")
        @Expose
        var displayLatLng: DisplayLatLng? = null
        @SerializedName("dragPoint")
        @Expose
        var dragPoint: Boolean? = null
        @SerializedName("geocodeQuality")
        @Expose
        var geocodeQuality: String? = null
        @SerializedName("geocodeQualityCode")
        @Expose
        var geocodeQualityCode: String? = null
        /**
         * Typed as LatLong, declared outside this file, unlike displayLatLng, which uses the
         * nested DisplayLatLng.
         */
        @SerializedName("latLng")
        @Expose
        var latLng: LatLong? = null
        @SerializedName("linkId")
        @Expose
        var linkId: String? = null
        @SerializedName("postalCode")
        @Expose
        var postalCode: String? = null
        @SerializedName("sideOfStreet")
        @Expose
        var sideOfStreet: String? = null
        @SerializedName("street")
        @Expose
        var street: String? = null
        @SerializedName("type")
        @Expose
        var type: String? = null
        @SerializedName("unknownInput")
        @Expose
        var unknownInput: String? = null

    }

    inner class Options {

        @SerializedName("ignoreLatLngInput")
        @Expose
        var ignoreLatLngInput: Boolean? = null
        @SerializedName("maxResults")
        @Expose
        var maxResults: Int? = null
        @SerializedName("thumbMaps")
        @Expose
        var thumbMaps: Boolean? = null

    }

    inner class ProvidedLocation {

        @SerializedName("location")
        @Expose
        var location: String? = null

    }

    inner class Result {

        /**
         * Can hold several candidates for one providedLocation, so code that takes the first must
         * handle null and empty lists.
         */
        @SerializedName("locations")
        @Expose
        val locations: List<Location>? = null
        @SerializedName("providedLocation")
        @Expose
        var providedLocation: ProvidedLocation? = null

    }
}
