package com.alremex.jobs

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alremex.start.Device
import com.alremex.start.onboard
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.alremex.common.models.FarmCount
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.services.WebServiceResult
import com.alremex.common.views.FarmMap
import com.parse.ParseUser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.shadows.ShadowToast
import java.net.URL
import org.junit.Test
import org.robolectric.shadows.ShadowGeocoder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FarmJobsTest {
    @Before
    fun device() {
        // The platform geocoder of the host has no backend: the app falls back to its web geocoders
        ShadowGeocoder.setIsPresent(false)
    }

    private fun Device.mapView(): MapView {
        fun walk(v: View): MapView? = if (v is MapView && v.isShown) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(activity.window.decorView)!!
    }

    /** Taps the map where the point is on screen, as a finger does. */
    private fun Device.tapMap(point: LatLng): Device {
        val view = mapView()
        var map: GoogleMap? = null
        view.getMapAsync { map = it }
        settle(200)
        val p = map!!.projection.toScreenLocation(point)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y.toFloat(), 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat(), p.y.toFloat(), 0))
        return settle(300)
    }

    private fun Device.farmMap() = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.filterIsInstance<FarmMap>().first()

    private fun count(n: Int) = WebServiceResult<FarmCount>().apply { body = FarmCount().apply { count = n } }

    @Test
    fun newFarmByDrawing() {
        val d = Device().onboard("LPS100", "farm.draw.${System.nanoTime()}@example.com")
        d.drawer("new_farm")
        d.type("searchTxt", "4109 Oak Hollow Dr, Fair Oaks, CA 95628").tap("searchBtn")
        d.tap("drawBtn").tap("android:button1")
        val (a, b) = LatLng(38.6438, -121.2742) to LatLng(38.6438, -121.2723)
        val (c, e) = LatLng(38.6457, -121.2723) to LatLng(38.6457, -121.2742)
        // a self-crossing shape (a bow tie) is refused
        listOf(a, c, b, e, a).forEach { d.tapMap(it) }
        assertEquals("The search area is not valid. The lines may not cross.", ShadowToast.getTextOfLatestToast())
        d.tap("clearBtn")
        listOf(a, b, c, e, a).forEach { d.tapMap(it) }
        d.screen("farm-drawn")
        d.tap("reportCountBtn")
        assertTrue(d.screen("farm-count"), d.text().contains("There are 10 properties in this area."))
        d.tap("android:button1")
        d.type("reportName", "Oak Hollow farm").tap("android:button1")
        val report = d.screen("farm-report")
        assertTrue(report, report.contains("Oak Hollow farm"))
        d.drawer("saved_farms")
        assertTrue(d.screen("saved-farms").contains("Oak Hollow farm"))
    }

    @Test
    fun farmKeyTermsAndTwelveHourExpiry() {
        val d = Device().onboard("LPS100", "farm.terms.${System.nanoTime()}@example.com", "lps.farmer", "Fields2026!")
        // the provider's farm terms show on first use; accepting them is sent and opens the map
        d.drawer("new_farm")
        assertTrue(d.screen("farm-terms").contains("Accept"))
        d.tap("android:button1").settle(3000)
        d.find("drawBtn")
        val ws = "http://127.0.0.1:8089/ws/GetFarmKey?username=lps.farmer&password=Fields2026!&securityCode=LPS100"
        assertEquals("OK", JSONObject(URL(ws).readText()).getJSONObject("d").getString("StatusCode"))
        val settings = com.alremex.common.utils.Settings(d.activity)
        val key = settings.farmKey!!
        // a key younger than 12 hours is kept; an older one is fetched again
        d.drawer("new_farm")
        assertEquals(key, settings.farmKey)
        AppUtils.getInstance(d.activity).localStorage.setLong("FARM_KEY_TIMESTAMP", System.currentTimeMillis() - 13 * 3600_000L)
        d.drawer("new_farm")
        d.find("drawBtn")
        assertTrue(key != settings.farmKey)
    }

    @Test
    fun farmCountLimits() {
        val d = Device().onboard("LPS100", "farm.limits.${System.nanoTime()}@example.com")
        d.drawer("new_farm")
        // nothing drawn: no count is asked for
        d.tap("reportCountBtn")
        assertTrue(d.text().contains("Please draw a search area first."))
        d.back()
        d.farmMap().showCountResults(count(0)); d.settle()
        assertTrue(d.text().contains("No properties were found in this area."))
        d.back()
        d.farmMap().showCountResults(count(1000)); d.settle()
        assertTrue(d.text().contains("The search area has more than 1000 properties."))
        d.back()
        d.farmMap().showCountResults(count(999)); d.settle()
        assertTrue(d.text().contains("Get Report"))
    }

    @Test
    fun alertSettingsAreSavedToTheUser() {
        val d = Device().onboard("LPS100", "farm.alerts.${System.nanoTime()}@example.com")
        d.drawer("farm_alert_settings")
        d.screen("alert-settings")
        val email = d.find("email_notifications_enabled") as android.widget.Switch
        val wanted = !email.isChecked
        email.performClick()
        d.tap("doneButton")
        d.settle(2000)
        val user = JSONObject(URL("http://127.0.0.1:1337/parse/users/me").openConnection().run {
            setRequestProperty("X-Parse-Application-Id", "propertyforce")
            setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().sessionToken)
            getInputStream().bufferedReader().readText()
        })
        assertEquals(wanted, user.optBoolean("farmAlertEmailNotifications"))
    }
}
