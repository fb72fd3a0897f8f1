/*
 * Models a Parse FarmAlert row that records a value change for one property number in a farm
 * report, and queries those alerts. The companion builds queries on the farm's farmId pointer,
 * optionally limited to unread alerts or one property and sorted newest first, and runs them
 * through ParseDotComService.queryWithRetry. Counting uses countInBackground with its own single
 * retry. Results go to success or failure lambdas instead of being returned. setRead marks alerts
 * read locally and then saves them in one background batch.
 */
package com.alremex.common.models

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.google.gson.JsonArray
import com.parse.CountCallback
import com.parse.FindCallback
import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.alremex.common.utils.JSONUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.propertyforcecore.R
import java.text.DecimalFormat
import java.util.Date
import org.parceler.Parcel

@ParseClassName(FarmAlert.CLASS_NAME)
@Parcel(Parcel.Serialization.BEAN)
class FarmAlert : ParseObject() {
    val date: Date?
        get() = getDate("date")

    val dateString: String
        get() = RepConstants.DATE_FORMAT.format(date)

    val propertyNumber: Int
        get() = getInt("propertyNumber")

    val type: String?
        get() = getString("type")

    val displayType: String?
        get() = getString("displayType")

    val previousValue: Long
        get() = getLong("previousValue")

    val newValue: Long
        get() = getLong("newValue")

    val data: JsonArray?
        get() = JSONUtils.convert(getJSONArray("data"))

    val isRead: Boolean
        get() = getBoolean("read")

    /**
     * Appends the signed percent change to sb and colours only that appended part. For example,
     * previousValue 200 and newValue 230 give a delta of 30, and 30/200 = 0.15 is shown as
     * "+15.0%" in medium_green. Any delta of zero or less is shown in red.
     */
    fun addPercentChangeText(sb: StringBuilder, context: Context): Spannable {
        val delta = newValue - previousValue
        // The 1f factor forces float division, so a small change is not truncated to zero as it
        // would be by Long division.
        val percentChange = pctFormat.format(1f * delta / previousValue)
        sb.append(percentChange)
        val sp = SpannableString(sb.toString())
        val textColor = if (delta > 0)
            context.resources.getColor(R.color.medium_green)
        else
            Color.RED
        sp.setSpan(ForegroundColorSpan(textColor), sb.length - percentChange.length, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    private fun setRead() {
        put("read", true)
    }

    companion object {
        const val CLASS_NAME = "FarmAlert"

        /**
         * The positive subpattern adds a plus sign and the negative one a minus sign, each with
         * one decimal place of percent.
         */
        private val pctFormat = DecimalFormat("+#0.0%;-#0.0%")

        internal fun getAlerts(farm: CloudFarmReport, context: Context, newOnly: Boolean, success: (List<FarmAlert>) -> Unit, failure: (Throwable) -> Unit) {
            getAlerts(farm, null, context, newOnly, success, failure)
        }

        internal fun getAlerts(farm: CloudFarmReport, propertyNumber: Int?, context: Context, newOnly: Boolean, success: (List<FarmAlert>) -> Unit, failure: (Throwable) -> Unit) {
            getAlerts(farm, propertyNumber, context, true, newOnly, success, failure)
        }

        /**
         * Every public overload ends here. sort adds descending date order, newOnly restricts to
         * read == false, and a non-null propertyNumber narrows the query to that property.
         */
        private fun getAlerts(farm: CloudFarmReport, propertyNumber: Int?, context: Context, sort: Boolean, newOnly: Boolean, success: (List<FarmAlert>) -> Unit, failure: (Throwable) -> Unit) {
            val query = ParseQuery(FarmAlert::class.java)
            query.whereEqualTo("farmId", farm)
            if (newOnly) {
                query.whereEqualTo("read", false)
            }
            if (sort) {
                query.orderByDescending("date")
            }
            if (propertyNumber != null) {
                query.whereEqualTo("propertyNumber", propertyNumber)
            }

            ParseDotComService.queryWithRetry(query, context, FindCallback<FarmAlert> { `object`, e ->
                if (e == null) {
                    success(`object`!!)
                } else {
                    failure(e)
                }
            })
        }

        /**
         * Goes through the six-argument overload with newOnly false, so it fetches every alert of
         * the farm, read or not, and reports the distinct property numbers that have any alert.
         */
        internal fun hasAlerts(farm: CloudFarmReport, context: Context, success: (Set<Int>) -> Unit, failure: (Throwable) -> Unit) {
            getAlerts(farm, null, context, false, { alerts ->
                val props = HashSet<Int>()
                for (alert in alerts) {
                    props.add(alert.propertyNumber)
                }
                success(props)
            }, failure)
        }

        internal fun getAlertCount(farm: CloudFarmReport, context: Context, success: (Int) -> Unit, failure: (Throwable) -> Unit) {
            getAlertCount(farm, context, success, failure, true)
        }

        /**
         * retry starts as true from the public overload. After an error that checkRetry approves,
         * the count runs once more with retry false, so a second error goes to failure.
         */
        private fun getAlertCount(farm: CloudFarmReport, context: Context, success: (Int) -> Unit, failure: (Throwable) -> Unit, retry: Boolean) {
            val query = ParseQuery(FarmAlert::class.java)
            query.whereEqualTo("farmId", farm)
            query.whereEqualTo("read", false)
            query.countInBackground(CountCallback { count, e ->
                if (e == null) {
                    success(count)
                } else {
                    ParseDotComService.checkRetry(e, context, { r ->
                        if (r && retry) {
                            getAlertCount(farm, context, success, failure, false)
                        } else {
                            failure(e)
                        }
                    })
                }
            })
        }

        internal fun getAlertPropertyCount(farm: CloudFarmReport, context: Context, callback: (Int) -> Unit, failure: (Throwable) -> Unit) {
            // Loads only unread alerts and then counts the distinct properties among them; three
            // unread alerts on properties 4, 4 and 7 give 2.
            getAlerts(farm, context, true, { alerts -> callback(getAlertPropertyCount(alerts)) }, failure)
        }

        internal fun getAlertPropertyCount(alerts: List<FarmAlert>): Int {
            val props = HashSet<Int>()
            for (alert in alerts) {
                props.add(alert.propertyNumber)
            }
            return props.size
        }

        /**
         * Filters alerts already loaded, using their read column, without running another query.
         */
        fun filterNew(alerts: List<FarmAlert>): List<FarmAlert> {
            val ret = ArrayList<FarmAlert>()
            for (alert in alerts) {
                if (!alert.isRead) {
                    ret.add(alert)
                }
            }
            return ret
        }

        fun setRead(alerts: List<FarmAlert>) {
            for (alert in alerts) {
                alert.setRead()
            }
            // The changes are saved in one background batch, and no completion or error callback
            // is passed.
            ParseObject.saveAllInBackground(alerts)
        }
    }
}
