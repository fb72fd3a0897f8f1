/*
 * Holds one property record from a web service, with every field mapped twice to the same wire
 * key: once for Jackson (JsonProperty) and once for Gson (SerializedName). Nested classes hold the
 * comparable sales, neighbours, transaction history, locations and area-sales statistics that
 * arrive inside the same payload. Computed getters build display values from the raw strings: an
 * android Address, a one-line address, a sale-date label and the formatted area-sales figures.
 * toString builds a two-line site address, and equals, hashCode and compareTo all use that text,
 * so records are equal and ordered only by their displayed address. fromJson and toJson convert
 * through a plain Gson instance.
 */
package com.alremex.common.models

import android.location.Address
import android.text.Html
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.services.AbstractWebServiceBody
import com.alremex.propertyforcecore.R
import org.parceler.Parcel
import java.util.Objects

@JsonIgnoreProperties("__type", "responseType")
@Parcel
class Property : AbstractWebServiceBody(), Comparable<Property> {

    @JsonProperty("ComparableSales")
    @SerializedName("ComparableSales")
    @Expose
    var comparableSales: List<ComparableSale>? = null

    /**
     * Stays null when the payload has no AreaSales. Every area-sales getter below dereferences it
     * with !!, so those getters throw NullPointerException in that case.
     */
    @JsonProperty("AreaSales")
    @SerializedName("AreaSales")
    @Expose
    var areaSales: AreaSales? = null

    @JsonProperty("APN")
    @SerializedName("APN")
    @Expose
    var apn: String? = null

    @JsonProperty("DocumentNumber")
    @SerializedName("DocumentNumber")
    @Expose
    var documentNumber: String? = null

    @JsonProperty("CityMuniTwp")
    @SerializedName("CityMuniTwp")
    @Expose
    var cityMuniTwp: String? = null

    @JsonProperty("dataRestrictedByState")
    @SerializedName("dataRestrictedByState")
    @Expose
    var dataRestrictedByState: Boolean? = null

    @JsonProperty("latitude")
    @SerializedName("latitude")
    @Expose
    var latitude: String? = null

    @JsonProperty("fips")
    @SerializedName("fips")
    @Expose
    var fips: String? = null

    @JsonProperty("foreclosureStatus")
    @SerializedName("foreclosureStatus")
    @Expose
    var foreclosureStatus: String? = null

    @JsonProperty("longitude")
    @SerializedName("longitude")
    @Expose
    var longitude: String? = null

    /**
     * The mailing* fields are carried for serialization only. None of the address builders in this
     * class read them; those builders use the Site* fields.
     */
    @JsonProperty("mailingAddress")
    @SerializedName("mailingAddress")
    @Expose
    var mailingAddress: String? = null

    @JsonProperty("mailingCity")
    @SerializedName("mailingCity")
    @Expose
    var mailingCity: String? = null

    @JsonProperty("mailingState")
    @SerializedName("mailingState")
    @Expose
    var mailingState: String? = null

    @JsonProperty("mailingUnit")
    @SerializedName("mailingUnit")
    @Expose
    var mailingUnit: String? = null

    @JsonProperty("mailingUnitType")
    @SerializedName("mailingUnitType")
    @Expose
    var mailingUnitType: String? = null

    @JsonProperty("mailingZip")
    @SerializedName("mailingZip")
    @Expose
    var mailingZip: String? = null

    @JsonProperty("mailingZip4")
    @SerializedName("mailingZip4")
    @Expose
    var mailingZip4: String? = null

    /**
     * The Kotlin names drop the "PlatMap" prefix of the wire keys. Data, encoding and type arrive
     * as three separate strings and are not combined or decoded anywhere in this class.
     */
    @JsonProperty("PlatMapData")
    @SerializedName("PlatMapData")
    @Expose
    var mapData: String? = null

    @JsonProperty("PlatMapEncoding")
    @SerializedName("PlatMapEncoding")
    @Expose
    var mapEncoding: String? = null

    @JsonProperty("PlatMapType")
    @SerializedName("PlatMapType")
    @Expose
    var mapType: String? = null

    @JsonProperty("ComparablesMapData")
    @SerializedName("ComparablesMapData")
    @Expose
    var comparablesMapData: String? = null

