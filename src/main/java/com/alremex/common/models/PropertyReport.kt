/*
 * Stores snapshots of a Property as Parse objects of this class, keyed by the current user's
 * email, the app name and a flattened address string. The public save looks up an existing report
 * for the property's address through getByAddress, which uses getQuery and logs in once if there
 * is no current user. It then hands off to the internal save, which fills the fields and saves
 * with retry. After a successful save, getReports fetches the user's reports newest first so that
 * deleteDuplicates and, for newly created reports, deleteExcess can delete the older extras in the
 * background. The companion shares one lazily created RemoteLogger across all these calls.
 */
package com.alremex.common.models

import android.content.Context
import android.util.Log
import com.google.gson.JsonElement
import com.parse.DeleteCallback
import com.parse.FindCallback
import com.parse.LogInCallback
import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.Resource
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.propertyforcecore.R
import java.util.Date
import org.json.JSONException
import org.json.JSONObject

/**
 * The annotation value must equal the Parse class name used on the server, and Parse builds
 * instances through the no-argument constructor.
 */
@ParseClassName(PropertyReport.CLASS_NAME)
class PropertyReport : ParseObject {

    /**
     * The result goes into "address", which is the field that getByAddress matches and
     * deleteDuplicates groups by. For example, street "12 Main St", unit "Apt 4", city
     * "Springfield", state "IL" and zip "62701" give "12 Main St Apt 4 Springfield, IL 62701".
     */
    private fun setAddress(streetAddress: String?, unit: String, city: String?, state: String?, zip: String?) {
        var dispStreetAddress = streetAddress
        if (StringUtilities.isNotBlank(unit)) {
            dispStreetAddress += " $unit"
        }
        put("address", "$dispStreetAddress $city, $state $zip")
        // The display fields go through putString, so a blank value leaves any earlier value on a
        // reused report in place rather than clearing it.
        putString("displayCity", city)
        putString("displayState", state)
        putString("displayStreetAddress", dispStreetAddress)

    }

    // Only stores non-blank values
    private fun putString(key: String, value: String?) {
        // The non-null assertion below relies on isNotBlank being false for null.
        if (StringUtilities.isNotBlank(value)) {
            put(key, value!!)
        }
    }

    private fun setReportContent(reportContent: JSONObject) {
        put("reportContent", reportContent)
    }

    /**
     * Gson serializes the Property and prune strips its type markers. The result is then reparsed
     * into an org.json JSONObject, and that constructor can throw the JSONException the caller
     * catches.
     */
    private fun setReportContent(report: com.alremex.common.models.Property) {
        val json: JsonElement = report.toJson()
        prune(json)
        setReportContent(JSONObject(json.toString()))
    }

    /**
     * Recurses depth-first, removing every "__type" key at any depth of nested objects and arrays.
     * Primitives and nulls end the recursion. The key is removed before iterating entrySet, so the
     * map is not changed during the loop.
     */
    private fun prune(json: JsonElement) {
        if (json.isJsonObject) {
            val obj = json.asJsonObject
            obj.remove("__type")
            for (entry in obj.entrySet()) {
                prune(entry.value)
            }
        } else if (json.isJsonArray) {
            val arr = json.asJsonArray
            for (i in arr) {
                prune(i)
            }
        }

    }

    private fun setReportDate(reportDate: Date?) {
        // A null date is stored as an empty string rather than leaving the field unset.
        put("reportDate", reportDate ?: "")
    }

    private fun getReportDate(): Date? {
        return getDate("reportDate")
    }

    private fun setReportVersion(reportVersion: Number) {
        put("reportVersion", reportVersion)
    }

    private fun setAppName(appName: String) {
        put("appName", appName)
    }

    var email: String?
        get() = getString("email")
        set(inEmail) {
            // The address is lowercased before storing, and null becomes an empty string.
            val lowerCase = inEmail?.toLowerCase() ?: ""
            put("email", lowerCase)
        }

    /**
     * Parses the stored JSON back into a Property. A report with no "reportContent" field throws
     * at the non-null assertion.
     */
    val reportContent: com.alremex.common.models.Property
        get() = com.alremex.common.models.Property.fromJson(getJSONObject("reportContent")!!.toString())

    fun getAddress(): String? {
        return getString("address")
    }

    @Deprecated("Use PropertyReport(Context). This constructor is needed for Parse initialization.")
    constructor() {

    }

    /**
     * Creating the logger here fills the shared cache for later companion calls.
     */
    private constructor(context: Context) {
        getLogger(context)
    }

