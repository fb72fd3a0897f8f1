package com.alremex.common.views

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.SaveCallback
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.CoreFactUserManager
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.billing.InAppProduct
import com.alremex.common.utils.services.CoreFact
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.propertyforcecore.R

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.apache.commons.lang3.mutable.MutableBoolean
import org.joda.time.LocalDate
import org.parceler.Parcels

class FarmReportList : BaseFragment() {

    companion object {
        /**
         * Status codes passed to getSubscriptionStatus callbacks: 0 grace, 1 subscribed, -1 not
         * subscribed.
         */
        const val SUB_STATUS_GRACE_PERIOD = 0
        var SUB_STATUS_SUBSCRIBED = 1
        private var SUB_STATUS_NOT_SUBSCRIBED = -1
        private val dateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        var REPORT_SELECTION_LIMIT = "three"
    }

    /**
     * Whether or not a farm subscription is required
     */
    private var farmSub = false

    /**
     * Whether or not alerts are enabled
     */
    private var alerts = false

    // The farm reports
    private var reports: MutableList<CloudFarmReport>? = null

    // The recycle adapter
    private var adapter: RecycleAdapter? = null

    // Cached end time of the subscription grace period
    private var gracePeriodEnd: Long? = null

    // Whether or not we're in a farm report selection mode
    private var selectionMode = false

    // The current number of checked selections
    private var checkedCount = 0