    @JsonProperty("ComparablesMapEncoding")
    @SerializedName("ComparablesMapEncoding")
    @Expose
    var comparablesMapEncoding: String? = null

    @JsonProperty("ComparablesMapType")
    @SerializedName("ComparablesMapType")
    @Expose
    var comparablesMapType: String? = null

    @JsonProperty("restrictForeclosure")
    @SerializedName("restrictForeclosure")
    @Expose
    var restrictForeclosure: String? = null

    /**
     * The SiteState, SiteAddress, SiteUnit, SiteCity and SiteZip values are the ones that address,
     * addressString and toString read. Changing them therefore changes equality and sort order.
     */
    @JsonProperty("SiteState")
    @SerializedName("SiteState")
    @Expose
    var state: String? = null

    @JsonProperty("SiteAddress")
    @SerializedName("SiteAddress")
    @Expose
    var streetAddress: String? = null

    @JsonProperty("SiteUnit")
    @SerializedName("SiteUnit")
    @Expose
    var unit: String? = null

    /**
     * Only addressString includes the unit type. The address getter and toString put the bare unit
     * number after the street.
     */
    @JsonProperty("SiteUnitType")
    @SerializedName("SiteUnitType")
    @Expose
    var unitType: String? = null

    @JsonProperty("SiteCity")
    @SerializedName("SiteCity")
    @Expose
    var city: String? = null

    @JsonProperty("SiteZip")
    @SerializedName("SiteZip")
    @Expose
    var zip: String? = null

    /**
     * siteZip4 is not appended by any of the address builders, so two records differing only here
     * compare equal.
     */
    @JsonProperty("SiteZip4")
    @SerializedName("SiteZip4")
    @Expose
    var siteZip4: String? = null

    /**
     * Non-null by default so callers can iterate without a check. A JSON null still overwrites
     * this default, and fromJson repairs that case.
     */
    @JsonProperty("Locations")
    @SerializedName("Locations")
    @Expose
    var locations: MutableList<PropertyLocation> = mutableListOf()


    /**
     * Counts and amounts such as baths, area and value stay as server strings. Nothing in this
     * class parses them, except the currency formatting in the salesPrice and medianValue getters.
     */
    @JsonProperty("Baths")
    @SerializedName("Baths")
    @Expose
    var baths: String? = null

    @JsonProperty("Bedrooms")
    @SerializedName("Bedrooms")
    @Expose
    var bedrooms: String? = null

    @JsonProperty("BuildingArea")
    @SerializedName("BuildingArea")
    @Expose
    var buildingArea: String? = null

    @JsonProperty("TotalRooms")
    @SerializedName("TotalRooms")
    @Expose
    var totalRooms: String? = null

    @JsonProperty("YearBuilt")
    @SerializedName("YearBuilt")
    @Expose
    var yearBuilt: String? = null

    @JsonProperty("AssessedValue")
    @SerializedName("AssessedValue")
    @Expose
    var assessedValue: String? = null

    @JsonProperty("LegalBriefDescription")
    @SerializedName("LegalBriefDescription")
    @Expose
    var legalDescription: String? = null

    @JsonProperty("LotSize")
    @SerializedName("LotSize")
    @Expose
    var lotArea: String? = null

    @JsonProperty("LotSizeUnits")
    @SerializedName("LotSizeUnits")
    @Expose
    var lotSizeUnits: String? = null

    @JsonProperty("Basement")
    @SerializedName("Basement")
    @Expose
    var basement: String? = null

    @JsonProperty("Fireplace")
    @SerializedName("Fireplace")
    @Expose
    var fireplace: String? = null

    @JsonProperty("MarketValue")
    @SerializedName("MarketValue")
    @Expose
    var marketValue: String? = null

    @JsonProperty("Neighborhood")
    @SerializedName("Neighborhood")
    @Expose
    var neighbors: List<Neighbor>? = null

    @JsonProperty("NumUnits")
    @SerializedName("NumUnits")
    @Expose
    var numUnits: String? = null

    @JsonProperty("Pool")
    @SerializedName("Pool")
    @Expose
    var pool: String? = null

