/*
 * Runs an abstract map screen where a farm area is drawn, sale filters are set, a property count
 * is fetched and a report is then requested, saved or shown. onCreateView builds the FarmFilters
 * panel, registers a receiver for terms-complete broadcasts and moves the camera from optional
 * "mapParams" arguments. onClick routes the buttons; a count result goes to showCountResults,
 * whose dialogs lead to getReport. onPause writes the camera position to LocalStorage and drops
 * the filters, and onResume rebuilds them and restores the camera. The companion's openFarmMap
 * chooses, from Settings, whether to open the map directly or fetch a farm key first.
 */
package com.alremex.common.views

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DateChooser
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.JSONUtils
import com.alremex.common.utils.LocalStorage
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.billing.InAppProduct
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceFarmReport
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.apache.commons.lang3.math.NumberUtils

/**
 * Subclasses supply the shape (setShape), the help text and the two service calls; the dialog,
 * filter and lifecycle flow here is shared by them.
 */
abstract class FarmMap: CurrentLocationMap() {
    /**
     * Set inside the getMainActivity block of onCreateView; being lateinit, reading it before that
     * block runs throws.
     */
    lateinit var inputMethodManager: InputMethodManager
    /**
     * Assigned from AppUtils in onCreateView; onResume and onPause dereference it with !!, so they
     * depend on that block having run.
     */
    internal var storage: LocalStorage? = null

    /**
     * Flipped only by toggleDrawMode; true means the draw layout is visible and the bottom bar is
     * hidden.
     */
    internal var drawMode = false

    // The chosen dates are the filters' own, which checkDates and saveState read
    private var fromDate: Calendar? get() = farmFilters!!.fromDate; set(date) { farmFilters!!.fromDate = date }
    private var toDate: Calendar? get() = farmFilters!!.toDate; set(date) { farmFilters!!.toDate = date }

    /**
     * Created in onCreateView, set to null in onPause and rebuilt in onResume; fromDate and toDate
     * read it with !!, so they throw while it is null.
     */
    internal var farmFilters: FarmFilters? = null
    /**
     * The receiver ignores any broadcast whose "id" extra differs from this value, which starts at
     * 0.
     */
    var termsRequestId: Long = 0
    internal var instructionsShown: Boolean = false
    /**
     * getCount disables it while a count is pending; showCountResults and onStart enable it again.
     */
    internal var getCountBtn: View? = null
    /**
     * Filled by showCountResults and copied into every report that setUpReportForSave builds.
     */
    internal var turnover: String? = null

    /**
     * Handles terms-complete broadcasts: an accepted result passes its version to acceptTerms, and
     * a refusal backs out through onBackPressed.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without extras throws here.
            val extras: Bundle = intent.extras!!
            if (extras.getLong("id") != termsRequestId) {
                return
            }

            if (extras.getBoolean("accepted")) {
                val version: String? = extras.getString("version")
                acceptTerms(version)
            }
            else{
                activity!!.onBackPressed()
            }
        }
    }

    /**
     * rootView is inflated before the superclass setup, so it is already set when
     * super.onCreateView runs.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.farm_map_view, container, false)

        super.onCreateView(inflater, container, savedInstanceState)

        logger = RemoteLogger.Instance.getLogger(activity!!)

        getMainActivity {
            val appUtils: AppUtils = AppUtils.getInstance(it)
            inputMethodManager = it.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            storage = appUtils.localStorage
            appUtils.logCurrentMethod(object {})

            // Unregistering first stops a repeated onCreateView from registering the same receiver
            // twice, which would deliver each broadcast twice.
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver)
            LocalBroadcastManager.getInstance(it).registerReceiver(mMessageReceiver, IntentFilter("com.alremex.bkfs-terms-complete"))

            farmFilters = FarmFilters(rootView!!, it)
            farmFilters!!.setUpSpinners()

            // map position passed in through showMap
            val args = arguments
            // mapParams is JSON such as {"lat":40.0,"lon":-105.0,"zoom":12}, which moves the
            // camera to that point at zoom 12; a missing key yields null and throws.
            if (args != null){
                val mapParams: String? = args.getString("mapParams")
                if (mapParams != null){
                    val parser = JsonParser()
                    val elem = parser.parse(mapParams)
                    val obj = elem.asJsonObject
                    val lat = obj["lat"].asDouble
                    val lon = obj["lon"].asDouble
                    val zoom = obj["zoom"].asFloat
                    val ll = LatLng(lat, lon)
                    moveCamera(ll, zoom)
                }
            }
        }

        getCountBtn = rootView!!.findViewById(R.id.reportCountBtn)

        return rootView
    }

    /**
     * Builds the prompt from the free report limit and the price; on continue it requests the
     * count and hands the result to showCountResults, and the failure lambda rethrows the error.
     */
    fun promptForSubscription(activity: MainActivity) {
        val fmt = getString(R.string.farm_sub_new_farm_prompt, InAppProduct.FarmSubscription.FARM_REPORT_FREE_LIMIT, InAppProduct.FarmSubscription.FARM_SUB_PRICE)
        val farmSub = InAppProduct.FarmSubscription(fmt)

        farmSub.promptForPurchase(activity, object : PromptForSubscriptionCallback(this, activity) {
            override fun onContinue() {
                getFarmCountFromService(activity, { result -> showCountResults(result) }, { err -> throw err })
            }
        })
    }

