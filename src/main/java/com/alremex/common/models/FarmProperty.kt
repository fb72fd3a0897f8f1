/*
 * Wraps a parcel record held as a Gson JsonObject and exposes its fields as typed getters and
 * setters. Every accessor reads or writes the shared json object directly, so changes made through
 * setters, resetStatus or fillInOwnerName are seen by all later reads. Owner names, street and
 * mailing addresses are assembled from several component keys when the combined field is empty.
 * City and state are parsed from one space-separated string, and the results feed both the display
 * strings and the Android Address built by the address property.
 */
package com.alremex.common.models

import android.content.Context
import android.location.Address
import com.google.gson.JsonObject
import com.alremex.common.utils.JSONUtils
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R
import java.util.Locale
import org.apache.commons.lang3.StringUtils

// fields may be stored under either prefixed (e.g. A001_Address) or plain keys
class FarmProperty(jsonObject: JsonObject) {
    /**
     * Held by reference and replaceable; every getter reads it at call time, so reassigning it
     * switches all properties to the new record.
     */
    var json: JsonObject = jsonObject

    /**
     * The copy wraps the same JsonObject, so a setter called on either instance is visible through
     * both.
     */
    public fun clone(): FarmProperty {
        return FarmProperty(json)
    }

    public val latitude: Double?
        get() = getDouble("A041_Latitude")
    public val longitude: Double?
        get() = getDouble("A042_Longitude")

    /**
     * A present but blank value gives null instead of a number-format failure; otherwise the
     * element is parsed with asDouble.
     */
    private fun getDouble(key: String): Double? {
        if (StringUtilities.isBlank(json.get(key)?.asString)) {
            return null
        }
        return json.get(key)?.asDouble
    }

    public val status: String?
        get() = json.get("Status")?.asString

    public fun setStatus(value: String) {
        json.addProperty("Status", value)
    }

    /**
     * Drops status_id and keeps a non-empty Status; only a missing or empty Status is overwritten
     * with the NO_CONTACT description.
     */
    public fun resetStatus(context: Context) {
        json.remove("status_id")
        if (json.has("Status") && json.get("Status").asString.isNotEmpty()) {
            return
        }
        json.addProperty("Status", LeadStatus.NO_CONTACT.getDescription(context))
    }

    public val propertyNumber: Int
        get() = json.get("A000_PropertyNumber").asInt

    public val documentNumber: String?
        get() = json.get("A031_SalesDocumentNumber")?.asString

    public val zoning: String?
        get() = json.get("A021_Zoning")?.asString

    /**
     * Only the exact string "true" counts; "True", "1" or a missing key all give false.
     */
    public val homeownerExemption: Boolean
        get() = "true" == json.get("A043_Homeowner_Exemption")?.asString

    public val parcelNumber: String?
        get() = json.get("A037_ParcelNumber")?.asString

    public val notes: String?
        get() = json.get("Notes")?.asString

    public fun setNotes(value: String) {
        json.addProperty("Notes", value)
    }

    public val ownerEmail: String?
        get() = json.get("A045_OwnerEmail")?.asString

    public fun setOwnerEmail(value: String) {
        json.addProperty("A045_OwnerEmail", value)
    }

    public val ownerPhone: String?
        get() = json.get("A044_OwnerPhone")?.asString

    public fun setOwnerPhone(value: String) {
        json.addProperty("A044_OwnerPhone", value)
    }

    public val ownerNameDisplay: String?
        get() = json.get("B001_OwnerNameDisplay")?.asString

    public fun setOwnerNameDisplay(value: String) {
        json.addProperty("B001_OwnerNameDisplay", value)
    }

    public val useCodeDescription: String?
        get() = json.get("A020_UseCodeDescription")?.asString

    public fun setUseCodeDescription(value: String) {
        json.addProperty("A020_UseCodeDescription", value)
    }

    public val yearBuilt: String?
        get() = json.get("A038_YearBuilt")?.asString

    public fun setYearBuilt(value: String) {
        json.addProperty("A038_YearBuilt", value)
    }