    @JsonProperty("PrimaryOwnerName")
    @SerializedName("PrimaryOwnerName")
    @Expose
    var primaryOwnerName: String? = null

    @JsonProperty("SecondaryOwnerName")
    @SerializedName("SecondaryOwnerName")
    @Expose
    var secondaryOwnerName: String? = null

    /**
     * Raw sale price as received. The similarly named salesPrice getter below returns it formatted
     * as short currency.
     */
    @JsonProperty("SalesPrice")
    @SerializedName("SalesPrice")
    @Expose
    var salePrice: String? = null

    @JsonProperty("SellerName")
    @SerializedName("SellerName")
    @Expose
    var sellerName: String? = null

    @JsonProperty("TaxAmount")
    @SerializedName("TaxAmount")
    @Expose
    var taxAmount: String? = null

    /**
     * Read by getSaleDate with !!, so that call throws when no transfer date was sent.
     */
    @JsonProperty("TransferDate")
    @SerializedName("TransferDate")
    @Expose
    var transferDate: String? = null

    @JsonProperty("UseCode")
    @SerializedName("UseCode")
    @Expose
    var useCode: String? = null

    @JsonProperty("Zoning")
    @SerializedName("Zoning")
    @Expose
    var zoning: String? = null

    @JsonProperty("GarageNumCars")
    @SerializedName("GarageNumCars")
    @Expose
    var garageSlots: String? = null

    @JsonProperty("GarageType")
    @SerializedName("GarageType")
    @Expose
    var garageType: String? = null

    @JsonProperty("TransHistory")
    @SerializedName("TransHistory")
    @Expose
    var transactionHistory: List<TransactionHistory>? = null

    val address: Address get() {
        val address = Address(RepConstants.LOCALE)

        address.setAddressLine(0, if (!unit.isNullOrEmpty()) streetAddress + " " + unit else streetAddress)
        address.locality = city
        address.adminArea = state
        address.postalCode = zip

        // Coordinates are set only when the text is not blank. Otherwise the Address keeps its
        // hasLatitude/hasLongitude flags false.
        if (StringUtilities.isNotBlank(latitude)) {
            address.latitude = latitude!!.toDouble()
        }
        if (StringUtilities.isNotBlank(longitude)) {
            address.longitude = longitude!!.toDouble()
        }

        return address
    }

    /**
     * Produces one line, for example "12 Main St Apt 4 Springfield, IL 62701" from street "12 Main
     * St", unit type "Apt", unit "4", city "Springfield", state "IL" and zip "62701". There is no
     * comma between street and city. StringBuilder appends the text "null" for any null field.
     */
    val addressString: String get() {
        val addressBuilder = StringBuilder()
        addressBuilder.append(streetAddress)

        // The unit type is written only when a unit is present, so a unit type without a unit is
        // dropped entirely.
        if (StringUtilities.isNotBlank(unit)) {
            addressBuilder.append(" ")
            if (StringUtilities.isNotBlank(unitType)) {
                addressBuilder.append(unitType).append(" ")
            }
            addressBuilder.append(unit)
        }

        addressBuilder.append(" ").append(city).append(", ").append(state).append(" ").append(zip)

        return addressBuilder.toString()
    }

    /**
     * Returns the fixed English label, a newline, then the raw transfer date. For example,
     * transferDate "X" gives "Last sold:\nX". The text is not formatted or taken from resources,
     * and a null transfer date throws through !!.
     */
    fun getSaleDate(): String {
        val builder = StringBuilder()

        builder.append("Last sold:\n")
        builder.append(transferDate!!)

        return builder.toString()
    }

    // Area sales

    val medianLotSize: String?
        get() = areaSales!!.medianLotSize

    /**
     * These area-sales getters pass the AreaSales value through unchanged, null included. Only
     * medianValue is formatted.
     */
    val medianLivingArea: String?
        get() = areaSales!!.medianLivingArea

    val priceRangeMin: String?
        get() = areaSales!!.priceRangeMin

    val priceRangeMax: String?
        get() = areaSales!!.priceRangeMax

    /**
     * Passes the raw median value string to formatCurrencyShort and returns its non-null result.
     * The area-sales object itself must be present.
     */
    val medianValue: String
        get() {
            return StringUtilities.formatCurrencyShort(areaSales!!.medianValue)
        }

