/*
 * Shows a dialog with a map that marks a subject property and a list of comparable addresses, both
 * read from the fragment arguments under "subjectAddress" and "addresses". onCreateView inflates
 * the layout, hides the search bar and hands both to populateMap, which waits for the map
 * asynchronously, places markers through addAddress and fits the camera to them. Each marker is
 * kept in markerMap against its Address, so tapping its info window, or the clickable line inside
 * it, passes that address to showProperty, which queries the property and dismisses the dialog
 * when the result arrives. Clicks from MainActivity switch the map type, and the lifecycle
 * callbacks are forwarded to the MapView.
 */
package com.alremex.common.views

import android.graphics.Color
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Property
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.propertyforcecore.R

class CompsMapDialog : DialogFragment(), View.OnClickListener {
    private var logger: RemoteLogger? = null

    private var mapView: MapView? = null
    private var rootView: View? = null

    /**
     * Filled by addAddress and read by both info-window click paths; a marker with no entry yields
     * null, which showProperty receives unchanged.
     */
    private val markerMap = HashMap<Marker, Address>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = getActivity() as MainActivity?

        logger = RemoteLogger.getLogger(activity!!)
        // Paired with unregisterClickListener in onDestroyView, so onClick is wired only for the
        // lifetime of this view.
        activity.registerClickListener(this)

        rootView = inflater.inflate(R.layout.map_view, container, false)

        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        mapView = rootView!!.findViewById(R.id.map)
        // The MapView must get onCreate with the saved state before any other forwarded lifecycle
        // call, and the later overrides assume mapView was set here.
        mapView!!.onCreate(savedInstanceState)

        // Hide the search bar
        rootView!!.findViewById<View>(R.id.search_bar)?.visibility = View.GONE

        // Both arguments are required: the !! on arguments throws if the dialog has no bundle, and
        // populateMap dereferences both values with !!.
        val addressList = arguments!!.getParcelableArrayList<Address>("addresses")
        val subjectAddress = arguments!!.getParcelable<Address?>("subjectAddress")

        populateMap(addressList, subjectAddress)

