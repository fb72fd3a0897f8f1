/*
 * Hosts a Google MapView in a fragment and gives subclasses a callback-based API for placing
 * markers, lines and circles, moving the camera and reading map state. setUpMap configures the map
 * once it has loaded and then sets mapReady. Every map operation that waits for the map goes
 * through getMap, which holds callbacks until that flag is set. Long presses, search queries and
 * location updates are geocoded through GeocoderDelegate, and markAddress then places a titled
 * marker kept in marker. Tapping a marker's info window geocodes its position again and hands the
 * address to PropertyQueryManager, while the lifecycle overrides pass each event on to the
 * MapView.
 */
package com.alremex.common.views

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.graphics.PointF
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import bolts.Task
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.mapping.GeocoderAdapter
import com.alremex.common.utils.mapping.GeocoderDelegate
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

abstract class MapFragment : BaseFragment(), View.OnClickListener, GoogleMap.OnMapClickListener,
	GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {

	/**
	 * When set, it replaces the default marker-tap behaviour of opening the info window; see
	 * onMarkerClick.
	 */
	private var markerClickListener: ((Marker) -> Unit)? = null

	private var geo: GeocoderDelegate? = null
	private var mapView: MapView? = null
	/**
	 * Written on the UI thread by setUpMap and read by the polling loop in getMap on a background
	 * thread, which is why it is volatile.
	 */
	@Volatile
	private var mapReady = false
	/**
	 * The most recently added marker. markAddress removes it before adding a new one, and
	 * addCircle centres on it, so it must be set before addCircle runs.
	 */
	internal var marker: Marker? = null
	/**
	 * The last location the camera was moved to by updateLocation; it is used to skip small moves
	 * and is replayed in onResume.
	 */
	internal var prevLocation: Location? = null
	private var broadcastManager: LocalBroadcastManager? = null
	private var messageReceiver: BroadcastReceiver? = null
	/**
	 * Gate for the instructions toast shown when the drawer-closed broadcast arrives; it is
	 * cleared after the toast is shown, so each true value yields at most one toast.
	 */
	private var toast = false
	/**
	 * Set only through setMarkerMoved, and separate from the overridable markerMoved() hook that
	 * runs after a long press.
	 */
	internal var markerMoved = false

	/**
	 * Fluent holder of marker settings read by addMarker; zero or null fields leave the map's
	 * defaults in place.
	 */
	inner class MarkerBuilder {

		val latLng: LatLng
		/**
		 * Used for both anchor axes as a fraction of the icon, so 0.5 centres the icon on the
		 * point. Only values above zero are applied.
		 */
		var anchorDistance = 0f
		/**
		 * Drawable resource id for the icon; 0 keeps the default pin.
		 */
		var markerResource = 0
		/**
		 * When true, addMarker opens the new marker's info window right away.
		 */
		var select = false
		var snippet: String? = null
		var title: String? = null

		constructor(point: LatLng) {
			latLng = point
		}

		constructor(location: Location) {
			latLng = LatLng(location.latitude, location.longitude)
		}

		fun anchorDistance(anchorDistance: Float): MarkerBuilder {
			this.anchorDistance = anchorDistance
			return this
		}

		fun markerResource(markerResource: Int): MarkerBuilder {
			this.markerResource = markerResource
			return this
		}

		fun snippet(snippet: String): MarkerBuilder {
			this.snippet = snippet
			return this
		}

		fun title(title: String): MarkerBuilder {
			this.title = title
			return this
		}

		fun select(value: Boolean): MarkerBuilder {
			select = value
			return this
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Reuses a root view that has already been inflated instead of inflating the layout again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.map_view, container, false)
		}

		// Must run before anything calls getMap, because it creates the MapView and starts the
		// asynchronous load that sets mapReady.
		setUpMap(savedInstanceState)

		getMainActivity { activity ->
			geo = GeocoderDelegate(activity)
			val searchTxt = rootView!!.findViewById<AutoCompleteTextView>(R.id.searchTxt)
			if (searchTxt != null) {
				// Suggestions for the search box come from GeocoderAdapter.
				val adapter = GeocoderAdapter(activity)
				searchTxt.setLines(2)
				searchTxt.setAdapter(adapter)
			}
			// On a light theme, the search icon is swapped for its black variant.
			if (!Resource.getBoolean(activity, R.bool.theme_dark)) {
				val searchBtn = rootView!!.findViewById<ImageButton>(R.id.searchBtn)
				if (searchBtn != null) {
					searchBtn.setImageResource(R.drawable.search_black)
				}
			}
		}

		return rootView
	}

	private fun setUpMap(savedInstanceState: Bundle?) {
		mapView = rootView!!.findViewById(R.id.map)

		try {
			mapView!!.onCreate(savedInstanceState)
			// The map arrives asynchronously. This callback centres it, switches it to hybrid type
			// and registers this fragment for map clicks, info window clicks, marker taps and long
			// presses, and only then sets mapReady.
			mapView!!.getMapAsync { googleMap ->
				moveToDefault(googleMap)
				googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
				googleMap.setOnMapClickListener(this@MapFragment)
				googleMap.setOnInfoWindowClickListener(this@MapFragment)
				googleMap.setOnMarkerClickListener(this@MapFragment)
				googleMap.setOnMapLongClickListener(this@MapFragment)
				mapReady = true
			}
		} catch (e: Exception) {
			logger!!.severe("Error setting up map", e)
			DialogUtils.getInstance().reportSystemError(activity)
			// Setting the flag even on failure lets any getMap loop that is waiting stop polling.
			mapReady = true
		}

	}

	/**
	 * Kotlin-lambda overload that wraps the callback for the OnMapReadyCallback version.
	 */
	fun getMap(callback: (GoogleMap) -> Unit) {
		getMap(OnMapReadyCallback { callback(it) })
	}

	/**
	 * When the map is ready, getMapAsync hands back the loaded map. Otherwise a background task
	 * polls the flag every 500 ms and then posts the request to the UI thread. If the fragment has
	 * no activity at that point, the callback is dropped.
	 */
	fun getMap(callback: OnMapReadyCallback) {
		if (mapReady) {
			mapView!!.getMapAsync(callback)
		} else {
			// Wait in the background until the map is ready, then deliver it on the UI thread
			Task.callInBackground {
				while (!mapReady) {
					Thread.sleep(500)
				}
				val activity = activity
				if (activity != null) {
					activity.runOnUiThread { mapView!!.getMapAsync(callback) }
				}
			}
		}
	}

	/**
	 * Animates the camera rather than jumping, waits for the map through getMap, and uses
	 * DEFAULT_ZOOM when no zoom is given.
	 */
	@JvmOverloads fun moveCamera(point: LatLng, zoom: Float = DEFAULT_ZOOM) {
		getMap { googleMap -> moveCamera(point, zoom, googleMap) }
	}

	internal fun moveCamera(point: Location) {
		moveCamera(getLatLng(point))
	}

	/**
	 * Works on a map the caller already holds, so it can be used inside map callbacks such as
	 * setUpMap's without waiting on mapReady.
	 */
	internal fun moveCamera(point: LatLng, zoom: Float, map: GoogleMap) {
		map.animateCamera(
			CameraUpdateFactory
				.newLatLngZoom(point, zoom)
		)
	}

	private fun moveToDefault(map: GoogleMap) {
		// Wide starting view used before any location or search result is known.
		moveCamera(DEFAULT_LOCATION, ZOOM_US.toFloat(), map)
	}

	/**
	 * Any tap on the map collapses the map type menu.
	 */
	override fun onMapClick(point: LatLng) {
		toggleMapTypeButtons(false)
	}

	/**
	 * Hook for subclasses, called by onMapLongClick right after addMarker has been started for the
	 * pressed point.
	 */
	internal open fun markerMoved() {}

	/**
	 * Shows either the expanded type buttons or the menu button, never both.
	 */
	private fun toggleMapTypeButtons(visible: Boolean) {
		val mapTypeLayout = rootView!!.findViewById<View>(R.id.mapTypeLayout)
		val mapTypeMenuBtn = rootView!!.findViewById<View>(R.id.mapTypeMenuBtn)
		mapTypeLayout.visibility = if (visible) View.VISIBLE else View.GONE
		mapTypeMenuBtn.visibility = if (visible) View.GONE else View.VISIBLE
	}

	/**
	 * Returning true consumes the tap, so the map's default handling of centring and opening the
	 * info window does not run. That is why the info window is opened here when no listener is
	 * set.
	 */
	override fun onMarkerClick(marker: Marker): Boolean {
		if (markerClickListener != null) {
			markerClickListener!!.invoke(marker)
		} else {
			marker.showInfoWindow()
		}
		return true
	}

	/**
	 * Reverse geocodes the marker's position and passes the resulting address to displayProperty;
	 * when offline, it only shows a message.
	 */
	override fun onInfoWindowClick(marker: Marker) {
		val context: Context? = activity
		val point = marker.position
		val dialogUtils = DialogUtils.getInstance()
		if (AppUtils.getInstance(context!!).isOnline(context)) {
			geo!!.getFromLocation(point.latitude, point.longitude, { address -> displayProperty(address!!) },
			                      { exception ->
				                      logger!!.severe("Error geocoding", exception)
				                      dialogUtils.showDialog(context,
				                                             "An error occurred while looking up the address")
			                      })
		} else {
			dialogUtils.showDialog(context,
			                       "Unable to look up address, please check internet connection")
		}
	}

	/**
	 * Each map type button applies its type to the loaded map and then collapses the menu.
	 */
	override fun onClick(view: View) {
		getMainActivity { mainActivity ->
			when (view.id) {
				R.id.searchBtn -> search()
				R.id.mapTypeMenuBtn -> toggleMapTypeButtons(true)
				R.id.mapTypeStdBtn -> mapView!!.getMapAsync { map ->
					map.mapType = GoogleMap.MAP_TYPE_NORMAL
					toggleMapTypeButtons(false)
				}
				R.id.mapTypeSatBtn -> mapView!!.getMapAsync { map ->
					map.mapType = GoogleMap.MAP_TYPE_SATELLITE
					toggleMapTypeButtons(false)
				}
				R.id.mapTypeHybridBtn -> mapView!!.getMapAsync { map ->
					map.mapType = GoogleMap.MAP_TYPE_HYBRID
					toggleMapTypeButtons(false)
				}
			}
		}
	}

	/**
	 * Forward geocodes the search box text. An empty query does nothing. Otherwise the keyboard is
	 * hidden, a progress indicator is shown, and a hit is passed to updateLocation without
	 * forcing, so a result within MIN_LOCATION_DIFF of prevLocation does not move the camera.
	 */
	internal open fun search() {
		getMainActivity { activity ->
			AppUtils.getInstance(activity).logCurrentMethod(object {
			})

			val context: Context = activity

			val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			val searchTxt = rootView!!.findViewById<TextView>(R.id.searchTxt)
			val query = searchTxt.text.toString()

			if (query.isEmpty()) {
				return@getMainActivity
			}

			val dialogUtils = DialogUtils.getInstance()

			if (AppUtils.getInstance(context).isOnline(context)) {
				activity.showProgress(R.string.searching)

				inputMethodManager.hideSoftInputFromWindow(searchTxt.windowToken, 0)

				geo!!.getFromLocationName(query, { address ->
					DialogUtils.getInstance().hideProgress()

					if (address == null) {
						val message = getString(R.string.error_no_search_results, query)
						dialogUtils.showDialog(context, message)
					} else {
						val location = Location("")
						location.latitude = address.latitude
						location.longitude = address.longitude

						updateLocation(location, false)
					}
				}, { exception ->
					logger!!.severe("Error geocoding", exception)
					dialogUtils.showDialog(context, "An error occurred performing the search")
				})
			} else {
				val message = getString(R.string.error_search_internet)
				dialogUtils.showDialog(context, message)
			}
		}
	}

	/**
	 * Keeps only the text before the first comma of the first address line, so "12 Oak St,
	 * Springfield, IL" becomes "12 Oak St". It then queries the property web service with that
	 * address and address type ZIP.
	 */
	private fun displayProperty(address: Address) {
		var line = address.getAddressLine(0)
		if (line.contains(",")) {
			line = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
			address.setAddressLine(0, line)
		}

		val activity = (activity as MainActivity?)!!
		val context: Context = activity

		if (AppUtils.getInstance(context).isOnline(context)) {
			PropertyQueryManager(activity).queryWebService(address, PropertyInfoService.EAddressType.ZIP)
		} else {
			val dialogUtils = DialogUtils.getInstance()
			dialogUtils.showDialog(context, R.string.error_network)
		}
	}

	/**
	 * Skips fixes closer than MIN_LOCATION_DIFF metres to prevLocation unless forced. A forced
	 * call or the first fix yields Float.MAX_VALUE and always passes, while a fix 15 m from the
	 * previous one is ignored. A fix that passes becomes prevLocation, moves the camera and is
	 * reverse geocoded into a marker.
	 */
	private fun updateLocation(location: Location?, forceUpdate: Boolean) {
		if (location != null) {
			val distance =
				if (forceUpdate || prevLocation == null) java.lang.Float.MAX_VALUE else location.distanceTo(
					prevLocation!!)
			if (distance > MIN_LOCATION_DIFF) {
				getMainActivity { activity ->
					prevLocation = location
					mapView!!.getMapAsync { map ->
						logger!!.info("updateLocation Moving camera")
						moveCamera(getLatLng(location))

						val geo = GeocoderDelegate(activity)
						logger!!.info("updateLocation Reverse geocoding")
						geo.getFromLocation(location.latitude, location.longitude,
						                    { result -> markAddress(result, location) }) { exception ->
							logger!!.severe("Error geocoding", exception)
							val context: Context = activity
							DialogUtils.getInstance().showDialog(context,
							                                "An error occurred while determining your location")
						}
					}
					// Called once the map request has been issued, without waiting for the
					// geocoding result.
					activity.hideProgress()
				}
			}
		}
	}

	/**
	 * Entry point that takes a Location; the location must not be null.
	 */
	internal fun markAddress(result: Address?, location: Location?) {
		markAddress(result, MarkerBuilder(location!!))
	}

	private fun markAddress(result: Address?, location: LatLng) {
		markAddress(result, MarkerBuilder(location))
	}

	/**
	 * A null result only shows a toast. Otherwise the current marker is removed and a new one is
	 * added, titled with the localized marker title and carrying the formatted address as its
	 * snippet.
	 */
	private fun markAddress(result: Address?, markerBuilder: MarkerBuilder) {
		logger!!.info("markAddress Got result $result")
		getMainActivity { activity ->
			if (result == null) {
				Toast.makeText(activity,
				               R.string.error_no_address_here,
				               Toast.LENGTH_SHORT).show()
				activity.hideProgress()
			} else {
				try {
					val title = resources.getString(R.string.map_marker_title)
					val address = formatAddress(result)
					mapView!!.getMapAsync { _ ->
						if (marker != null) {
							marker!!.remove()
						}
						addMarker(markerBuilder.title(title)
							          .snippet(address), null)
						activity.hideProgress()
					}
				} catch (e: Exception) {
				}

			}
		}
	}

	/**
	 * Waits for the map through getMap; the callback receives the new marker.
	 */
	internal fun addMarker(markerBuilder: MarkerBuilder, callback: ((Marker) -> Unit)?) {
		getMap { googleMap -> addMarker(markerBuilder, googleMap, callback) }
	}

	/**
	 * Only builder fields that differ from their defaults are applied to MarkerOptions. The new
	 * marker replaces the reference in marker without removing the old marker from the map.
	 */
	fun addMarker(markerBuilder: MarkerBuilder, googleMap: GoogleMap, callback: ((Marker) -> Unit)?) {
		logger!!.info("Adding marker at " + markerBuilder.latLng)
		val markerOptions = MarkerOptions().position(markerBuilder.latLng)
		if (markerBuilder.anchorDistance > 0) {
			markerOptions.anchor(markerBuilder.anchorDistance, markerBuilder.anchorDistance)
		}
		if (markerBuilder.markerResource > 0) {
			markerOptions.icon(BitmapDescriptorFactory.fromResource(markerBuilder.markerResource))
		}
		if (markerBuilder.title != null) {
			markerOptions.title(markerBuilder.title)
		}
		if (markerBuilder.snippet != null) {
			markerOptions.snippet(markerBuilder.snippet)
		}
		marker = googleMap.addMarker(markerOptions)
		if (markerBuilder.select) {
			marker!!.showInfoWindow()
		}
		if (callback != null) {
			callback(marker!!)
		}
	}

	/**
	 * Draws a 5 px straight segment between the two points once the map is ready.
	 */
	internal fun addLine(begin: LatLng, end: LatLng, color: Int, callback: (Polyline) -> Unit) {
		getMap { googleMap ->
			val polyline = googleMap.addPolyline(PolylineOptions().add(begin, end).width(5f).color(color))
			callback(polyline)
		}
	}

	/**
	 * Draws a circle around the current marker. The radius is given in miles, so 0.5 becomes 0.5 ×
	 * 1609.34 = 804.67 m, and zIndex 1 lifts the circle above overlays at the default level.
	 */
	internal fun addCircle(radius: Float, color: Int, callback: (Circle) -> Unit) {
		getMap { googleMap ->
			logger!!.info("Adding circle at " + marker!!.position)
			val radiusInMeters = radius * milesToMeters
			val circle = googleMap.addCircle(CircleOptions().center(marker!!.position)
				                                .radius(radiusInMeters.toDouble())
				                                .strokeColor(color)
				                                .strokeWidth(20f)
				                                .zIndex(1f)
			)
			callback(circle)
		}
	}

	/**
	 * MapView needs the host's lifecycle calls forwarded. This method and the overrides below pass
	 * each one on, logging failures instead of rethrowing them.
	 */
	override fun onStart() {
		super.onStart()
		getMainActivity { activity ->
			try {
				mapView!!.onStart()
			} catch (e: Exception) {
				logger!!.severe("Error starting map", e)
				val context: Context = activity
				DialogUtils.getInstance().showDialog(context,
				                                "An error occurred.  If map functionality is not working please close and restart the app.")
			}
			// Registered here and unregistered in onStop, so the receiver listens only while the
			// fragment is started. onStop relies on both fields having been set here.
			broadcastManager = LocalBroadcastManager.getInstance(activity)
			messageReceiver = object : BroadcastReceiver() {
				override fun onReceive(context: Context, intent: Intent) {
					if (toast) {
						Toast.makeText(activity,
						               resources.getString(R.string.map_marker_instructions),
						               Toast.LENGTH_SHORT)
							.show()
						toast = false
					}
				}
			}
			broadcastManager!!.registerReceiver(messageReceiver!!,
			                                    IntentFilter(MainActivity.DRAWER_CLOSED))
		}
	}

	/**
	 * Joins address lines with single spaces up to maxAddressLineIndex, stopping early at a line
	 * equal to "USA". For example, lines "1 Main St", "Springfield, IL" and "USA" give "1 Main St
	 * Springfield, IL". A null address, or one with no lines, gives an empty string.
	 */
	fun formatAddress(address: Address?): String {
		if (address == null) {
			return ""
		}
		var result: String

		val sb = StringBuilder()
		var i = 0
		val max = address.maxAddressLineIndex
		if (max >= 0) {
			while (true) {
				val s = address.getAddressLine(i)
				if (s == "USA") {
					break
				}
				if (sb.isNotEmpty()) {
					sb.append(" ")
				}
				sb.append(s)
				if (i == max) {
					break
				}
				i++
			}
		}
		result = sb.toString()
		return result
	}

	override fun onResume() {
		super.onResume()
		try {
			mapView!!.onResume()
		} catch (e: Exception) {
			logger!!.severe("Error resuming map", e)
			val context: Context? = activity
			val dialogUtils = DialogUtils.getInstance()
			dialogUtils.showDialog(context!!,
			                       "An error occurred.  If map functionality is not working please close and restart the app.")
		}

		// Replays the last location with force, so the camera and address marker are restored even
		// though the distance check would otherwise skip them.
		if (prevLocation != null) {
			logger!!.info("Found current location onResume")
			updateLocation(prevLocation, true)
		} else {
			logger!!.info("No current location")
		}

	}

	override fun onPause() {
		try {
			mapView!!.onPause()
		} catch (e: Exception) {
			logger!!.severe("Error pausing map", e)
		}

		super.onPause()
	}

	override fun onStop() {
		try {
			mapView!!.onStop()
		} catch (e: Exception) {
			logger!!.severe("Error stopping map", e)
		}

		broadcastManager!!.unregisterReceiver(messageReceiver!!)
		super.onStop()
	}

	override fun onLowMemory() {
		try {
			mapView!!.onLowMemory()
		} catch (e: Exception) {
		}

		super.onLowMemory()
	}

	override fun onDestroyView() {
		try {
			mapView!!.onDestroy()
		} catch (e: Exception) {
			logger!!.severe("Error destroying map", e)
		}

		super.onDestroyView()
	}

	/**
	 * A long press starts placing a marker at the pressed point and then calls the subclass hook.
	 */
	override fun onMapLongClick(point: LatLng) {
		addMarker(point)
		markerMoved()
	}

	/**
	 * Reverse geocodes the point. With an address, it goes through markAddress, which titles the
	 * marker and replaces the previous one. With no result or an error, it still adds a plain
	 * untitled marker.
	 */
	private fun addMarker(point: LatLng) {
		geo!!.getFromLocation(point.latitude, point.longitude, { address ->
			if (address == null) {
				addMarker(MarkerBuilder(point), null)
				logger!!.severe("No result from geocoder")
			} else {
				markAddress(address, point)
			}
		}) { exception ->
			logger!!.severe("Error geocoding", exception)
			addMarker(MarkerBuilder(point), null)
		}
	}

	/**
	 * Same as setMarkerClickListener, with the listener wrapped in another lambda.
	 */
	fun setMarkerClickListenerLegacy(listener: (Marker) -> Unit) {
		setMarkerClickListener { marker -> listener(marker) }
	}

	fun setMarkerClickListener(listener: (Marker) -> Unit) {
		markerClickListener = listener
	}

	fun setMarkerMoved(value: Boolean) {
		markerMoved = value
	}

	internal fun getCamera(callback: (CameraPosition) -> Unit) {
		getMap { googleMap ->
			val cameraPosition = googleMap.getCameraPosition()
			callback(cameraPosition)
		}
	}

	/**
	 * Removes every marker, line and circle from the map, then runs the optional callback. The
	 * marker field keeps its old reference.
	 */
	@JvmOverloads fun clearMap(callback: (() -> Unit)? = null) {
		getMap { googleMap ->
			googleMap.clear()
			if (callback != null) {
				callback()
			}
		}
	}

	fun setInfoWindowAdapter(adapter: GoogleMap.InfoWindowAdapter) {
		getMap { googleMap -> googleMap.setInfoWindowAdapter(adapter) }
	}

	fun showInfoWindow(marker: Marker) {
		marker.showInfoWindow()
	}

	fun getUiSettings(callback: (UiSettings) -> Unit) {
		getMap { googleMap ->
			val uiSettings = googleMap.getUiSettings()
			callback(uiSettings)
		}
	}

	/**
	 * Reports the latitude and longitude bounds of the region currently visible on screen.
	 */
	fun getBounds(callback: (LatLngBounds) -> Unit) {
		getMap { googleMap ->
			val bounds = googleMap.projection.visibleRegion.latLngBounds
			callback(bounds)
		}
	}

	/**
	 * Converts screen pixels to map coordinates with the current projection, keeping the input
	 * order. Fractions are truncated toward zero, so (10.7, 20.2) is read as pixel (10, 20).
	 */
	fun getLatLngFromScreenPoints(pointList: List<PointF>, callback: (List<LatLng>) -> Unit) {
		getMap { googleMap ->
			val latLngList: MutableList<LatLng> = ArrayList()
			val projection = googleMap.projection
			for (pointF in pointList) {
				// fromScreenLocation takes a Point with integer pixel coordinates
				val point = Point(pointF.x.toInt(), pointF.y.toInt())
				val latLng = projection.fromScreenLocation(point)
				latLngList.add(latLng)
			}
			callback(latLngList)
		}
	}

	private fun getLatLng(location: Location): LatLng {
		return LatLng(location.latitude, location.longitude)
	}

	/**
	 * Distances are in metres and zoom values are Google Maps zoom levels.
	 */
	companion object {
		private var MIN_LOCATION_DIFF = 20f // 20 meters ~ 66 feet
		private var ZOOM_US = 2
		internal val milesToMeters = 1609.34f
		internal val DEFAULT_ZOOM = 16f
		/**
		 * Initial camera target, used by moveToDefault at zoom level ZOOM_US.
		 */
		internal val DEFAULT_LOCATION = LatLng(39.833333, -98.583333)
	}
}
