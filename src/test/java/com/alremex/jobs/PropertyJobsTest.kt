/*
 * Drives property search and reports from start to finish under Robolectric: searches by address,
 * owner, APN, map and camera, then sub-reports, sharing, directions, plat maps and previous
 * properties. Other tests call the query manager, the info service and the geocoder delegate
 * directly. The setup run before each test turns off the platform geocoder and grants the app's
 * permissions, and each test then onboards its own agent through start. Results are read from
 * screen text, sent intents, the local outbox on port 8089 and PropertyReport rows on the Parse
 * server on port 1337. Map and camera tests build their own input: touch events, simulated GPS
 * fixes and accelerometer and magnetometer readings.
 */
package com.alremex.jobs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Property
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.Settings
import com.alremex.common.utils.mapping.GeocoderDelegate
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.PropertyInfoService.ErrorCode
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.common.views.PropertyInfoDisplay
import com.alremex.common.views.PropertySelector
import com.alremex.propertyforcecore.R
import com.alremex.start.Device
import com.alremex.start.onboard
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PropertyJobsTest {
    private lateinit var d: Device
    /**
     * The Robolectric application provides system services, strings and the package manager that
     * the tests configure.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = d.activity as MainActivity
    private fun fragment(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.frame_container)
    private fun email() = "prop.${System.nanoTime()}@example.com"
    private fun start(code: String = "LPS100", email: String = email()) = Device().onboard(code, email).also { d = it }

    /**
     * The Parse application id header is sent on every request, including the outbox request.
     */
    private fun get(url: String) = URL(url).openConnection().run {
        setRequestProperty("X-Parse-Application-Id", "propertyforce"); getInputStream().bufferedReader().readText()
    }
    /**
     * Turns the outbox's messages array into a list of objects; the tests match on each message's
     * "to" field and its full text.
     */
    private fun outbox() = JSONObject(get("http://127.0.0.1:8089/outbox")).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun reports(email: String) = JSONObject(get("http://127.0.0.1:1337/parse/classes/PropertyReport?where=" +
            URLEncoder.encode(JSONObject().put("email", email).toString(), "UTF-8"))).getJSONArray("results")

    /** The intent handed to the mail app through the chooser. */
    private fun sentMail(): Intent = d.sent.last().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        .getParcelableExtra(Intent.EXTRA_INTENT)!!

    /**
     * Opens the address form from the drawer, fills both fields and submits, then settles with
     * 2000 so the lookup can finish before the assertions.
     */
    private fun searchAddress(street: String, zip: String) =
        d.drawer("search_address").type("street_address", street).type("city_zip", zip).tap("EnterAddressSubmitBtn").settle(2000)

    @Before
    fun device() {
        // The platform geocoder of the host has no backend: the app falls back to its web geocoders
        ShadowGeocoder.setIsPresent(false)
        // Granted before each test so no permission request interrupts the searches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE)
    }

    @Test
    fun addressSearchByZipAndCityStateWithSeveralMatches() {
        start()
        searchAddress("4101 Oak Hollow Dr", "95628")
        // A zip search with a single match goes straight to the property profile.
        assertTrue(fragment() is PropertyInfoDisplay)
        assertTrue(d.text(), d.text().contains("4101 Oak Hollow Dr Fair Oaks, CA 95628"))
        // a missing zip is refused
        searchAddress("4101 Oak Hollow Dr", "")
        // An empty city/zip field is refused with a toast.
        assertEquals(app.getString(R.string.error_address_zip), ShadowToast.getTextOfLatestToast())
        searchAddress("1 Nowhere Ln", "95628")
        // An address with no match shows a dialog instead of a profile.
        assertTrue(d.text(), d.dialog != null && d.text().contains("No property was found"))
        d.back()
        // city and state; the form keeps the last search and its mode
        d.drawer("search_address").pick("AddrSpinnerLight", "Street Address and City, State")
        d.type("street_address", "8200 Madison Ave").type("city_zip", "Fair Oaks").pick("state_spinner", "CA")
            .tap("EnterAddressSubmitBtn").settle(2000)
        // This street matches several units, so a selector lists them and a tap opens the chosen
        // one.
        assertTrue(fragment() is PropertySelector)
        assertTrue(d.text().contains("8200 Madison Ave 101") && d.text().contains("8200 Madison Ave 201"))
        d.tapText("8200 Madison Ave 201").settle(2000)
        assertTrue(d.screen("madison-201"), d.text().contains("8200 Madison Ave UNIT 201 Fair Oaks, CA 95628"))
    }

    @Test
    fun ownerAndApnSearchAndPngPlatMap() {
        start()
        // A last name alone is refused; adding the first name, county and state runs the search.
        d.drawer("search_owner").type("AddrEditLastName", "Johnson").tap("EnterOwnerSubmitBtn")
        assertEquals(app.getString(R.string.error_owner), ShadowToast.getTextOfLatestToast())
        d.type("AddrEditFirstName", "Michael").type("AddrEditCounty", "Sacramento").pick("state_spinner", "CA")
            .tap("EnterOwnerSubmitBtn").settle(2000)
        assertTrue(fragment() is PropertySelector)
        assertTrue(d.text().contains("4101 Oak Hollow Dr") && d.text().contains("7700 Sunset Ave"))
        d.tapText("7700 Sunset Ave").settle(2000)
        assertTrue(d.text().contains("7700 Sunset Ave Fair Oaks, CA 95628"))
        // An APN alone is refused the same way, and county and state must be added.
        d.drawer("search_apn").type("AddrEditApn", "137-010-012-000").tap("EnterApnSubmitBtn")
        assertEquals(app.getString(R.string.error_apn), ShadowToast.getTextOfLatestToast())
        d.type("AddrEditCounty", "Placer").pick("state_spinner", "CA").tap("EnterApnSubmitBtn").settle(2000)
        assertTrue(d.screen("apn"), d.text().contains("1508 Cirby Way Roseville, CA 95678"))
        // Placer County's plat map comes as PNG data: the plat-map view shows the image
        d.tap("report_button_plat_map").settle()
        assertTrue(fragment() is com.alremex.common.views.BasicPropertyReportPlatMapFragment)
        assertTrue((d.find("plat_map") as android.widget.ImageView).drawable != null)
        d.screen("plat-map-png")
    }

    @Test
    fun profileSubReportsShareAndDirections() {
        start()
        searchAddress("4101 Oak Hollow Dr", "95628")
        assertTrue(d.text().contains("Michael") || d.text().contains("Bedrooms"))
        // The basic report shows the owner and the parcel number.
        d.tap("report_button_basic")
        assertTrue(d.text(), d.text().contains("Michael R Johnson") && d.text().contains("100-010-010-0000"))
        // a sub-report's share mails its text
        d.tap("shareBtn")
        assertTrue(sentMail().getStringExtra(Intent.EXTRA_TEXT)!!.contains("100-010-010-0000"))
        d.back()
        d.tap("report_button_neighbors")
        assertTrue(d.text(), d.text().contains("4105 Oak Hollow Dr"))
        d.back()
        // comps: list, area sales, numbered markers on the map, a comp's address opens its profile
        d.tap("report_button_comp_sales").settle(3000)
        assertTrue(d.text(), d.text().contains("sales in this area") && d.text().contains("- Comp #: 1"))
        // the lowest price is rounded to whole dollars like the highest, and the lowest price a square foot is shown
        assertTrue((d.find("min_price") as TextView).text.matches(Regex("\\$[\\d,]+")))
        // "--" is what the field shows when no value was computed.
        assertNotEquals("--", (d.find("min_price_per_sqft") as TextView).text.toString())
        val map = googleMap(d.find("map") as MapView)
        // overlays reads the items drawn on the inline map by reflection; more than two are
        // required.
        assertTrue(overlays(map).size > 2)
        // a tap on it opens the full comps map: one marker for each comp and one for the subject
        val comps = Regex("- Comp #: ").findAll(d.text()).count()
        val inline = d.find("map") as MapView
        // A tap at the centre of the inline map opens the full map in a dialog.
        touch(inline, inline.width / 2f, inline.height / 2f)
        // One marker for each comp plus the subject: with 5 comps listed, 6 overlays are expected.
        assertEquals(comps + 1, overlays(googleMap(d.dialog!!.findViewById(R.id.map))).size)
        d.back()
        // Takes the first listed address that starts with a house number; the trimmed group is
        // used as the link text.
        val comp = Regex("- Address:\\s+(\\d+ [^\\n]+)").find(d.screen("comps"))!!.groupValues[1].trim()
        d.tapLink(comp).settle(2000)
        // The opened profile must show the comp's address and not the subject's line.
        assertTrue(d.text(), fragment() is PropertyInfoDisplay && d.text().contains(comp) && !d.text().contains("4101 Oak Hollow Dr Fair"))
        // Two backs lead through the comps list to the subject's profile.
        d.back().back()
        assertTrue(d.text(), d.text().contains("4101 Oak Hollow Dr Fair Oaks"))
        // share the profile: the profile PDF comes attached
        d.tap("shareBtn").settle(2000)
        val mail = sentMail()
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("4101 Oak Hollow Dr"))
        // EXTRA_STREAM holds the attached profile PDF.
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM))
        // directions: without Google Maps the app says so; with it, navigation starts
        d.tap("map_btn")
        assertTrue(d.text().contains("Google Maps is required"))
        d.back()
        // Registers an activity whose filter takes VIEW intents with the google.navigation scheme,
        // so the app finds a handler.
        val maps = android.content.ComponentName("com.google.android.apps.maps", "Navigation")
        shadowOf(app.packageManager).addActivityIfNotPresent(maps)
        shadowOf(app.packageManager).addIntentFilterForActivity(maps, android.content.IntentFilter(Intent.ACTION_VIEW)
            .apply { addDataScheme("google.navigation"); addCategory(Intent.CATEGORY_DEFAULT) })
        d.tap("map_btn")
        assertTrue(d.sent.last().data.toString(), d.sent.last().data.toString().startsWith("google.navigation:q=4101"))
    }

    @Test
    fun transactionHistoryDocumentAndPlatMap() {
        val email = email()
        start(email = email)
        searchAddress("4101 Oak Hollow Dr", "95628")
        d.tap("report_button_trans_history")
        assertTrue(d.text(), d.text().contains("2016-0007959"))
        // The document number is a link that opens a mail form; android:button1 is the dialog's
        // positive button.
        d.tapLink("2016-0007959")
        d.type("email", "buyer.$email").type("subject", "Deed").tap("android:button1").settle(3000)
        // The outbox must hold a message to the typed address that mentions the document number.
        assertTrue(outbox().any { it.getString("to").contains("buyer.$email") && it.toString().contains("2016-0007959") })
        d.back()
        // LPS: the plat map is a PDF written to the downloads and offered to a viewer
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        d.tap("report_button_plat_map").settle(2000)
        // The sent intent is either a chooser wrapping the view intent or the view intent itself;
        // in both cases the action must be VIEW.
        assertEquals(Intent.ACTION_VIEW, d.sent.last().let { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it }.action)
    }

    @Test
    fun dataTracePlatMapIsMailed() {
        val email = email()
        // With the DT200 code the plat map is offered by mail, and the positive button sends it to
        // the agent.
        start("DT200", email)
        searchAddress("6100 Hazel Dell Ave", "98661")
        d.tap("report_button_plat_map")
        d.tap("android:button1").settle(3000)
        assertTrue(outbox().any { it.getString("to").contains(email) && it.toString().contains("platmap") })
    }

    @Test
    fun previousPropertiesReopenAndDelete() {
        val email = email()
        start(email = email)
        searchAddress("4105 Oak Hollow Dr", "95628")
        // Each search stores a report row, so two rows exist for this agent.
        searchAddress("1500 Cirby Way", "95678")
        d.settle(3000)
        d.drawer("previous_props").settle(3000)
        val text = d.screen("previous")
        // The range starts at 0, so a missing address fails; newer searches must be listed first,
        // so 1500 Cirby Way comes before 4105.
        assertTrue(text, text.indexOf("1500 Cirby Way") in 0 until text.indexOf("4105 Oak Hollow Dr"))
        d.tapText("4105 Oak Hollow Dr").settle()
        assertTrue(d.text().contains("4105 Oak Hollow Dr Fair Oaks, CA 95628"))
        // Reopening a previous property adds no third row.
        assertEquals(2, reports(email).length())
        d.back()
        // Swiping the first row to the left deletes it, leaving one row on the server.
        d.swipeLeft("MultiplePropertyListView", 0)
        assertEquals(1, reports(email).length())
    }

    // ---- map search ----

    private fun googleMap(view: MapView): GoogleMap {
        var map: GoogleMap? = null
        // The callback runs on a later looper turn, so the settle below lets it set map; !! fails
        // the test if it never came.
        view.getMapAsync { map = it }
        d.settle(200)
        return map!!
    }

    /**
     * Calls the map's private overlays method and returns the first List-typed field of the object
     * it returns.
     */
    @Suppress("UNCHECKED_CAST")
    private fun overlays(map: GoogleMap): List<Any> = map.javaClass.getDeclaredMethod("overlays").let { it.isAccessible = true; it.invoke(map) }
        .let { o -> o.javaClass.declaredFields.first { List::class.java.isAssignableFrom(it.type) }.also { it.isAccessible = true }.get(o) as List<Any> }

    private fun touch(view: View, x: Float, y: Float, long: Boolean = false) {
        // Both events share the down time t; the up event takes the later clock so the gesture has
        // a length.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Holding for 1000 ms between down and up makes a long press, while 50 ms makes a tap.
        ShadowLooper.idleMainLooper(if (long) 1000L else 50L, java.util.concurrent.TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        d.settle()
    }

    @Test
    fun mapSearchFromLocationSearchBoxAndLongPress() {
        // The fix is simulated before start, so the home map opens centred on it.
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.64499; longitude = -121.274; accuracy = 5f; time = System.currentTimeMillis() })
        start()
        d.settle(3000)
        val view = d.find("map") as MapView
        val map = googleMap(view)
        // The camera target must lie within 1e-4 degrees of the fix's latitude.
        assertEquals(38.64499, map.cameraPosition.target.latitude, 1e-4)
        d.screen("home-map")
        // typed search
        d.type("searchTxt", "1504 Cirby Way Roseville").tap("searchBtn").settle(2000)
        // After the typed search the camera moves within 0.1 degrees of latitude 38.7.
        assertEquals(38.7, map.cameraPosition.target.latitude, 0.1)
        // long press puts a marker; its info window opens the property
        val c = map.projection.toScreenLocation(map.cameraPosition.target)
        // The long press drops a marker; the next tap opens its info window.
        touch(view, c.x.toFloat(), c.y.toFloat(), long = true)
        d.settle(2000)
        touch(view, c.x.toFloat(), c.y.toFloat())
        // The info window sits above the marker: 60 dp converted to pixels, for example 120 px at
        // density 2.0.
        touch(view, c.x.toFloat(), c.y.toFloat() - 60 * app.resources.displayMetrics.density)
        d.settle(2000)
        assertTrue(d.screen("from-map"), d.text().contains("1504 Cirby Way Roseville, CA 95678"))
    }

    // ---- camera search ----

    private fun cameraDevice(compass: Boolean) {
        // The accelerometer is always added and the magnetometer only with a compass; one
        // back-facing camera is registered with orientation 90.
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION, true)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        if (compass) shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
    }

    /** A GPS fix at lat/lon. */
    private fun fix(lat: Double, lon: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // the app asks for a fix every 2.5 s
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // Both the wall-clock time and the elapsed-realtime time are set to now on the fix.
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
    }

    /** Stands at lat/lon facing the heading (degrees from north) with the phone upright. */
    private fun standAndFace(lat: Double, lon: Double, heading: Double) {
        fix(lat, lon)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val h = Math.toRadians(heading)
        // device flat, y axis pointing at the heading: north lies at -heading in the device frame
        val mag = floatArrayOf((-Math.sin(h) * 30).toFloat(), (Math.cos(h) * 30).toFloat(), -40f)
        // Sends 60 pairs of readings with rising timestamps; the accelerometer's (0, 0, 9.81) puts
        // gravity along z.
        repeat(60) {
            for ((type, values) in listOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.81f), Sensor.TYPE_MAGNETIC_FIELD to mag)) {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
                    .setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
            }
        }
        d.settle(500)
    }

    @Test
    fun cameraSearchFromTheStart() {
        cameraDevice(compass = false)
        start()
        d.drawer("search_camera")
        // Without a magnetometer the camera search warns about the compass, and the positive
        // button returns home.
        assertTrue(d.text(), d.text().contains("compass"))
        d.tap("android:button1")
        assertTrue(fragment() is com.alremex.common.views.HomeView)
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A magnetometer is added now so the next opening passes the compass check.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // no fix yet: the capture offers "use my location"
        d.drawer("search_camera").settle(1000).tap("button_capture")
        assertTrue(d.text(), d.text().contains(app.getString(R.string.use_my_location)))
        d.back()
        // a fix, but no compass reading yet: no heading to search along
        fix(38.644989 - 60 / 111195.0, -121.274)
        d.settle(500).tap("button_capture")
        assertTrue(d.text(), d.text().contains(app.getString(R.string.use_my_location)))
        d.back()
        // 60 m south of 4101 facing north; the found address opens its profile
        standAndFace(38.644989 - 60 / 111195.0, -121.274, 0.0)
        d.tap("button_capture").settle(7000)
        assertTrue(d.text(), d.text().contains("4101 Oak Hollow Dr"))
        d.tap("search_button").settle(2000)
        assertTrue(d.text(), d.text().contains("4101 Oak Hollow Dr Fair Oaks, CA 95628"))
        // once the camera search is left, fixes no longer reach it
        d.back().back()
        assertTrue(fragment() !is com.alremex.common.views.CameraSearchFragment)
        // A fix sent after leaving the camera search is settled; the test passes if nothing fails
        // while it is handled.
        fix(38.644989, -121.274)
        d.settle(500)
    }

    // ---- rules ----

    @Test
    fun queryManagerRoutesEachOutcome() {
        start()
        // Built directly on main, so handleResponse drives the app's own screens.
        val pqm = PropertyQueryManager(main)
        // Every result gets an error code and a message; a body is added only when a status code
        // is given, with an empty location list.
        fun result(error: ErrorCode, code: String? = null, status: String? = null) = WebServiceResult<Property>().apply {
            this.error = error; errorMessage = "message of $error"
            if (code != null) body = Property().apply { statusCode = code; this.status = status; locations = mutableListOf() }
        }
        // OK with status code MM opens the selector.
        pqm.handleResponse(result(ErrorCode.OK, "MM", "multiple"))
        d.settle()
        assertTrue(fragment() is PropertySelector)
        pqm.handleResponse(result(ErrorCode.OK, "XX", "ERROR: no match here"))
        d.settle()
        // For a status starting with "ERROR:", the first line shows the text after the colon,
        // leading space included.
        assertEquals(" no match here", d.text().lines().first())
        d.back()
        pqm.handleResponse(result(ErrorCode.TERMS).apply { agreementHtml = "<p>Provider terms</p>"; agreementVersion = "7" })
        d.settle()
        // TERMS with agreement HTML shows the terms dialog fragment, found by its tag.
        assertTrue(d.text(), main.supportFragmentManager.findFragmentByTag("terms_dialog") != null && d.text().contains("Decline"))
        d.back()
        pqm.handleResponse(result(ErrorCode.EXPIRED_PASSWORD))
        d.settle()
        assertTrue(d.text(), d.text().contains(app.getString(R.string.password_expired)))
        d.back()
        // an invalid key left after the refresh: the body's status wins over the message
        pqm.handleResponse(result(ErrorCode.INVALID_KEY, "IK", "Invalid Key"))
        d.settle()
        assertTrue(d.text(), d.text().startsWith("Invalid Key"))
        d.back()
        // An exception's message becomes the first text on the screen.
        pqm.handleError(RuntimeException("boom"))
        d.settle()
        assertTrue(d.text().startsWith("boom"))
    }

    @Test
    fun infoServiceMatchesStatusesAndRefreshesTheKey() {
        // Returns processResponse's result together with the error it set, for example "true
        // INVALID_KEY".
        fun code(statusCode: String?, status: String?) = WebServiceResult<Property>().let {
            val failed = PropertyInfoService.processResponse(statusCode, status, it); "$failed ${it.error}" }
        // OK, MM and NM succeed; IK or an invalid-key status gives INVALID_KEY; an unknown code
        // with an "ERROR:" status gives WEB_SERVICE; a null code sets WEB_SERVICE but returns
        // false.
        assertEquals("false OK", code("OK", "fine"))
        assertEquals("false OK", code("MM", "several"))
        assertEquals("false OK", code("NM", "near"))
        assertEquals("true INVALID_KEY", code("XX", "Invalid Access Key for user"))
        assertEquals("true INVALID_KEY", code("IK", null))
        assertEquals("true EXPIRED_PASSWORD", code("EXPIRED", "expired"))
        assertEquals("true TERMS", code("TERMS", "accept"))
        assertEquals("true WEB_SERVICE", code("NF", "ERROR: nothing"))
        assertEquals("false WEB_SERVICE", code(null, "no code"))
        // a stale key is refreshed once and the query repeated
        start()
        // With a stale cached key the search still reaches the profile, and the cached key ends up
        // replaced.
        Settings(main).cachedKey = "stale-key"
        searchAddress("4109 Oak Hollow Dr", "95628")
        assertTrue(d.text(), d.text().contains("4109 Oak Hollow Dr Fair Oaks, CA 95628"))
        assertNotEquals("stale-key", Settings(main).cachedKey)
    }

    @Test
    fun geocoderFallsBackInOrder() {
        start()
        // One platform geocoder is kept so its shadow's answers can be set between calls.
        val platform = android.location.Geocoder(main)
        fun reverse(): Address? {
            var found: Address? = null
            val geo = GeocoderDelegate(main)
            // Reflection puts that geocoder into each new delegate so the shadow's answers reach
            // it.
            GeocoderDelegate::class.java.getDeclaredField("geocoder").apply { isAccessible = true }.set(geo, platform)
            // Only the success callback stores the address; a failure leaves null.
            geo.getFromLocation(38.644989, -121.274, { found = it }, { })
            d.settle(1500)
            return found
        }
        // the platform geocoder answers first where it has a result
        ShadowGeocoder.setIsPresent(true)
        val own = Address(Locale.US).apply { setAddressLine(0, "platform answer"); latitude = 1.0; longitude = 2.0 }
        shadowOf(platform).setFromLocation(arrayListOf(own))
        assertEquals("platform answer", reverse()?.getAddressLine(0))
        // an empty platform answer, or no platform geocoder: the web services answer
        shadowOf(platform).setFromLocation(arrayListOf())
        val web = reverse()!!
        assertTrue(web.getAddressLine(0), web.getAddressLine(0).startsWith("4101 Oak Hollow Dr"))
        ShadowGeocoder.setIsPresent(false)
        // With no platform geocoder present, the web answer is the same as before.
        assertEquals(web.getAddressLine(0), reverse()!!.getAddressLine(0))
    }

    @Test
    fun cameraStepsAlongTheBearing() {
        cameraDevice(compass = true)
        start()
        d.drawer("search_camera").settle(1000)
        // 60 m east of 4117 Oak Hollow Dr facing west: the 21 m hop is within reach of it
        standAndFace(38.645002, -121.2724 + 60 / (111195.0 * Math.cos(Math.toRadians(38.645))), 270.0)
        d.tap("button_capture").settle(7000)
        assertTrue(d.text(), d.text().contains("4117 Oak Hollow Dr"))
        d.back()
        // 200 m west of 4101 facing west: nothing within reach, "use my location" is offered
        standAndFace(38.644989, -121.274 - 200 / (111195.0 * Math.cos(Math.toRadians(38.645))), 270.0)
        d.tap("button_capture").settle(7000)
        assertTrue(d.text(), d.text().contains(app.getString(R.string.error_no_prop_found)) && d.text().contains(app.getString(R.string.use_my_location)))
    }
}
