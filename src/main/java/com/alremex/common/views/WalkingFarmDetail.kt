/*
 * Shows one property of a walking farm report at a time, with paging, a lead-status picker,
 * timestamped notes, owner and sale details, farm alerts, directions, a property report and an
 * emailed lead summary. Another caller sets cloudFarm, helper and index, then calls getReport,
 * which picks the property at index and hands it to displayReport. displayReport starts the alert
 * fetch, updates the header, then fills the detail fields once alerts have arrived or been
 * skipped, so that alert types can turn fields red. Edits are saved through getMainActivity when
 * the page changes and in onStop, unless a failed load has turned saving off.
 */
package com.alremex.common.views

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView

import com.github.florent37.viewtooltip.ViewTooltip
import com.alremex.common.Resource
import com.alremex.common.activities.WalkingFarmStatusChooser
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmAlert
import com.alremex.common.models.FarmProperty
import com.alremex.common.models.LeadStatus
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.Settings
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CountDownLatch

class WalkingFarmDetail : BaseFragment() {

    /**
     * Report whose property list is paged through; must be assigned before getReport or the page
     * buttons are used.
     */
    lateinit var cloudFarm : CloudFarmReport
    /**
     * Only its cloudFarm is used here, to fetch alerts for the current property.
     */
    internal lateinit var helper : FarmReportHelper
    /**
     * Zero-based position of the shown property in cloudFarm's property list.
     */
    internal var index: Int = 0
    /**
     * Property now on screen, replaced on every page change and after a successful status save.
     */
    internal lateinit var prop : FarmProperty

    private lateinit var alertLabel: View
    private lateinit var alertContents: View
    /**
     * Alerts for the current property; null while loading, after a failed fetch, or when alerts
     * are off, and hasNewAlert then reports nothing.
     */
    private var alerts: List<FarmAlert>? = null
    /**
     * Lazily built lookup from alert type to the first unread alert of that type; reset whenever
     * alerts are reloaded.
     */
    private var alertMap : MutableMap<String,FarmAlert>? = null

    private lateinit var notesField: EditText
    private lateinit var statusText: TextView

    /**
     * Whichever tooltip was last opened (directions or new owner); kept so onStop and the owner
     * toggle can close it.
     */
    private var tooltip: ViewTooltip.TooltipView? = null
    /**
     * Set when the recorded owner name was coloured for an unread ownership_change alert.
     */
    private var newOwner: Boolean = false

    /**
     * Read from a boolean resource; when false the alert panel is hidden and no alert colouring
     * happens.
     */
    private var alertsOn: Boolean = false
    /**
     * Cleared when getReport cannot find a property, after which save() does nothing.
     */
    private var save = true

    companion object {
        /**
         * The directions tooltip shows while the stored count is below this, so on the first three
         * starts (counts 0, 1 and 2).
         */
        private var DIRECTIONS_MESSAGE_COUNT = 3
    }

    /**
     * Builds the plain-text email body with headings, divider lines and one "label: value" line
     * per field; a null value leaves only the label.
     */
    private fun getPropertyText() : String {
        val resources = activity!!.resources
        val sb = StringBuilder().appendLine(R.string.lead_status, prop.status, resources).append("\n")

        sb.append("Property Address").append("\n")
        sb.append(prop.getAddressString()).append("\n")
        sb.append("\n")

        sb.appendLine(R.string.apn, prop.parcelNumber, resources).append("\n")
        sb.append(resources.getString(R.string.mailing_address)).append("\n")
        sb.append(prop.getMailingAddressString()).append("\n")

        sb.append("-------------------------------------------------------").append("\n")
        sb.append("Owner Information").append("\n")
        sb.append(prop.getOwner()).append("\n")

        sb.appendLine(R.string.owner_phone, prop.ownerPhone, resources)
        sb.appendLine(R.string.owner_email, prop.ownerEmail, resources)

        sb.append("-------------------------------------------------------").append("\n")
        sb.appendLine(R.string.notes, prop.notes, resources)

        sb.append("-------------------------------------------------------").append("\n")
        sb.appendLine(R.string.bedrooms, prop.getBedrooms(), resources)
        sb.appendLine(R.string.bathrooms, prop.getBathrooms(), resources)
        sb.appendLine(R.string.pool, prop.pool, resources)
        sb.appendLine(R.string.living_area, prop.buildingArea, resources)
        sb.appendLine(R.string.lot, prop.lotArea, resources)
        sb.appendLine(R.string.year_built, prop.yearBuilt, resources)
        sb.appendLine(R.string.use_code, prop.useCodeDescription, resources)

        sb.append("-------------------------------------------------------").append("\n")
        sb.appendLine(R.string.sales_price, prop.getSalesPrice(true), resources)
        sb.appendLine(R.string.sale_date, prop.saleDate, resources)
        sb.appendLine(R.string.doc_num, prop.documentNumber, resources)
        sb.appendLine(R.string.assessed, prop.assessedLandValue, resources)
        sb.appendLine(R.string.improvement, prop.assessedImprovementValue, resources)
        sb.appendLine(R.string.zoning, prop.zoning, resources)

        sb.append("-------------------------------------------------------").append("\n")

        return sb.toString()
    }