    val medianNumBeds: String?
        get() = areaSales!!.medianNumBeds

    val medianNumBaths: String?
        get() = areaSales!!.medianNumBaths

    val medianYearBuilt: String?
        get() = areaSales!!.medianYearBuilt

    /**
     * Formatted counterpart of salePrice, using the same formatCurrencyShort helper as
     * medianValue.
     */
    val salesPrice: String
        get() = StringUtilities.formatCurrencyShort(salePrice)


    /**
     * One comparable sale from the ComparableSales list. The wire keys mix casing ("siteZip" and
     * "siteState" versus "SiteCity" and "SiteAddress") and must match the server exactly. The
     * "__type" key fills type only through Gson, because Jackson ignores that key.
     */
    @JsonIgnoreProperties("__type")
    @Parcel
    class ComparableSale {

        @SerializedName("__type")
        @Expose
        var type: String? = null

        @JsonProperty("RecordingDate")
        @SerializedName("RecordingDate")
        @Expose
        var recordingDate: String? = null

        @JsonProperty("SalePrice")
        @SerializedName("SalePrice")
        @Expose
        var salePrice: String? = null

        @SerializedName("siteZip")
        @JsonProperty("siteZip")
        @Expose
        var zip: String? = null

        @JsonProperty("SiteCity")
        @SerializedName("SiteCity")
        @Expose
        var city: String? = null

        @JsonProperty("siteState")
        @SerializedName("siteState")
        @Expose
        var state: String? = null

        @JsonProperty("SiteAddress")
        @SerializedName("SiteAddress")
        @Expose
        var address: String? = null

        @SerializedName("SiteUnit")
        @JsonProperty("SiteUnit")
        @Expose
        var unit: String? = null

        @SerializedName("SiteUnitType")
        @JsonProperty("SiteUnitType")
        @Expose
        var unitType: String? = null

        @SerializedName("Baths")
        @JsonProperty("Baths")
        @Expose
        var baths: String? = null

        @SerializedName("Bedrooms")
        @JsonProperty("Bedrooms")
        @Expose
        var bedrooms: String? = null

        // Building and lot size use lower-camel keys ("bldgSize", "lotSize"), unlike the Property
        // fields with the same meaning.
        @SerializedName("bldgSize")
        @JsonProperty("bldgSize")
        @Expose
        var buildingArea: String? = null

        @SerializedName("lotSize")
        @JsonProperty("lotSize")
        @Expose
        var lotSize: String? = null

        @SerializedName("PricePerSQFT")
        @JsonProperty("PricePerSQFT")
        @Expose
        var pricePerSqFt: String? = null

        @SerializedName("UseCodeDescription")
        @JsonProperty("UseCodeDescription")
        @Expose
        var useCodeDescription: String? = null


        // Unlike Property.address, this places the unit type before the unit and sets no
        // coordinates. For example, "5 Oak Rd" with type "Unit" and unit "B" gives "5 Oak Rd Unit
        // B". The unit type is added only when a unit is present.
        val address2: Address
            get() {
                val address = Address(RepConstants.LOCALE)
                var addressLine1 = this.address

                if (unit != null && unit!!.isNotEmpty()) {
                    if (unitType != null && unitType!!.isNotEmpty()) {
                        addressLine1 += " " + unitType!!
                    }
                    addressLine1 += " " + unit!!
                }

                address.setAddressLine(0, addressLine1)
                address.locality = city
                address.adminArea = state
                address.postalCode = zip

                return address
            }
    }


    /**
     * One entry of the Neighborhood list, pairing a site address with its owner name as sent.
     */
    @JsonIgnoreProperties("__type")
    @Parcel
    class Neighbor {
        @SerializedName("__type")
        @Expose
        var type: String? = null

        @JsonProperty("SiteAddress")
        @SerializedName("SiteAddress")
        @Expose
        var siteAddress: String? = null

        @JsonProperty("OwnerName")
        @SerializedName("OwnerName")
        @Expose
        var ownerName: String? = null

    }


    /**
     * One entry of TransHistory. Every value, including amounts and dates, is kept as the server's
     * string, and nothing here parses or orders the entries.
     */
    @JsonIgnoreProperties("__type")
    @Parcel
    class TransactionHistory {
        @SerializedName("__type")
        @Expose
        var type: String? = null