    /**
     * Create the view hierarchy
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    )
    : View? {
        val context = activity!!

        // Check if a farm subscription is required
        farmSub = Settings(context).isFarmSubscriptionRequired
        // Read once here; with this false the badges stay hidden and no alert counts are fetched.
        alerts = Resource.getBoolean(context, R.bool.farm_alerts)

        // Only the CoreFact layout holds corefact_button, which is looked up only when farmSub is
        // true.
        rootView = if (farmSub)
            inflater.inflate(R.layout.farm_report_list_corefact, container, false)
        else
            inflater.inflate(R.layout.farm_report_list, container, false)

        // Get the recycler view
        val recyclerView = rootView!!.findViewById<RecyclerView>(R.id.reportListView)

        // Configure asynchronously
        getMainActivity { activity ->

            // We can pass in the main activity for the context now
            val context = activity as Context

            // Some common configuration
            val builder = RecyclerViewBuilder(context, recyclerView)
                .setClickListener { position ->
                    showReport(position)
                }
                .setSwipeListener { viewHolder ->
                    confirmDelete(viewHolder) }

            // Is a farm subscription required?
            if (farmSub) {

                // Bind the column data for the data values
                builder.setViewIds(
                    R.id.badge,
                    android.R.id.text1,
                    android.R.id.text2,
                    R.id.farm_list_selected)
                    .setLayoutResource(R.layout.farm_report_list_item_check)
                    .setItemBinder(object : RecycleAdapter.ItemBinder {
                        override fun bindView(
                            view: View,
                            dataItem: Any,
                            row: Int,
                            column: Int)
                        : Boolean {
                            return when (column) {

                                0 -> {
                                    bindAlertCount(
                                        view as TextView,
                                        dataItem as Int?)
                                    true
                                }

                                3 -> {
                                    val checkBox = view as CheckBox
                                    val bool = dataItem as MutableBoolean
                                    checkBox.visibility =
                                        if (selectionMode) View.VISIBLE else View.GONE
                                    // Rows are recycled, so the checked state is restored from the
                                    // row's MutableBoolean on each bind.
                                    checkBox.isChecked = bool.value
                                    checkBox.setOnClickListener {
                                        if (bool.value) {
                                            // checkedCount must move with every change of the
                                            // flags, since the limit test relies on it.
                                            checkedCount--
                                            bool.value = false
                                        }
                                        else {
                                            // At most three reports can be checked; the toast text
                                            // uses REPORT_SELECTION_LIMIT for the number.
                                            if (checkedCount < 3) {
                                                bool.value = true
                                                checkedCount++
                                            } else {

                                                Toast.makeText(
                                                    activity,
                                                    activity.getString(
                                                        R.string.farm_report_select_limit_exceeded,
                                                        REPORT_SELECTION_LIMIT),
                                                    Toast.LENGTH_SHORT).show()
                                                // The click has already toggled the box, so it is
                                                // unchecked here to reject the selection over the
                                                // limit.
                                                checkBox.isChecked = false
                                            }
                                        }
                                    }
                                    true
                                }
                                else -> false
                            }
                        }
                    })

                // Handle the corefact button
                val coreFactButton = rootView!!.findViewById<Button>(R.id.corefact_button)
                coreFactButton.setOnClickListener {
                    coreFactButtonClicked(coreFactButton, activity)
                }
            }

            // No farm subscription required
            else {

                // Just bind the alerts
                builder.setViewIds(
                    R.id.badge,
                    android.R.id.text1,
                    android.R.id.text2)
                    .setLayoutResource(R.layout.farm_report_list_item)
                    .setItemBinder(object : RecycleAdapter.ItemBinder {
                        override fun bindView(
                            view: View,
                            dataItem: Any,
                            row: Int,
                            column: Int)
                        : Boolean {
                            return when (column) {

                                0 -> {
                                    bindAlertCount(
                                        view as TextView,
                                        dataItem as Int?)
                                    true
                                }

                                else -> false
                            }
                        }
                    })
            }

            // Create the adapter
            adapter = builder.build()
        }

        return rootView
    }

    /**
     * Bind the alert count to the view
     */
    fun bindAlertCount(
        view: TextView,
        item: Int?
    ) {
        val parent = view.parent
        // The badge must sit inside a RelativeLayout because it is the parent that is shown or
        // hidden.
        if (parent !is RelativeLayout)
            throw IllegalStateException(
                "Unexpected parent of badge text view: ${parent.javaClass.name}")

        val parentView = parent as View

        // Alerts required at all?
        if (!alerts) {

            // Just hide the badge
            (parentView as RelativeLayout).visibility = View.GONE
            return
        }

        // Reached only when alerts are on, where every row carries an Int count.
        val count = item!!
        logger!!.debug("Binding alert count, value = $count")
        // Zero uses INVISIBLE rather than GONE so the badge keeps its space and rows line up.
        if (count == 0) {
            view.text = ""
            (parentView as RelativeLayout).visibility = View.INVISIBLE
        }
        else {
            view.text = count.toString()
            (parentView as RelativeLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Handles the click event for the CoreFact button
     */
    fun coreFactButtonClicked(button: Button, activity: MainActivity) {

        // Check that the user has a subscription
        getSubscriptionStatus(activity) { status ->
            if (status == SUB_STATUS_SUBSCRIBED)
                startCoreFact(button, activity)

            // Prompt for subscription
            else
                promptForSubCoreFact(activity, object : InAppProduct.PurchaseResult {

                    // Sub canceled
                    override fun canceled() {
                        Toast.makeText(activity, "Purchased cancelled", Toast.LENGTH_SHORT)
                            .show()
                    }

                    // Sub purchased
                    override fun purchased() {
                        startCoreFact(button, activity)
                    }

                    // Error during purchase
                    override fun error(message: String) {
                        // Retrying reopens the same prompt with this same callback, so another
                        // error offers the retry again.
                        handleSubscriptionError(message, activity) {
                            promptForSubCoreFact(activity, this)
                        }
                    }
                })
        }
    }

    /**
     * Start the CoreFact selection process
     */
    fun startCoreFact(button: Button, activity: MainActivity) {

        // Log in
        val context = activity as Context
        val id = Settings(context).corefactAccountId
        // Only an id of exactly 0 starts the login; a null id goes on to the selection and upload
        // path.
        if (id != null && id == 0)
            CoreFactUserManager().logIn(activity)
        else {

            // Send the export to CoreFact
            if (selectionMode) {

                // Get the report list
                if (checkedCount > 0) {
                    activity.showProgress()
                    val reportList = ArrayList<CloudFarmReport>()
                    for (i in 0 until adapter!!.itemCount) {
                        val check = adapter!!.getItem(i).dataItems[3] as MutableBoolean
                        if (check.value) {
                            reportList.add(reports!![i])
                        }
                    }
                    CoreFact.getInstance(context).uploadFarmList(
                        activity,
                        reportList,
                        {
                            activity.hideProgress()
                            activity.track("corefact", "cf_upload_farmlistview")
                        },
                        {

                            // Upload errors are reported by CoreFact
                            activity.hideProgress()
                        }
                    )
                }
            }

            // Activate selection
            else {
                // The first click only enters selection mode; rebinding every row makes the
                // checkboxes visible, and the next click uploads.
                selectionMode = true
                adapter!!.notifyDataSetChanged()
                button.setText(R.string.corefact_button_send)
                showTooltip(
                    rootView!!.findViewById(R.id.anchor),
                    R.string.corefact_tooltip)
            }
        }
    }

    /**
     * Determines the status of the user's subscription.
     * This call will be asynchronous so the result will be
     * passed to the callback. If the user has a
     * subscription, the result will be SUB_STATUS_SUBSCRIBED.
     * If they are in a grace period, it will be
     * SUB_STATUS_GRACE_PERIOD, otherwise SUB_STATUS_NOT_SUBSCRIBED.
     */
    fun getSubscriptionStatus(
        activity: MainActivity,
        callback: (Int) -> Unit) {

        // Are they over the limit?
        if (reports!!.size > InAppProduct.FarmSubscription.Companion.FARM_REPORT_FREE_LIMIT) {

            // Do they have a subscription?
            if (InAppProduct.FarmSubscription().userHasEntitlement(activity)) {
                logger!!.info("User has farm subscription")
                // At or under the free limit the user is treated as subscribed without checking
                // entitlement.
                callback(SUB_STATUS_SUBSCRIBED)
            }

            // No subscription, check grace period
            else {

                // Is the user in the grace period?
                val gracePeriodEnd = getGracePeriodEnd(activity)
                // Strictly greater, so the exact end instant still counts as grace.
                if (Date().time > gracePeriodEnd) {
                    logger!!.info("No farm subscription and grace period expired")
                    callback(SUB_STATUS_NOT_SUBSCRIBED)
                }

                // Still in the grace period
                else {
                    logger!!.info("No farm subscription and still in grace period")
                    callback(SUB_STATUS_GRACE_PERIOD)
                }
            }
        }

        // Under the farm report limit, no need to check
        else {
            logger!!.info("Farm count is not over the limit, no need for a subscription")
            callback(SUB_STATUS_SUBSCRIBED)
        }
    }

    /**
     * Get the grace period end
     */
    private fun getGracePeriodEnd(activity: MainActivity): Long {

        // Calculate the grace period end
        if (gracePeriodEnd == null) {
            // Computed once and cached for the life of this fragment; the install date must be set
            // or this throws.
            val gracePeriodCount = activity.resources.getInteger(R.integer.farm_subscription_grace_period)
            val gracePeriodUnit = activity.getString(R.string.farm_subscription_grace_period_units)
            // The units string must be the exact name of a TimeUnit constant, such as DAYS, or
            // valueOf throws IllegalArgumentException.
            val timeUnit = TimeUnit.valueOf(gracePeriodUnit)
            val installTime = Settings(activity).subscriptionInstallDate!!.time
            // For example a count of 30 with DAYS gives 2,592,000,000 ms added to the install
            // time.
            val gracePeriod = timeUnit.toMillis(gracePeriodCount.toLong())
            gracePeriodEnd = installTime + gracePeriod
        }

        return gracePeriodEnd!!
    }

    /**
     * Prompts the user about deleting and then deletes
     * the report if so
     */
    fun confirmDelete(viewHolder: RecyclerView.ViewHolder) {
        val context = activity

        // The position is read now, before the dialog opens, so both buttons act on the row that
        // was swiped even if the list changes meanwhile.
        val position = viewHolder.adapterPosition
        val itemView = (viewHolder as RecycleAdapter.ViewHolder).getText(android.R.id.text1)

        // Name better not be null!
        if (itemView == null) {

            // This is NOT good!
            logger!!.severe("Farm report has no name")
            DialogUtils.getInstance().reportSystemError(context)
            return
        }

        // Give the user a chance to change their mind
        val builder = AlertDialog.Builder(context)
        builder.setMessage(
            context!!.getString(R.string.farm_delete_confirm, itemView))
            .setPositiveButton(R.string.delete) { _, _ ->
                if (farmSub && (adapter!!.getItem(position).dataItems[3] as MutableBoolean).value)
                    checkedCount--
                adapter!!.delete(position)
                delete(position)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                adapter!!.notifyItemChanged(position)
            }
        val dialog = builder.create()
        DialogUtils.setButtonTextColor(dialog)
        // The dialog cannot be dismissed without a button, so the swiped row is always either
        // deleted or restored by notifyItemChanged.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Shows a farm report
     */
    fun showReport(position: Int) {
        getMainActivity { activity ->

            // Are we online?
            if (AppUtils.getInstance(activity).isOnline(activity)) {

                // Is a farm subscription required?
                if (farmSub) {

                    // Check that the user has a subscription to show
                    // this report
                    logger!!.info("Farm subscription enabled, checking subscription status")
                    getSubscriptionStatus(activity) { status ->
                        if (status != SUB_STATUS_SUBSCRIBED)
                            promptForSubscription(activity, object : InAppProduct.PurchaseResult {

                                // A user in the grace period who declines can still open the
                                // report; anyone else is stopped.
                                override fun canceled() {

                                    // Still in the grace period, so they can
                                    // view the report
                                    if (status == SUB_STATUS_GRACE_PERIOD)
                                        showReport(
                                            position,
                                            activity)
                                    else {
                                        Toast.makeText(
                                            activity,
                                            "Purchase canceled",
                                            Toast.LENGTH_SHORT).show()
                                    }
                                }

                                override fun purchased() {
                                    showReport(position, activity)
                                }

                                override fun error(message: String) {
                                    handleSubscriptionError(message, activity) {
                                        promptForSubscription(activity, this)
                                    }
                                }
                            })

                        // The user is subscribed, show the report
                        else
                            showReport(position, activity)
                    }
                }

                // Farm subscription not enabled
                else {
                    logger!!.info("Farm subscription not enabled, opening farm report")
                    showReport(position, activity)
                }
            }
            else
                onNetworkError(false, activity)
        }
    }

    /**
     * Handles a subscription error.
     *
     * @param activity The activity
     * @param message The error message
     * @param reDo Action to execute if the user wants to retry
     */
    fun handleSubscriptionError(
        message: String,
        activity: MainActivity,
        reDo: () -> Unit) {

        logger!!.severe("Error purchasing subscription: $message")
        DialogUtils.getInstance().showDialog(
            activity,
            R.string.error_purchase,
            R.string.error,
            KUtils.getDialogClickListener { _, _ ->
                reDo()
            },
            null,
            android.R.string.yes,
            android.R.string.no)
    }

    /**
     * Shows the report. Gets the full version of the report from
     * the network before displaying.
     */
    fun showReport(position: Int, activity: MainActivity) {
        activity.showProgress(R.string.loading_report)

        // No reports loaded?
        if (reports == null) {
            // The callback also runs with null on success, which is what triggers showing the
            // report once the list is loaded.
            getReports(activity) { error: Throwable? ->
                if (error == null)
                    showReport(position, activity)
                else {
                    logger!!.severe("Error fetching farm data", error)
                    DialogUtils.getInstance().reportSystemError(activity)
                }
            }
        }

        // Reports loaded
        else {

            // Get the report
            val report = reports!![position]

            // Get the full version of the report. We trigger off of this report
            // so that the network version can be pinned in the callback.
            report.fetchInBackground(object : GetCallback<CloudFarmReport> {
                // The fetch fills this same report object, which is why it, not cloudReport, is
                // the one pinned.
                override fun done(cloudReport: CloudFarmReport?, e: ParseException?) {
                    if (e == null) {

                        // Save the full version
                        report.pinInBackground(object : SaveCallback {
                            override fun done(e: ParseException?) {
                                if (e == null) {

                                    // Show the report alert summary?
                                    if (alerts && cloudReport!!.showFarmAlertSummary())
                                        startFragment(activity, report, FarmAlertList())

                                    // Just the report list
                                    else
                                        startReportFragment(activity, report)
                                } else {
                                    logger!!.severe("Error pinning farm report", e)
                                    DialogUtils.getInstance().reportSystemError(activity)
                                }
                            }
                        })
                    } else {
                        logger!!.severe("Error fetching farm data", e)
                        DialogUtils.getInstance().reportSystemError(activity)
                    }
                }
            })
        }
    }

    /**
     * Start the farm report fragment
     *
     * @param activity The activity
     * @param cloudReport The cloud report
     */
    fun startReportFragment(
        activity: MainActivity,
        cloudReport: CloudFarmReport) {
        startFragment(
            activity,
            cloudReport,
            FarmReportFragment())
    }

    /**
     * Start a new fragment
     */
    fun startFragment(
        activity: MainActivity,
        cloudReport: CloudFarmReport,
        fragment: Fragment) {

        // Show the report
        val bundle = Bundle()
        // FarmReportFragment finds the report from its object id; FarmAlertList reads the report itself.
        bundle.putString("reportId", cloudReport.objectId)
        bundle.putParcelable("cloudReport", Parcels.wrap(cloudReport))
        fragment.arguments = bundle
        activity.replaceFragment(fragment)
    }

    /**
     * Prompt the user for a farm report subscription
     *
     * @param activity The activity
     * @param callback Called with the result
     */
    fun promptForSubscription(
        activity: MainActivity,
        callback: InAppProduct.PurchaseResult) {

        // Check the user's status
        getSubscriptionStatus(activity) { status ->

            // Is the user in the grace period?
            var message: String
            if (status == SUB_STATUS_GRACE_PERIOD) {
                val gracePeriodEnd = getGracePeriodEnd(activity)
                val date = Date(gracePeriodEnd)
                // Joda's LocalDate(Date) uses the default time zone, so the shown day follows the
                // device's zone.
                val endDate = LocalDate(date).toString("MM/dd/yyyy")
                message = getString(
                    R.string.farm_sub_farm_list_prompt_grace,
                    InAppProduct.FarmSubscription.Companion.FARM_REPORT_FREE_LIMIT,
                    endDate,
                    InAppProduct.FarmSubscription.Companion.FARM_SUB_PRICE)
            } else {
                message = getString(R.string.farm_sub_farm_list_prompt,
                    InAppProduct.FarmSubscription.Companion.FARM_REPORT_FREE_LIMIT,
                    InAppProduct.FarmSubscription.Companion.FARM_SUB_PRICE)
            }

            // Prompt for the purchase
            val farmSub = InAppProduct.FarmSubscription(message)
            farmSub.promptForPurchase(activity, callback)
        }
    }

    /**
     * Prompt the user for a CoreFact subscription
     *
     * @param activity The activity
     * @param callback Called with the result
     */
    fun promptForSubCoreFact(
        activity: MainActivity,
        callback: InAppProduct.PurchaseResult) {

        val message = getString(
            R.string.farm_sub_corefact_prompt,
            InAppProduct.FarmSubscription.Companion.FARM_SUB_PRICE)

        // Prompt for the purchase
        val farmSub = InAppProduct.FarmSubscription(message)
        farmSub.promptForPurchase(activity, callback)
    }

    override fun onResume() {
        super.onResume()

        // Reset the selected count
        checkedCount = 0

        getMainActivity { activity ->

            // Check if we're online, we can't run without it
            val context = activity as Context
            if (AppUtils.getInstance(context).isOnline(context)) {

                // Show progress while we load the reports
                activity.showProgress()
                activity.track("neighborhood_farm", "view_report_list")

                // Load the reports
                getReports(activity) {

                    // Done
                }
            }
            else
                onNetworkError(true, activity)
        }
    }

    /**
     * Query with one retry
     */
    private fun getReports(
        activity: MainActivity,
        onError: (e: Throwable?) -> Unit) {
        getReports(activity, true, onError)
    }

    /**
     * Gets the report list and display
     */
    private fun getReports(
        activity: MainActivity,
        retry: Boolean,
        onError: (e: Throwable?) -> Unit) {
        val dialogUtils = DialogUtils.getInstance()

        logger!!.info("Getting report list")
        // Cleared so a late response can tell whether a result has already been accepted, and so
        // showReport treats the list as not loaded.
        reports = null

        val getReportLatch = CountDownLatch(1)
        FarmReportHelper.getReports(
            activity,
            { reports ->

                // Already determined to be a time out
                if (this.reports != null)
                    // A response that arrives after reports has been filled is dropped, so only
                    // one of the original and the retried query builds the rows.
                    return@getReports

                getReportLatch.countDown()
                getReports(
                    activity,
                    onError,
                    ArrayList(reports!!))
            },
            { code: Throwable ->
                getReportLatch.countDown()
                logger!!.severe("Error getting farm report list", code)

                // Network error?
                if (ParseDotComService.isNetworkError(code))
                    onNetworkError(true, activity)
                else
                    dialogUtils.reportSystemError(activity)
                onError(code)
            })

        // Wait for the async call to finish
        AsyncUtils.await(getReportLatch, 10) { done ->

            // Timed out, try again
            if (!done && retry) {
                logger!!.info("Farm report query timed out, trying again")
                getReports(activity, false, onError)
            }
        }
    }

    private fun getReports(
        activity: MainActivity,
        onError: (e: Throwable?) -> Unit,
        result: MutableList<CloudFarmReport>
    ) {
        val reportCount = result.size
        // One count per report; each addRow counts down exactly once, on success or error, so the
        // await below runs only after every row exists.
        val rowLatch = CountDownLatch(reportCount)
        logger!!.info("Got $reportCount reports")
        // Stored before any rows are built so positions in the list map straight onto this list.
        this.reports = result
        // With no reports the rows are never built and the adapter is cleared.
        if (reportCount == 0) {
            adapter!!.setData(ArrayList<RecycleAdapter.Datum>())
            DialogUtils.getInstance().showDialog(activity, R.string.no_reports)
            return
        }

        // We're over the limit
        if (farmSub && reportCount > InAppProduct.FarmSubscription.Companion.FARM_REPORT_FREE_LIMIT) {

            // Check if in the grace period
            getSubscriptionStatus(activity) { status ->
                if (status == SUB_STATUS_GRACE_PERIOD) {
                    logger!!.info("User is in farm subscription grace period")
                    val settings = Settings(activity)

                    // Have they been notified already?
                    if (!settings.isFarmGraceNotified) {
                        promptForSubscription(activity,
                        object : InAppProduct.PurchaseResult {
                            override fun canceled() {
                                Toast.makeText(
                                    activity,
                                    "Purchase canceled",
                                    Toast.LENGTH_SHORT).show()
                            }

                            override fun purchased() {}

                            override fun error(message: String) {
                                handleSubscriptionError(message, activity) {
                                    promptForSubscription(activity, this)
                                }
                            }
                        })

                        // Mark them as notified
                        settings.isFarmGraceNotified = true
                    }
                }
            }
        }

        // Create a map to keep up with row data
        val rowDataMap = mutableMapOf<CloudFarmReport, RecycleAdapter.Datum>()

        // Add the report list
        for (report in this.reports!!) {

            // Show alerts left to deal with
            if (alerts) {

                // Initialize the map value to keep the report order
                @Suppress("UNCHECKED_CAST")
                (rowDataMap as MutableMap<CloudFarmReport, RecycleAdapter.Datum?>)[report] = null
                // The slot was inserted above in loop order, so when the count arrives later
                // addRow overwrites it in place and the map keeps report order whatever order the
                // callbacks finish in.
                report.getAlertPropertyCount(activity,
                    { count ->
                        logger!!.debug("Alert count for farm ${report.objectId}: $count")
                        addRow(report, count, rowDataMap, rowLatch)
                    },
                    { error ->
                        logger!!.severe("Error getting farm alerts", error)

                        // Just zero
                        addRow(report, 0, rowDataMap, rowLatch)
                    })
            }

            // No alerts
            else {
                addRow(report, 0, rowDataMap, rowLatch)
            }
        }

        // Add the report rows asynchronously
        AsyncUtils.await(rowLatch) {
            // The map is insertion-ordered, so row i here is reports[i], which showReport and
            // delete index by position.
            adapter!!.setData(ArrayList(rowDataMap.values))
            activity.hideProgress()
            onError(null)
        }
    }

    /**
     * Adds the data for one row to the map
     */
    private fun addRow(
        report: CloudFarmReport,
        count: Int,
        map: MutableMap<CloudFarmReport, RecycleAdapter.Datum>,
        count2: CountDownLatch) {

        // Every report must have a name or this throws.
        val name = report.name!!
        val row = getRow(
            name,
            dateFormat.format(report.reportDate) +
                    " - " + report.propertyCount + " properties (" + report.turnover + " turnover)",
            count)
        map[report] = row
        count2.countDown()
    }

    /**
     * Returns the data for one row
     *
     * @param line1 The report summary
     * @param line2 The report details
     * @param count The alert count
     */
    private fun getRow(
        line1: String,
        line2: String,
        count: Int
    ): RecycleAdapter.Datum {

        // Is a farm subscription required?
        val row: RecycleAdapter.Datum
        // The MutableBoolean in column 3 exists only with a farm subscription, matching the
        // checkbox layout bound there.
        if (farmSub) {
            row = RecycleAdapter.Datum(
                count,
                line1,
                line2,
                MutableBoolean(false))
        }

        // No farm subscription required
        else {
            row = RecycleAdapter.Datum(
                count,
                line1,
                line2)
        }

        return row
    }

    fun onNetworkError(
        list: Boolean,
        activity: MainActivity) {
        val dialogUtils = DialogUtils.getInstance()

        // Display the network error dialog
        val title = if (list) R.string.error_report_list else R.string.error_network_title
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
            .setMessage(R.string.error_network)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (list)
                    // When the list itself cannot load, the fragment has nothing to show, so OK
                    // leaves it.
                    activity.onBackPressed()
            }

        dialogUtils.showDialog(activity, builder)
    }

    /**
     * Delete the farm report and report file
     */
    private fun delete(position: Int) {
        getMainActivity { activity ->

            // Delete the farm report
            activity.showProgress()
            val report = reports!!.removeAt(position)
            report.deleteReport(
                {

                    // Delete the CSV file
                    activity.deleteFile(report.csvFilename)
                    activity.hideProgress()
                },
                { code ->

                    // Report the error and reload the list, since the report still exists
                    DialogUtils.getInstance().reportSystemError(activity)
                    logger!!.severe("Error deleting farm report", code)
                    checkedCount = 0
                    getReports(activity) {
                        activity.hideProgress()
                    }
                })
        }
    }
}