    //appends "label: value" and a line break, skipping the colon if the label already has one
    private fun StringBuilder.appendLine(label: Int, value: String?, resources: Resources) : StringBuilder {
        // The builder's whole content is checked, but since the label was just appended its end is
        // the label's end. For example, "APN" with a null value adds "APN: " and a line break.
        append(resources.getString(label))

        if (!toString().endsWith(":")) {
            append(": ")
        }

        if (value != null) {
            append(value)
        }

        append("\n")
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        try {

            rootView = inflater.inflate(R.layout.walking_farm_detail, container, false)
            alertsOn = resources.getBoolean(R.bool.farm_alerts)

            // The guards keep paging in range: with 5 properties, Next at index 4 and Previous at
            // index 0 do nothing.
            var prevPageBtn = rootView!!.findViewById<ImageButton>(R.id.prevPageBtn)
            prevPageBtn.setOnClickListener { if (index > 0) changePage(-1) }

            var nextPageBtn = rootView!!.findViewById<ImageButton>(R.id.nextPageBtn)
            nextPageBtn.setOnClickListener { if (index < cloudFarm.size() -1) changePage(1) }

            //if we're in light mode then pick the dark arrows
            if (!Resource.getBoolean(activity!!, R.bool.theme_dark)) {
                prevPageBtn.setImageResource(R.drawable.left_black)
                nextPageBtn.setImageResource(R.drawable.right_black)
            }

            rootView!!.findViewById<View>(R.id.mapBtn).setOnClickListener { showMap() }

            // Tapping the header opens the status chooser with this fragment as target, so the
            // chosen status comes back through onActivityResult.
            rootView!!.findViewById<View>(R.id.header).setOnClickListener {
                val fragmentManager= activity!!.supportFragmentManager
                val everythingElse = WalkingFarmStatusChooser()
                everythingElse.setTargetFragment(this, WalkingFarmStatusChooser.REQUEST_CODE)
                everythingElse.show(fragmentManager, "status_chooser")
            }
            rootView!!.findViewById<View>(R.id.propertyBtn).setOnClickListener { showProperty() }

            rootView!!.findViewById<View>(R.id.emailLeadBtn).setOnClickListener { emailLead() }


            notesField = rootView!!.findViewById(R.id.notes)
            statusText = rootView!!.findViewById(R.id.statusText)

            // Each time the field gains focus a fresh timestamp line is put above the existing
            // notes.
            notesField.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    onNotesClicked()
                }
            }

            //let the notes field scroll on its own inside the nested scroll view
            notesField.setOnTouchListener { _, _ ->
                notesField.parent.requestDisallowInterceptTouchEvent(true)
                false
            }

            // Touching elsewhere in the scroll view hands touch interception back to the parent,
            // undoing the notes field's request.
            rootView!!.findViewById<NestedScrollView>(R.id.scrollView).setOnTouchListener { _, _ ->
                notesField.parent.requestDisallowInterceptTouchEvent(false)
                false
            }

            alertLabel = rootView!!.findViewById<View>(R.id.alert_label)
            alertContents = rootView!!.findViewById<View>(R.id.alert_container);

            if (alertsOn) {
                setUpViewToggle( alertLabel, alertContents, null )
            } else {
                alertLabel.visibility = View.GONE
                alertContents.visibility = View.GONE
            }

            // The listener gets the toggled content view; the new-owner tooltip is shown when the
            // owner panel opens and closed when it hides.
            setUpViewToggle( R.id.owner_label, R.id.owner_info , View.OnClickListener {
                //show the message if the owner panel is shown
                //otherwise hide the message if it's currently showing
                if(it.isShown) {
                    showNewOwnerMessage()
                } else {
                    if (tooltip != null) {
                        tooltip!!.close();
                    }
                }
            })

