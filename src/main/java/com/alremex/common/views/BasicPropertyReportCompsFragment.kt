/*
 * Shows the comparable-sales tab of a property report: a summary of area sales, a list of
 * comparable sales, and a small map with one marker per sale. onCreateView fills the area summary.
 * If there are comparable sales, it starts MapTask. MapTask geocodes each sale and the subject
 * address on a background thread, then waits on a latch until every geocode callback has reported.
 * onPostExecute then adds numbered markers and fits the camera to them. addressList is shared
 * state: MapTask refills it slot by slot, and openMapDialog opens the full map only once no slot
 * is null. Lifecycle calls are forwarded to the MapView.
 */
package com.alremex.common.views

import android.content.Context
import android.graphics.Typeface
import android.location.Address
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.alremex.common.models.Property
import com.alremex.common.models.Property.ComparableSale
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.mapping.GeocoderDelegate
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch

import org.apache.commons.lang3.mutable.MutableBoolean

class BasicPropertyReportCompsFragment : BasicPropertyReportFragment(),
    View.OnClickListener {
    /**
     * Assigned in onCreateView; the lifecycle forwarders below dereference it with !!, so they
     * rely on onCreateView having run first.
     */
    var mapView: MapView? = null
    private var scrollView: ScrollView? = null
    /**
     * Holds one slot per comparable sale, and the slot index matches the sale's list position and
     * marker number. MapTask replaces it with a null-filled list and fills it in as geocodes
     * succeed.
     */
    var addressList = ArrayList<Address?>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated into rootView first because every findViewById below, and the
        // setText and roundCurrency helpers used later, read views from it.
        rootView = inflater.inflate(R.layout.report_basic_comps, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        scrollView = rootView!!.findViewById(R.id.scroll_view)
        getMainActivity {
            it.track("property_report", "comp_sales")
        }
        mapView = rootView!!.findViewById(R.id.map)
        try{
            // MapView needs its onCreate forwarded before use. A failure here is logged and
            // reported to the user, but execution continues and getMapAsync below is still called.
            mapView!!.onCreate(savedInstanceState)
        } catch (e: Exception) {
            logger!!.severe("Error creating map", e)
            DialogUtils.getInstance().showDialog(
                activity!!,
                "An error has occurred.  If map does not function properly please restart the app"
            )
        }

        // With gestures disabled the map works as a static preview, and any tap opens the full map
        // dialog instead. Returning true from the marker listener consumes the event, so the
        // default info window and camera move do not happen.
        mapView!!.getMapAsync(OnMapReadyCallback { map ->
            map.uiSettings.setAllGesturesEnabled(false)
            map.setOnMapClickListener { openMapDialog() }
            map.setOnMarkerClickListener { openMapDialog(); true }
        })
        val addr = rootView!!.findViewById<TextView>(R.id.address)
        val address = property!!.address
        addr.text = AddressUtils().formatAddress(address)

        // Layout / style the grid
        val grid = rootView!!.findViewById<ViewGroup>(R.id.grid)
        val childCount = grid.childCount
        // Each direct child of the grid gets 10-pixel margins on every side; setMargins takes raw
        // pixels. The cast requires every child's layout params to be MarginLayoutParams,
        // otherwise it throws ClassCastException.
        for (i in 0 until childCount) {
            val cell = grid.getChildAt(i)

            // Set the margins.
            val params =
                cell.layoutParams as ViewGroup.MarginLayoutParams
            val left = 10
            val top = 10
            val right = 10
            val bottom = 10
            params.setMargins(left, top, right, bottom)
        }
        // The area summary is filled before the comparable sales. handleAreaSales dereferences
        // property.areaSales with !!, so it must be non-null.
        handleAreaSales(property!!)
        handleCompSales(property!!)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Resets the scroll position after the view is created, so the tab always opens at the
        // top.
        scrollView!!.scrollTo(0, 0)
    }

    override fun onClick(v: View) {
        // All handling, including the fallback to the base class, runs inside the map-ready
        // callback, so no click takes effect until the map has loaded.
        mapView!!.getMapAsync(OnMapReadyCallback { map ->
            val id = v.id
            // The menu button opens the type selector. Each type button sets the map type and then
            // collapses the selector again.
            if (id == R.id.mapTypeMenuBtn) {
                toggleMapTypeButtons(true)
            } else if (id == R.id.mapTypeStdBtn) {
                map.mapType = GoogleMap.MAP_TYPE_NORMAL
                toggleMapTypeButtons(false)
            } else if (id == R.id.mapTypeSatBtn) {
                map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                toggleMapTypeButtons(false)
            } else if (id == R.id.mapTypeHybridBtn) {
                map.mapType = GoogleMap.MAP_TYPE_HYBRID
                toggleMapTypeButtons(false)
            } else {
                super.onClick(v)
            }
        })
    }

    fun openMapDialog() {
        // Opens only when every comparable sale has been geocoded. For example, with three sales
        // where the second failed, addressList is [a, null, c], isFull returns false and the tap
        // does nothing. The same happens while MapTask is still running.
        if (isFull(addressList)) {
            getMainActivity {
                it.track("property_report", "comp_sales_map_view")
                val args = Bundle()
                // Address implements Parcelable, so the list can be passed whole to CompsMapDialog
                // along with the subject address.
                args.putParcelableArrayList("addresses", addressList as ArrayList<out Parcelable>?)
                args.putParcelable(
                    "subjectAddress",
                    property!!.address
                )
                val mapDialog = CompsMapDialog()
                mapDialog.arguments = args
                mapDialog.setStyle(
                    DialogFragment.STYLE_NORMAL,
                    android.R.style.Theme_Light_Panel
                )
                DialogUtils.getInstance().showDialogFragment(mapDialog, "comps_map", it)
            }

        }
    }

    /**
     * The selector layout and the menu button are always shown in opposite states: opening the
     * selector hides the button, and closing it brings the button back.
     */
    private fun toggleMapTypeButtons(turnOnMapTypesLayout: Boolean) {
        val mapTypeSelectorLayout = rootView!!.findViewById<View>(R.id.mapTypeLayout)
        val mapTypeSelectorBtn = rootView!!.findViewById<View>(R.id.mapTypeMenuBtn)
        mapTypeSelectorLayout.visibility = if (turnOnMapTypesLayout) View.VISIBLE else View.GONE
        mapTypeSelectorBtn.visibility = if (turnOnMapTypesLayout) View.GONE else View.VISIBLE
    }

    /**
     * An index of -1 marks the subject property and keeps the default marker icon. An index of 0
     * or more uses a numbered drawable, for example index 0 uses marker_01.
     */
    private fun addMarker(loc: Location, title: String, index: Int, map: GoogleMap) {
        val options = MarkerOptions()
            .position(LatLng(loc.latitude, loc.longitude))
            .title(title)
        if (index > -1) {
            options.icon(BitmapDescriptorFactory.fromResource(getMarkerResource(index, activity!!)))
        }
        map.addMarker(options)
    }

    override fun onStart() {
        super.onStart()
        mapView!!.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView!!.onResume()
    }

    /**
     * Draws the label at normal size and the value at small size, joined by a single space. A null
     * label leaves the view untouched. handleAreaSales passes the figure as the label and the
     * caption as the value, so a median of 3 beds renders as a large "3" followed by a small "AVG
     * BEDS".
     */
    private fun setMultiSizeText(label: String?, value: String?, textViewId: Int) {
        if (label == null) return
        val res = resources
        val bigSize = res.getDimensionPixelSize(R.dimen.text_size_normal)
        val smallSize = res.getDimensionPixelSize(R.dimen.text_size_small)
        val container = rootView!!.findViewById<TextView>(textViewId)
        val text = SpannableString(label)
        text.setSpan(AbsoluteSizeSpan(bigSize), 0, label.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        if (value == null) {
            container.text = text
        } else {
            val smallerText = SpannableString(value)
            smallerText.setSpan(
                AbsoluteSizeSpan(smallSize),
                0,
                value.length,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            val combo = TextUtils.concat(text, " ", smallerText)
            container.text = combo
        }
    }

    private fun handleCompSales(property: Property) {
        val compSales = property.comparableSales
        // A null or empty list shows the no-comps message and hides the map, its progress
        // indicator and the map-type button. In that case MapTask never starts, so addressList
        // stays empty.
        if (compSales == null || compSales.size == 0) {
            val emptyMessageContainer =
                rootView!!.findViewById<View>(R.id.no_comps)
            emptyMessageContainer.visibility = View.VISIBLE
            val mapNotSupportedMessage = rootView!!.findViewById<View>(R.id.map)
            mapNotSupportedMessage.visibility = View.GONE
            val mapLoadingProgressView = rootView!!.findViewById<View>(R.id.map_progress)
            mapLoadingProgressView.visibility = View.GONE
            val mapTypeOptionsBtn = rootView!!.findViewById<View>(R.id.mapTypeMenuBtn)
            mapTypeOptionsBtn.visibility = View.GONE
        } else {
            val mapTask =
                MapTask(this)
            // Each sale is passed as a vararg element, so MapTask's compSales array lines up index
            // for index with the list rows.
            mapTask.execute(*compSales!!.toTypedArray())
            val salesList =
                rootView!!.findViewById<RecyclerView>(R.id.comp_sales)
            // Each row's Datum wraps a single ComparableSale. The order of setViewIds must match
            // the order in which Binder pulls views from its iterator.
            RecyclerViewBuilder(activity!!, salesList)
                .setData(compSales.map { result: ComparableSale? ->
                    RecycleAdapter.Datum(
                        *arrayOf<Any>(result!!)
                    )
                }.toMutableList())
                .setViewBinder(Binder())
                .setLayoutResource(R.layout.comps_list_item)
                .setViewIds(
                    R.id.compNum,
                    R.id.address,
                    R.id.unit,
                    R.id.unitType,
                    R.id.city,
                    R.id.recordingDate,
                    R.id.salePrice,
                    R.id.pricePerSqFt,
                    R.id.bldgArea,
                    R.id.lotSize,
                    R.id.bedrooms,
                    R.id.baths
                )
                .build()
        }
    }

    private fun handleAreaSales(property: Property) {
        val template = resources.getString(R.string.area_sales_count)
        val areaSales = property.areaSales
        // When the count is null, the word "No" is formatted into the template in place of a
        // number.
        val totalSales = areaSales!!.totalAreaSales ?: "No"
        val areaSalesDesc = String.format(template, totalSales)
        setText(R.id.area_sales_count, areaSalesDesc)
        roundCurrency(R.id.median_price, areaSales.medianValue)
        roundCurrency(R.id.max_price, areaSales.priceRangeMax)
        roundCurrency(R.id.min_price, areaSales.priceRangeMin)
        setText(R.id.median_price_per_sqft, areaSales.medianPricePerSqFt)
        setText(R.id.max_price_per_sqft, areaSales.maxPricePerSqFt)
        setText(R.id.min_price_per_sqft, areaSales.minPricePerSqFt)
        setText(R.id.avg_sq_ft, areaSales.medianLivingArea)
        // The arguments are deliberately passed as (figure, caption), so the figure is shown large
        // and the caption small.
        setMultiSizeText(areaSales.medianNumBeds, "AVG BEDS", R.id.avg_beds)
        setMultiSizeText(areaSales.medianNumBaths, "AVG BATHS", R.id.avg_baths)
    }

    /**
     * Fills the twelve views of one list row, in the same order as the ids passed to setViewIds.
     */
    internal inner class Binder : RecycleAdapter.ViewBinder {
        /**
         * Filled with pos + 1, so the first row reads "Comp #: 1" and matches marker_01 on the
         * map.
         */
        private val compNum = "- Comp #: %1\$s"
        private val bold = StyleSpan(Typeface.BOLD)

        /**
         * Only the label is made bold. Because the span is EXCLUSIVE_EXCLUSIVE, the value appended
         * after it stays plain, and a null value leaves just the bold label.
         */
        private fun setText(v: TextView, label: String, value: String?) {
            val ssb = SpannableStringBuilder(label)
            val endPos = ssb.length
            ssb.setSpan(bold, 0, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (value != null) {
                ssb.append(value)
            }
            v.text = ssb
        }

        override fun onBindViewHolder(
            datum: RecycleAdapter.Datum,
            viewHolder: RecycleAdapter.ViewHolder,
            pos: Int
        ) {
            // Slot 0 is the ComparableSale that handleCompSales placed in the Datum.
            val sale = datum.dataItems[0] as ComparableSale
            val views = viewHolder.views
            // Makes twelve next() calls in total, one per view id. A row with fewer views would
            // throw NoSuchElementException.
            val it = views.iterator()
            setText(
                (it.next() as TextView),
                String.format(compNum, pos + 1),
                null
            )
            addAddress(sale, (it.next() as TextView))
            setText(
                (it.next() as TextView),
                "- Unit:  ",
                sale.unit
            )
            setText(
                (it.next() as TextView),
                "- Unit Type:  ",
                sale.unitType
            )
            setText(
                (it.next() as TextView),
                "- City:  ",
                sale.city
            )
            setText(
                (it.next() as TextView),
                "- Recording Date:  ",
                sale.recordingDate
            )
            setText(
                (it.next() as TextView),
                "- Sale Price:  ",
                sale.salePrice
            )
            setText(
                (it.next() as TextView),
                "- Price Per SQFT:  ",
                sale.pricePerSqFt
            )
            setText(
                (it.next() as TextView),
                "- Building Area:  ",
                sale.buildingArea
            )
            setText(
                (it.next() as TextView),
                "- Lot Size:  ",
                sale.lotSize
            )
            setText(
                (it.next() as TextView),
                "- Bedrooms:  ",
                sale.bedrooms
            )
            setText(
                (it.next() as TextView),
                "- Baths:  ",
                sale.baths
            )
        }

        /**
         * Produces a bold label followed by a clickable address that opens that sale's property.
         * LinkMovementMethod must be set, otherwise taps on the ClickableSpan are not delivered.
         */
        private fun addAddress(sale: ComparableSale, view: TextView) {
            val builder = SpannableStringBuilder()
            builder.append("- Address:  ")
            val preAddressLen = builder.length
            builder.setSpan(bold, 0, preAddressLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.append(sale.address)
            val postAddressLen = builder.length
            builder.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        showProperty(sale)
                    }
                },
                preAddressLen, postAddressLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            view.text = builder
            view.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    fun showProperty(sale: ComparableSale) {
        getMainActivity {
            it.track("property_report", "comp_sales_profile_view")
            val address = Address(RepConstants.LOCALE)
            if (sale.unit == null || sale.unit!!.isEmpty()) {
                address.setAddressLine(0, sale.address)
            } else {
                val unitDesc: String
                val unitType = sale.unitType
                // For example, unit "4" with unitType "APT" gives " APT 4" after the space added
                // below. A blank unitType gives " 4", so the line becomes the address, two spaces,
                // then "4".
                unitDesc = (if (unitType == null || unitType.isEmpty()) " " else "$unitType ") + sale.unit
                address.setAddressLine(0, sale.address.toString() + " " + unitDesc)
            }
            address.locality = sale.city
            address.adminArea = sale.state
            address.postalCode = sale.zip
            val queryManager =
                PropertyQueryManager(
                    it
                )
            queryManager.queryWebService(address, PropertyInfoService.EAddressType.ZIP)
        }
    }

    /**
     * Holds the fragment only through a WeakReference. If the fragment or its activity is gone
     * when work starts, doInBackground returns null and onPostExecute does nothing.
     */
    private class MapTask internal constructor(frag: BasicPropertyReportCompsFragment) :
        AsyncTask<ComparableSale?, Void?, MutableList<Address?>?>() {

        private val fragRef: WeakReference<BasicPropertyReportCompsFragment> =
            WeakReference(frag)

        /**
         * Written from a geocoder callback and read later in onPostExecute after the latch has
         * released.
         */
        private var subjectAddress: Address? = null
        override fun doInBackground(vararg compSales: ComparableSale?): MutableList<Address?>? {
            val  frag = fragRef.get() ?: return null

            val activity = frag.activity?: return  null

            // MutableBoolean holders give the callback lambdas a shared flag they can change.
            val errorWhileGeocodingRef = MutableBoolean(false)
            val first = MutableBoolean(true)

            val geocoder =
                GeocoderDelegate(activity)

            // A fresh list of n nulls lets each callback write its own slot by index. Callbacks
            // can finish in any order, and slots for failed geocodes stay null.
            frag.addressList =
                ArrayList(listOf(*arrayOfNulls<Address>(compSales.size)))
            // The count is one per sale plus one for the subject address. Each success and error
            // path counts down exactly once, so await returns only after every request has
            // reported. If a callback never fires, the wait does not end.
            val latch = CountDownLatch(compSales.size + 1)
            for (i in compSales.indices) {
                // The coordinates are written back into the sale's own address2 object, and that
                // object is what lands in addressList.
                val address = compSales[i]!!.address2
                geocoder.getFromAddress(address,
                    {result->
                        val lat = result!!.latitude
                        val lng = result.longitude
                        // The first successful result animates the camera on the UI thread right
                        // away, so the map shows something before all geocodes finish. The
                        // moveCamera call in onPostExecute later replaces this view.
                        if (first.value) {
                            first.value = false
                            val initPos = LatLng(lat, lng)
                            activity.runOnUiThread { frag.mapView!!.getMapAsync(OnMapReadyCallback { map -> map.animateCamera(CameraUpdateFactory.newLatLngZoom(initPos,
                                MapFragment.DEFAULT_ZOOM)) }) }
                        }
                        address.latitude = lat
                        address.longitude = lng
                        frag.addressList[i] = address
                        latch.countDown()

                    },
                    {error->
                        // Only show the error once
                        if (!errorWhileGeocodingRef.value!!) {
                            frag.logger!!.severe("Error geocoding address", error)
                            DialogUtils.getInstance().reportSystemError(activity)
                            errorWhileGeocodingRef.value = true
                        }
                        // Count the download whether it succeeded or not.
                        latch.countDown()
                    })
            }

            // Get the lat-lng of our subject address
            val address = frag.property!!.address
            // Existing coordinates are used when either latitude or longitude is present.
            // Otherwise the subject is geocoded, and the result is also stored on the property as
            // strings.
            if (address.hasLatitude() || address.hasLongitude()) {
                subjectAddress = address
                latch.countDown()
            } else {
                geocoder.getFromAddress(address,
                    {result->
                        subjectAddress = result
                        frag.property!!.latitude =subjectAddress!!.latitude.toString()
                        frag.property!!.longitude=subjectAddress!!.longitude.toString()
                        latch.countDown()
                    },
                    {error->
                        frag.logger!!.severe("Error geocoding address", error)
                        // A subject failure sets the flag but shows no dialog, and subjectAddress
                        // stays null, so no subject marker is drawn.
                        errorWhileGeocodingRef.value = true
                        // Count the download whether it succeeded or not.
                        latch.countDown()
                    })
            }

            frag.logger!!.debug("Waiting for list to be populated.  Need " + compSales.size + " addresses.")
            try {
                // An interrupt is ignored, and the list is returned as filled so far.
                latch.await()
            } catch (e: InterruptedException) {
            }
            frag.logger!!.debug(
                "All done! Address list has " + frag.addressList.size + " entries and error = " + errorWhileGeocodingRef.value
            )
            // Returns the same list object the fragment holds, so onPostExecute and openMapDialog
            // see the same slots.
            return frag.addressList
        }

        override fun onPostExecute(addressList: MutableList<Address?>?) {
            if (addressList == null) {
                return
            }
            val frag = fragRef.get()
            if (frag != null) {
                val activity = frag.mapView!!
                activity.getMapAsync(OnMapReadyCallback({ map ->
                    val bounds = LatLngBounds.Builder()
                    // Tracks whether any point went into the bounds, because
                    // LatLngBounds.Builder.build() throws when no point was included.
                    var included = false
                    for (i in addressList.indices) {
                        // Addresses that failed to geocode stay null
                        val address = addressList[i] ?: continue
                        included = true
                        addAddress(
                            bounds,
                            i,
                            address,
                            map,
                            frag
                        )
                    }
                    if (subjectAddress != null) {
                        included = true
                        // The subject is passed with index -1 so it keeps the default marker icon.
                        addAddress(bounds, -1, subjectAddress!!, map, frag)
                    }
                    if (included) {
                        // Fits every marker on screen with 50 pixels of padding.
                        val cu = CameraUpdateFactory.newLatLngBounds(bounds.build(), 50)
                        map.moveCamera(cu)
                    }
                    val loadingProgress =
                        frag.rootView!!.findViewById<View>(R.id.map_progress)
                    // The progress indicator is hidden only after the markers are placed.
                    loadingProgress.visibility = View.GONE
                }) as OnMapReadyCallback)
            }
        }

        private fun addAddress(
            bounds: LatLngBounds.Builder,
            index: Int,
            address: Address,
            map: GoogleMap?,
            frag: BasicPropertyReportCompsFragment
        ) {
            // Location serves only to carry latitude and longitude into addMarker; its provider
            // name is never read.
            val loc = Location("")
            loc.latitude = address.latitude
            loc.longitude = address.longitude
            frag.addMarker(loc, AddressUtils.getInstance().formatAddress(address), index, map!!)
            bounds.include(LatLng(address.latitude, address.longitude))
        }

    }

    override fun onPause() {
        // Forwarded before the super call here, mirroring the start and resume forwarders, which
        // run after it.
        mapView!!.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView!!.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(oldInstanceState: Bundle) {
        mapView!!.onSaveInstanceState(oldInstanceState)
        super.onSaveInstanceState(oldInstanceState)
    }

    override fun onLowMemory() {
        mapView!!.onLowMemory()
        super.onLowMemory()
    }

    override fun onDestroyView() {
        // Uses a safe call, so a null mapView is skipped rather than dereferenced.
        mapView?.onDestroy()
        super.onDestroyView()
    }

    /**
     * Returns true for an empty collection and false on the first null element.
     */
    private fun isFull(collection: MutableCollection<*>): Boolean {
        for (value in collection) {
            if (value == null) {
                return false
            }
        }
        return true
    }

    companion object {
        /**
         * Indexes 0 to 14 map to marker_01 through marker_15: index 8 gives "marker_09" and index
         * 9 gives "marker_10". Higher indexes are logged and return 0. getIdentifier also returns
         * 0 when no drawable has the name.
         */
        fun getMarkerResource(index: Int, context: Context): Int {
            if (index > 14) {
                Log.e("PropertyForce", "Don't have a marker available for $index comps")
                return 0
            }
            val prefixed = if (index + 1 < 10) "0" + (index + 1) else "" + (index + 1)
            val resName = "marker_$prefixed"
            return context.resources.getIdentifier(resName, "drawable", context.packageName)
        }
    }
}
