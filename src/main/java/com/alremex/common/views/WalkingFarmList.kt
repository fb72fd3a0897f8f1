/*
 * Shows the properties of one cloud farm report as a swipeable, sortable list, with buttons for a
 * map, export options and a per-row lead status chooser. onCreateView builds the recycler, swipe
 * handling and layout manager; onResume then fetches the report named by the "reportId" argument
 * and hands it to startup, which creates the helper, loads alerts and installs WFListAdapter. When
 * farm alerts are enabled, alertCountDown gates both the hiding of progress and every row bind
 * until the alert request finishes. The helper field is set in a callback, and most actions
 * dereference it with !!, so they expect that callback to have run first. currentPosition links
 * the row whose status button was tapped to the chooser's result in onActivityResult.
 */
package com.alremex.common.views

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.activities.WalkingFarmStatusChooser
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmProperty
import com.alremex.common.models.LeadStatus
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.SwipeableRecyclerViewTouchListener
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.propertyforcecore.R

import java.io.IOException
import java.util.concurrent.CountDownLatch

/**
 * Walking farm list fragment
 */
class WalkingFarmList : BaseFragment() {

    /**
     * Created in onCreateView; startup scrolls it to the report's index and onPause reads its
     * first visible row.
     */
    internal var layoutManager: LinearLayoutManager? = null

    internal var recyclerView: RecyclerView? = null

    /**
     * Assigned only by getHelper's success callback; showMap, share, sort, delete and savePosition
     * all use it with !!.
     */
    internal var helper: FarmReportHelper? = null
    /**
     * Created with a count of one only when alerts are on, and counted down once by either alert
     * callback; null means rows bind without waiting.
     */
    internal var alertCountDown: CountDownLatch? = null

    /**
     * Property numbers that have alerts; stays null until the alert request succeeds, and
     * finishBind treats null as no alert.
     */
    private var alerts: MutableSet<Int>? = null

    /**
     * These hold the formatted spinner labels, and sort(String) compares the chosen label against
     * them to pick an order.
     */
    private var sortApn: String? = null
    private var sortLead: String? = null
    private var sortStreet: String? = null
    internal var alertsOn = false