    public val assessedImprovementValue: String?
        get() = json.get("A034_AssessedImprovementValue")?.asString

    public fun setAssessedImprovementValue(value: String) {
        json.addProperty("A034_AssessedImprovementValue", value)
    }

    public val lotArea: String?
        get() = json.get("A035_LotArea")?.asString

    public fun setLotArea(value: String) {
        json.addProperty("A035_LotArea", value)
    }

    public val assessedLandValue: String?
        get() = json.get("A032_AssessedLandValue")?.asString

    public fun setAssessedLandValue(value: String) {
        json.addProperty("A032_AssessedLandValue", value)
    }

    public val buildingArea: String?
        get() = json.get("A022_BuildingArea")?.asString

    public fun setBuildingArea(value: String) {
        json.addProperty("A022_BuildingArea", value)
    }

    public val pool: String?
        get() = json.get("A026_Pool")?.asString

    public fun setPool(value: String) {
        json.addProperty("A026_Pool", value)
    }

    public val saleDate: String?
        get() = json.get("A030_SaleDate")?.asString

    public fun setSaleDate(value: String) {
        json.addProperty("A030_SaleDate", value)
    }

    @JvmOverloads
    public fun getBathrooms(replaceZero: Boolean = false): String? = replace(replaceZero, json.get("A025_Bathrooms")?.asString)

    public fun setBathrooms(value: String) {
        json.addProperty("A025_Bathrooms", value)
    }

    @JvmOverloads
    public fun getBedrooms(replaceZero: Boolean = false): String? = replace(replaceZero, json.get("A024_Bedrooms")?.asString)

    /**
     * Only the exact string "0" becomes empty when replaceZero is set, so "0.0" or "00" pass
     * through unchanged.
     */
    private fun replace(replaceZero: Boolean, string: String?): String? {
        if (replaceZero && "0" == string) {
            return ""
        }
        return string
    }

    public fun setBedrooms(value: String) {
        json.addProperty("A024_Bedrooms", value)
    }

    @JvmOverloads
    public fun getSalesPrice(replaceZero: Boolean = false): String? = replace(replaceZero, json.get("A029_SalesPrice")?.asString)

    public fun setSalesPrice(value: String) {
        json.addProperty("A029_SalesPrice", value)
    }

    /**
     * Case-insensitive test on the first letter: "Yes" or "y" give true, "No" gives false, and a
     * missing value falls back to false.
     */
    val isOwnerOccupied: Boolean
        get() = JSONUtils.tryGet(json, "A040_OwnerOccupied", "OwnerOccupied")?.lowercase(Locale.getDefault())?.startsWith("y") ?: false

    /**
     * Prefers the full owner name; otherwise builds "first [middle] last", e.g. "Ann", "", "Lee"
     * becomes "Ann Lee". The last name is unwrapped with !!, so that branch needs a last name.
     */
    public fun getOwner(): String {
        var owner = JSONUtils.tryGet(json, "A016_OwnerName", "OwnerName")
        if (owner.isNullOrEmpty()) {
            owner = JSONUtils.tryGet(json, "A010_Owner1FirstName", "Owner1FirstName")
            val middleName = JSONUtils.tryGet(json, "A011_Owner1MiddleName", "Owner1MiddleName")
            if (!middleName.isNullOrEmpty()) {
                owner += " $middleName"
            }
            owner += " " + JSONUtils.tryGet(json, "A012_Owner1LastName", "Owner1LastName")!!
        }
        return owner!!
    }

