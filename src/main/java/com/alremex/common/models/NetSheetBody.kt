/*
 * Request body parts for a net sheet, serialized by Gson through Expose and SerializedName: a
 * seller Address, an Agent, Credit and AdditionalFee items, and EscrowServices that combine an
 * Other provider with a Location. Each part has an empty constructor plus convenience constructors
 * that fill only some fields, so the rest stay null. Several properties are internal, which limits
 * them to this module without changing their JSON keys.
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Only a namespace, since it is abstract; the nested classes are not inner, so each can be built
 * on its own.
 */
abstract class NetSheetBody {
    class Other {
        @Expose
        @SerializedName("companyName")
        var companyName: String? = null

        @Expose
        @SerializedName("estimatedCost")
        var estimatedCost: Int? = null

        /**
         * Lets Gson or a caller create a blank instance and fill fields one by one.
         */
        constructor() {}

        constructor(companyName: String, estimatedCost: Int?) {
            this.companyName = companyName
            this.estimatedCost = estimatedCost
        }
    }

    class Location {
        @Expose
        @SerializedName("state")
        internal var stateName: String? = null

        @Expose
        @SerializedName("stateAbbreviation")
        internal var stateAbbreviation: String? = null

        @Expose
        @SerializedName("city")
        var city: String? = null

        @Expose
        @SerializedName("county")
        var county: String? = null

        constructor() {}

        /**
         * Copies the name and abbreviation from the given State; city and county stay null.
         */
        constructor(state: State) {
            this.stateName = state.name
            this.stateAbbreviation = state.abbreviation
        }

        /**
         * Fills only city and county, leaving both state fields null.
         */
        constructor(city: String, county: String) {
            this.city = city
            this.county = county
        }
    }

    class EscrowServices {
        @Expose
        @SerializedName("isOldRepublic")
        var isOldRepublic: Boolean = false

        @Expose
        @SerializedName("other")
        var other: Other? = null

        @Expose
        @SerializedName("location")
        var location: Location? = null

        constructor() {}

        constructor(other: Other, location: Location) {
            this.other = other
            this.location = location
        }
    }

    class Agent {
        @Expose
        @SerializedName("company")
        var company: String? = null

        @Expose
        @SerializedName("email")
        var email: String? = null

        @Expose
        @SerializedName("name")
        var name: String? = null

        @Expose
        @SerializedName("phone")
        var phone: String? = null
    }

    class Credit {
        @Expose
        @SerializedName("amount")
        var amount: Int? = null

        @Expose
        @SerializedName("description")
        var description: String? = null

        constructor() {}

        /**
         * Takes amount first, the reverse of the AdditionalFee constructor, so swapped arguments
         * will not compile when both types differ.
         */
        constructor(amount: Int?, description: String) {
            this.amount = amount
            this.description = description
        }
    }

    class AdditionalFee {
        @Expose
        @SerializedName("description")
        internal var description: String? = null

        @Expose
        @SerializedName("amount")
        internal var amount: Int? = null

        constructor() {}

        /**
         * Description comes before amount here.
         */
        constructor(description: String, amount: Int?) {
            this.description = description
            this.amount = amount
        }
    }

    class Address {
        @Expose
        @SerializedName("lineOne")
        internal var lineOne: String? = null

        @Expose
        @SerializedName("lineTwo")
        internal var lineTwo: String? = null

        @Expose
        @SerializedName("city")
        internal var city: String? = null

        @Expose
        @SerializedName("state")
        internal var stateName: String? = null

        @Expose
        @SerializedName("stateAbbreviation")
        internal var stateAbbreviation: String? = null

        @Expose
        @SerializedName("zip")
        internal var zip: String? = null

        @Expose
        @SerializedName("county")
        internal var county: String? = null

        constructor() {}

        /**
         * Every argument is non-null; state goes to stateName under key "state", and stateAbbrev
         * goes to stateAbbreviation.
         */
        constructor(lineOne: String, lineTwo: String, city: String, state: String, stateAbbrev: String, zip: String, county: String) {
            this.lineOne = lineOne
            this.lineTwo = lineTwo
            this.city = city
            this.stateName = state
            this.stateAbbreviation = stateAbbrev
            this.zip = zip
            this.county = county
        }
    }
}
