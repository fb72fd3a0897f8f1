/*
 * Stores a farm report as a Parse object of class Farm. Its property rows live as a JSON array
 * under "properties", with a lazily built in-memory list of FarmProperty wrappers over them. Every
 * write goes through setProperties(JsonArray), which rewrites the stored array and drops the
 * cached list, so the next getPropertyList call rebuilds it from what was stored. save(report,
 * ...) loads rows from a web-service report, resets statuses, fills owner names and stamps
 * metadata, then saves to the cloud and pins locally. Price, bedroom, bathroom and area figures
 * filter and sort a fresh JSON copy of the rows, and the median price needs setUpdatedDate to have
 * installed a sale-date filter first. Alert queries are handed to FarmAlert.
 */
package com.alremex.common.models

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.parse.LogInCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.ApplicationCommon
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.CDL
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.FileHelper
import com.alremex.common.utils.JSONUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.WebServiceFarmReport
import com.alremex.propertyforcecore.R

import java.io.IOException
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Comparator
import java.util.Date

import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException

@ParseClassName("Farm")
class CloudFarmReport : ParseObject() {

    /**
     * Installed by setUpdatedDate. While it is null, medianPrice throws, but maxPrice and minPrice
     * run with no date filter at all.
     */
    private var saleDatePredicate: ((JsonObject) -> Boolean)? = null
    /**
     * Filled on the first call to getOwnerOccupiedStats and never reassigned afterwards, so its
     * counts reflect the rows as they were at that moment.
     */
    private var ownerOccupiedStats: OwnerOccupiedStats? = null
    /**
     * Cache of wrappers over the stored rows. Null means getPropertyList must rebuild it from the
     * "properties" array.
     */
    private var propertyList: MutableList<FarmProperty>? = null

    /**
     * The setter also stores a lower-cased copy under nameLower. A null name is stored as an empty
     * string under both keys.
     */
    var name: String?
        get() = getString("name")
        set(value) = put("name", value ?: "").also {
            put("nameLower", value?.toLowerCase() ?: "")
        }

    val wsId: String?
        get() = getString("webServiceId")

    /**
     * Converts the stored org.json array to a Gson array on every read. With no stored array it
     * returns a new empty one, so callers can iterate without a null check.
     */
    val properties: JsonArray
        get() {
            val properties = propertiesRaw
            return when (properties) {
                null -> JsonArray()
                else -> JSONUtils.convert(properties)!!
            }
        }

    /**
     * A null array leaves the stored rows as they were but still drops the cache. If conversion
     * throws, the error is logged and the cache is kept, because the reset comes after the put.
     */
    fun setProperties(array: JsonArray?) {
        try {
            if (array != null) {
                put("properties", JSONUtils.convert(array, true))
            }
            propertyList = null
        } catch (e: JSONException) {
            logger.severe("Error setting property list", e)
        }
    }

    private val propertiesRaw: JSONArray?
        get() = getJSONArray("properties")

    /**
     * Reads the count written by setPropertyCount during save and deleteProperty. Unlike size(),
     * it is not recomputed from the array.
     */
    val propertyCount: Int
        get() = getInt("propertyCount")

    /**
     * A null value is ignored, so the previously stored rate stays.
     */
    var turnover: String?
        get() = getString("turnoverRate")
        set(value) {
            if (value == null)
                return

            put("turnoverRate", value)
        }

    private var shapeCoordinates: String?
        get() = getString("shapeCoordinates")
        set(jsonString) = put("shapeCoordinates", jsonString ?: "")

    /**
     * Parses the stored shape string on each read. A blank or missing string yields a new empty
     * object, which lets setCenter and setRadius add keys one at a time.
     */
    private val shapeJson: JsonObject
        get() {
            val coords = shapeCoordinates
            return if (StringUtilities.isBlank(coords)) {
                JsonObject()
            } else {
                JsonParser().parse(coords!!).asJsonObject
            }
        }

    var reportDate: Date?
        get() = getDate("reportDate")
        set(value) = put("reportDate", value ?: "")

    /**
     * Null entries in reportCaveats become empty strings. save() resets the array to empty.
     */
    var messages: Array<String>
        get() {
            val jsonArray = getJSONArray("reportCaveats")!!
            return Array(jsonArray.length()) { jsonArray.opt(it)?.toString() ?: "" }
        }
        set(messages) = put("reportCaveats", JSONArray(messages.toList()))

    /**
     * Stored lower-cased. Null becomes an empty string.
     */
    var email: String?
        get() = getString("email")
        set(value) = put("email", value?.toLowerCase() ?: "")