    /**
     * Runs only when A016_OwnerName is absent, so an existing name, even an empty one, is never
     * replaced.
     */
    public fun fillInOwnerName() {
        if (!json.has("A016_OwnerName")) {
            // missing or JSON null name parts count as empty
            fun namePart(key: String): String = json.get(key)?.takeUnless { it.isJsonNull }?.asString ?: ""
            var owner = "${namePart("A010_Owner1FirstName")} ${namePart("A011_Owner1MiddleName")} ${namePart("A012_Owner1LastName")}"
            if (owner.trim { it <= ' ' }.isEmpty()) {
                // Owner 2's name parts are used only when all of owner 1's parts are blank.
                owner = "${namePart("A013_Owner2FirstName")} ${namePart("A014_Owner2MiddleName")} ${namePart("A015_Owner2LastName")}"
            }
            // check for empty string so we don't add a lot of spaces for an empty owner
            if (owner.trim { it <= ' ' }.isNotEmpty()) {
                // A single pass collapses double spaces, e.g. "Ann  Lee" from a missing middle
                // name becomes "Ann Lee", and the trim removes leftover edge spaces.
                json.addProperty("A016_OwnerName", owner.replace("  ", " ").trim { it <= ' ' })
            }
        }
    }

    /**
     * Reads only the prefixed keys; when A009_OwnerName2 is empty it joins owner 2's first,
     * optional middle and last names with spaces.
     */
    public fun getOwner2(): String? {
        var owner2 = JSONUtils.tryGet(json, "A009_OwnerName2")
        if (owner2.isNullOrEmpty()) {
            var middleName = JSONUtils.tryGet(json, "A013_Owner2FirstName")
            val middleName2 = JSONUtils.tryGet(json, "A014_Owner2MiddleName")
            if (!middleName2.isNullOrEmpty()) {
                middleName += " $middleName2"
            }
            owner2 = "$middleName ${JSONUtils.tryGet(json, "A015_Owner2LastName")}"
        }
        return owner2
    }

    /**
     * With fallback set, a blank display name is replaced by the composed name from getOwner.
     */
    public fun getOwnerDisplay(fallback: Boolean): String? {
        val name = ownerNameDisplay
        return if (fallback && StringUtilities.isBlank(name)) getOwner() else name
    }

    /**
     * Reads Status from a copy that has the default status filled in, so a missing Status never
     * changes json itself.
     */
    public fun getStatus(context: Context): LeadStatus? {
        return LeadStatus.getFromDescription(setStatusIfEmpty(context, json).get("Status").asString, context)
    }

    /**
     * Tests only whether the key exists; a present but empty Status is passed to
     * getFromDescription unchanged.
     */
    private fun setStatusIfEmpty(context: Context, data: JsonObject): JsonObject =
        if (!data.has("Status")) setStatusToDefault(context, data) else data

    private fun setStatusToDefault(context: Context, data: JsonObject): JsonObject {
        return JSONUtils.deepCopy(data)!!.asJsonObject.also { json ->
            json.addProperty("Status", LeadStatus.defaultStatus.getDescription(context))
        }
    }

    public val ownerOccupiedImg: Int
        get() = if (isOwnerOccupied) R.drawable.walking_farm_occupied else R.drawable.walking_farm_non_occupied

    /**
     * Produces two lines, e.g. "12 Oak St 4B\nSan Mateo, CA 94401". The postal code is unwrapped
     * with !!, so one of the two zip keys must be set.
     */
    public fun getAddressString(): String {
        val streetAddress = getStreetAddress(true)
        val cityStateArray = getCityStateArray()
        return "$streetAddress\n${cityStateArray[0]}, ${cityStateArray[1]} ${postalCode!!}"
    }

    /**
     * Appends a new line with city and state only when they are present. With city "Reno" and
     * state "NV" the result is "addr\nReno, NV zip". With an empty city, the state follows the
     * address on the same line. The zip4 value is unwrapped with !! and must exist.
     */
    public fun getMailingAddressString(): String {
        var returnValue = JSONUtils.tryGet(json, "A017_FullMailAddress", "FullMailAddress")
        val mailingCityStateArray = getMailingCityState()
        if (StringUtilities.isNotBlank(mailingCityStateArray[0])) {
            returnValue += "\n${mailingCityStateArray[0]}"
            if (StringUtilities.isNotBlank(mailingCityStateArray[1])) {
                returnValue += ", "
            }
        }
        if (StringUtilities.isNotBlank(mailingCityStateArray[1])) {
            returnValue += mailingCityStateArray[1]
        }
        returnValue += " ${JSONUtils.tryGet(json, "A019_MailAddressZip4", "MailAddressZip4")!!}"
        return returnValue
    }