    companion object {

        const val CLASS_NAME: String = "PropertyReport"
        /**
         * Results come back newest first by reportDate. deleteDuplicates and deleteExcess depend
         * on that order to keep the most recent reports. The app-name filter uses whereContainedIn
         * with a one-element list, and the purchased filter applies only when Settings says so.
         */
        fun getReports(
            context: Context,
            success: (List<PropertyReport>) -> Unit,
            failure: (Throwable) -> Unit
        ) {
            val user: User? = ParseUser.getCurrentUser() as User?
            if (user == null) {
                failure(IllegalStateException("User not available or not logged in"))
                return
            }

            val email = user.demungeEmail(context)
            val query: ParseQuery<PropertyReport> = ParseQuery(PropertyReport::class.java)
            query.orderByDescending("reportDate")
            query.whereEqualTo("email", email)
            if (Settings(context).profilePurchase(context)) {
                query.whereEqualTo("isPurchased", true)
            }
            val appName = Resource.getString(context, R.string.parse_app_name)
            val apps = ArrayList<String>()
            apps.add(appName)
            query.whereContainedIn("appName", apps)

            Log.d("PropertyForce", "Getting property reports")

            // On success the objects list is asserted non-null before it is handed to the caller.
            ParseDotComService.queryWithRetry(query, context, FindCallback { objects, e ->
                if (e == null) {
                    success(objects!!)
                } else {
                    failure(e)
                }
            })
        }

        /**
         * With retry true, a missing user triggers one login attempt and then a recursive call
         * with retry false, so there are at most two passes and one login. Exceptions thrown by
         * demungeEmail, or by the callback itself, are routed to failure.
         */
        internal fun getQuery(
            context: Context,
            retry: Boolean,
            callback: ((ParseQuery<PropertyReport>) -> Unit),
            failure: ((Throwable) -> Unit)
        ) {

            val user: User? = ParseUser.getCurrentUser() as User?
            if (user == null) {
                if (retry) {
                    User.logIn(context, LogInCallback { _, e ->
                        if (e == null) {
                            getQuery(context, false, callback, failure)
                        } else {
                            failure(IllegalStateException("User not available or not logged in"))
                        }
                    })
                } else {
                    failure(IllegalStateException("User not available or not logged in"))
                }
                return
            }

            try {
                val email = user.demungeEmail(context)
                val query: ParseQuery<PropertyReport> = ParseQuery(PropertyReport::class.java)
                query.whereEqualTo("email", email)

                callback(query)
            } catch (e: Exception) {
                failure(e)
            }
        }

        private fun getByAddress(
            address: String,
            context: Context,
            success: (PropertyReport?) -> Unit,
            failure: (Throwable) -> Unit
        ) {
            // The query has no ordering. When several reports share the address, the one returned
            // is whichever the server lists first, and a warning is logged.
            getQuery(context, true, { query ->
                val logger = getLogger(context)

                logger.debug("Looking for property $address")

                query.whereEqualTo("address", address)
                ParseDotComService.queryWithRetry(query, context, FindCallback { objects, e ->
                    if (e == null) {
                        logger.debug("Property query found " + objects.size + " records")
                        if (objects.size == 0) {
                            success(null)
                        } else {
                            if (objects.size > 1) {
                                logger.warning("More than one property report for this user matching address $address")
                            }
                            success(objects[0])
                        }
                    } else {
                        failure(e)
                    }
                })

            }, failure)
        }

        /**
         * Passes the found report, or null, into the internal save with pruning requested. An
         * existing report is updated in place.
         */
        fun save(
            context: Context,
            property: com.alremex.common.models.Property,
            callback: (PropertyReport) -> Unit,
            failure: (Throwable) -> Unit
        ) {

            getByAddress(
                property.addressString,
                context,
                { propertyReport -> save(property, propertyReport, true, context, callback, failure) },
                failure
            )

        }

        /**
         * Requires a logged-in user. prevPropertyReport null means a new report is created, and
         * only that path can trigger deleteExcess.
         */
        internal fun save(
            report: com.alremex.common.models.Property,
            prevPropertyReport: PropertyReport?,
            prune: Boolean,
            context: Context,
            callback: (PropertyReport) -> Unit,
            failure: (Throwable) -> Unit
        ) {
            var mPrune = prune

            val user: User? = ParseUser.getCurrentUser() as User?
            if (user == null) {
                failure(IllegalStateException("User not available or not logged in"))
                return
            }

            val propertyReport: PropertyReport
            if (prevPropertyReport == null) {
                propertyReport = PropertyReport(context)
            } else {
                propertyReport = prevPropertyReport
                mPrune = false  // Only prune older reports when creating a new one
            }

            try {
                val email = user.demungeEmail(context)
                // The date is reset to now on every save, so an updated report sorts first in
                // getReports and survives duplicate and excess deletion.
                propertyReport.setReportDate(Date())

                try {
                    propertyReport.setReportContent(report)
                } catch (e: JSONException) {
                    failure(e)
                    return
                }

                // The unit argument is unitType plus a space plus unit. For example, "Apt" and "4"
                // become "Apt 4", which setAddress appends to the street only when it is not
                // blank.
                propertyReport.setAddress(
                    report.streetAddress,
                    report.unitType + " " + report.unit,
                    report.city,
                    report.state,
                    report.zip
                )
                propertyReport.email = email
                propertyReport.setReportVersion(1)
                propertyReport.setAppName(Resource.getString(context, R.string.parse_app_name))
                // Fixes the prune decision in a val for the save callback below.
                val finalPrune = mPrune
                ParseDotComService.saveWithRetry(propertyReport, context, SaveCallback { e ->
                    if (e == null) {
                        // The caller is notified before cleanup runs. Failures while fetching or
                        // deleting during cleanup are only logged and never reach the failure
                        // callback.
                        callback(propertyReport)
                        // Fetch all the reports after saving this one
                        PropertyReport.getReports(
                            context, { reports ->
                                val uniqueReports = reports.toMutableList()
                                // deleteDuplicates removes duplicates from uniqueReports in place,
                                // so deleteExcess then counts only reports with distinct
                                // addresses.
                                PropertyReport.deleteDuplicates(context, uniqueReports)
                                if (finalPrune) {
                                    PropertyReport.deleteExcess(context, uniqueReports)
                                }
                            },
                            { error: Throwable ->
                                getLogger(context)
                                    .severe("Error getting reports to delete extras", error)
                            }
                        )
                    } else {
                        failure(e)
                    }
                })
            } catch (e: Exception) {
                failure(e)
            }
        }

        /**
         * Expects the list newest first and deletes everything past the limit. With 103 reports
         * and a limit of 100, subList(100, 103) deletes the three oldest. A null or empty list
         * only logs a warning.
         */
        internal fun deleteExcess(context: Context, allReports: List<PropertyReport>?) {
            val logger = getLogger(context)
            if (allReports != null && allReports.isNotEmpty()) {
                if (allReports.size > REPORT_COUNT_LIMIT) {
                    logger.debug("Deleting reports to get to limit of $REPORT_COUNT_LIMIT")
                    deleteReports(context, allReports.subList(REPORT_COUNT_LIMIT, allReports.size))
                }
            } else {
                logger.warning("No reports passed in to delete")
            }
        }

        /**
         * Walks the list in order, keeping the first report seen for each address and removing
         * later ones from both the list and the server. With newest-first input, the newest report
         * per address survives. A report without an address throws at the non-null assertion.
         */
        internal fun deleteDuplicates(context: Context, allReports: MutableList<PropertyReport>) {
            val addressCache = HashMap<String, Boolean>()
            val iterator = allReports.iterator()
            val dups = ArrayList<PropertyReport>()
            while (iterator.hasNext()) {
                val fc = iterator.next()
                val address = fc.getAddress()!!
                if (addressCache.containsKey(address)) {
                    iterator.remove()
                    dups.add(fc)
                } else {
                    addressCache[address] = true
                }
            }
            deleteReports(context, dups)
        }

        /**
         * Deletion runs in the background without notifying the caller, and errors are only
         * logged.
         */
        private fun deleteReports(context: Context, delete: List<PropertyReport>) {

            if (delete.isNotEmpty()) {
                val logger = getLogger(context)

                logger.debug("Deleting " + delete.size + " reports")
                ParseObject.deleteAllInBackground(delete, DeleteCallback { e ->
                    if (e != null) {
                        logger.severe(
                            "Error deleting property reports",
                            e
                        )
                    }
                })

            }
        }

        /**
         * The first context passed in creates the shared logger, and later contexts reuse it.
         */
        internal fun getLogger(context: Context): RemoteLogger {
            if (logger == null) {
                logger = RemoteLogger.getLogger(context)
            }
            return logger!!
        }

        internal var logger: RemoteLogger? = null

        /**
         * The number of distinct-address reports deleteExcess keeps after a new report is saved.
         */
        private var REPORT_COUNT_LIMIT = 100
        private val REPORT_AGE_LIMIT_DAYS = 365

    }
}