    /**
     * save() resets this to 0, and savePosition stores it with saveEventually.
     */
    var index: Int
        get() = getInt("indexOfLastPropertyViewed")
        set(value) = put("indexOfLastPropertyViewed", value)

    /**
     * Both names come from getFilename: the FARM_EXPORT_ prefix, then cleanFileName applied to the
     * name, then the suffix.
     */
    val csvFilename: String
        get() = getFilename(".csv")

    val pdfFilename: String
        get() = getFilename(".pdf")

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // medians
    ////////////////////////////////////////////////////////////////////////////////////////////////
    val medianPrice: String
        get() {
            // Fails fast so that the median price is only ever taken over sales that passed the
            // date filter.
            val predicate = saleDatePredicate ?: throw IllegalStateException("Must set up predicate before getting median price")
            // formatPrice passes "N/A" through unchanged when no row qualifies.
            return formatPrice(getMedian("A029_SalesPrice", predicate))
        }

    val maxPrice: String
        get() = formatPrice(getMax("A029_SalesPrice", saleDatePredicate))

    val minPrice: String
        get() = formatPrice(getMin("A029_SalesPrice", saleDatePredicate))

    /**
     * Bedroom, bathroom and area figures take no date filter, so they cover every row with a
     * positive numeric value.
     */
    val medianBeds: String
        get() = getMedian("A024_Bedrooms", null)

    val medianBaths: String
        get() = getMedian("A025_Bathrooms", null)

    val medianArea: String
        get() = getMedian("A022_BuildingArea", null)

    val maxArea: String
        get() = getMax("A022_BuildingArea", null)

    val minArea: String
        get() = getMin("A022_BuildingArea", null)

    /**
     * Counts rows whose MM/dd/yyyy sale date is at most 365 days before the record's creation
     * date. For example, a sale exactly 365 days earlier counts and one 366 days earlier does not.
     * Blank or unparsable dates are not counted. A sale dated after creation gives a negative day
     * count, so it is counted.
     */
    private val areaSalesCount: Int
        get() {
            val propertyList = getPropertyList()
            val now = LocalDate(createdAt)
            return propertyList.map {
                val date = it.saleDate
                if (StringUtilities.isBlank(date)) {
                    null
                } else {
                    // Strips spaces and control characters from both ends before parsing.
                    val trimmed = date!!.trim { it <= ' ' }
                    try {
                        val parsed = LocalDate.parse(trimmed, formatter)
                        val days = Days.daysBetween(parsed, now)
                        days.days
                    } catch (e: IllegalArgumentException) {
                        logger.severe("Cannot parse $trimmed as a date", e)
                        null
                    }
                }
            }.count { it?.let { d -> d <= 365 } ?: false }
        }

    /**
     * Passes the save error, or null on success, straight to the callback.
     */
    fun save(context: Context, callback: (ParseException?) -> Unit) {
        ParseDotComService.saveWithRetry(this, context, SaveCallback { e ->
            callback(e)
        })
    }

    fun save(report: WebServiceFarmReport, context: Context, success: () -> Unit, failure: (Throwable) -> Unit) {
        save(report, context, success, failure, true)
    }

    /**
     * Requires a current Parse user. If there is none, it logs in and calls itself with retry
     * false, so a second miss fails instead of looping. success runs only after the remote save
     * and then the local pin both succeed.
     */
    private fun save(report: WebServiceFarmReport, context: Context, success: () -> Unit, failure: (Throwable) -> Unit, retry: Boolean) {
        val currentUser = ParseUser.getCurrentUser() as User?
        if (currentUser == null) {
            if (retry) {
                User.logIn(context, object : LogInCallback {
                    override fun done(user: ParseUser?, error: ParseException?) {
                        if (error == null) {
                            save(report, context, success, failure, false)
                        } else {
                            failure(error)
                        }
                    }
                })
            } else {
                failure(IllegalStateException("User not available or not logged in"))
            }
            return
        }

        // Viewing of a freshly saved report starts at the first property.
        index = 0

        val email = currentUser.demungeEmail(context)

        // Replaces the stored rows with the report's Properties array and clears the cache, so
        // getPropertyList below reads the new rows.
        setData(report)

        val propertyList = getPropertyList()
        // This is thrown to the caller rather than passed to failure.
        if (propertyList.isEmpty()) {
            throw IllegalStateException("Attempt to save farm report with no properties")
        }

        // fillInOwnerName then writes every cached wrapper back through setProperties. That is how
        // changes these calls make to a wrapper's JSON reach the stored array.
        propertyList.forEach { it.resetStatus(context) }

        fillInOwnerName()

        this.email = email
        // Counted only after the rows are stored, so it matches the saved array.
        setPropertyCount()
        reportDate = java.util.Date()
        setReportVersion(1)
        setAppName(Resource.getString(context, R.string.parse_app_name))
        put("isDeleted", false)
        put("isPurchased", false)
        // Caveats from any earlier content are cleared for the new report.
        put("reportCaveats", JSONArray())
        // Alerts are switched on automatically only when the app's resource flag says so.
        if (Resource.getBoolean(context, R.bool.auto_subscribe_farm_alerts)) {
            setHasAlerts(true)
        }
        // The record is pinned locally only after the remote save succeeds. A failure at either
        // step goes to failure.
        ParseDotComService.saveWithRetry(this, context, ParseDotComService.getSaveCallback {
            if (it == null) {
                pinInBackground(SaveCallback {
                    if (it == null) {
                        success()
                    } else {
                        failure(it)
                    }
                })
            } else {
                failure(it)
            }
        })
    }