    /**
     * activity!! throws if the fragment is already detached when this runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Any map tap closes the filter panel, saving its state, before the base class handles the
     * tap.
     */
    override fun onMapClick(point: LatLng) {
        closeFilters()
        super.onMapClick(point)
    }

    override fun onClick(v: View) {
        val settings = Settings(activity!!)

        when(v.id){
            // With help suppressed draw mode toggles at once; otherwise help is shown with the
            // "don't show again" footer and draw mode toggles after OK.
            R.id.drawBtn -> if (settings.suppressFarmHelp)
            {
                toggleDrawMode()
            }
            else{
                showHelp(true, Runnable { toggleDrawMode() })
            }

            R.id.doneBtn -> toggleDrawMode()

            R.id.helpBtn -> showHelp(false, null)
            R.id.helpBtn2 -> showHelp(false, null)

            R.id.filterBtn -> showFilters()

            R.id.mapBtn -> closeFilters()

            // Clears every input under the filter panel, then both dates.
            R.id.resetBtn -> {
                farmFilters!!.clearViews(R.id.farm_filters)
                toDate = null
                fromDate = null
            }

            R.id.clearFromBtn -> {
                val edit = rootView!!.findViewById(R.id.saleDateFrom) as TextView
                edit.text = ""
                fromDate = null
            }

            R.id.clearToBtn -> {
                val edit = rootView!!.findViewById(R.id.saleDateTo) as TextView
                edit.text = ""
                toDate = null
            }

            // fromDate is stored before checkDates runs, so the check sees the new value; if it
            // fails, the text field is left unchanged.
            R.id.saleDateFromBtn -> farmFilters!!.openDatePicker(null, fromDate, object: DateChooser.DateChosenListener {
                override fun onDateChosen(date: Calendar) {
                    fromDate = date
                    if (!farmFilters!!.checkDates())
                        return

                    val edit = rootView!!.findViewById(R.id.saleDateFrom) as EditText
                    // Shown as yyyyMMdd with a US locale.
                    edit.setText(DATE_FORMAT.format(date.time))

                    // in case they don't fill in the "to" date...default to now
                    if (toDate == null) {
                        farmFilters!!.setEndSaleDate(Calendar.getInstance())
                    }
                }
            })

            // The chosen end date is not written to toDate here; it is passed to setEndSaleDate.
            R.id.saleDateToBtn -> farmFilters!!.openDatePicker(fromDate, toDate, object: DateChooser.DateChosenListener {
                override fun onDateChosen(date: Calendar) {
                    farmFilters!!.setEndSaleDate(date)
                }
            })

            // The selections live in farmFilters.selectedUseCodes, and SetTextCallback writes the
            // result into the useCode view; the sale type button below works the same way.
            R.id.useCodeBtn -> {
                val useCode = rootView!!.findViewById<TextView>(R.id.useCode)
                val entries = activity!!.resources.getStringArray(R.array.land_use_descriptions_bk)
                DialogUtils.getInstance().showMultiSelectDialog(entries, farmFilters!!.selectedUseCodes, R.string.use_code, activity!!, SetTextCallback(useCode))
            }

            R.id.saleTypeBtn -> {
                val saleType = rootView!!.findViewById<TextView>(R.id.saleType)
                val entries = activity!!.resources.getStringArray(R.array.sale_types_profiles)
                DialogUtils.getInstance().showMultiSelectDialog(entries, farmFilters!!.selectedSaleTypes, R.string.sale_type, activity!!, SetTextCallback(saleType))
            }

            // This only shows the map type layout; nothing in this method hides it.
            R.id.mapTypeMenuBtn -> {
                val layout = rootView!!.findViewById<View>(R.id.mapTypeLayout)
                layout.visibility = View.VISIBLE
            }

            else -> super.onClick(v)
        }
    }

