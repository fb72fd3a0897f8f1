/*
 * Describes the JSON shape of a property report so that Gson can map it onto objects. A report
 * carries an id, a list of untyped messages and a list of Property records. Each field is bound to
 * one payload key by its serialized name, so matching uses that exact string and not the Kotlin
 * name. Every value is nullable, and most are strings, which leaves the parsing to whoever reads
 * them.
 */
package com.alremex.common.utils.services

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Extends AbstractWebServiceBody, which lets it serve as the T of WebServiceResponse and
 * WebServiceResult.
 */
class WebServiceFarmReport : AbstractWebServiceBody() {

    @Expose
    @SerializedName("ReportId")
    var reportId: String? = null

    /**
     * Declared as List<Any>, so Gson gives each element its own default type: a JSON object
     * becomes a map, an array becomes a list and a number becomes a Double, so 3 arrives as 3.0.
     */
    @Expose
    @SerializedName("Message")
    var message: List<Any>? = null

    /**
     * The private setter stops Kotlin callers from replacing the list, while Gson still fills it
     * by writing the backing field through reflection. The list stays null when the key is absent.
     */
    @Expose
    @SerializedName("Properties")
    var properties: List<Property>? = null
        private set

    /**
     * Each record holds one property's address, owner, sale, assessment, lot and location values
     * as received, with no checks or conversion.
     */
    inner class Property {

        /**
         * Holds the payload's own type tag as a plain string; nothing here uses it to pick a
         * subtype.
         */
        @Expose
        @SerializedName("__type")
        var type: String? = null

        @Expose
        @SerializedName("A000_PropertyNumber")
        var propertyNumber: String? = null

        @Expose
        @SerializedName("A001_Address")
        var address: String? = null

        @Expose
        @SerializedName("A002_HouseNumber")
        var houseNumber: String? = null

        @Expose
        @SerializedName("A003_StreetPrefix")
        var streetPrefix: String? = null

        @Expose
        @SerializedName("A004_StreetName")
        var streetName: String? = null

        @Expose
        @SerializedName("A005_UnitNumber")
        var unitNumber: String? = null

        @Expose
        @SerializedName("A006_CityState")
        var cityState: String? = null

        @Expose
        @SerializedName("A007_ZipCode")
        var zipCode: String? = null

        @Expose
        @SerializedName("A008_Zip4")
        var zip4: String? = null

        @Expose
        @SerializedName("A009_OwnerName2")
        var ownerName2: String? = null

        @Expose
        @SerializedName("A010_Owner1FirstName")
        var owner1FirstName: String? = null

        @Expose
        @SerializedName("A011_Owner1MiddleName")
        var owner1MiddleName: String? = null

        @Expose
        @SerializedName("A012_Owner1LastName")
        var owner1LastName: String? = null

        @Expose
        @SerializedName("A013_Owner2FirstName")
        var owner2FirstName: String? = null

        @Expose
        @SerializedName("A014_Owner2MiddleName")
        var owner2MiddleName: String? = null

        @Expose
        @SerializedName("A015_Owner2LastName")
        var owner2LastName: String? = null

        @Expose
        @SerializedName("A016_OwnerName")
        var ownerName: String? = null

        @Expose
        @SerializedName("A017_FullMailAddress")
        var fullMailAddress: String? = null

        @Expose
        @SerializedName("A018_MailAddressCityState")
        var mailAddressCityState: String? = null

        @Expose
        @SerializedName("A019_MailAddressZip4")
        var mailAddressZip4: String? = null

        @Expose
        @SerializedName("A020_UseCodeDescription")
        var useCodeDescription: String? = null

        @Expose
        @SerializedName("A021_Zoning")
        var zoning: String? = null

        @Expose
        @SerializedName("A022_BuildingArea")
        var buildingArea: String? = null

        @Expose
        @SerializedName("A023_Rooms")
        var rooms: String? = null

        @Expose
        @SerializedName("A024_Bedrooms")
        var bedrooms: String? = null

        @Expose
        @SerializedName("A025_Bathrooms")
        var bathrooms: String? = null

        @Expose
        @SerializedName("A026_Pool")
        var pool: String? = null

        @Expose
        @SerializedName("A027_NumberofStories")
        var numberofStories: String? = null

        @Expose
        @SerializedName("A028_NumberofUnits")
        var numberOfUnits: String? = null

        /**
         * Fields that look numeric are typed String, and Gson's string adapter also accepts JSON
         * numbers. A price sent as 250000 is stored as "250000" and must be parsed before any
         * arithmetic.
         */
        @Expose
        @SerializedName("A029_SalesPrice")
        var salesPrice: String? = null

        @Expose
        @SerializedName("A030_SaleDate")
        var saleDate: String? = null

        @Expose
        @SerializedName("A031_SalesDocumentNumber")
        var salesDocumentNumber: String? = null

        @Expose
        @SerializedName("A032_AssessedLandValue")
        var assessedLandValue: String? = null

        @Expose
        @SerializedName("A033_AssessedImprovePercent")
        var assessedImprovePercent: String? = null

        @Expose
        @SerializedName("A034_AssessedImprovementValue")
        var assessedImprovementValue: String? = null

        @Expose
        @SerializedName("A035_LotArea")
        var lotArea: String? = null

        @Expose
        @SerializedName("A036_LotAreaUnits")
        var lotAreaUnits: String? = null

        @Expose
        @SerializedName("A037_ParcelNumber")
        var parcelNumber: String? = null

        @Expose
        @SerializedName("A038_YearBuilt")
        var yearBuilt: String? = null

        @Expose
        @SerializedName("A039_TBMapPageGrid")
        var mapPageGrid: String? = null

        @Expose
        @SerializedName("A040_OwnerOccupied")
        var ownerOccupied: String? = null

        /**
         * Coordinates stay text as well, so "34.05" needs converting before use as a number.
         */
        @Expose
        @SerializedName("A041_Latitude")
        var latitude: String? = null

        @Expose
        @SerializedName("A042_Longitude")
        var longitude: String? = null

        @Expose
        @SerializedName("A043_PricePerSqFt")
        var pricePerSqFt: String? = null

        /**
         * The only non-string field. Gson reads JSON true or false, and it also passes a string to
         * Boolean.parseBoolean, so "true" gives true and any other text, such as "Y", gives false.
         */
        @Expose
        @SerializedName("A044_Homeowner_Exemption")
        var homeownerExemption: Boolean? = null

    }

}