        @JsonProperty("AuctionDateTime")
        @SerializedName("AuctionDateTime")
        @Expose
        var auctionDateTime: String? = null

        @JsonProperty("AuctionLocation")
        @SerializedName("AuctionLocation")
        @Expose
        var auctionLocation: String? = null

        @JsonProperty("BeneficiaryName")
        @SerializedName("BeneficiaryName")
        @Expose
        var beneficiaryName: String? = null

        @JsonProperty("BuyerName")
        @SerializedName("BuyerName")
        @Expose
        var buyerName: String? = null

        @JsonProperty("BuyerVesting")
        @SerializedName("BuyerVesting")
        @Expose
        var buyerVesting: String? = null

        @JsonProperty("cmtIdentifier")
        @SerializedName("cmtIdentifier")
        @Expose
        var cmtIdentifier: String? = null

        @JsonProperty("DocumentNum")
        @SerializedName("DocumentNum")
        @Expose
        var documentNumber: String? = null

        @JsonProperty("DocumentType")
        @SerializedName("DocumentType")
        @Expose
        var documentType: String? = null

        @JsonProperty("FirstTD")
        @SerializedName("FirstTD")
        @Expose
        var firstTd: String? = null

        @JsonProperty("LoanAmount")
        @SerializedName("LoanAmount")
        @Expose
        var loanAmount: String? = null

        @JsonProperty("LoanDate")
        @SerializedName("LoanDate")
        @Expose
        var loanDate: String? = null

        @JsonProperty("LoanDoc")
        @SerializedName("LoanDoc")
        @Expose
        var loanDoc: String? = null

        @JsonProperty("MinBidAmount")
        @SerializedName("MinBidAmount")
        @Expose
        var minBidAmount: String? = null

        @JsonProperty("MortgageDoc")
        @SerializedName("MortgageDoc")
        @Expose
        var mortgageDoc: String? = null

        @JsonProperty("Price")
        @SerializedName("Price")
        @Expose
        var price: String? = null

        @JsonProperty("RecordingDate")
        @SerializedName("RecordingDate")
        @Expose
        var recordingDate: String? = null

        @JsonProperty("SellerName")
        @SerializedName("SellerName")
        @Expose
        var sellerName: String? = null

        @JsonProperty("TrusteeName")
        @SerializedName("TrusteeName")
        @Expose
        var trusteeName: String? = null

        @JsonProperty("TrustorNames")
        @SerializedName("TrustorNames")
        @Expose
        var trustorNames: String? = null

        @JsonProperty("TS_Num")
        @SerializedName("TS_Num")
        @Expose
        var tsNum: String? = null

        @JsonProperty("TypeOfSale")
        @SerializedName("TypeOfSale")
        @Expose
        var typeOfSale: String? = null

    }


    /**
     * One entry of Locations. The names fIPS and zIP4 are the Kotlin property names; the wire keys
     * are "FIPS" and "ZIP4".
     */
    @JsonIgnoreProperties("__type")
    @Parcel
    class PropertyLocation {
        @SerializedName("__type")
        @Expose
        var type: String? = null

        @JsonProperty("APN")
        @SerializedName("APN")
        @Expose
        var apn: String? = null

        @JsonProperty("Address")
        @SerializedName("Address")
        @Expose
        var address: String? = null

        @JsonProperty("county")
        @SerializedName("county")
        @Expose
        var county: String? = null

        @JsonProperty("FIPS")
        @SerializedName("FIPS")
        @Expose
        var fIPS: String? = null

        @JsonProperty("UnitNumber")
        @SerializedName("UnitNumber")
        @Expose
        var unitNumber: String? = null

        @JsonProperty("UnitType")
        @SerializedName("UnitType")
        @Expose
        var unitType: String? = null

        @JsonProperty("City")
        @SerializedName("City")
        @Expose
        var city: String? = null

        @JsonProperty("State")
        @SerializedName("State")
        @Expose
        var state: String? = null

        @JsonProperty("ZIP")
        @SerializedName("ZIP")
        @Expose
        var zip: String? = null