    public val address: Address
        get() {
            val address = Address(Locale.US)
            address.setAddressLine(0, getStreetAddress(false))
            val unitNumber = JSONUtils.tryGet(json, "A005_UnitNumber", "UnitNumber")
            if (!unitNumber.isNullOrEmpty()) {
                address.setAddressLine(1, unitNumber)
            }
            val cityStateArray = getCityStateArray()
            address.locality = cityStateArray[0]
            address.adminArea = cityStateArray[1]
            address.postalCode = postalCode
            if (json.has("A041_Latitude")) {
                if (json.get("A041_Latitude").asString.isNotEmpty()) {
                    address.latitude = json.get("A041_Latitude").asDouble
                    address.longitude = json.get("A042_Longitude").asDouble
                }
            }
            return address
        }

    /**
     * Falls back to "houseNumber streetName" when the full address is empty. With no house number
     * it returns the multi-line mailing address string instead, and no unit is appended in that
     * case.
     */
    fun getStreetAddress(includeUnit: Boolean): String {
        var streetAddress = JSONUtils.tryGet(json, "A001_Address", "Address")
        if (streetAddress.isNullOrEmpty()) {
            val houseNumber = JSONUtils.tryGet(json, "A002_HouseNumber", "HouseNumber")
            if (StringUtils.isEmpty(houseNumber)) {
                return getMailingAddressString()
            }
            streetAddress = "$houseNumber ${JSONUtils.tryGet(json, "A004_StreetName", "StreetName")!!}"
        }
        if (includeUnit) {
            val unitNumber = JSONUtils.tryGet(json, "A005_UnitNumber", "UnitNumber")
            if (!unitNumber.isNullOrEmpty()) {
                streetAddress += " $unitNumber"
            }
        }
        return streetAddress!!
    }

    /**
     * Reads only the prefixed key, so the key must be present; the same holds for houseNumber.
     */
    val streetName: String
        get() = json.get("A004_StreetName").asString

    val houseNumber: String
        get() = json.get("A002_HouseNumber").asString

    /**
     * The last space-separated token is taken as the state and the earlier tokens are rejoined as
     * the city, e.g. "San Luis Obispo CA" gives ["San Luis Obispo", "CA"]. A single token like
     * "CA" gives an empty city. A null or empty value gives two empty strings.
     */
    private fun getCityStateArray(): Array<String> {
        var city = ""
        var state = ""
        val cityState = cityState
        if (!cityState.isNullOrEmpty()) {
            val split = cityState.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            if (split.isNotEmpty()) {
                for (i in 0 until split.size - 1) {
                    if (city.isNotEmpty()) {
                        city += " "
                    }
                    city += split[i]
                }
                state = split[split.size - 1]
            }
        }
        return arrayOf(city, state)
    }

    public val cityState: String?
        get() = JSONUtils.tryGet(json, "A006_CityState", "CityState")

    /**
     * Returns the five-digit zip key when it is non-empty, and otherwise the zip4 key, which may
     * also be null.
     */
    public val postalCode: String?
        get() {
            var postalCode = JSONUtils.tryGet(json, "A007_ZipCode", "ZipCode")
            if (postalCode.isNullOrEmpty()) {
                postalCode = JSONUtils.tryGet(json, "A008_Zip4", "Zip4")
            }
            return postalCode
        }

    /**
     * Parses the mailing city and state in the same way as getCityStateArray, but from the
     * mail-address key.
     */
    private fun getMailingCityState(): Array<String> {
        var city = ""
        var state = ""

        val cityState = JSONUtils.tryGet(json, "A018_MailAddressCityState", "MailAddressCityState")
        if (!cityState.isNullOrEmpty()) {
            val split = cityState.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
            if (split.isNotEmpty()) {
                for (i in 0 until split.size - 1) {
                    if (city.isNotEmpty()) {
                        city += " "
                    }
                    city += split[i]
                }
                state = split[split.size - 1]
            }
        }
        return arrayOf(city, state)
    }
}