    /**
     * Edits below are made on the Gson array built from the stored rows, so the record itself is
     * unchanged. The steps drop status_id, prune columns, patch the city/state commas, then write
     * the file and hand its name to EmailHelper.
     */
    @Throws(IOException::class)
    fun shareCsv(activity: MainActivity) {
        activity.track("neighborhood_farm", "send_report")

        val filename = csvFilename

        // do a deep copy of properties
        val properties = properties

        // clean up a bit
        JSONUtils.remove(properties, "status_id")
        FarmReportHelper.pruneColumns(properties)

        // put comma in city/state if needed
        properties.forEach { element ->
            element.asJsonObject.get("A006_CityState")?.takeUnless { it.isJsonNull }?.asString?.let { cityState ->
                var newHeading: String? = null
                // pos points at the character before the last two. For "Anytown CA" (length 10),
                // pos is 7, which is a space not preceded by a comma, so the result is "Anytown,
                // CA". "Anytown, CA" is left alone.
                val pos = cityState.length - 3
                // Requiring pos of at least 1 keeps pos - 1 in range, so values shorter than four
                // characters are skipped.
                if (pos >= 1) {
                    if (cityState[pos] == ' ' && cityState[pos - 1] != ',') {
                        newHeading = StringUtilities.insert(cityState, ",", pos)
                    }
                }

                newHeading?.let {
                    element.asJsonObject.addProperty("A006_CityState", it)
                }
            }
        }
        val contents = CDL.toSortedString(properties)
        FileHelper().saveFile(filename, contents, false, activity)
        shareFile(activity, filename)
    }

