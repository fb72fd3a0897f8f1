/*
 * Holds the inputs of one property search of one of three kinds: address, owner or APN. Each store
 * method first clears every field through resetData, then fills only the fields of its kind and
 * sets the matching has-flag, so at most one of the three flags is true at any time.
 */
package com.alremex.common.utils

import com.alremex.common.utils.services.PropertyInfoService

class QueryDataContainer {
    var address: String = ""
    var city: String = ""
    var unit: String = ""
    private var state: String = ""
    var zip: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var county: String = ""
    /**
     * Declared lateinit, but resetData gives it an empty string during init, so reading it never
     * throws.
     */
    lateinit var apn: String

    var searchType: PropertyInfoService.EAddressType? = null

    var hasAddressData : Boolean = false
    var hasOwnerData : Boolean = false
    var hasApnData : Boolean = false

    init {
        resetData()
    }

    private fun resetData() {
        address = ""
        city = ""
        unit = ""
        state = ""
        zip = ""
        firstName = ""
        lastName = ""
        county = ""
        apn = ""
        searchType = null

        hasAddressData = false
        hasOwnerData = false
        hasApnData = false
    }

    fun storeAddressSearch(
        sAddress: String,
        sUnit: String,
        sZipOrCity: String,
        sState: String,
        type: PropertyInfoService.EAddressType
    ) {
        // Clearing first keeps values from an earlier search out of this one; for example, a
        // county from an owner search goes back to empty.
        resetData()
        address = sAddress
        unit = sUnit
        // A city passed in sZipOrCity is kept in zip as well, and city stays at the empty string
        // that resetData set.
        zip = sZipOrCity
        hasAddressData = true
        state = sState
        searchType = type
    }

    fun storeOwnerSearch(sFirstName: String, sLastName: String, sCounty: String, sState: String, sZip: String) {
        resetData()
        firstName = sFirstName
        lastName = sLastName
        county = sCounty
        state = sState
        zip = sZip
        hasOwnerData = true
    }

    fun storeApnSearch(sState: String, sCounty: String, sApn: String) {
        resetData()
        state = sState
        county = sCounty
        apn = sApn
        hasApnData = true
    }
}
