package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import org.parceler.Parcel

/**
 * A latitude/longitude pair in degrees, as sent in farm shapes and geocoding replies.
 */
@Parcel
class LatLong {
    @Expose
    @SerializedName("lat")
    var lat: Double = 0.0

    @Expose
    @SerializedName("lng")
    var lng: Double = 0.0

    constructor()

    constructor(lat: Double, lng: Double) {
        this.lat = lat
        this.lng = lng
    }
}