        @JsonProperty("ZIP4")
        @SerializedName("ZIP4")
        @Expose
        var zIP4: String? = null

    }


    /**
     * Min, median, max and subject statistics for sales near the property, all as strings.
     * Property's getters read only the median lot size, living area, value, beds, baths and year
     * built, plus the price range.
     */
    @JsonIgnoreProperties("__type")
    @Parcel
    class AreaSales {
        @SerializedName("__type")
        @Expose
        var type: String? = null

        @JsonProperty("MaxDistance")
        @SerializedName("MaxDistance")
        @Expose
        var maxDistance: String? = null

        @JsonProperty("MaxLivingArea")
        @SerializedName("MaxLivingArea")
        @Expose
        var maxLivingArea: String? = null

        @JsonProperty("MaxLotSize")
        @SerializedName("MaxLotSize")
        @Expose
        var maxLotSize: String? = null

        @JsonProperty("MaxNumBaths")
        @SerializedName("MaxNumBaths")
        @Expose
        var maxNumBaths: String? = null

        @JsonProperty("MaxNumBeds")
        @SerializedName("MaxNumBeds")
        @Expose
        var maxNumBeds: String? = null

        @JsonProperty("MaxPricePerSqFt")
        @SerializedName("MaxPricePerSqFt")
        @Expose
        var maxPricePerSqFt: String? = null

        @JsonProperty("MaxStories")
        @SerializedName("MaxStories")
        @Expose
        var maxStories: String? = null

        @JsonProperty("MaxTotalValue")
        @SerializedName("MaxTotalValue")
        @Expose
        var maxTotalValue: String? = null

        @JsonProperty("MaxYearBuilt")
        @SerializedName("MaxYearBuilt")
        @Expose
        var maxYearBuilt: String? = null

        @JsonProperty("MedianDistance")
        @SerializedName("MedianDistance")
        @Expose
        var medianDistance: String? = null

        @JsonProperty("MedianLivingArea")
        @SerializedName("MedianLivingArea")
        @Expose
        var medianLivingArea: String? = null

        @JsonProperty("MedianLotSize")
        @SerializedName("MedianLotSize")
        @Expose
        var medianLotSize: String? = null

        @JsonProperty("MedianNumBaths")
        @SerializedName("MedianNumBaths")
        @Expose
        var medianNumBaths: String? = null

        @JsonProperty("MedianNumBeds")
        @SerializedName("MedianNumBeds")
        @Expose
        var medianNumBeds: String? = null

        @JsonProperty("MedianPricePerSqFt")
        @SerializedName("MedianPricePerSqFt")
        @Expose
        var medianPricePerSqFt: String? = null

        @JsonProperty("MedianStories")
        @SerializedName("MedianStories")
        @Expose
        var medianStories: String? = null

        @JsonProperty("MedianTotalValue")
        @SerializedName("MedianTotalValue")
        @Expose
        var medianTotalValue: String? = null

        @JsonProperty("MedianValue")
        @SerializedName("MedianValue")
        @Expose
        var medianValue: String? = null

        @JsonProperty("MedianYearBuilt")
        @SerializedName("MedianYearBuilt")
        @Expose
        var medianYearBuilt: String? = null

        @JsonProperty("MinDistance")
        @SerializedName("MinDistance")
        @Expose
        var minDistance: String? = null

        @JsonProperty("MinLivingArea")
        @SerializedName("MinLivingArea")
        @Expose
        var minLivingArea: String? = null

        @JsonProperty("MinLotSize")
        @SerializedName("MinLotSize")
        @Expose
        var minLotSize: String? = null

        @JsonProperty("MinNumBaths")
        @SerializedName("MinNumBaths")
        @Expose
        var minNumBaths: String? = null

        @JsonProperty("MinNumBeds")
        @SerializedName("MinNumBeds")
        @Expose
        var minNumBeds: String? = null

        @JsonProperty("MinPricePerSqFt")
        @SerializedName("MinPricePerSqFt")
        @Expose
        var minPricePerSqFt: String? = null

        @JsonProperty("MinStories")
        @SerializedName("MinStories")
        @Expose
        var minStories: String? = null

        @JsonProperty("MinTotalValue")
        @SerializedName("MinTotalValue")
        @Expose
        var minTotalValue: String? = null