    /**
     * Row whose status is being changed; updateLeadStatus applies the chooser's result to this
     * index.
     */
    private var currentPosition: Int = 0
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.walking_farm_list, container, false)

        // The latch is created here, before onResume fetches the report, so startup and every bind
        // see it.
        getMainActivity { activity ->
            alertsOn = Resource.getBoolean(activity, R.bool.farm_alerts)
            if (alertsOn) {
                alertCountDown = CountDownLatch(1)
            }

            // get recycler
            //
            recyclerView = rootView!!.findViewById<View>(R.id.WalkingFarmListView) as RecyclerView?
            recyclerView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself, so the spinner is built only once, after the first
                // layout pass.
                override fun onGlobalLayout() {
                    recyclerView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    setUpSortSpinner()
                }
            })
            // recyclerView props
            //
            recyclerView!!.addOnItemTouchListener(
                    SwipeableRecyclerViewTouchListener(recyclerView!!,
                            object : SwipeableRecyclerViewTouchListener.SwipeListener {
                                override fun canSwipe(): Boolean {
                                    return true
                                }

                                // Both swipe directions delete the same way.
                                override fun onDismissedBySwipeLeft(recyclerView: RecyclerView, reverseSortedPositions: IntArray) {
                                    dismiss(reverseSortedPositions)
                                }

                                override fun onDismissedBySwipeRight(recyclerView: RecyclerView, reverseSortedPositions: IntArray) {
                                    dismiss(reverseSortedPositions)
                                }

                                // Positions come highest first, so deleting from the report does
                                // not shift the ones still to go; for [5, 2], removing 5 first
                                // leaves index 2 on the same row.
                                private fun dismiss(reverseSortedPositions: IntArray) {
                                    // delete directly
                                    //
                                    for (position in reverseSortedPositions) {
                                        delete(position)
                                    }
                                    // Refreshes at once; the adapter's own row removal happens
                                    // later, in delete's save callback.
                                    dataChanged()
                                }
                            }))

            recyclerView!!.setHasFixedSize(true)

            // init layout manager
            layoutManager = LinearLayoutManager(activity)

            // init recyclerView
            //
            recyclerView!!.setLayoutManager(layoutManager)
        }
        rootView!!.findViewById<View>(R.id.mapBtn).setOnClickListener { v -> showMap() }
        rootView!!.findViewById<View>(R.id.shareBtn).setOnClickListener { v -> share() }

        return rootView
    }

    /**
     * The empty first option is what the spinner selects at first, and sort(String) ignores it, so
     * no sorting happens until the user picks a real label.
     */
    internal fun setUpSortSpinner() {
        val sortOptions = ArrayList<String>()
        val resources = this.resources
        sortOptions.add("")
        val baseText = resources.getString(R.string.sort_option)
        sortApn = String.format(baseText, resources.getString(R.string.apn))
        sortOptions.add(sortApn!!)
        sortLead = String.format(baseText, resources.getString(R.string.lead_status))
        sortOptions.add(sortLead!!)
        sortStreet = String.format(baseText, resources.getString(R.string.sort_street))
        sortOptions.add(sortStreet!!)

        val spinner = rootView!!.findViewById<View>(R.id.sort_spinner)
        val helper = SpinnerHelper(spinner)
        // Requires the fragment to be attached to an activity.
        val adapter = ArrayAdapter<String>(activity!!, android.R.layout.simple_spinner_item, sortOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        helper.setAdapter(adapter)
        helper.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // The index maps straight into sortOptions because the adapter was built from that
            // same list.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                val option = sortOptions[i]
                sort(option)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {

            }

        })
        // This listener is never removed, so the selected text is recoloured black on every layout
        // pass.
        helper.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val tv = helper.selectedView as TextView?
                tv?.setTextColor(Color.BLACK)
            }
        })
    }

    /**
     * Throws if the "reportId" argument is missing; progress shown here is hidden in startup once
     * the adapter is installed.
     */
    override fun onResume() {
        getMainActivity { activity ->
            super.onResume()

            activity.showProgress()
            activity.track("walking_farm", "get_list")
            // get id from bundle
            //
            val id = arguments!!.getString("reportId")!!
            // fetch report
            //
            FarmReportHelper.getById(activity, id, false, { farm -> startup(activity, farm) }, { e ->
                logger.severe("Error resuming walking farm list activity", e)
                DialogUtils.getInstance().showDialog(activity, R.string.error_system)
            })
        }
    }

    internal fun startup(activity: MainActivity, farm: CloudFarmReport) {
        // Runs first because later steps and user actions read helper.
        getHelper(farm)
        val index = farm.index
        // set current position
        //
        layoutManager!!.scrollToPosition(index)

        if (alertsOn) {
            // Both callbacks count the latch down, so a failed request still releases waiting
            // binds; the set then stays null and every badge is invisible.
            farm.getAlerts(true, activity, { alerts ->
                this@WalkingFarmList.alerts = HashSet<Int>()
                for (alert in alerts) {
                    this@WalkingFarmList.alerts!!.add(alert.propertyNumber)
                }
                alertCountDown!!.countDown()
            }, { error ->
                logger.severe("Error getting farm alerts", error)
                alertCountDown!!.countDown()
            })
        }
        // set row count
        //
        setRecordCount(farm)

        // set header
        //
        val headerText = rootView!!.findViewById<TextView>(R.id.headerText)
        headerText.text = farm.name
        // get properties
        //
        val properties = farm.getPropertyList()
        // An empty report leaves listAdapter null, which later makes sort show its error dialog.
        if (properties.size == 0) {
            DialogUtils.getInstance().reportSystemError(activity)
        } else {
            // create and set adapter
            //
            listAdapter = WFListAdapter(properties)
            recyclerView!!.adapter = listAdapter
            // clear currentProperty/index
            //
            val appUtils = AppUtils.getInstance(activity)
            val storage = appUtils.localStorage
            storage.removeItem("walking_farm_position")
            storage.removeItem("walking_farm_current_report")
            // With alerts on, progress and the swipe hint wait until the alert request has
            // finished.
            if (alertCountDown == null) {
                activity.hideProgress()
                Toast.makeText(activity, R.string.swipe_delete, Toast.LENGTH_SHORT).show()
            } else {
                AsyncUtils.await(alertCountDown!!) {
                    activity.hideProgress()
                    Toast.makeText(activity, R.string.swipe_delete, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Shows the report's own property count, not the adapter's size.
     */
    internal fun setRecordCount(report: CloudFarmReport) {
        val count = rootView!!.findViewById<TextView>(R.id.recordCount)
        count.text = report.propertyCount.toString()
    }

    /**
     * Only the status chooser's result is handled, and resultCode is not checked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == WalkingFarmStatusChooser.REQUEST_CODE) {
            updateLeadStatus(data)
        }
    }

    /**
     * Needs data carrying a LeadStatus under "lead_status"; when online it saves that status for
     * currentPosition and, on success, reloads the whole list from the report. Progress is hidden
     * whether or not the save succeeds, and when offline only a warning is shown.
     */
    private fun updateLeadStatus(data: Intent?) {
        // get context
        //
        val activity = activity!!
        val dialogs = DialogUtils.getInstance()
        // check for connectivity
        //
        val appUtils = AppUtils.getInstance(activity)
        if (appUtils.isOnline(activity)) {
            // show progress
            //
            dialogs.showProgress(activity)
            // get status
            //
            val status = data!!.getSerializableExtra("lead_status") as LeadStatus
            // save with callback
            //
            helper!!.cloudFarm.setPropStatus(currentPosition, status, activity) { success ->
                if (success) {
                    // re-init list with data from cloud report
                    //
                    val properties = helper!!.cloudFarm.getPropertyList()
                    listAdapter!!.reset(properties)
                    // update list
                    //
                    listAdapter!!.notifyDataSetChanged()
                }
                dialogs.hideProgress()
            }
        } else {
            dialogs.showDialog(activity, R.string.warning_save_text, R.string.error_save_title)
        }
    }

    /**
     * Saving the first visible row also updates currentPosition and the report's stored position.
     */
    override fun onPause() {
        super.onPause()
        // save first visible position
        //
        savePosition( this.layoutManager!!.findFirstVisibleItemPosition() )
    }

    /**
     * Uses the same "reportId" key that onResume reads.
     */
    private fun showMap() {
        val bundle = Bundle()
        val reportId = helper!!.cloudFarm.objectId
        bundle.putString("reportId", reportId)
        getMainActivity { mainActivity -> mainActivity.replaceFragment(WalkingFarmMap(), bundle) }
    }

    /**
     * The export callback is set on WalkingFarmExportChooser before the chooser is shown; CSV goes
     * to shareCsv and PDF to the helper's options.
     */
    private fun share() {
        getMainActivity { mainActivity ->
            WalkingFarmExportChooser.setCallback( object: WalkingFarmExportChooser.Callback {
                override fun exportCsv() {
                    shareCsv()
                }

                override fun exportPdf() {
                    helper!!.openPdfOptions(mainActivity)
                }
            })
            val chooser = WalkingFarmExportChooser()
            val manager = mainActivity.supportFragmentManager
            chooser.show(manager, "walking_farm_export")
        }
    }

    /**
     * An IOException is logged and its message is shown in a dialog through error().
     */
    internal fun shareCsv() {
        getMainActivity { activity ->
            activity.track("walking_farm", "export_csv")
            try {
                helper!!.cloudFarm.shareCsv(activity)
            } catch (e: IOException) {
                error("Error exporting CSV file", e)
            }
        }
    }

    /**
     * Saves the tapped row, then opens the detail view with the report id, that row's index and
     * the report size; any exception is logged and rethrown.
     */
    internal fun rowClicked(position: Int) {
        try {
            logger.debug("Clicked item $position")
            getMainActivity { activity ->
                activity.showProgress()
                savePosition( position )
                // get report and current item index
                //
                val report = helper!!.cloudFarm
                val bundle = Bundle()
                bundle.putString("reportId", report.objectId)
                bundle.putInt("index", position)
                bundle.putInt("count", report.size())
                activity.replaceFragment( WalkingFarmDetail(), bundle)
            }
        }
        catch (e: Exception) {
            logger.severe( "Error opening farm report", e )
            throw e
        }
    }

    /**
     * Keeps the fragment's field and the report's stored position in step.
     */
    internal fun savePosition( position: Int ) {
        currentPosition = position
        helper!!.cloudFarm.savePosition( position )
    }

    /**
     * Does not refresh; the caller must notify the adapter.
     */
    fun remove(index: Int) {
        listAdapter!!.remove( index, false )
    }

    internal fun dataChanged() {
        listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Sorts the report's list in place, then gives the sorted list to the adapter, which redraws.
     */
    private fun sort(sortOption: CloudFarmReport.SORT_ORDER, context: Context) {
        val report = helper!!.cloudFarm
        // sort
        //
        report.sortPropertyList(sortOption, context)
        // set list
        //
        if (listAdapter == null) {
            DialogUtils.getInstance().showDialog(context, R.string.error_sorting)
            logger.severe("listAdapter is null attempting to sort walking farm list")
        } else {
            listAdapter!!.reset(report.getPropertyList())
        }
    }

    /**
     * Picks the order by comparing labels for equality; for example, choosing index 2 matches
     * sortLead and gives LEAD_STATUS. The empty or any unknown option returns with no change.
     */
    private fun sort(option: String?) {
        val order: CloudFarmReport.SORT_ORDER
        if (option == sortApn) {
            order = CloudFarmReport.SORT_ORDER.APN
        } else if (option == sortLead) {
            order = CloudFarmReport.SORT_ORDER.LEAD_STATUS
        } else if (option == sortStreet) {
            order = CloudFarmReport.SORT_ORDER.STREET
        } else {
            return
        }
        sort(order, activity!!)
    }

    /**
     * Logs with or without a cause, then shows the raw message to the user.
     */
    private fun error(message: String, theErr: Exception?) {
        if (theErr == null) {
            logger.severe(message)
        } else {
            logger.severe(message, theErr)
        }
        val activity = activity
        val instance = DialogUtils.getInstance()
        instance.showDialog(activity!!, message)
    }

    /**
     * The constructor copies the given list, but reset stores the list it receives, so after a
     * reset the adapter holds the report's own list.
     */
    inner class WFListAdapter(items: MutableList<FarmProperty>) : RecyclerView.Adapter<WFListAdapter.Holder>() {

        private var mItems: MutableList<FarmProperty> = ArrayList(items)

        init {
            validate( items )
        }

        /**
         * Throws IllegalArgumentException for a null list, a null item or an item whose json is a
         * JSON null.
         */
        private fun validate( items: List<FarmProperty?>? ) {
            requireNotNull( items )
            items.forEach { p ->
                requireNotNull( p )
                require( p.json.isJsonNull == false)
            }
        }

        /**
         * With refresh left at true, as in delete's callback, the adapter redraws at once;
         * remove(index) on the fragment passes false.
         */
        @JvmOverloads
        internal fun remove(position: Int, refresh: Boolean = true) : FarmProperty {
            val property = mItems.removeAt(position)
            if (refresh) {
                notifyDataSetChanged()
            }
            return property
        }

        /**
         * Uses the fragment's activity, so rows can be created only while attached.
         */
        override fun onCreateViewHolder(parent: ViewGroup, i: Int): Holder {
            val view = activity!!.layoutInflater.inflate(R.layout.walking_farm_list_item, parent, false)
            return Holder(view)
        }

        override fun onBindViewHolder(viewHolder: Holder, i: Int) {
            viewHolder.bind(i)
        }

        override fun getItemCount(): Int {
            return mItems.size
        }

        /**
         * Validates before replacing, so a bad list leaves the current items unchanged.
         */
        internal fun reset( items: MutableList<FarmProperty> ) {
            validate(items)
            mItems = items
            notifyDataSetChanged()
        }


        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val address: TextView
            val ownerText: TextView
            val beds: TextView
            val baths: TextView
            val area: TextView
            val count: TextView
            val statusButton: ImageButton
            val owner: ImageView
            val badge: View

            init {
                badge = itemView.findViewById( R.id.circle )
                address = itemView.findViewById(R.id.addressText)
                ownerText = itemView.findViewById(R.id.ownerText)
                beds = itemView.findViewById(R.id.bedsText)
                baths = itemView.findViewById(R.id.bathsText)
                area = itemView.findViewById(R.id.sqFtText)
                count = itemView.findViewById(R.id.count)
                statusButton = itemView.findViewById(R.id.statusBtn)
                owner = itemView.findViewById(R.id.ownerIcon)

                // Reads adapterPosition at click time, so the index stays correct after rows move.
                itemView.findViewById<View>(R.id.row).setOnClickListener(
                        View.OnClickListener { rowClicked( adapterPosition ) })
                // When online, saves this row as currentPosition and makes this fragment the
                // chooser's target, so the result reaches onActivityResult and updateLeadStatus
                // edits this row. When offline it shows a warning and does not open the chooser.
                statusButton.setOnClickListener(View.OnClickListener {
                    // get context
                    //
                    val activity = activity!!
                    val instance = AppUtils.getInstance(activity)
                    val dialogs = DialogUtils.getInstance()
                    // check for connect
                    //
                    if (instance.isOnline(activity)) {
                        // remember this spot
                        //
                        val position = adapterPosition
                        savePosition( position )
                        // show status chooser
                        //
                        val chooser = WalkingFarmStatusChooser()
                        chooser.setTargetFragment(this@WalkingFarmList, WalkingFarmStatusChooser.REQUEST_CODE)
                        dialogs.showDialogFragment(chooser, "status_chooser", activity)
                    } else {
                        // display warning
                        //
                        dialogs.showDialog(activity, R.string.warning_save_text, R.string.error_save_title)
                    }
                })
            }


            /**
             * With a latch present, the bind is deferred until the alert request has finished,
             * either way.
             */
            fun bind(index: Int) {
                // ensure alerts are ready to process
                //
                if (alertCountDown == null) {
                    finishBind(index)
                } else {
                    // wait for the alerts before binding
                    //
                    AsyncUtils.await(alertCountDown!!) { finishBind(index) }
                }
            }

            /**
             * The badge is visible for alerted rows, invisible (still taking space) for others,
             * and gone when alerts are off. buildingArea is dereferenced with !!, so a property
             * without it throws here.
             */
            fun finishBind(index: Int) {
                val prop = mItems[index]
                // check alerts
                //
                if (alertsOn) {
                    val containsKey = alerts?.contains(prop.propertyNumber) == true
                    badge.visibility = if (containsKey) View.VISIBLE else View.INVISIBLE
                } else {
                    badge.visibility = View.GONE
                }
                // set address
                //
                val addressString = prop.getAddressString()
                address.text = addressString
                // owner
                //
                ownerText.text = prop.getOwnerDisplay(true )
                beds.text = na(prop.getBedrooms()) + "BR"
                baths.text = na(prop.getBathrooms()) + "BA"
                area.text = prop.buildingArea!! + " SqFt"
                // Numbers rows from one, so position 0 shows "1".
                count.text = (position + 1).toString()
                if (prop.isOwnerOccupied)
                    owner.setImageResource(R.drawable.walking_farm_occupied)
                else
                    owner.setImageResource(R.drawable.walking_farm_non_occupied)
                // get lead status of the property
                //
                val activity = activity
                // When no status comes back, a warning is logged and the button's image is left
                // unchanged.
                val status = prop.getStatus(activity!!)
                if (status == null) {
                    logger.warning("No status returned for property " + addressString
                            + " on farm " + helper!!.cloudFarm.objectId)
                } else {
                    statusButton.setImageResource(status.indicator)
                }
            }

            /**
             * Blank or "0" becomes "N/A " so the suffix reads "N/A BR"; otherwise the value is
             * joined directly, as in "3BR".
             */
            private fun na(input: String?): String {
                var result = input
                if (StringUtilities.isBlank(result) || "0" == result) {
                    result = "N/A "
                }
                return result!!
            }
        }
    }

    /**
     * Stays null until startup gets a non-empty property list.
     */
    internal var listAdapter: WFListAdapter? = null

    // remove/delete property from list
    //
    internal fun delete(position: Int) {
        getMainActivity { activity ->
            activity.showProgress()
            val report = helper!!.cloudFarm
            report.deleteProperty(position)
            // save to cloud
            //
            ParseDotComService.saveWithRetry(report, activity, ParseDotComService.getSaveCallback { e ->
                if (e == null) {
                    logger.debug("Finished cloud report save")
                    listAdapter!!.remove(position)
                    setRecordCount(report)
                } else {
                    logger.severe("Error deleting farm property", e)
                    DialogUtils.getInstance().reportSystemError(activity)
                }
                activity.hideProgress()
            })
        }
    }

    /**
     * On success the helper is stored for later use; on failure the error is logged, reported, and
     * helper keeps its previous value.
     */
    private fun getHelper(report: CloudFarmReport) {
        getMainActivity { activity ->
            FarmReportHelper.getInstance(report, activity, { h -> helper = h },
            { h -> logger.severe("Error getting farm report helper", h)
                DialogUtils.getInstance().reportSystemError(activity)
            })
        }
    }
}