    /**
     * State is saved only when the panel is visible, so repeated map taps do not save again.
     */
    private fun closeFilters() {
        val layout = rootView!!.findViewById<View>(R.id.farm_filters)
        if (layout.visibility == View.VISIBLE) {
            farmFilters!!.saveState()
            layout.visibility = View.GONE
        }
    }

    override fun search() {
        getMainActivity(TrackMapSearch)
        super.search()
    }

    /**
     * Implementations fill in the report's shape and must call callback when done, which triggers
     * the save.
     */
    protected abstract fun setShape(report: CloudFarmReport, reportContent: WebServiceFarmReport?, callback: () -> Unit)

    /**
     * The report takes the given name, the current turnover and the filter string;
     * ReportSaveAction then receives it once setShape finishes.
     */
    internal fun setUpReportForSave(name: String, filter: String, reportContent: WebServiceFarmReport?, callback: (report: CloudFarmReport) -> Unit) {
            val report = CloudFarmReport()
            report.name = name
            report.turnover = turnover
            report.setFilters(filter)

            setShape(report, reportContent, ReportSaveAction(callback, report))
    }

    internal abstract fun getFarmCountFromService(activity: FragmentActivity, callback: (result: WebServiceResult<FarmCount>) -> Unit, failure: (error: Throwable) -> Unit)
    internal abstract fun getFarmReportFromService(context: FragmentActivity, success: (result: WebServiceResult<WebServiceFarmReport>) -> Unit, failure: (error: Throwable) -> Unit)
    protected abstract fun getHelpText(): String

    override fun tintEditText(): Boolean {
        return false
    }

    internal open fun getReport() {
        getMainActivity(GetReportCallback(this))
    }

    /**
     * The button is disabled before the request; showCountResults or onStart enables it again.
     */
    internal open fun getCount() {
        getCountBtn!!.isEnabled = false
        getMainActivity(GetCountCallback(this))
    }

    private fun acceptTerms(version: String?) {
        getMainActivity(AcceptTermsCallback(this, version))
    }