        @JsonProperty("MinYearBuilt")
        @SerializedName("MinYearBuilt")
        @Expose
        var minYearBuilt: String? = null

        @JsonProperty("PriceRangeMax")
        @SerializedName("PriceRangeMax")
        @Expose
        var priceRangeMax: String? = null

        @JsonProperty("PriceRangeMin")
        @SerializedName("PriceRangeMin")
        @Expose
        var priceRangeMin: String? = null

        @JsonProperty("SubjectLivingArea")
        @SerializedName("SubjectLivingArea")
        @Expose
        var subjectLivingArea: String? = null

        @JsonProperty("SubjectLotSize")
        @SerializedName("SubjectLotSize")
        @Expose
        var subjectLotSize: String? = null

        @JsonProperty("SubjectNumBaths")
        @SerializedName("SubjectNumBaths")
        @Expose
        var subjectNumBaths: String? = null

        @JsonProperty("SubjectNumBeds")
        @SerializedName("SubjectNumBeds")
        @Expose
        var subjectNumBeds: String? = null

        @JsonProperty("SubjectPricePerSqFt")
        @SerializedName("SubjectPricePerSqFt")
        @Expose
        var subjectPricePerSqFt: String? = null

        @JsonProperty("SubjectSalePrice")
        @SerializedName("SubjectSalePrice")
        @Expose
        var subjectSalePrice: String? = null

        @JsonProperty("SubjectStories")
        @SerializedName("SubjectStories")
        @Expose
        var subjectStories: String? = null

        @JsonProperty("SubjectTotalValue")
        @SerializedName("SubjectTotalValue")
        @Expose
        var subjectTotalValue: String? = null

        @JsonProperty("SubjectYearBuilt")
        @SerializedName("SubjectYearBuilt")
        @Expose
        var subjectYearBuilt: String? = null

        @JsonProperty("TotalAreaSales")
        @SerializedName("TotalAreaSales")
        @Expose
        var totalAreaSales: String? = null

    }

    /**
     * The first line is the street plus the unit, without the unit type. When AppUtils provides a
     * context, that line goes through the address_line string resource, and Html.fromHtml then
     * turns any markup or entities into plain text. The second line is "city, state zip". The
     * result can differ depending on whether a context is available, and equality depends on it
     * too.
     */
    override fun toString(): String {
        var addressLine = streetAddress

        if (unit != null && unit!!.isNotEmpty()) {
            addressLine += " " + unit
        }

        val context = AppUtils.getContext()
        addressLine = if (context == null) {
            // Without a context, the raw line is used as is, and a null street with no unit throws
            // here.
            addressLine!!
        } else {
            context.getString(R.string.address_line, addressLine)
        }

        return Html.fromHtml(addressLine).toString() + "\n" + city + ", " + state + " " + zip
    }


    /**
     * Hashes the same text that equals compares, which keeps hashCode consistent with equals for
     * use in sets and maps.
     */
    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * Identity is checked first, then the type, then the displayed address text. Two records with
     * the same address text but different APN, owner or prices count as equal, so a set keeps only
     * one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Property) return false
        return toString() == other.toString()
    }

    /**
     * Serializes the backing fields under their SerializedName keys. Computed getters such as
     * address and salesPrice have no backing field and do not appear. Default Gson leaves out null
     * fields.
     */
    fun toJson(): JsonElement {
        val gson = Gson()
        return gson.toJsonTree(this)
    }

    /**
     * Lexicographic order of the toString text, so sorting is by street line first, then by city,
     * state and zip. A result of zero matches equals.
     */
    override fun compareTo(other: Property): Int {
        return toString().compareTo(other.toString())
    }

    companion object {
        /**
         * Parses with a plain Gson instance, so the SerializedName keys decide the mapping. The
         * resulting property is then patched so that locations is never null for callers.
         */
        fun fromJson(json: String): Property {
            val gson = Gson()
            val property = gson.fromJson(json, Property::class.java)
            // An explicit null for Locations bypasses the Kotlin default, so restore the empty list.
            if (Objects.isNull(property.locations)) {
                property.locations = mutableListOf()
            }
            return property
        }
    }
}
