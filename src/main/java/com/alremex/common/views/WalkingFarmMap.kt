/*
 * Shows a farm report's properties as map markers and lets the user reorder them by drawing a line
 * across the map. onCreateView loads the report named by the reportId argument, then its
 * FarmReportHelper, then, when the farm_alerts resource is set, which properties have alerts. Each
 * outcome of those loads releases alertCountDown, and displayMarkers waits on that latch before
 * MarkerTask builds marker data off the UI thread and finishMarkers places it. An optional index
 * argument switches to single-property mode, where only that property is marked. In Order mode a
 * DrawView overlay collects a stroke, lineFinished turns it into coordinates, and SortTask matches
 * them to nearby visible markers, saves the new order and redraws.
 */
package com.alremex.common.views

import android.content.Context
import android.graphics.PointF
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.parse.ParseException
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmProperty
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.mapping.DrawView
import com.alremex.propertyforcecore.R
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.CountDownLatch

class WalkingFarmMap: MapFragment() {

    companion object {
        private const val LOG_TAG = "WalkingFarmMap"
        /**
         * Radius in meters, the unit Location.distanceBetween reports, within which a point of the
         * drawn line picks up a marker: a marker 40 m from a point matches, one 60 m away does
         * not.
         */
        private const val MAX_DISTANCE = 50f

        /**
         * Owner-mode icon: occupancy picks the base drawable and hasAlert picks its badged
         * variant, giving four possible results.
         */
        private fun getOwnerOccupiedMarker(property: FarmProperty, hasAlert: Boolean, helper: FarmReportHelper?): Int {
            return if (hasAlert)
                if (property.isOwnerOccupied)
                    R.drawable.marker_occupied_badge
                else
                    R.drawable.marker_not_occupied_badge
            else
                if (property.isOwnerOccupied)
                    R.drawable.marker_occupied
                else
                    R.drawable.marker_not_occupied
        }
    }

    /**
     * Chooses what colors the markers: Owner uses occupancy and Lead uses the property status. The
     * enum name is what setMarkerMode stores and what onResume reads back with valueOf.
     */
    private enum class MARKER_MODE(internal val event: String) {
        Owner("owner"),
        Lead("lead")
    }

    /**
     * Normal opens info windows on marker taps; Order lets the user draw a line to reorder the
     * properties.
     */
    enum class MAP_MODE {
        Normal, Order
    }

    private var occupiedMode: Button? = null
    private var leadMode: Button? = null
    private var markerMode: MARKER_MODE? = null

    /**
     * True while the overlay takes touches and map scroll and zoom are switched off.
     */
    private var drawMode: Boolean = true
    /**
     * Drawing overlay, created lazily by setDrawMode and added on top of mapContainer.
     */
    private var glass: DrawView? = null
    /**
     * Positions of the markers placed by finishMarker. The list is cleared before each redraw, and
     * SortTask reads it to find the markers in view.
     */
    @JvmField val markers = ArrayList<LatLng>()
    @JvmField var helper: FarmReportHelper? = null
    @JvmField var report: CloudFarmReport? = null
    /**
     * Non-null means single-property mode. It holds the property index passed as the index
     * argument and is read by propertyIndex, the info window and MarkerTask.
     */
    @JvmField var index: Int? = null
    @JvmField var alerts: Boolean = false
    /**
     * Property numbers that have alerts; getMarkerInfo compares FarmProperty.propertyNumber
     * against this set.
     */
    @JvmField var propsWithAlerts: Set<Int> = HashSet()

    /**
     * Counted down on every outcome of the loads in onCreateView: success, report error, helper
     * error, alert error, or alerts turned off. displayMarkers can therefore go on after a failed
     * load as well.
     */
    private val alertCountDown = CountDownLatch(1)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        rootView = inflater.inflate(R.layout.walking_farm_map, container, false)
        markerMoved = true
        // A drawing overlay made for an earlier view, before a property was opened, went with it.
        glass = null

        super.onCreateView(inflater, container, savedInstanceState)

        this.alerts = resources.getBoolean(R.bool.farm_alerts)

        val drawOrderLayout = rootView!!.findViewById<View>(R.id.drawOrderButtonLayout)

        drawOrderLayout.visibility = View.VISIBLE

        occupiedMode = rootView!!.findViewById(R.id.ownerOccupiedBtn)
        leadMode = rootView!!.findViewById(R.id.leadStatusBtn)