            // Copies the recorded owner name into the preferred-name field.
            rootView!!.findViewById<View>(R.id.copy_name_button).setOnClickListener {
                rootView!!.findViewById<TextView>(R.id.owner_name_preferred).text = prop.getOwner()
            }


            setUpViewToggle( null, Pair(R.id.characteristics_label, R.id.characteristics_content), Pair(R.id.notes_label, R.id.notes))


        } catch (e:Exception) {
            // Logged and rethrown so the failure is not swallowed.
            logger!!.severe("Error opening farm report", e)
            throw e
        }

        return rootView;
    }

    override fun onStart() {

        super.onStart()

        //show the directions tooltip the first few times
        val settings = Settings(activity!!)

        // The count is raised each time the tooltip shows, so it stops appearing once the limit is
        // reached.
        if (settings.farmDirectionsMsgCount < DIRECTIONS_MESSAGE_COUNT) {
            val button = rootView!!.findViewById<View>(R.id.mapBtn)


            tooltip = this.showTooltip(button, R.string.directions_toast)
            settings.incrementFarmDirectionsMsgCount()

        }

    }

    /**
     * Prepends the current date and time (short style) plus a space and line break to the notes.
     * The cursor is set to formatted.length + 2, just after the line break: with a 15-character
     * timestamp it lands at 17, where the old notes now begin.
     */
    private fun onNotesClicked() {

        val now = Date()
        val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        val formatted = formatter.format(now)

        val joined = formatted + " \n" + notesField.text.toString()


        notesField.setText(joined)

        notesField.setSelection(formatted.length + 2)

    }

    /**
     * Work needing the main activity is handed to getMainActivity with
     * WalkingFarmDetailOnResumeAction; exceptions are logged and rethrown.
     */
    override fun onResume() {
        try {
            super.onResume()

            getMainActivity(WalkingFarmDetailOnResumeAction(this))
        } catch (e : Exception) {
            logger!!.severe("Error opening farm report", e)
            throw e
        }

    }

    /**
     * Only the request code is checked; the chooser's Intent must carry a LeadStatus under
     * "lead_status". The status is shown and persisted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == WalkingFarmStatusChooser.REQUEST_CODE) {
            val status = data!!.getSerializableExtra("lead_status") as LeadStatus

            setPropStatus(status, true)
        }

    }

    /**
     * Entry point for showing the property at index; notifyPageChange is passed on to make the
     * page label flash.
     */
    fun getReport(notifyPageChange: Boolean) {

        // An index past the list end reports an error and turns saving off, so onStop and paging
        // will not write for this fragment.
        if  (cloudFarm.getPropertyList().size <= index) {
            error(IllegalStateException("No property at index $index"))
            this.save = false
            return
        }

        this.prop = cloudFarm.getPropertyList()[index]

        if (prop == null) {
            error(IllegalStateException("No property at index $index"))
            this.save = false
            return
        }

        // The progress indicator is hidden only on success; the error paths hand off
        // WalkingFarmDetailShowError instead.
        displayReport(notifyPageChange)

        getMainActivity(WalkingFarmDetailHideProgress)
    }

    /**
     * Logs to both the app logger and Logcat before handing WalkingFarmDetailShowError to
     * getMainActivity.
     */
    private fun error(e : Exception) {
        logger!!.severe("Error showing walking farm property", e)
        Log.e("WalkingFarmDetail", "Error showing walking farm property", e)

        getMainActivity(WalkingFarmDetailShowError)
    }

    /**
     * The tooltip is closed first so it does not outlive the visible screen; a failed save is
     * logged and reported as a system error.
     */
    override fun onStop() {
        tooltip?.close()

        save(WalkingFarmDetailOnStopCallback, { e -> logger!!.severe("Error saving walking farm", e)
            getMainActivity(WalkingFarmDetailReportSystemError)

        })

        super.onStop()
    }



    override fun tintEditText(): Boolean {
        return false
    }

    /**
     * Gate for every save: with saving off it returns without calling callback or failure, so
     * changePage then leaves the page where it is.
     */
    private fun save(callback : () -> Unit, failure: (Throwable) -> Unit) {
        if (!this.save) {
            return
        }

        getMainActivity(WalkingFarmDetailSaveAction(this, callback, failure))
    }

    /**
     * Public reader for the current text of any TextView in the root view, looked up by id.
     */
    fun getValue(i: Int) : String {
        return rootView!!.findViewById<TextView>(i).text.toString()
    }


    /**
     * Always updates the status icon and label; with persist true it also saves the status through
     * cloudFarm under a progress dialog. On a true result prop is reloaded from the list, and the
     * dialog is hidden either way.
     */
    private fun setPropStatus(status: LeadStatus, persist: Boolean) {

        val activity = activity!!

        rootView!!.findViewById<ImageView>(R.id.statusIcon).setImageResource(status.indicator)

        statusText.text = status.getDescription(activity)


        if (persist) {

            val instance = DialogUtils.getInstance()
            instance.showProgress(R.string.saving, activity)

            cloudFarm.setPropStatus (index, status, activity, { result ->
                if (result) {
                    //refresh
                    prop = cloudFarm.getPropertyList()[index]
                }

                instance.hideProgress()
            })
        }

    }

    /**
     * Does nothing once the fragment is detached. Header parts (status, page label, address) are
     * set at once; owner, sale and property fields wait for the alerts step.
     */
    private fun displayReport(change: Boolean) {
        if (!isAdded) {
            return
        }

        // Field filling below waits on this latch so that hasNewAlert sees the loaded alerts. It
        // is released at once when alerts are off, or from either getAlerts callback.
        val countDownLatch = CountDownLatch(1)

        if (alertsOn) {
            showAlerts(countDownLatch)
        } else {
            countDownLatch.countDown()
        }

        //change pages
        if (change) {
            try {
                //highlight the page
                val pageLayout = rootView!!.findViewById<View>(R.id.pageLayout)
                // The page label area briefly turns bright blue, and the posted runnable runs 1000
                // ms later.
                pageLayout.setBackgroundColor(resources.getColor(android.R.color.holo_blue_bright))

                //delay the change
                val handler = Handler()
                handler.postDelayed(WalkingFarmDetailBackgroundRunnable(pageLayout, resources), 1000)
            } catch (e : IllegalStateException) {
                //the fragment may no longer be attached
                return;
            }

        }

        val address = this.prop.getAddressString()

        val status = prop.getStatus(activity!!)!!
        // persist is false here: showing a stored status must not write it back.
        setPropStatus(status, false)

        val pageLabel = rootView!!.findViewById<TextView>(R.id.pageLabel)
        // One-based label, so index 0 of 12 properties reads "1 of 12".
        pageLabel.text = (index + 1).toString() + " of " + cloudFarm.size()

        val baseInfo = StringBuilder()

        baseInfo.append(address).append("\n\n")
        baseInfo.append(this.prop.parcelNumber)

        val basicInfoText = rootView!!.findViewById<TextView>(R.id.basicInfo)
        basicInfoText.text = baseInfo.toString()

        // Returning true consumes every touch on the address text; only the lift (ACTION_UP) opens
        // the map.
        basicInfoText.setOnTouchListener{ v, event  ->

            if (event.action == MotionEvent.ACTION_UP) {
                v.performClick()

                showMap()
            }
            true
        }

        AsyncUtils.await(countDownLatch) {
            rootView!!.findViewById<TextView>(R.id.owner_name_recorded).text = prop.getOwner()
            // Must run after the latch so hasNewAlert can see the loaded alerts; the result
            // decides whether the new-owner tooltip may show.
            newOwner = setColor(rootView!!.findViewById(R.id.owner_name_recorded), "ownership_change")
            fillTextField(R.id.ownerPhone, prop.ownerPhone, null)
            fillTextField(R.id.ownerEmail, prop.ownerEmail, null)

            //show the new owner message if the owner panel is open
            if (rootView!!.findViewById<View>(R.id.owner_info).isShown) {
                showNewOwnerMessage()
            }

                rootView!!.findViewById<TextView>(R.id.owner_name_preferred).text = prop.getOwnerDisplay(false)
                rootView!!.findViewById<TextView>(R.id.mailingAddress).text = prop.getMailingAddressString()
                rootView!!.findViewById<TextView>(R.id.homeowner_exemption).text = if (prop.homeownerExemption) "Yes" else "No"
                rootView!!.findViewById<TextView>(R.id.bedsText).text = prop.getBedrooms(true)
                rootView!!.findViewById<TextView>(R.id.bathsText).text = prop.getBathrooms(true)

                // Sale price turns red for an unread value_change alert, and sale date and
                // document number for an unread ownership_change alert.
                fillTextField(R.id.priceText, prop.getSalesPrice(true), "value_change")
                fillTextField(R.id.saleDateText, prop.saleDate, "ownership_change")
                fillTextField(R.id.poolText, prop.pool, null)
                fillTextField(R.id.docNumText, prop.documentNumber, "ownership_change")
                fillTextField(R.id.sqFtText, prop.buildingArea, null)
                fillTextField(R.id.assessedText, prop.assessedLandValue, null)
                fillTextField(R.id.lotSizeText, prop.lotArea, null)
                fillTextField(R.id.improvementText, prop.assessedImprovementValue, null)
                fillTextField(R.id.yearBuiltText, prop.yearBuilt, null)
                fillTextField(R.id.zoningText, prop.zoning, null)

                fillTextField(R.id.landUse, prop.useCodeDescription, null)

                // The notes field is overwritten with the stored notes of the newly shown
                // property.
                fillTextField(R.id.notes, prop.notes, null)


            }

        }

    /**
     * Shows the new-owner tooltip only when the owner was flagged and no tooltip object is held; a
     * directions tooltip from onStart also counts as held.
     */
    private fun showNewOwnerMessage() {
        if (newOwner && tooltip == null) {
            tooltip = this.showTooltip(this.rootView!!.findViewById<View>(R.id.copy_name_button), R.string.new_owner_alert)
        }
    }

    /**
     * Example: alerts of value_change (read), ownership_change (unread) and ownership_change
     * (unread) give a map with only ownership_change, keyed to the first of the two, so
     * value_change returns false.
     */
    private fun hasNewAlert(alertType: String) : Boolean {
        if (!alertsOn || this.alerts == null || this.alerts!!.size == 0) {
            return false
        }

        // The map is built on the first call for the current property and reused afterwards. For each type, only the first
        // unread alert is kept.
        if (this.alertMap == null) {

            this.alertMap = HashMap<String,FarmAlert>()

            //build our map
            for(alert in this.alerts!!) {

                //we only care about type coloring if it's not read
                if (!alert.isRead) {
                    val type = alert.type
                    if (!alertMap!!.containsKey(type)) {
                        // Every unread alert is assumed to have a non-null type.
                        alertMap!![type!!] = alert
                    }
                }
            }
        }

        return alertMap!!.containsKey(alertType)
    }

    /**
     * Only ever sets red; returns whether it did so that callers can act on a flagged field.
     */
    private fun setColor(textView: TextView, alertType: String) : Boolean {
        if (hasNewAlert(alertType)) {
            textView.setTextColor(Color.RED)
            return true
        }

        return false
    }

    /**
     * Clears alerts and the map so hasNewAlert rebuilds from this property's alerts, then fetches
     * them. Both the success and failure callbacks count down the latch, so field filling always
     * goes ahead.
     */
    private fun showAlerts(countDownLatch: CountDownLatch) {

        val activity = activity!!

        this.alerts = null
        this.alertMap = null

        //get alerts
        this.helper.cloudFarm.getAlerts(this.prop.propertyNumber, activity,  {

            this.alerts = it
            // Released before any list building so waiting fields can fill while the alert UI is
            // set up.
            countDownLatch.countDown()

            //show the one time alert dialog for new alerts
            val newAlerts = FarmAlert.filterNew(this.alerts!!)
            if (newAlerts.size > 0) {
                // New alerts are shown once in a dialog, and WalkingFarmDetailMarkRead receives
                // the same list.
                FarmAlertDialog.showFarmAlertNotice(newAlerts, activity, WalkingFarmDetailMarkRead(newAlerts))
            }


            if (this.alerts!!.size > 0) {
                //hide the no results view
                val no_alerts = rootView!!.findViewById<View>(R.id.no_alerts)
                no_alerts.visibility = View.GONE

                // One row per alert, in the order returned, bound by the inner ViewBinder.
                val data = ArrayList<RecycleAdapter.Datum>()

                for (alert in this.alerts!!) {
                    val each = RecycleAdapter.Datum(alert)
                    data.add(each)
                }

                val alertList = rootView!!.findViewById<RecyclerView>(R.id.alert_list)

                RecyclerViewBuilder(activity, alertList)
                        .setLayoutResource(R.layout.farm_alert_card)
                        .setViewIds(R.id.icon, R.id.alert_type, R.id.alert_data)
                        .setData(data)
                        .setViewBinder(ViewBinder())
                        .build()

                // Opens the alert panel only when there is at least one alert.
                toggleView(alertLabel, alertContents)
            }
        },
        {
            logger!!.severe("Error getting farm alerts", it)
            countDownLatch.countDown()
        })
    }

    /**
     * Sets the text (a null value shows as empty) and, when an alert type is given, colours the
     * field if that type has an unread alert.
     */
    private fun fillTextField(i: Int, value: String?, alertType: String?) {

        val textView = rootView!!.findViewById<TextView>(i)

        textView.text = value
        if (alertType != null) {
            setColor(textView, alertType)
        }
    }

    /**
     * direction is -1 or +1 from the page buttons; out-of-range targets are logged and ignored.
     * The current property is saved first, and index, prop and the display change only in the
     * save's success callback.
     */
    private fun changePage(direction: Int) {

        val newIndex = index + direction
        val size = this.cloudFarm.size();

        if (newIndex < 0 || newIndex > size -1)   {
            logger!!.severe("Attempt to navigate to property $newIndex of $size")
            return
        }

        save({
            index = newIndex
            prop = cloudFarm.getPropertyList()[index]

            displayReport(true)
            },
            {
                e -> logger!!.severe("Error saving walking farm", e)
                DialogUtils.getInstance().reportSystemError(activity)
            })


    }

    /**
     * Records a tracking event, then asks AddressUtils for directions to the property's address.
     */
    private fun showMap() {
        getMainActivity { activity ->
            activity.track("walking_farm", "map_view_driving_directions")

            val singleton = AddressUtils.getInstance()

            singleton.showDirections(prop.getAddressString(), activity)

        }
    }

    /**
     * Records a tracking event, then runs a property query on the address with the CITYSTATE
     * address type.
     */
    private fun showProperty() {

        getMainActivity { activity ->
            activity.track("walking_farm", "open_property_report")

            var singleton = PropertyQueryManager(activity)

            singleton.queryWebService(prop.address, PropertyInfoService.EAddressType.CITYSTATE)

        }
    }

    /**
     * The subject is formatted with the app name and the body is the text from getPropertyText;
     * EmailHelper sends the message.
     */
    private fun emailLead() {
        val activity = activity
        val propertyText = getPropertyText()

        val message = EmailHelper.MailMessage(activity!!)
        message.subject = activity.getString(R.string.email_lead_subject, Resource.getString(activity, R.string.app_name))
        message.body = propertyText
        message.chooserMessage = resources.getString(R.string.email_chooser_message_property)

        EmailHelper(activity).sendEmail(message)
    }

    /**
     * Binds one alert card: an icon for the alert type tinted with the accent colour, the display
     * type, and a nested list holding the alert's date followed by its data pairs.
     */
    private inner class ViewBinder: RecycleAdapter.ViewBinder {
        /**
         * Shared by every bind and cleared at the start of each, so it holds only the card being
         * bound.
         */
        private val list = ArrayList<RecycleAdapter.Datum>()

        override fun onBindViewHolder(datum: RecycleAdapter.Datum, viewHolder: RecycleAdapter.ViewHolder, position: Int) {

            val icon = viewHolder.views[0] as ImageView
            val type = viewHolder.views[1] as TextView
            val data = viewHolder.views[2] as RecyclerView


            val alert = datum.dataItems[0] as FarmAlert

            icon.setImageResource(AlertType.getIcon(alert.type))
            tintImage(icon, R.color.accent)

            type.text = alert.displayType

            list.clear()

            val builder = RecyclerViewBuilder(activity!!, data)
                    .setLayoutResource(R.layout.two_item_list_horizontal)
                    .setAlternate(true)

            // First nested row is the alert date with an empty second column.
            var each = RecycleAdapter.Datum(alert.dateString, "")
            list.add(each)

            val alertData = alert.data
            if (alertData != null) {
                for (element in alertData) {
                    // Each data element is read as a JSON object and only its first entry is used:
                    // an element with key k and value v becomes the row (k, v), the value read as
                    // a string.
                    val entry = element.asJsonObject.entrySet().iterator().next()
                    val key = entry.key

                    each = RecycleAdapter.Datum(key, entry.value.asString)
                    list.add(each)

                }
            }

            builder.setData(list)
            builder.build()

        }
    }

}