    /**
     * The early return when the fragment is not added skips re-enabling the button below; onStart
     * enables it later.
     */
    fun showCountResults(result: WebServiceResult<FarmCount>?) {
        if (!isAdded) return

        val activity = activity

        if (result != null && result.error == PropertyInfoService.ErrorCode.OK) {
            // count!! throws if a successful body has no count. Below 0 is an error, 0 means no
            // properties, FARM_MAX (1000) or more is refused, so 999 goes on and 1000 stops.
            val count = result.body!!.count!!
            if (count < 0) {
                DialogUtils.getInstance().showDialog(activity!!, "Error getting property count")
                logger.warning("Error getting farm count: " + result.errorMessage!!)
            }
            else if (count == 0) {
                DialogUtils.getInstance().showDialog(activity!!, resources.getString(R.string.farm_no_props))
            }
            else if (count >= FARM_MAX) {
                DialogUtils.getInstance().showDialog(activity!!, activity.getString(R.string.error_farm_max_exceeded, FARM_MAX.toString()))
            }
            else {
                // Turnover is kept only when the turnover_enabled resource is true; otherwise it
                // is null.
                turnover = if (resources.getBoolean(R.bool.turnover_enabled))
                    result.body!!.turnover
                else
                    null
                // isCreatable is false for null or text, which goes straight to the report dialog.
                // "-1" becomes -1.0 and triggers the unavailable warning; "12.5" goes straight to
                // the report dialog.
                if (NumberUtils.isCreatable(turnover)) {
                    if (NumberUtils.createNumber(turnover!!).toDouble() == -1.0) {
                        turnover = getString(R.string.unavailable)
                        // The body gets the "unavailable" text too, so later steps that read it
                        // see text instead of -1.
                        result.body!!.turnover = turnover
                        showTurnoverWarning(result, count)
                    }
                    else {
                        showGetReportDialog(result, count)
                    }

                }
                else {
                    showGetReportDialog(result, count)
                }
            }
        }
        else {
            // A null result and a non-OK error code both show the same dialog; only the log line
            // differs.
            DialogUtils.getInstance().showDialog(activity!!, "Error getting property count")

            if (result == null)
            {
                val logStr = StringBuilder()

                logStr.append("Error getting farm count.")
                logStr.append(" No result returned.")
                logger.severe(logStr.toString())
            }
            else if (result.error != PropertyInfoService.ErrorCode.OK)
            {
                val logStr = StringBuilder()

                logStr.append("Error getting farm count.")
                logStr.append(" Error: " + result.errorMessage!!)
                logger.severe(logStr.toString())
            }
            else
            {
                val logStr = "Error getting farm count."

                logger.severe(logStr)
            }
        }

        // Reached on every path except the early return at the top.
        logger.info("Enabling button")
        getCountBtn?.isEnabled = true
    }

    private fun showGetReportDialog(result: WebServiceResult<FarmCount>, count: Int) {
        getMainActivity(ReportDialogAction(this, result, count))
    }

    /**
     * Posting through runOnUiThread lets this be called from a non-UI thread; the positive button
     * starts getReport.
     */
    internal fun showGetReportDialog(activity: FragmentActivity, msg: String) {
        val alertDialogBuilder = AlertDialog.Builder(activity)

        alertDialogBuilder.setMessage(msg)
                .setPositiveButton(R.string.get_report) { dialog, id -> getReport() }
                .setNegativeButton(android.R.string.cancel, DialogUtils.doNothingListener)

        activity.runOnUiThread(ShowReportDialogRunnable(alertDialogBuilder))
    }

    /**
     * The warning has a single OK button, which goes on to the report dialog with the same result
     * and count.
     */
    private fun showTurnoverWarning(result: WebServiceResult<FarmCount>, count: Int) {
        val alertDialogBuilder = AlertDialog.Builder(activity)

        alertDialogBuilder.setMessage(resources.getString(R.string.turnover_unavailable))
                .setPositiveButton(android.R.string.ok) { dialog, id -> showGetReportDialog(result, count) }
        val alert = alertDialogBuilder.create()
        DialogUtils.setButtonTextColor(alert)
        alert.show()
    }

    fun promptForPurchase(cloudReport: CloudFarmReport) {
        getMainActivity(FarmMapPromptForPurchase1(this, cloudReport))
    }

    /**
     * Nothing happens when the fragment has no activity; save errors are logged and reported in a
     * dialog.
     */
    fun promptForSave(reportContent: WebServiceFarmReport?) {
        val activity: MainActivity? = activity as MainActivity?
        if (activity != null) {
            val utils = DialogUtils.getInstance()
            FarmReportHelper.findName(activity, FarmMapSaveReport(this, reportContent, activity, utils)
            ) { e ->
                logger.severe("Error saving farm report", e)
                utils.showDialog(activity, "An error occurred - unable to save report")
            }
        }
    }