        this.setClickListeners(rootView!!)

        val extras = arguments

        getMainActivity { activity ->

            val args = arguments!!

            val reportId = args.getString("reportId")!!

            FarmReportHelper.getById(activity, reportId, true, { cloudFarm ->

                this.report = cloudFarm

                FarmReportHelper.getInstance(report!!, activity, { helper ->

                    this.helper = helper

                    val propertyList = report!!.getPropertyList()

                    // With alerts off the latch is released at once, and propsWithAlerts stays
                    // empty.
                    if (alerts) {

                        cloudFarm.hasAlerts(activity, { propsWithAlerts ->

                            this.propsWithAlerts = propsWithAlerts

                            alertCountDown.countDown()

                        }, { e ->

                            logger!!.severe("Error checking alerts", e)
                            alertCountDown.countDown()
                        })

                    } else
                        alertCountDown.countDown()

                    val orderButton = rootView!!.findViewById<View>(R.id.orderBtn)

                    // An index argument means the map was opened for a single property.
                    if (extras!!.containsKey("index")) {
                        index = extras.getInt("index")
                        orderButton.visibility = View.GONE
                    } else {
                        index = null
                        orderButton.visibility = View.VISIBLE
                    }

                    // Normal mode installs the marker-tap handler and sets the visibility of every
                    // mode button, orderBtn included.
                    this.setMapMode(MAP_MODE.Normal)

                    // getInfoWindow returns the whole custom window, so getInfoContents, which
                    // returns null, supplies no content.
                    setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {

                        override fun getInfoWindow(marker: Marker): View? {

                            val v = activity.layoutInflater.inflate(R.layout.walking_farm_map_info, null)
                            val propertyList = report!!.getPropertyList() // the order drawn last

                            // propertyIndex returns -1 for an unknown position, and the first
                            // property when several share one LatLng.
                            val index = propertyIndex(marker.position)
                            val total = propertyList.size

                            // The index is -1 or out of range when the marker's coordinates no
                            // longer match a property. The error is then logged and reported, and
                            // the blank inflated window is still returned.
                            if (index in 0..(total - 1)) {
                                val property = propertyList[index]

                                val title = v.findViewById<TextView>(R.id.title)
                                // Multi-property mode shows a 1-based title: property index 2 in a
                                // list of 10 reads as 3 of 10.
                                if (this@WalkingFarmMap.index == null)
                                    title.text = getString(R.string.property_n_of_m, index + 1, total)
                                else
                                    title.visibility = View.GONE

                                val address = v.findViewById<TextView>(R.id.addressText)
                                address.text = formatAddress(property.address)

                                val status = property.getStatus(activity)

                                val statusText = v.findViewById<TextView>(R.id.statusText)
                                statusText.text = status!!.getDescription(activity)
                                statusText.setTextColor(status.getColor(activity))

                                val ownerIcon = v.findViewById<ImageView>(R.id.ownerIcon)
                                ownerIcon.setImageResource(property.ownerOccupiedImg)

                            } else {
                                logger!!.severe(
                                    "Tried to access property number $index when list has $total elements.",
                                    IllegalStateException().fillInStackTrace()
                                )
                                DialogUtils.getInstance().reportSystemError(activity)
                            }

                            return v
                        }

                        override fun getInfoContents(marker: Marker): View? {
                            return null
                        }
                    })

                }, { e ->

                    logger!!.severe("Error in walking farm map", e)
                    // On a helper load error the latch is still released, so displayMarkers can go
                    // on.
                    DialogUtils.getInstance().reportSystemError(activity)
                    alertCountDown.countDown()
                })

            }, {
                // On a report load error, report stays null, and displayMarkers checks for that
                // before drawing.
                DialogUtils.getInstance().reportSystemError(activity)
                alertCountDown.countDown()
            })
        }

        return rootView!!
    }

    /**
     * A stored marker type takes priority, and every setMarkerMode call writes one. When nothing
     * is stored and no mode is set yet, Lead is used. Each of the three branches ends in
     * displayMarkers.
     */
    override fun onResume() {
        super.onResume()
        val context = activity!!
        val settings = Settings(context)
        val behavior = settings.walkingFarmMarkerType

        if (behavior != null)
            // MARKER_MODE.valueOf throws on any stored name other than Owner or Lead.
            setMarkerMode(MARKER_MODE.valueOf(behavior), context)
        else if (markerMode == null)
            setMarkerMode(MARKER_MODE.Lead, context)
        else
            displayMarkers()
    }

    /**
     * Opens the detail screen for the property whose info window was tapped.
     */
    override fun onInfoWindowClick(marker: Marker) {
        val index = propertyIndex(marker.position)
        showDetail(index)
    }

    /**
     * The marker at position shows the property at this index: the one property of single-property
     * mode, else the first property with those coordinates, or -1. Properties without coordinates
     * have no marker, so a marker's place in markers is no property index.
     */
    private fun propertyIndex(position: LatLng): Int =
        index ?: report!!.getPropertyList().indexOfFirst { it.latitude == position.latitude && it.longitude == position.longitude }

    /**
     * Switches between tapping for info and drawing lines. Order mode starts with drawing on,
     * while Normal hides the overlay and turns all gestures back on. The done, draw and clear
     * buttons show only in Order mode, and the order button only in Normal mode.
     */
    fun setMapMode(newMode: MAP_MODE) {

        val orderButton = rootView!!.findViewById<View>(R.id.orderBtn)
        val doneButton = rootView!!.findViewById<View>(R.id.doneBtn)
        val drawButton = rootView!!.findViewById<Button>(R.id.drawBtn)
        val clearButton = rootView!!.findViewById<View>(R.id.clearBtn)

        val isNormal = newMode == MAP_MODE.Normal
        if (isNormal) {
            setMarkerClickListener { marker -> showInfoWindow(marker) }
            glass?.setVisibility(View.GONE)
            getUiSettings { uiSettings ->
                uiSettings.setAllGesturesEnabled(true)
            }
        } else
            setDrawMode(drawButton, true)

        doneButton.visibility = if (isNormal) View.GONE else View.VISIBLE
        drawButton.visibility = if (isNormal) View.GONE else View.VISIBLE
        clearButton.visibility = if (isNormal) View.GONE else View.VISIBLE

        orderButton.visibility = if (isNormal) View.VISIBLE else View.GONE
    }

    /**
     * The button label names the other mode, so while drawing it reads move_map. Drawing turns off
     * map scroll and zoom so that strokes reach the overlay instead of moving the map.
     */
    private fun setDrawMode(button: Button, value: Boolean) {

        drawMode = value
        button.setText(if (drawMode) R.string.move_map else R.string.draw)

        getUiSettings { uiSettings ->

            uiSettings.setScrollGesturesEnabled(!drawMode)
            uiSettings.setZoomGesturesEnabled(!drawMode)

            if (drawMode) {
                // The overlay is created once per view and afterwards only shown or hidden. Its
                // callback passes each finished stroke to lineFinished.
                if (glass == null) {
                    glass = DrawView(activity!!)
                    glass!!.setCallback { points -> lineFinished(points) }
                    val params = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    glass!!.layoutParams = params
                    (rootView!!.findViewById<View>(R.id.mapContainer) as ViewGroup).addView(glass)
                } else
                    glass!!.visibility = View.VISIBLE
            } else
                glass?.visibility = View.GONE
        }
    }

    private fun clearLine() {

        glass?.clear()
    }

    /**
     * Reorders the report by the order in which a drawn line passes near visible markers.
     * onPreExecute, on the UI thread, disables the buttons and collects the visible markers.
     * doInBackground waits for that through latch, matches the points and saves the report.
     * onPostExecute restores the UI. The fragment is held through a WeakReference, and each step
     * checks that it is still added.
     */
    class SortTask(fragment: WalkingFarmMap) : AsyncTask<LatLng, Void, String?>() {

        private val latch = CountDownLatch(1)
        private val fragmentRef: WeakReference<WalkingFarmMap> = WeakReference(fragment)
        /**
         * Holds drawBtn, clearBtn and doneBtn, which stay disabled while sorting runs.
         */
        private val buttons = arrayOfNulls<View>(3)
        /**
         * Maps each marker LatLng inside the visible bounds to its property's index. Markers with
         * identical coordinates share one key, and the value is the first index from propertyIndex.
         */
        private val displayedMarkers = HashMap<LatLng, Int>()

        override fun onPreExecute() {

            val fragment = fragmentRef.get()

            if (fragment == null || !fragment.isAdded)
                return

            val activity = fragment.activity as MainActivity?
            val rootView = fragment.rootView

            if (activity == null || rootView == null)
                return

            activity.showProgress(R.string.sorting_properties)

            this.buttons[0] = rootView.findViewById(R.id.drawBtn)
            this.buttons[1] = rootView.findViewById(R.id.clearBtn)
            this.buttons[2] = rootView.findViewById(R.id.doneBtn)

            for (b in buttons)
                b!!.isEnabled = false

            // getBounds delivers the visible region through a callback. Counting down the latch
            // tells doInBackground that displayedMarkers is filled.
            fragment.getBounds { bounds ->

                for (marker in fragment.markers) {

                    if (bounds.contains(marker)) {

                        val index = fragment.propertyIndex(marker)
                        this.displayedMarkers[marker] = index
                    }
                }

                this.latch.countDown()
            }
        }

        override fun doInBackground(vararg points: LatLng): String? {

            try {

                Thread.sleep(100)

                // wait until the markers inside the visible map bounds have been collected.
                latch.await()

            } catch ( ignored: InterruptedException) {}

            val helper = fragmentRef.get()

            if (helper != null && helper.isAdded) {

                // LinkedHashSet keeps first-insertion order and ignores repeats, so each property
                // keeps the place where the line first reached it. A line passing properties 3, 1,
                // then 3 again gives the order [3, 1].
                val sortedIndices = LinkedHashSet<Int>()

                // look at each point of the drawn line for nearby markers.
                var index = 0
                for (tap in points) {

                    index += 1

                    val matches = ArrayList<LatLng>()
                    for (marker in displayedMarkers.keys) {

                        val result = FloatArray(1)
                        // Writes the distance in meters into result[0].
                        Location.distanceBetween(tap.latitude, tap.longitude, marker.latitude, marker.longitude, result)

                        if (result[0].toDouble() < MAX_DISTANCE)
                            matches.add(marker)
                    }

                    helper.logger!!.debug("Found " + matches.size + " properties close enough to point $index")

                    // to disambiguate, sort by distance from the point.
                    if (matches.size > 0) {

                        // Sorts matches nearest first: distances of 12.5 m and 30 m give a
                        // difference of -17.5, so the comparator returns -1 and the 12.5 m marker
                        // goes first.
                        Collections.sort(matches) { o1, o2 ->

                            val one = FloatArray(1)
                            val two = FloatArray(1)

                            Location.distanceBetween(tap.latitude, tap.longitude, o1.latitude, o1.longitude, one)
                            Location.distanceBetween(tap.latitude, tap.longitude, o2.latitude, o2.longitude, two)

                            val result = one[0] - two[0]

                            when {
                                result == 0f -> 0
                                result < 0 -> -1
                                else -> 1
                            }
                        }

                        // add the closest marker and any others at exactly the same position.
                        var last: LatLng? = null
                        for (it in matches) {
                            if (last == null || last.latitude == it.latitude && last.longitude == it.longitude)
                                addProperty(sortedIndices, it, helper)
                            if (last == null)
                                last = it
                        }

                    }
                }

                // Only a line that matched at least one property changes the report. Otherwise the
                // miss message is returned and shown in a dialog.
                if (sortedIndices.size > 0) {

                    val report = helper.report!!

                    report.sortPropertyList(sortedIndices)

                    try {
                        // save and pin run synchronously on this background thread. A
                        // ParseException becomes an error message instead of a crash.
                        report.save()
                        report.pin()

                    } catch (e: ParseException) {

                        helper.logger!!.severe("Error sorting properties", e)
                        return "Error saving report"
                    }

                } else if (helper.isAdded) {

                    return helper.resources.getString(R.string.walking_farm_order_miss)
                } else {

                    return "Walking farm error"
                }

            } else {

                return "An error occurred"
            }

            // A null result tells onPostExecute that sorting succeeded.
            return null
        }

        /**
         * Looks up the property index that onPreExecute stored for this marker position and logs
         * its address. The index is added only if no earlier point of the line already added it.
         */
        private fun addProperty(added: MutableSet<Int>, position: LatLng, walkingFarmMap: WalkingFarmMap) {

            val utils = AddressUtils.getInstance()
            val index = displayedMarkers[position]!!

            val address = utils.formatAddress(walkingFarmMap.report!!.getPropertyList()[index].address, true)

            Log.d(LOG_TAG, "Property $address is closest")

            if (!added.contains(index)) {

                Log.d(LOG_TAG, "Adding property $address at position ${added.size}")

                added.add(index)

            } else {

                Log.d(LOG_TAG, "However it has already been added to the list")
            }
        }

        /**
         * Runs on the UI thread. It re-enables the buttons and clears the drawn line, then shows
         * the error message, or redraws the markers from the report's property list and shows a
         * toast.
         */
        override fun onPostExecute(msg: String?) {

            val fragment = fragmentRef.get()

            if (fragment == null || !fragment.isAdded)
                return

            fragment.logger!!.debug("Running post-sort cleanup tasks (UI thread)")

            for (b in buttons)
                b!!.isEnabled = true

            fragment.glass!!.clear()

            val activity = fragment.activity as MainActivity?
            val dialogs = DialogUtils.getInstance()

            activity!!.hideProgress()
            if (msg != null)
                dialogs.showDialog(activity, msg)
            else {
                fragment.logger!!.debug("Displaying markers")
                fragment.displayMarkers()
                Toast.makeText(activity, R.string.finished_sorting, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Converts the screen points of a finished stroke to map coordinates and runs a new SortTask
     * on them. Each stroke gets its own task because an AsyncTask can execute only once.
     */
    fun lineFinished(points: List<PointF>) {

        getMainActivity { activity ->

            val task = SortTask(this@WalkingFarmMap)

            getLatLngFromScreenPoints(points) { locations ->

                task.execute(*locations.toTypedArray())
            }
        }
    }

    /**
     * Opens WalkingFarmDetail for the property at index, showing progress while the fragment is
     * swapped in.
     */
    private fun showDetail(index: Int) {

        getMainActivity { activity ->

            activity.showProgress()

            val helper = this.helper!!
            val cloudFarm = helper.cloudFarm

            showDetail(index, activity, cloudFarm)

        }
    }

    private fun showDetail(index: Int, activity: MainActivity, cloudReport: CloudFarmReport) {

        // The detail screen receives the report id and the property index as its arguments.
        val bundle = Bundle()
        bundle.putString("reportId", report!!.objectId)
        bundle.putInt("index", index)

        val detail = WalkingFarmDetail()
        detail.arguments = bundle

        activity.replaceFragment(detail)

        activity.hideProgress()
    }

    /**
     * Shows progress and waits on alertCountDown so that icons can reflect alerts. It then clears
     * both the map and the markers list before MarkerTask rebuilds them, and finishMarkers hides
     * the progress.
     */
    private fun displayMarkers() {

        val context = activity!!
        val dialogs = DialogUtils.getInstance()

        dialogs.showProgress(context)

        AsyncUtils.await(alertCountDown) {
            // A report that could not be loaded has no markers; its error is shown already.
            if (report == null) return@await dialogs.hideProgress()
            clearMap {
                markers.clear()
                MarkerTask().execute(this)
            }
        }
    }

    /**
     * Marker data computed off the UI thread. i is the property index in multi-property mode and 0
     * in single-property mode.
     */
    private class MarkerInfo(internal var i: Int, internal var position: LatLng, internal var location: Location, internal var title: String, internal var resourceId: Int)

    /**
     * Returns null for a property without both coordinates, so that property gets no marker.
     */
    private fun getMarkerInfo(i: Int, prop: FarmProperty): MarkerInfo? {

        val latitude = prop.latitude
        val longitude = prop.longitude

        if (latitude == null || longitude == null) {
            logger!!.warning("Attempt to mark property that is missing latitude and longitude")
            return null
        }

        val position = LatLng(latitude, longitude)
        val location = Location("")
        location.latitude = latitude
        location.longitude = longitude

        /**
         * Multi-property mode numbers the title i + 1; single-property mode uses the plain
         * property string.
         */
        val id: String = if (index == null) getString(R.string.property) else getString(R.string.property_number, i + 1)

        val propertyNumber = prop.propertyNumber
        /**
         * An alert icon needs alerts turned on and the property's number in propsWithAlerts.
         */
        val hasAlert = alerts && propsWithAlerts.contains(propertyNumber)

        /**
         * Lead mode takes the marker from the property status, using the alert variant when
         * needed. Owner mode uses getOwnerOccupiedMarker.
         */
        val resource: Int = if (markerMode == MARKER_MODE.Lead) {
            val activity = activity!!
            val status = prop.getStatus(activity)

            if (hasAlert)
                status!!.mapMarkerWithAlert
            else
                status!!.mapMarker
        } else {
            getOwnerOccupiedMarker(prop, hasAlert, this.helper)
        }

        return MarkerInfo(i, position, location, id, resource)
    }

    /**
     * Builds a MarkerInfo for each property with coordinates on a background thread, then hands
     * the list to finishMarkers on the UI thread.
     */
    private class MarkerTask: AsyncTask<WalkingFarmMap, Void, WalkingFarmMap>() {

        private var markers: MutableList<MarkerInfo>? = null

        override fun doInBackground(vararg frags: WalkingFarmMap): WalkingFarmMap? {

            val fragment = frags[0]

            fragment.logger!!.debug("Starting map marker background task")

            markers = ArrayList()

            val propertyList = fragment.report!!.getPropertyList()

            if (fragment.index == null) {

                for (i in 0 until propertyList.size) {
                    fragment.getMarkerInfo(i, propertyList[i])?.let { markers!!.add(it) }
                }

            } else {

                // Single-property mode marks only the property at index, passing i = 0 so that
                // finishMarker centres the camera on it.
                val i = fragment.index!!
                fragment.getMarkerInfo(0, propertyList[i])?.let { markers!!.add(it) }
            }

            return fragment
        }

        override fun onPostExecute(fragment: WalkingFarmMap) {

            fragment.finishMarkers(this.markers)

            fragment.logger!!.debug("Finished displaying walking farm map markers")
        }
    }

    /**
     * Adds each prepared marker to the map once it is available, then hides the progress that
     * displayMarkers showed.
     */
    private fun finishMarkers(markers: Collection<MarkerInfo>?) {

        getMap { map ->

            for (marker in markers!!) {

                finishMarker(marker.i, marker.position, marker.location, marker.title, marker.resourceId, map!!)
            }

            DialogUtils.getInstance().hideProgress()
        }
    }

    private fun finishMarker(i: Int, position: LatLng, location: Location, title: String, resourceId: Int, map: GoogleMap) {

        val marker = MarkerBuilder(location).title(title).markerResource(resourceId)

        this.addMarker(marker, map, null)

        markers.add(position)

        // The camera moves to property 0's marker, or to the only marker in single-property mode.
        // If property 0 has no coordinates, no marker has i = 0 and the camera stays where it is.
        if (i == 0) {

            this.moveCamera(position)
        }
    }

    /**
     * The two marker-mode buttons act only when they change the mode, so tapping the active one
     * does not redraw.
     */
    private fun setClickListeners(v: View) {

        val context = v.context

        rootView!!.findViewById<View>(R.id.ownerOccupiedBtn).setOnClickListener {
            if (markerMode == MARKER_MODE.Lead)
                setMarkerMode(MARKER_MODE.Owner, context)
        }

        rootView!!.findViewById<View>(R.id.leadStatusBtn).setOnClickListener {
            if (markerMode == MARKER_MODE.Owner)
                setMarkerMode(MARKER_MODE.Lead, context)
        }

        rootView!!.findViewById<View>(R.id.orderBtn).setOnClickListener {
            setMapMode(MAP_MODE.Order)
        }

        rootView!!.findViewById<View>(R.id.doneBtn).setOnClickListener {
            setMapMode(MAP_MODE.Normal)
        }

        val drawBtn = rootView!!.findViewById<Button>(R.id.drawBtn)

        drawBtn.setOnClickListener {
            setDrawMode(drawBtn, !drawMode)
        }

        rootView!!.findViewById<View>(R.id.clearBtn).setOnClickListener {
            clearLine()
        }
    }

    /**
     * Stores the mode name for onResume and styles the selected button dark with white text and
     * the other light with black. It then redraws the markers with the new icons.
     */
    private fun setMarkerMode(mode: MARKER_MODE, context: Context) {
        this.markerMode = mode

        val settings = Settings(context)
        settings.walkingFarmMarkerType = this.markerMode!!.name

        val lead = mode == MARKER_MODE.Lead

        occupiedMode!!.setBackgroundResource(if (lead) R.drawable.button_light else R.drawable.button_dark)
        @Suppress("DEPRECATION")
        occupiedMode!!.setTextColor(resources.getColor(if (lead) android.R.color.black else android.R.color.white))

        leadMode!!.setBackgroundResource(if (lead) R.drawable.button_dark else R.drawable.button_light)
        @Suppress("DEPRECATION")
        leadMode!!.setTextColor(resources.getColor(if (lead) android.R.color.white else android.R.color.black))

        this.displayMarkers()
    }
}