    /**
     * The subject resource is a format string that receives the report name.
     */
    private fun shareFile(context: Context, filename: String) {
        val subject = context.getString(R.string.farm_report_email_subject)
        val helper = EmailHelper(context)
        helper.sendEmail(String.format(subject, name), filename, context)
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // end share functions

    fun savePosition(position: Int) {
        // saveEventually queues the save, so the position persists even without a connection now.
        index = position
        saveEventually()
    }

    //db update
    fun setPropStatus(index: Int, status: LeadStatus, context: Context, callback: (Boolean) -> Unit) {
        // The new status is applied to the cache and the stored array before saving. If the save
        // fails, the local change stays, the error is logged, a dialog is shown, and the callback
        // gets false.
        LeadStatusLog.log("Updating lead status for property $index to $status", context)
        LeadStatusLog.log("Status updated locally, setting up cloud farm", context)
        updateStatus(index, status, context)
        LeadStatusLog.log("Saving to Parse", context)
        save(context) { e ->
            if (e == null) {
                callback(true)
            } else {
                logger.severe("Error saving farm", e)
                LeadStatusLog.log("Error saving cloud farm", e, context)
                DialogUtils.getInstance().showDialog(context, "Error saving report")
                callback(false)
            }
        }
    }

    /**
     * Builds a new mutable list over a newly converted array, so getQuantity and sortPropertyList
     * can remove or reorder entries without touching the stored rows.
     */
    private fun getPropertyListJson(): MutableList<JsonObject> {
        return JSONUtils.toList(properties).toMutableList()
    }

    /**
     * The wrappers are built once and reused until a write through setProperties(JsonArray) clears
     * the cache.
     */
    fun getPropertyList(): MutableList<FarmProperty> {
        if (this.propertyList == null) {
            this.propertyList = getPropertyListJson().map { FarmProperty(it) }.toMutableList()
        }
        return this.propertyList!!
    }

    /**
     * Looks up by property number, not position. A number that is not found gives index -1, which
     * throws.
     */
    fun getProperty(propertyNumber: Int): FarmProperty {
        val index = getIndexFromPropertyNumber(propertyNumber)
        val properties = getPropertyList()
        return if (index < 0 || index >= properties.size) {
            throw IllegalArgumentException("Property number $propertyNumber not found")
        } else {
            properties[index]
        }
    }

    /**
     * Uses the stored array's length, or 0 when no array is stored.
     */
    private fun setPropertyCount() {
        val propertiesRaw = propertiesRaw
        setPropertyCount(propertiesRaw?.length() ?: 0)
    }

    private fun setPropertiesJson(properties: List<JsonObject>) {
        val array = JsonArray()
        properties.forEach { array.add(it) }
        setProperties(array)
    }

    /**
     * The list assigned here is dropped again by setProperties(JsonArray), so later reads get new
     * wrappers built from the stored JSON.
     */
    fun setProperties(properties: MutableList<FarmProperty>) {
        propertyList = properties
        setProperties()
    }

    /**
     * Requires the cache to be non-null. Callers ensure this by calling getPropertyList or
     * assigning the list first.
     */
    private fun setProperties() {
        val array = JsonArray()
        propertyList!!.forEach { array.add(it.json) }
        setProperties(array)
    }

    /**
     * The index is an array position. The cache must already be built, because it is written at
     * the same index before the array is stored.
     */
    fun updateProperty(index: Int, property: FarmProperty) {
        val propertyJson = property.json

        val properties = this.properties

        //update json array
        properties[index] =propertyJson

        //update property list
        propertyList!![index] = FarmProperty(propertyJson)

        setProperties(properties)
    }

    /**
     * Removes by array position, not property number. The remaining rows keep their numbers, so
     * later lookups by number may need the scan in getIndexFromPropertyNumber.
     */
    fun deleteProperty(index: Int) {
        val properties = this.properties

        //update json array
        properties.remove(index)

        // The safe call allows deletion before the cache has ever been built.
        propertyList?.removeAt(index)

        setProperties(properties)
        setPropertyCount()
    }

    /**
     * Convert from property number to array index
     *
     * @param propertyNumber
     * @return array index, or -1 if not found
     */
    fun getIndexFromPropertyNumber(propertyNumber: Int): Int {
        // Example: rows numbered 1, 2, 3 give index 1 for number 2 on the first guess. After the
        // first row is deleted, number 3 sits at index 1, the guess of index 2 is out of range,
        // and the scan finds it.
        val properties = getPropertyList()
        // first guess if array index is propertyNumber - 1 then guess right
        var index = propertyNumber - 1
        // The fast path holds while numbers run 1..n in array order. Any gap or reorder falls back
        // to a linear scan.
        if (index !in properties.indices || properties[index].propertyNumber!= propertyNumber) {
            index = -1
            for (i in properties.indices) {
                if (properties[i].propertyNumber== propertyNumber) {
                    index = i
                    break
                }
            }
        }

        return index
    }

    /**
     * The status is stored as its localized description text, which updateProperty writes into
     * both the cache and the array.
     */
    fun updateStatus(index: Int, leadStatus: LeadStatus, context: Context) {
        val property = getPropertyList()[index]

        LeadStatusLog.log("Current status of property $index is ${property.status}, updating to ${leadStatus.getDescription(context)}", context)
        property.setStatus(leadStatus.getDescription(context))
        LeadStatusLog.log("Set status on JSON object, updating property list", context)
        updateProperty(index, property)
    }

    fun getTurnover(context: Context): String {
        return context.getString(R.string.turnover_compact, turnover)
    }

    /**
     * Replaces the whole shape, while setCenter and setRadius merge into the existing one.
     */
    fun setShape(points: ArrayList<LatLong>) {
        shapeCoordinates = FarmReportHelper.getShapeJson(points).toString()
    }

    /**
     * Keeps any other keys already in the shape, such as radius, and overwrites only latitude and
     * longitude.
     */
    fun setCenter(p: LatLong) {
        val json = shapeJson
        json.addProperty("latitude", p.lat)
        json.addProperty("longitude", p.lng)

        shapeCoordinates = json.toString()
    }

    fun setRadius(radius: Float) {
        val json = shapeJson
        json.addProperty("radius", radius)

        shapeCoordinates = json.toString()
    }

    /**
     * A null id is ignored, so an existing webServiceId stays.
     */
    fun setWebServiceId(id: String?) {
        if (id == null)
            return

        put("webServiceId", id)
    }

    fun setFilters(value: String) {
        put("filters", value)
    }

    private fun setPropertyCount(value: Number) {
        put("propertyCount", value)
    }

    fun setReportVersion(value: Number) {
        put("reportVersion", value)
    }

    fun setAppName(value: String) {
        put("appName", value)
    }

    fun setPurchased() {
        put("isPurchased", true)
    }

    /**
     * Marks the record deleted instead of removing it, and saves with saveInBackground rather than
     * the retrying service.
     */
    fun deleteReport(success: () -> Unit, failure: (Throwable) -> Unit) {
        put("isDeleted", true)
        saveInBackground(SaveCallback {
            when (it) {
                null -> success()
                else -> failure(it)
            }
        })
    }

    /**
     * Requires a name; the name!! throws if it is unset.
     */
    private fun getFilename(suffix: String) =
            FARM_EXPORT_PREFIX + FileHelper().cleanFileName(name!!) + suffix

    fun setLastViewedDate() {
        put("viewedAt", java.util.Date())
    }

    // Date of the latest alert, or the report date if there are no alerts
    fun getLastUpdatedDate(context: Context, callback: (Date?) -> Unit, error: (Throwable) -> Unit) {
        // A null alert date from getAlertDate switches to the stored reportDate.
        getAlertDate(context, {
            if (it == null) {
                callback(reportDate)
            } else {
                callback(it)
            }
        }, error)
    }

    /**
     * Passing false for newOnly asks FarmAlert for all alerts, not only new ones.
     */
    private fun getAlertDate(context: Context, callback: (Date?) -> Unit, error: (Throwable) -> Unit) {
        getAlerts(false, context, { getAlertDate(it, callback) }, error)
    }

    /**
     * Takes the date of the first alert in the returned list. A null or empty list yields null.
     */
    private fun getAlertDate(alerts: List<FarmAlert>?, callback: (Date?) -> Unit) {
        if (alerts == null || alerts.isEmpty()) {
            callback(null)
        } else {
            callback(alerts[0].date)
        }
    }

    fun showFarmAlertSummary(): Boolean {
        return getBoolean("showFarmAlertSummary")
    }

    /**
     * Stores false, so showFarmAlertSummary returns false after this call.
     */
    fun setShowFarmAlertSummary() {
        put("showFarmAlertSummary", false)
    }

    fun getAlerts(newOnly: Boolean, context: Context, success: (List<FarmAlert>) -> Unit, failure: (Throwable) -> Unit) {
        logger.debug("Getting alerts for farm " + objectId)
        return FarmAlert.getAlerts(this, context, newOnly, {
            logger.debug("Found ${it.size} alerts")
            success(it)
        }, failure)
    }

    fun getAlerts(propertyNumber: Int, context: Context, success: (List<FarmAlert>) -> Unit, failure: (Throwable) -> Unit) {
        return FarmAlert.getAlerts(this, propertyNumber, context, false, success, failure)
    }

    fun getAlertCount(context: Context, success: (Int) -> Unit, failure: (Throwable) -> Unit) {
        return FarmAlert.getAlertCount(this, context, success, failure)
    }

    fun getAlertPropertyCount(context: Context, success: (Int) -> Unit, failure: (Throwable) -> Unit) {
        return FarmAlert.getAlertPropertyCount(this, context, success, failure)
    }

    fun hasAlerts(context: Context, success: (Set<Int>) -> Unit, failure: (Throwable) -> Unit) {
        return FarmAlert.hasAlerts(this, context, success, failure)
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *
     * @param key field name to get
     * @param test test for numeric field
     * @param sortAscending direction for sort
     * @param selector selector for retrieving element from sorted array
     */
    private fun getQuantity(key: String,
                            test: ((JsonObject) -> Boolean)?,
                            sortAscending: Boolean,
                            selector: (List<JsonObject>) -> Int): String {
        // Rows that fail the test, lack the key, hold null or an empty string, do not parse as a
        // number, or are zero or below are removed. The survivors are sorted, and the raw string
        // at the selector's index is returned. Example: "300000", "", "abc", "150000", "200000"
        // leave three values, and the median selector picks index 1, giving "200000".
        val properties = getPropertyListJson()

        val propertyIterator = properties.iterator()
        while (propertyIterator.hasNext()) {
            val property = propertyIterator.next()

            if (test != null && !test(property)) {
                propertyIterator.remove()
            } else if (!property.has(key)) {
                propertyIterator.remove()
            } else if (property.get(key).isJsonNull || property.get(key).asString.isEmpty()) {
                propertyIterator.remove()
            } else {
                try {
                    val num = BigDecimal(property.get(key).asString)
                    // Zero or negative values are treated as missing.
                    if (num <= BigDecimal("0")) {
                        propertyIterator.remove()
                    }
                } catch (e: NumberFormatException) {
                    propertyIterator.remove()
                }

            }
        }

        // With no usable rows, every caller gets "N/A".
        if (properties.size == 0) return "N/A"

        // After filtering, every row holds a non-empty numeric string, so the comparator's missing
        // and empty branches are not reached here.
        Collections.sort(properties, PropertyComparator(key, sortAscending))
        val property = properties[selector(properties)]
        var ret = "N/A"
        if (property.has(key)) ret = property.get(key).asString
        return ret
    }

    /**
     * StringUtilities.formatCurrencyShort is applied only to real values.
     */
    private fun formatPrice(value: String): String {
        return if (("N/A" == value)) value else StringUtilities.formatCurrencyShort(value)
    }

    fun getAreaSalesCount(context: Context): String {
        return context.getString(R.string.area_sales_count, areaSalesCount.toString())
    }

    fun getCreateDate(context: Context): String {
        return context.getString(R.string.farm_report_created, dateFormat.format(createdAt))
    }

    /**
     * Uses size(), the live array length, rather than the stored propertyCount.
     */
    fun getPropertyCount(context: Context): String {
        return context.getString(R.string.farm_report_count, size())
    }

    /**
     * Requires a stored properties array.
     */
    fun size(): Int {
        return propertiesRaw!!.length()
    }

    fun getOwnerOccupiedCount(context: Context): String {

        getOwnerOccupiedStats()

        return context.getString(R.string.owner_occupied_stats, ownerOccupiedStats!!.ownerOccupiedCount)
    }

    fun getAbsenteeOwnerCount(context: Context): String {

        getOwnerOccupiedStats()

        return context.getString(R.string.absentee_owner_stats, ownerOccupiedStats!!.absenteeOwnerCount)
    }

    /**
     * Counts and shares are kept as display strings, filled once by getOwnerOccupiedStats.
     */
    inner class OwnerOccupiedStats {
        internal var ownerOccupiedCount: String? = null
        internal var absenteeOwnerCount: String? = null
        internal var ownerOccupiedPercent: String? = null
        internal var absenteeOwnerPercenet: String? = null
    }

    /**
     * Orders rows numerically by key. A row missing the key sorts first, and empty strings sort
     * last whichever direction is chosen.
     */
    private inner class PropertyComparator(private val key: String, private val ascending: Boolean) : Comparator<JsonObject> {

        override fun compare(data1: JsonObject, data2: JsonObject): Int {
            if(!data1.has(key)) {
                return if (!data2.has(key)) 0 else -1
            }

            val x1 = data1.get(key).asString
            val x2 = data2.get(key).asString

            if(x1.isEmpty() && x2.isEmpty())
                return 0
            else if (x1.isEmpty())
                return 1
            else if (x2.isEmpty())
                return -1

            // BigDecimal.compareTo ignores scale, so "2.0" and "2" compare equal.
            val num1 = BigDecimal(x1)
            val num2 = BigDecimal(x2)

            // Descending order swaps the operands, so getMax's selector of 0 picks the largest
            // value.
            if (ascending)
                return num1.compareTo(num2)
            else
                return num2.compareTo(num1)
        }
    }

    fun setHasAlerts(value: Boolean) {
        put("hasFarmAlerts", value)
    }

    fun hasFarmAlerts(): Boolean {
        return getBoolean("hasFarmAlerts")
    }

    /**
     * The index ceil(n/2) - 1 gives the lower middle value for even n without averaging. For n = 4
     * it is 1, and for n = 5 it is 2, the true middle.
     */
    private fun getMedian(key: String, predicate: ((JsonObject) -> Boolean)?): String {
        return getQuantity(key, predicate, true) { Math.ceil((it.size) / 2.0).toInt() - 1 }
    }

    /**
     * Sorted descending, so index 0 is the largest value.
     */
    private fun getMax(key: String, predicate: ((JsonObject) -> Boolean)?): String {
        return getQuantity(key, predicate, false) { 0 }
    }

    private fun getMin(key: String, predicate: ((JsonObject) -> Boolean)?): String {
        return getQuantity(key, predicate, true) { 0 }
    }

    /**
     * Example: 10 rows with 4 owner-occupied give counts "4" and "6" and shares 0.4 and 0.6, which
     * are passed to formatPercentShort.
     */
    private fun getOwnerOccupiedStats() {
        if (ownerOccupiedStats == null) {
            ownerOccupiedStats = OwnerOccupiedStats()

            var ownerOccupiedCount = 0

            val properties = getPropertyList()

            for (property in properties) {
                if (property.isOwnerOccupied) {
                    ownerOccupiedCount++
                }
            }

            val size = properties.size

            val absenteeOwnerCount = size - ownerOccupiedCount

            val f = size.toFloat()

            val ownerOccupiedPercent = ownerOccupiedCount / f
            val absenteeOwnerPercent = absenteeOwnerCount / f

            ownerOccupiedStats!!.ownerOccupiedCount = ownerOccupiedCount.toString()
            ownerOccupiedStats!!.absenteeOwnerCount = absenteeOwnerCount.toString()

            ownerOccupiedStats!!.ownerOccupiedPercent = StringUtilities.formatPercentShort(ownerOccupiedPercent)
            ownerOccupiedStats!!.absenteeOwnerPercenet = StringUtilities.formatPercentShort(absenteeOwnerPercent)
        }
    }

    /**
     * The filter keeps sales strictly after date minus 365 days, so a sale exactly 365 days
     * earlier is excluded. areaSalesCount counts that same sale. A row without A030_SaleDate, or
     * with a blank one, is rejected.
     */
    fun setUpdatedDate(date: Date) {

        val oneYearAgo = LocalDate(date).plusDays(-365)

        saleDatePredicate = predicate@{ property ->
            val element = property.get("A030_SaleDate")
                    ?: return@predicate false

            val str = element.asString
            if(StringUtilities.isBlank(str)) {
                return@predicate false
            }

            // The sale date is parsed as MM/dd/yyyy, the pattern used by areaSalesCount. A value
            // that pattern rejects throws out of the predicate and out of the median, min or max
            // getter.
            val localDate = formatter.parseLocalDate(str)

            // Joda LocalDate comparison is by calendar day.
            localDate > oneYearAgo
        }
    }

    /**
     * Only a top-level Properties key is read. Without it, the stored rows and cache are left as
     * they were.
     */
    private fun setData(json: JsonObject) {

        if (json.has("Properties")) {
            setProperties(json.getAsJsonArray("Properties"))
        }
    }

    /**
     * Gson serializes the report's fields under their serialized names, and the rows are expected
     * under "Properties". A null reportId leaves webServiceId unchanged.
     */
    fun setData(report: WebServiceFarmReport) {
        val json = Gson().toJsonTree(report).asJsonObject

        this.setData(json)

        setWebServiceId(report.reportId)
    }

    /**
     * Writes the updated wrappers back so the filled-in names reach the stored array.
     */
    fun fillInOwnerName() {
        getPropertyList().forEach { property -> property.fillInOwnerName() }

        setProperties()
    }

    /**
     * Moves the rows at the given array positions to the front, in the collection's iteration
     * order, then appends the rest in original order. Example: top [3, 0] on rows a, b, c, d gives
     * d, a, b, c. A position outside the rows throws, and a position listed twice in a List adds
     * that row twice.
     */
    fun sortPropertyList(top: Collection<Int>?) {
        if (top == null || top.isEmpty()) {
            //nothing to do
            return
        }

        val sortedList = ArrayList<JsonObject>()

        val plist = getPropertyListJson()

        //put top of list
        for (index in top) {
            sortedList.add(plist[index])
        }

        //put rest of list
        val max = plist.size

        for (i in 0 until max) {
            //check to see if within top list
            if (top.contains(i)) {
                continue
            }

            sortedList.add(plist[i])
        }

        setPropertiesJson(sortedList)
    }

    /**
     * MANUAL has no comparator in sortPropertyList, so passing it throws IllegalArgumentException.
     */
    enum class SORT_ORDER private constructor(val value: Int) {
        APN(0),
        LEAD_STATUS(1),
        STREET(2),
        MANUAL(3)
    }

    /**
     * Sorts the cached wrappers in place, then writes them back so the stored array takes the new
     * order.
     */
    fun sortPropertyList(sort_order: SORT_ORDER, context: Context) {

        val comparator: java.util.Comparator<FarmProperty>

        when (sort_order) {
            SORT_ORDER.APN -> comparator = APNComparator()
            SORT_ORDER.LEAD_STATUS -> comparator = LeadStatusComparator(context)
            SORT_ORDER.STREET -> comparator = StreetComparator()
            else -> throw IllegalArgumentException("Unrecognized sort order " + sort_order)
        }

        val properties = getPropertyList()
        Collections.sort(properties, comparator)

        this.setProperties(properties)
    }

    private inner class APNComparator : Comparator<FarmProperty> {

        override fun compare(propOne: FarmProperty, propTwo: FarmProperty): Int {
            // A property without a parcel number sorts before those with one.
            return compareValues(propOne.parcelNumber, propTwo.parcelNumber)
        }
    }

    /**
     * Subtracting propOne's ordinal from propTwo's puts higher status ordinals first. Any failure
     * reading a status, a null one included, counts as a tie, and ties fall back to ascending
     * property number.
     */
    private inner class LeadStatusComparator(private val context: Context) : Comparator<FarmProperty> {

        override fun compare(propOne: FarmProperty?, propTwo: FarmProperty?): Int {
            if (propOne == null || propTwo == null) {
                throw IllegalArgumentException("Failed requirement.")
            }

            var i: Int
            try {
                i = propTwo.getStatus(context)!!.ordinal - propOne.getStatus(context)!!.ordinal
            } catch (e: Exception) {
                i = 0
            }

            if (i == 0) {
                i = propOne.propertyNumber - propTwo.propertyNumber
            }

            return i
        }
    }

    /**
     * Orders by street name, then house number, then property number, so the order is total for
     * distinct numbers.
     */
    private inner class StreetComparator : Comparator<FarmProperty> {

        override fun compare(prop1: FarmProperty?, prop2: FarmProperty?): Int {
            if (prop1 == null || prop2 == null) {
                throw IllegalArgumentException("Failed requirement.")
            }

            var i = compare(prop1.streetName, prop2.streetName)
            if (i == 0) {
                i = compare(prop1.houseNumber, prop2.houseNumber)
            }

            if (i == 0) {
                i = prop1.propertyNumber - prop2.propertyNumber
            }

            return i
        }

        /**
         * A blank value sorts before a non-blank one. When both start with a digit, the leading
         * digit runs are compared as integers, so "9 Elm" comes before "10 Elm", where plain
         * string order would reverse them. Equal numbers fall back to string order. A run too long
         * for Int fails to parse, is logged, and counts as equal.
         */
        private fun compare(one: String?, two: String?): Int {
            var retVal: Int

            if (StringUtilities.isBlank(one) && StringUtilities.isBlank(two)) {
                retVal = 0
            } else {
                if (StringUtilities.isBlank(one)) {
                    retVal = -1
                } else {
                    if (StringUtilities.isBlank(two)) {
                        retVal = 1
                    } else {
                        val str1: String
                        val str2: String

                        str1 = one!!
                        str2 = two!!

                        if (Character.isDigit(str1[0]) && Character.isDigit(str2[0])) {
                            val sb1 = StringBuilder()
                            val sb2 = StringBuilder()
                            for (i in 0 until str1.length) {
                                if (Character.isDigit(str1[i])) {
                                    sb1.append(str1[i])
                                } else {
                                    break
                                }
                            }

                            for (i in 0 until str2.length) {
                                if (Character.isDigit(str2[i])) {
                                    sb2.append(str2[i])
                                } else {
                                    break
                                }
                            }

                            try {
                                val s1 = Integer.parseInt(sb1.toString())
                                val s2 = Integer.parseInt(sb2.toString())

                                retVal = if (s1 != s2) {
                                    s1 - s2
                                } else {
                                    str1.compareTo(str2)
                                }
                            } catch (e: Exception) {
                                logger.severe("Error comparing addresses", e)
                                retVal = 0
                            }

                        } else {
                            retVal = str1.compareTo(str2)
                        }
                    }
                }
            }

            return retVal
        }
    }

    /**
     * The logger is created when the companion is first used, which requires
     * ApplicationCommon.application to be set by then.
     */
    companion object {
        private val logger = RemoteLogger.Instance.getLogger(ApplicationCommon.application!!)
        const val CLASS_NAME = "Farm"
        private val FARM_EXPORT_PREFIX = "FARM_EXPORT_"
        /**
         * dateFormat formats the creation date for display, while formatter parses sale dates for
         * the filters and counts.
         */
        private val dateFormat = SimpleDateFormat("MM/dd/yyyy", RepConstants.LOCALE)
        val formatter: DateTimeFormatter = DateTimeFormat.forPattern("MM/dd/yyyy")
        private val NOT_AVAILABLE = "N/A"
    }
}