        return rootView
    }

    private fun populateMap(addressList: List<Address>?, subjectAddress: Address?) {
        // Created outside the async callback and filled inside it; build() runs only when the list
        // is non-empty, so at least one point has been included by then.
        val addressBounds : LatLngBounds.Builder = LatLngBounds.Builder()

        mapView!!.getMapAsync { googleMap ->
            googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker): View? {
                    // Returning a non-null view here replaces the whole default window, so
                    // getInfoContents is not consulted.
                    return this@CompsMapDialog.getInfoWindow(marker)
                }

                override fun getInfoContents(marker: Marker): View? {
                    return null
                }
            })

            googleMap.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    val address = markerMap[marker]
                    showProperty(address)
                }
            })

            // True when the subject has both latitude and longitude; only then is it drawn with
            // the target icon and its point added to the bounds.
            val noSubjectAddress = subjectAddress!!.hasLatitude() && subjectAddress.hasLongitude()

            if (noSubjectAddress) {
                addAddress(googleMap, R.drawable.target, subjectAddress, addressBounds)
            }

            // With no comps the camera centres on the subject at a fixed zoom if it has
            // coordinates; otherwise the camera is left where it is.
            if (addressList!!.isEmpty()) {
                logger!!.warning("Comps map dialog - no addresses")
                if (noSubjectAddress) {
                    val latLng = LatLng(subjectAddress.latitude, subjectAddress.longitude)
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, MapFragment.DEFAULT_ZOOM))
                }
            } else {
                for ((i, addr) in addressList.withIndex()) {
                    // Icons are chosen by list position, and the subject's point is already in the
                    // bounds, so subject plus 3 comps gives 4 markers and a camera fit over 4
                    // points.
                    val markerImageResource = BasicPropertyReportCompsFragment.getMarkerResource(i, activity!!)
                    addAddress(googleMap, markerImageResource, addr, addressBounds)
                }

                moveCamera(addressBounds.build(), googleMap)
            }
        }
    }

    fun moveCamera(addressBounds: LatLngBounds, googleMap: GoogleMap) {
        val displayMetrics = getResources().getDisplayMetrics()
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        // A 1080-pixel-wide screen gives (1080 * 0.12).toInt() = 129 pixels of padding on every
        // side.
        val padding = (width * 0.12).toInt() // offset from edges of the map 12% of screen
        // Passing the screen width and height, rather than the map view's measured size, lets this
        // run before the map view has been laid out.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(addressBounds, width, height, padding))
    }

    private fun getInfoWindow(marker: Marker): TextView {
        // The snippet is the formatted address set in addAddress, so the !! holds for every marker
        // created through addMarker.
        var tvTxt = SpannableStringBuilder(marker.snippet!!)

        // Adds a clickable line after the address; its handler does the same lookup as the
        // info-window click listener.
        tvTxt = addText(tvTxt, "\nRequest Profile", object : ClickableSpan() {
            override fun onClick(widget: View) {
                val address = markerMap[marker]
                showProperty(address)
            }
        })

        val activity = getActivity()
        val dp10 = AppUtils.convertDpToPixel(10f, activity!!)
        val tv = TextView(activity)
        tv.text = tvTxt
        tv.setTextColor(Color.BLACK)
        tv.setBackgroundColor(Color.WHITE)
        tv.setPadding(dp10, dp10, dp10, dp10)

        return tv
    }

    private fun addText(sb: SpannableStringBuilder, text: String, span: Any): SpannableStringBuilder {
        // The span covers exactly the appended text, including its leading newline: a 20-character
        // snippet plus the 16-character text gives a span from 20 to 36.
        val start = sb.length
        val end = start + text.length
        sb.append(text)
        sb.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sb
    }

    fun addAddress(googleMap: GoogleMap, markerImageResource: Int, address: Address, addressBounds: LatLngBounds.Builder) {
        val loc = Location("")
        loc.latitude = address.latitude
        loc.longitude = address.longitude

        val marker = addMarker(loc, "", AddressUtils.getInstance().formatAddress(address), markerImageResource, googleMap)
        // Stored so that both info-window handlers can map the tapped marker back to its Address.
        markerMap[marker] = address
        addressBounds.include(LatLng(address.latitude, address.longitude))
    }

    private fun addMarker(loc: Location, title: String, snippet: String, markerImageResource: Int, googleMap: GoogleMap): Marker {
         val options = MarkerOptions()
            .position(LatLng(loc.latitude, loc.longitude))
            .title(title)
            .snippet(snippet)

        // A value of 0 or less leaves the default marker icon in place.
        if (markerImageResource > 0) {
            options.icon(BitmapDescriptorFactory.fromResource(markerImageResource))
        }

        return googleMap.addMarker(options)
    }

    fun showProperty(address: Address?) {
        val activity = getActivity() as MainActivity?
        activity!!.track("property_report", "comp_sales_map_profile_view")

        val qb = PropertyQueryManager(activity)
        // The result is ignored and only closes the dialog; dismissAllowingStateLoss avoids an
        // exception if the result arrives after state has been saved.
        qb.registerCallback { _ : WebServiceResult<Property> ->
            if (!isDetached) {
                dismissAllowingStateLoss()
            }
        }

        // The address may be null when markerMap had no entry for the marker, and it is passed on
        // as is.
        qb.queryWebService(address, PropertyInfoService.EAddressType.ZIP)
    }

    override fun onClick(v: View) {
        // mapTypeMenuBtn opens the type choices, and each of the three type buttons sets the map
        // type and hides the choices again; any other view id is ignored.
        mapView!!.getMapAsync { googleMap ->
            val clickId = v.id
            if (clickId == R.id.mapTypeMenuBtn) {
                toggleMapTypeButtons(true)
            } else if (clickId == R.id.mapTypeStdBtn) {
                googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
                toggleMapTypeButtons(false)
            } else if (clickId == R.id.mapTypeSatBtn) {
                googleMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
                toggleMapTypeButtons(false)
            } else if (clickId == R.id.mapTypeHybridBtn) {
                googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
                toggleMapTypeButtons(false)
            }
        }
    }

    private fun toggleMapTypeButtons(showMapTypes: Boolean) {
        val mapTypeLayout = rootView!!.findViewById<View>(R.id.mapTypeLayout)
        val mapTypeMenuBtn = rootView!!.findViewById<View>(R.id.mapTypeMenuBtn)

        mapTypeLayout.visibility = if (showMapTypes) View.VISIBLE else View.GONE
        // The menu button and the type layout always take opposite visibility.
        mapTypeMenuBtn.visibility = if (showMapTypes) View.GONE else View.VISIBLE
    }

    override fun onStart() {
        super.onStart()
        mapView!!.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView!!.onPause()
    }

    override fun onStop() {
        // Forwarded before super, the reverse of onStart's order.
        mapView!!.onStop()
        super.onStop()
    }

    override fun onDestroyView() {
        val activity = getActivity() as MainActivity?

        activity!!.unregisterClickListener(this)
        // Unregistering before destroying the MapView stops onClick from reaching a destroyed map.
        mapView!!.onDestroy()

        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView!!.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the MapView save its state into the bundle that onCreateView later passes to
        // mapView.onCreate.
        mapView!!.onSaveInstanceState(outState)
    }

}
