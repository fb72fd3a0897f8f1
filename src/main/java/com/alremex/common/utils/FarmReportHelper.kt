/*
 * Lets the user export or email a walking-farm report held as a Parse object, and provides
 * companion helpers that query, name and reshape those reports. The instance wraps one
 * CloudFarmReport: openPdfOptions picks 2 or 4 properties per page, and sharePdf confirms the
 * agent email and asks PropertyInfoService to send the PDF. In the companion, getQuery builds the
 * per-user query that getReports and getReportCount run. getExistingName uses the same query to
 * check names for findName and editReportName. The companion also holds the shared logger and a
 * single cached helper from getInstance; the logger is assigned whenever a helper is constructed
 * or getInstance runs.
 */
package com.alremex.common.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.parse.CountCallback
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.LatLong
import com.alremex.common.models.User
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class FarmReportHelper(val cloudFarm: CloudFarmReport, activity: MainActivity) {

    init {
        // Every construction overwrites the companion-level logger, so all helpers and companion
        // functions log through the logger from the most recent activity.
        logger = RemoteLogger.Instance.getLogger(activity)
    }

    /**
     * Offline, only a network error dialog is shown. Online, the negative button sends 2
     * properties per page, the neutral button sends 4, and the positive slot is used for Cancel.
     */
    fun openPdfOptions(activity: MainActivity) {
        if (AppUtils.getInstance(activity).isOnline(activity)) {
            val builder = AlertDialog.Builder(activity, R.style.AlertDialogTheme)

            builder.setTitle(R.string.farm_pdf_title)
            builder.setNegativeButton(R.string.farm_pdf_option_2) { dialog, _ ->
                dialog.dismiss()
                sharePdf(2, activity)
            }
            builder.setNeutralButton(R.string.farm_pdf_option_4) { dialog, _ ->
                dialog.dismiss()
                sharePdf(4, activity)
            }
            builder.setPositiveButton(android.R.string.cancel) { _, _ -> }

            val alertDialog = builder.create()

            // Button sizes and colours are set in the show listener because the dialog's buttons
            // are only available once it is shown.
            alertDialog.setOnShowListener {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f)
                DialogUtils.setButtonTextColorFromListener(alertDialog)
            }

            // Any exception from show is swallowed, so the menu simply does not appear and nothing
            // is reported.
            try {
                alertDialog.show()
            } catch (ex: Exception) {
                //ignored
            }
        } else {
            DialogUtils.getInstance().showDialog(activity, R.string.error_network)
        }
    }

    /**
     * Asks the user to confirm sending to the agent email from Settings, which is also inserted
     * into the message. Only OK starts the send; Cancel does nothing.
     */
    private fun sharePdf(propsPerPage: Int, activity: MainActivity) {
        val settings = Settings(activity)
        val email = settings.agentEmail
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.send_walking_farm_title)
        builder.setMessage(activity.getString(R.string.send_walking_farm_text, email))
        builder.setPositiveButton(android.R.string.ok) { _, _ ->
            activity.showProgress(R.string.sending_pdf)
            activity.track("walking_farm", "export_pdf")
            val dialogUtils = DialogUtils.getInstance()
            // The service instance arrives asynchronously. The first lambda handles a server
            // response and the second handles a thrown error, and both hide the progress shown
            // above before any dialog.
            PropertyInfoService.getInstance(activity) { instance ->
                instance.sendWalkingFarmPdf(cloudFarm.objectId, email!!, propsPerPage, activity, { response ->
                    activity.hideProgress()

                    // Only ErrorCode.OK counts as success. Any other code is logged with the
                    // response's exception, and the user sees a generic message.
                    if (response!!.error == PropertyInfoService.ErrorCode.OK) {
                        dialogUtils.showDialog(activity, R.string.walking_farm_pdf_success)
                    } else {
                        val ex = response.exception!!
                        logger.severe("An error occurred generating the walking farm PDF", ex)
                        dialogUtils.showDialog(activity, "An error occurred generating the report")
                    }
                }, { ex ->
                    activity.hideProgress()
                    logger.severe("An error occurred generating the walking farm PDF", ex)
                    dialogUtils.showDialog(activity, "An error occurred generating the report")
                })
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
        val alertDialog = builder.create()
        // The colour is applied before show, unlike openPdfOptions, which applies it from its show
        // listener.
        DialogUtils.setButtonTextColor(alertDialog)
        alertDialog.show()
    }

    /**
     * The subject resource is a format string filled with the farm name. For example, "Farm: %s"
     * with name "Oak St" gives "Farm: Oak St", and EmailHelper receives it together with the file
     * name.
     */
    fun shareFile(filename: String, subjectId: Int, activity: Activity) {
        val subjectLine = activity.resources.getString(subjectId)
        val emailHelper = EmailHelper(activity)
        emailHelper.sendEmail(String.format(subjectLine, cloudFarm.name), filename, activity)
    }

    companion object {
        private lateinit var logger: RemoteLogger
        /**
         * Single cached helper shared by all callers of getInstance, replaced whenever a different
         * report is requested.
         */
        private var instance: FarmReportHelper? = null

        /**
         * Blanks bedroom and bathroom values that are the string "0" so that the first pass does
         * not count them as data. The two iterate passes then share usedColumns: the first
         * collects used columns and the second strips the rest. For example, in rows {A:"",B:"x"}
         * and {A:"",B:""}, B is kept and A is removed from both rows.
         */
        fun pruneColumns(report: JsonArray) {
            var item: JsonObject

            for (row in report) {
                item = row.asJsonObject

                var temp = item["A024_Bedrooms"]
                if ("0" == temp.asString) {
                    item.addProperty("A024_Bedrooms", "")
                }

                temp = item["A025_Bathrooms"]
                if ("0" == temp.asString) {
                    item.addProperty("A025_Bathrooms", "")
                }
            }

            val usedColumns = HashSet<String>()
            iterate(report, false, usedColumns)
            iterate(report, true, usedColumns)
        }

        // First pass (remove = false) collects columns that have a value in any row;
        // second pass (remove = true) drops the remaining columns, except the manually editable ones.
        private fun iterate(report: JsonArray, remove: Boolean, usedColumns: MutableSet<String>) {
            // Bedrooms and bathrooms survive the removal pass even when every row is blank.
            val allowManual = HashSet<String>()

            allowManual.add("A024_Bedrooms")
            allowManual.add("A025_Bathrooms")

            var rowObject: JsonObject
            var set: Set<Map.Entry<String, JsonElement>>

            var removeColumns: MutableSet<String>
            var property: String
            var element: JsonElement?
            var value: String

            for (row in report) {
                rowObject = row.asJsonObject
                set = rowObject.entrySet()

                // Removals are gathered per row and applied after the entry loop, because removing
                // from a JsonObject while iterating its entrySet would break the iteration.
                removeColumns = HashSet()

                for ((key, entryValue) in set) {
                    property = key
                    element = entryValue

                    // On the removal pass, a column found used in any row is kept in every row.
                    if (usedColumns.contains(property)) {
                        //skip
                        continue
                    }

                    if (remove) {
                        removeColumns.add(property)
                    } else {
                        // A primitive counts as used only if its string form is non-empty, so a
                        // number 0 ("0") counts but "" does not. JSON null, objects and arrays are
                        // not primitives, so they always mark the column as used.
                        if (element != null) {
                            if (element.isJsonPrimitive) {
                                value = element.asString

                                if (value.isNotEmpty()) {
                                    usedColumns.add(property)
                                }
                            } else {
                                usedColumns.add(property)
                            }
                        }
                    }
                }

                for (column in removeColumns) {
                    if (!allowManual.contains(column)) {
                        rowObject.remove(column)
                    }
                }
            }
        }

        /**
         * Fetches all of the current user's purchased, non-deleted reports, with no name filter.
         */
        fun getReports(context: Context, success: (List<CloudFarmReport>?) -> Unit, failure: (Throwable) -> Unit) {
            getReports(null, context, { reports ->
                success(reports)
            }, { ex ->
                failure(ex)
            })
        }

        /**
         * Always asks for purchased reports. The query runs through queryWithRetry, and its
         * callback routes by whether an exception came back.
         */
        private fun getReports(name: String?, context: Context, success: (List<CloudFarmReport>?) -> Unit, failure: (Throwable) -> Unit) {
            getQuery(name, true, context, { query ->
                Log.d("PropertyForce", "Getting farm reports")
                ParseDotComService.queryWithRetry(query, context, FindCallback<CloudFarmReport> { reports, ex ->
                    if (ex == null) {
                        success(reports)
                    } else {
                        failure(ex)
                    }
                })
            }, { ex ->
                failure(ex)
            })
        }

        /**
         * Counts the same set of reports that getReports returns, using the same filters, without
         * loading them.
         */
        fun getReportCount(context: Context, success: (Int) -> Unit, failure: (Throwable) -> Unit) {
            getQuery(null, true, context, { query ->
                query.countInBackground(CountCallback { count, ex ->
                    if (ex == null) {
                        success(count)
                    } else {
                        failure(ex)
                    }
                })
            }, { ex ->
                failure(ex)
            })
        }

        private fun getQuery(name: String?, purchased: Boolean?, context: Context, callback: (ParseQuery<CloudFarmReport>) -> Unit, error: (Throwable) -> Unit) {
            // Public entry points always allow one login retry.
            getQuery(name, purchased, context, true, callback, error)
        }

        /**
         * With no current user, this logs in once and then calls itself with retry false. A second
         * miss then fails with IllegalStateException, and the login result itself is ignored.
         */
        internal fun getQuery(name: String?, purchased: Boolean?, context: Context, retry: Boolean, callback: (ParseQuery<CloudFarmReport>) -> Unit, error: (Throwable) -> Unit) {
            val pu = ParseUser.getCurrentUser() as User?

            if (pu == null) {
                if (retry) {
                    User.logIn(context) { _, _ ->
                        getQuery(name, purchased, context, false, callback, error)
                    }
                } else {
                    error(java.lang.IllegalStateException("User not available or not logged in"))
                }
                return
            }

            try {
                val email = pu.demungeEmail(context)
                val query = ParseQuery(CloudFarmReport::class.java)

                // Matches reports owned by the user's demunged email, created by this app or
                // marked for any app, and not soft-deleted.
                query.whereEqualTo("email", email)
                query.whereContainedIn("appName", ArrayList<String>().apply {
                    add(Resource.getString(context, R.string.parse_app_name))
                    add(context.getString(R.string.cloud_report_any_app))
                })
                query.whereEqualTo("isDeleted", false)

                // The purchase filter applies only when the farmPurchase setting is on. A null
                // purchased value means isPurchased must be absent; otherwise it must equal the
                // given value.
                if (Settings(context).farmPurchase(context)) {
                    if (purchased == null) {
                        query.whereDoesNotExist("isPurchased")
                    } else {
                        query.whereEqualTo("isPurchased", purchased)
                    }
                }

                if (name != null) {
                    // Compares against the stored lower-case name, so "Farm A" and "farm a" match
                    // the same report.
                    query.whereEqualTo("nameLower", name.toLowerCase())
                }

                // Only these fields are loaded, so other fields on the returned reports are not
                // populated. The newest reportDate comes first.
                query.selectKeys(listOf("name", "reportDate", "propertyCount", "turnoverRate"))
                query.orderByDescending("reportDate")

                // The callback runs inside the try, so an exception it throws synchronously also
                // goes to error.
                callback(query)
            } catch (ex: Exception) {
                error(ex)
            }
        }

        fun getById(context: Context, id: String, local: Boolean, success: (CloudFarmReport) -> Unit, failure: (Throwable) -> Unit) {
            getById(context, id, true, local, success, failure)
        }

        /**
         * With local set, the lookup reads the local datastore instead of the server. On failure,
         * checkRetry decides whether one more attempt is made, and that attempt passes retry false
         * so it cannot loop.
         */
        internal fun getById(context: Context, id: String, retry: Boolean, local: Boolean, success: (CloudFarmReport) -> Unit, failure: (Throwable) -> Unit) {
            val query = ParseQuery(CloudFarmReport::class.java)

            if (local) {
                query.fromLocalDatastore()
            }

            query.getInBackground(id, GetCallback<CloudFarmReport> { report, ex ->
                if (ex == null) {
                    success(report)
                } else {

                    if (retry) {
                        ParseDotComService.checkRetry(ex, context, {
                            if (it) {
                                getById(context, id, false, local, success, failure)
                            } else {
                                failure(ex)
                            }
                        })
                    } else {
                        failure(ex)
                    }
                }
            })
        }

        /**
         * Resolves to the stored name of a report matching name case-insensitively, or null when
         * none exists. With several matches it logs and uses the first, which is the newest by
         * reportDate.
         */
        fun getExistingName(context: Context, name: String, success: (String?) -> Unit, failure: (Throwable) -> Unit) {
            val logger = RemoteLogger.Instance.getLogger(context)

            getReports(name, context, { rows ->
                if (rows == null) {
                    failure(java.lang.IllegalStateException("No reports found"))
                } else if (rows.isEmpty()) {
                    success(null)
                } else {
                    if (rows.size > 1) {
                        logger.severe("Multiple reports found with name $name")
                    }

                    val report = rows[0]
                    success(report.name)
                }
            }, { ex ->
                failure(ex)
            })
        }

        /**
         * Finds the first unused default report name, starting from the unparameterised one.
         */
        fun findName(context: Context, success: (String) -> Unit, failure: (Throwable) -> Unit) {
            findName(context, null, success, failure)
        }

        /**
         * With index null the base unnamed string is tried; otherwise the index is formatted into
         * the parameterised string. Each taken name makes one query and recurses, so if the base
         * name and index 2 are both taken, the result uses index 3.
         */
        internal fun findName(context: Context, index: Int?, success: (String) -> Unit, failure: (Throwable) -> Unit) {
            val reportName = context.getString(R.string.unnamed_report_param)
            val name: String
            if (index == null) {
                name = context.getString(R.string.unnamed_report)
            } else {
                name = String.format(reportName, index)
            }

            Log.d("PropertyForce", "Checking for report with name $name")

            getExistingName(context, name, { existing ->
                if (existing == null) {
                    Log.d("PropertyForce", "No rows found, name is OK to use")
                    success(name)
                } else {
                    Log.d("PropertyForce", "There is already a report named $existing")
                    val index2 = if (index == null) 2 else index + 1
                    findName(context, index2, success, failure)
                }
            }, failure)
        }

        /**
         * Sets hasAlerts on every report returned by getReports and saves them all in one batch.
         * The callback fires once after the whole batch saves.
         */
        fun subscribeAllAlerts(context: Context, value: Boolean, callback: () -> Unit, error: (Throwable) -> Unit) {
            getReports(context, { reports ->
                reports!!.forEach { it.setHasAlerts(value) }

                ParseObject.saveAllInBackground(reports, SaveCallback { ex ->
                    if (ex == null) {
                        callback()
                    } else {
                        logger.severe("Error saving farm reports")
                        error(ex!!)
                    }
                })
            }, error)
        }

        /**
         * Keeps one cached helper. It is reused only when the report is equal to the cached one,
         * and then no fetch is made. A failed fetch leaves nothing cached.
         */
        fun getInstance(farmReport: CloudFarmReport, act: MainActivity, success: (FarmReportHelper) -> Unit, failure: (Throwable) -> Unit) {
            val current = instance

            // Reuse depends on CloudFarmReport equality. A different report replaces the cache and
            // triggers a fresh fetch.
            if (current?.cloudFarm == farmReport) {
                success(current!!)
                return
            }

            logger = RemoteLogger.Instance.getLogger(act)
            val helper = FarmReportHelper(farmReport, act)
            // The helper is cached before the fetch finishes, so a second call for the same report
            // during the fetch gets it immediately.
            instance = helper

            // The fetched object passed to the callback is ignored, because the helper already
            // holds farmReport, which the fetch refreshes.
            farmReport.fetchInBackground(GetCallback<CloudFarmReport> { _, ex ->
                if (ex == null) {
                    success(helper)
                } else {
                    logger.severe("Error getting report from parse, things are not going to go well", ex)
                    instance = null
                    failure(ex)
                }
            })
        }

        /**
         * Shows a non-cancelable name dialog prefilled with reportName plus an optional notice,
         * and calls success only with a non-empty name not already in use. The optional Cancel
         * button just closes it, without calling success or failure.
         */
        fun editReportName(title: String, cancel: Boolean, reportName: String?, notice: Array<String>?, activity: FragmentActivity, success: (String) -> Unit, failure: (Throwable) -> Unit) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.report_save, null)

            val builder = AlertDialog.Builder(activity)
            builder.setView(layout)
            builder.setTitle(title)

            builder.setCancelable(false)
            val editText = layout.findViewById<EditText>(R.id.reportName)
            editText.setText(reportName)

            val noticeStr = getNoticeString(notice, activity)

            if (noticeStr.isNotEmpty()) {
                val noticeText = layout.findViewById<TextView>(R.id.notice)
                noticeText.text = noticeStr
            }

            // The empty listener is replaced after show with one that does not auto-dismiss, so
            // the dialog stays open until a valid name is confirmed.
            builder.setPositiveButton(activity.resources.getString(android.R.string.ok)) { _, _ -> }

            if (cancel) {
                builder.setNegativeButton(activity.resources.getString(android.R.string.cancel)) { _, _ -> }
            }

            val alertDialog = builder.create()
            DialogUtils.setButtonTextColor(alertDialog)
            try {
                alertDialog.show()
            } catch (ex: WindowManager.BadTokenException) {
                return
            }

            val continueButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            continueButton.setOnClickListener {
                val newReportName = editText.text.toString()

                // An empty name is ignored, leaving the dialog open.
                if (newReportName.isNotEmpty()) {
                    val dialogUtils = DialogUtils.getInstance()

                    dialogUtils.showProgress("Saving report", activity, true)
                    // A name that already exists shows an error and keeps the dialog open. A free
                    // name dismisses the dialog and passes the name to success. A lookup failure
                    // hides the progress and goes to failure, while the dialog stays open.
                    getExistingName(activity, newReportName, { existingName ->
                        if (existingName != null) {
                            dialogUtils.hideProgress()
                            val message = activity.getString(R.string.error_report_name_exists, existingName!!)
                            dialogUtils.showDialog(activity, message)
                        } else {

                            dialogUtils.hideProgress()
                            alertDialog.dismiss()
                            success(newReportName)
                        }
                    }, { ex ->
                        dialogUtils.hideProgress()
                        failure(ex)
                    })
                }
            }
        }

        /**
         * Produces {"points":[{"x":lat,"y":lng},...]} in list order. An empty list gives an empty
         * points array.
         */
        fun getShapeJson(shape: ArrayList<LatLong>): JsonObject {
            val shapePoints = JsonObject()
            val jsonArray = JsonArray()

            shape.forEach { coord ->
                jsonArray.add(getPointJson(coord))
            }

            shapePoints.add("points", jsonArray)

            return shapePoints
        }

        /**
         * A "shape" entry is unwrapped and encoded as a polygon. Otherwise a circle is written
         * from "center" and "radius", and a missing radius reads as 0.0.
         */
        fun getShapeJson(params: Bundle): JsonObject {
            var jsonObject: JsonObject

            if (params.containsKey("shape")) {
                val shape = Parcels.unwrap<ArrayList<LatLong>>(params.getParcelable("shape"))
                jsonObject = getShapeJson(shape)
            } else {
                val latLng = params.getParcelable<LatLng>("center")
                val radius = params.getFloat("radius")

                jsonObject = JsonObject()
                jsonObject.addProperty("latitude", latLng!!.latitude)
                jsonObject.addProperty("longitude", latLng.longitude)
                jsonObject.addProperty("radius", radius)
            }

            return jsonObject
        }

        private fun getPointJson(p: LatLong): JsonObject {
            val point = JsonObject()

            // x holds latitude and y holds longitude.
            point.addProperty("x", p.lat)
            point.addProperty("y", p.lng)

            return point
        }

        /**
         * Returns "" for a null or empty array, which editReportName treats as no notice. A single
         * item is passed directly to note_single. Several items become a bullet list, so ["a","b"]
         * gives "- a\n- b\n\n" inside note_multiple.
         */
        fun getNoticeString(notice: Array<String>?, activity: FragmentActivity): String {
            var msg = ""

            if (notice != null && notice.isNotEmpty()) {
                if (notice.size == 1) {
                    msg = activity.getString(R.string.note_single, notice[0])
                } else {
                    var str = ""

                    for (i in notice.indices) {
                        str += "- ${notice[i]}\n"
                    }

                    str += "\n"
                    msg = activity.getString(R.string.note_multiple, str)
                }
            }

            return msg
        }
    }
}