    /**
     * Only the report's objectId is passed; FarmReportFragment receives it as "reportId".
     */
    fun showReport(cloudReport: CloudFarmReport, activity: MainActivity) {
        val args = Bundle()
        args.putString("reportId", cloudReport.objectId)

        activity.replaceFragment(FarmReportFragment(), args)
    }

    /**
     * The two layouts are always set opposite to each other.
     */
    internal open fun toggleDrawMode() {
        drawMode = !drawMode

        val drawLayout = rootView!!.findViewById<View>(R.id.drawModeLayout)
        val bottomBar = rootView!!.findViewById<View>(R.id.bottomBar)
        if (drawMode) {
            drawLayout.visibility = View.VISIBLE
            bottomBar.visibility = View.GONE
        }
        else {
            drawLayout.visibility = View.GONE
            bottomBar.visibility = View.VISIBLE
        }
    }

    private fun showFilters() {
        val filterLayout = rootView!!.findViewById<View>(R.id.farm_filters)
        filterLayout.visibility = View.VISIBLE
    }

    /**
     * Re-enables the count button in case a result arrived while the fragment was not added.
     */
    override fun onStart() {
        super.onStart()
        getCountBtn?.isEnabled = true
        getMainActivity(FarmMapOnStart1(this))
    }

    override fun onResume() {
        super.onResume()

        logger.info("FarmMap.onResume")

        showCredits()

        // Rebuilt here because onPause set it to null.
        if (farmFilters == null) {
            farmFilters = FarmFilters(rootView!!, activity!!)
        }

        // show the filter instructions for the first time only
        if (showFilters && !storage!!.getBoolean("dont_show_farm_filters")) {
            storage!!.setBoolean("dont_show_farm_filters", true)
        }
        else {
            showFilters = false
        }

        if (showFilters) {
            Handler().postDelayed({
                showFilters = false
                showFilters()
            }, FILTER_DELAY.toLong())
        }

        // The saved center and zoom are used only when location is enabled; otherwise the camera
        // is not moved here.
        isLocationEnabled { locationEnabled ->
            if (locationEnabled) {
                val centerStr = storage!!.getItem("farm_map_center")
                if (centerStr != null) {
                    val center = JSONUtils.fromString(centerStr)
                    val ll = LatLng(center["lat"].asDouble, center["lon"].asDouble)
                    val zoom = storage!!.getFloat("farm_map_zoom")
                    moveCamera(ll, zoom)
                }
                else if (prevLocation != null) {
                    moveCamera(prevLocation!!)
                }
            }
        }

        // Runs after any rebuild above, so the restored state goes into the current FarmFilters.
        farmFilters!!.restoreState()
    }

    override fun dropMarkerOnStartup(): Boolean {
        return false
    }

    /**
     * Saves the camera as {"lat","lon"} JSON plus a float zoom for onResume, then drops the
     * filters.
     */
    override fun onPause() {
        super.onPause()

        try {
            this.getCamera { camera ->
                val target = camera.target
                val zoom = camera.zoom
                val map = JsonObject()
                map.addProperty("lat", target.latitude)
                map.addProperty("lon", target.longitude)
                storage!!.setItem("farm_map_center", map.toString())
                storage!!.setFloat("farm_map_zoom", zoom)
            }
        }
        catch(e: Exception) {
            logger.severe("Error exiting farm map", e)
            // Rethrowing skips the line below, so farmFilters stays set when saving fails.
            throw e
        }

        this.farmFilters = null
    }

    /**
     * The help text comes from the subclass's getHelpText; post runs after OK.
     */
    private fun showHelp(includeCheck: Boolean, post: Runnable?) {
        val inflater = activity!!.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.report_help, rootView as ViewGroup?, false)
        val check = layout.findViewById<CheckBox>(R.id.dontShowAgain)

        layout.findViewById<TextView>(R.id.helpText).text = getHelpText()

        if (includeCheck) {
            val checkLayout = layout.findViewById<View>(R.id.farmHelpFooter)
            checkLayout.visibility = View.VISIBLE
        }

        val builder = AlertDialog.Builder(activity)
        builder.setView(layout)

        // Not cancellable, so OK is the only way out and post always runs; the checkbox is read
        // even when its footer stays hidden.
        builder.setCancelable(false)
            .setPositiveButton(resources.getString(android.R.string.ok)) { dialog, id ->
                if (check.isChecked) {
                    val settings = Settings(activity!!)
                    settings.setSuppressFarmHelp()
                }

                post?.run()
            }

        val dialog = builder.create()
        DialogUtils.setButtonTextColor(dialog)
        dialog.show()
    }

    fun showCredits() {
        getMainActivity(ShowCreditsAction(this))
    }
    companion object {
        internal var DRAW_COLOR = Color.BLUE
        private var FILTER_DELAY = 1500
        private var FARM_MAX = 1000
        private val DATE_FORMAT = SimpleDateFormat("yyyyMMdd", Locale.US)

        /**
         * 1000 × 60 × 60 × 12 = 43,200,000 ms, that is 12 hours.
         */
        private var KEY_EXPIRE_MILLIS = 1000 * 60 * 60 * 12L

        /**
         * Lives as long as the process, so the filter panel opens on its own at most once per
         * process.
         */
        private var showFilters = true

        fun openFarmMap(context: MainActivity) {
            openFarmMap(null, context)
        }

        /**
         * Data-trace users get the map directly. Black Knight or GPS users need a farm key that is
         * present and not expired. Any other named provider throws; a blank provider shows a
         * restart dialog.
         */
        fun openFarmMap(params: JsonObject?, context: MainActivity) {
            val settings = Settings(context)

            if (settings.isDataTrace(context)) {
                showMap(params, context)
            }
            else if (Settings(context).isBlackKnight(context) || settings.isGPS(context)) {
                //
                // if for whatever reason we have no key saved locally, make sure to ask for one
                // before moving on
                //
                val key = settings.farmKey
                val keyTime = settings.farmKeyTime
                // A keyTime of 0 never counts as expired. A key saved 13 hours ago gives
                // 46,800,000 > 43,200,000, so a new key is fetched.
                val keyExpired = keyTime > 0 && Date().time - keyTime > KEY_EXPIRE_MILLIS

                if (key == null || key.isEmpty() || keyExpired) {
                    getKey(params, context)
                }
                else {
                    showMap(params, context)
                }
            }
            else {
                val dataProvider = settings.dataProvider
                if (!StringUtilities.isBlank(dataProvider)) {
                    throw UnsupportedOperationException("Farm not implemented for data provider $dataProvider")
                }

                DialogUtils.getInstance().showDialog(context, "An error has occurred. Please restart the app. Contact support if this continues to occur.")
            }
        }

        /**
         * When offline, only a dialog is shown; when online, a progress message shows while
         * LoginService fetches the key and the callbacks continue.
         */
        private fun getKey(params: JsonObject?, activity: MainActivity) {
            val appUtils = AppUtils.getInstance(activity)

            if (appUtils.isOnline(activity)) {
                activity.showProgress(R.string.contacting_provider)
                val ls = LoginService(activity)
                ls.getFarmKey(activity, GetKeyResultCallback(activity, params), GetKeyErrorCallback(activity))
            }
            else {
                DialogUtils.getInstance().showDialog(activity, "Unable to get farm access - check internet connection")
            }
        }

        /**
         * params are serialized into "mapParams", which onCreateView reads back; the fragment is
         * always a FarmMapPolygon.
         */
        fun showMap(params: JsonObject?, mainActivity: MainActivity) {
            var args: Bundle? = null
            if (params != null) {
                args = Bundle()
                args.putString("mapParams", params.toString())
            }
            mainActivity.replaceFragment(FarmMapPolygon(), args)
        }

        fun termsAccepted(mapParams: JsonObject?, version: String?, activity: MainActivity) {
            val logger = RemoteLogger.Instance.getLogger(activity)
            val service = LoginService(activity)
            // version!! throws if no version was passed.
            service.acceptTermsFarm(version!!, activity, TermsAcceptedResultCallback(mapParams, activity, logger), TermsAcceptedErrorCallback(logger, activity))
        }
    }
}
