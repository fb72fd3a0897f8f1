package com.alremex.jobs

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alremex.start.Device
import com.alremex.start.fastFarm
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
import org.robolectric.annotation.Config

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

    // the corners of a rectangle around Oak Hollow Dr and Madrone Way (10 properties)
    private val a = LatLng(38.6438, -121.2742)
    private val b = LatLng(38.6438, -121.2723)
    private val c = LatLng(38.6457, -121.2723)
    private val e = LatLng(38.6457, -121.2742)

    /** New Farm from the drawer, the map on Oak Hollow Dr, drawing mode on and its help closed. */
    private fun Device.startDrawing() = drawer("new_farm").type("searchTxt", "4109 Oak Hollow Dr, Fair Oaks, CA 95628").tap("searchBtn")
        .tap("drawBtn").tap("android:button1")

    @Test
    fun newFarmByDrawing() {
        val d = Device().onboard("LPS100", "farm.draw.${System.nanoTime()}@example.com")
        d.startDrawing()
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

    /** The stand-in Parse server's master key, kept by stubs/start.sh. */
    private val parseKey = System.getenv("PARSE_MASTER_KEY") ?: java.io.File("target/stubs/parse-master-key").readText().trim()

    /** Parse REST with the master key: GET, or POST/PUT a body. */
    private fun parse(path: String, method: String = "GET", body: JSONObject? = null) =
        JSONObject((URL("http://127.0.0.1:1337/parse/$path").openConnection() as java.net.HttpURLConnection).run {
            setRequestProperty("X-Parse-Application-Id", "propertyforce")
            setRequestProperty("X-Parse-Master-Key", parseKey)
            body?.let { requestMethod = method; doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.write(it.toString().toByteArray()) }
            inputStream.bufferedReader().readText()
        })

    private fun farmNamed(name: String) = parse("classes/Farm?where=" + java.net.URLEncoder.encode(JSONObject().put("name", name).toString(), "UTF-8"))
        .getJSONArray("results").getJSONObject(0)

    private fun Device.fragment() = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments.last()

    @Test
    fun savedFarmsWithAlertBadgesOpenAndDelete() {
        val d = Device().onboard("LPS100", "farm.saved.${System.nanoTime()}@example.com")
        val name = "Saved ${System.nanoTime() % 100000}"
        d.fastFarm(name)
        // the alert service adds alerts for two of the farm's properties and asks for the summary
        val farm = farmNamed(name)
        val pointer = JSONObject().put("__type", "Pointer").put("className", "Farm").put("objectId", farm.getString("objectId"))
        for ((n, type) in listOf(1 to "Sale", 1 to "Listing", 2 to "Sale")) parse("classes/FarmAlert", "POST", JSONObject().put("farmId", pointer)
            .put("propertyNumber", n).put("type", type.lowercase()).put("displayType", type).put("read", false)
            .put("date", JSONObject().put("__type", "Date").put("iso", "2026-12-01T00:00:00.000Z")))
        parse("classes/Farm/${farm.getString("objectId")}", "PUT", JSONObject().put("showFarmAlertSummary", true))
        d.drawer("saved_farms").settle(3000)
        val list = d.screen("saved-farms")
        assertTrue(list, list.contains("2\n$name".toRegex()))
        // a tap opens the alert summary; an alert's address opens that property
        d.tapText(name).settle(2000)
        val alerts = d.screen("farm-alerts")
        assertTrue(alerts, alerts.contains("Sale") && alerts.contains("Listing"))
        d.tapText("6100 Hazel Dell Ave").settle(2000)
        assertTrue(d.fragment() is com.alremex.common.views.WalkingFarmDetail)
        assertTrue(d.screen("alert-property").contains("Sale on 12/01/26"))
        d.tap("android:button1")
        assertTrue(d.text().contains("6100 Hazel Dell Ave"))
        d.back().tap("done").settle(2000)
        assertTrue(d.screen("farm-report-after-alerts").contains(name))
        // the alerts go to a mail app as a CSV, a row each with its property
        d.tap("export_alerts_btn").settle(2000)
        val mail = d.sent.last { it.action == android.content.Intent.ACTION_CHOOSER }.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertTrue(mail.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM).toString().endsWith("alerts.csv"))
        val csv = d.activity.filesDir.walk().first { it.name == "alerts.csv" }.readLines().filter { it.isNotBlank() }
        assertEquals(4, csv.size)
        assertTrue(csv.toString(), csv.drop(1).all { it.contains("Hazel Dell Ave") } && csv.count { it.contains(",Sale,6100 Hazel Dell Ave,") } == 1)
        // the summary was seen: the next tap opens the report itself; a swipe deletes it once confirmed
        d.drawer("saved_farms").tapText(name).settle(2000)
        assertTrue(d.fragment() is com.alremex.common.views.FarmReportFragment)
        d.back().drawer("saved_farms")
        val rows = d.find("reportListView") as androidx.recyclerview.widget.RecyclerView
        d.swipeLeft("reportListView", (0 until rows.childCount)
            .first { rows.getChildAt(it).findViewById<android.widget.TextView>(android.R.id.text1).text == name })
        assertTrue(d.text().contains("Delete $name?"))
        d.tap("android:button1").settle(2000)
        assertTrue(farmNamed(name).getBoolean("isDeleted"))
        assertTrue(!d.text().contains(name))
    }

    /** A device set to British English reads dates day first; the sale dates stay month first. */
    @Test
    @Config(qualifiers = "en-rGB")
    fun reportViewStatsRenameAndAlerts() {
        val d = Device().onboard("LPS100", "farm.view.${System.nanoTime()}@example.com")
        val name = "View ${System.nanoTime() % 100000}"
        d.fastFarm(name)
        // the snapshot: price medians, beds, owner-occupied and turnover of the 7 properties
        val report = d.screen("report-view")
        for (stat in listOf("$780,000", "Median beds\n4", "Owner occupied: 4", "Absentee owners: 3", "3 sales in this area in the last 12 months - 43 turnover"))
            assertTrue(stat, report.contains(stat))
        // rename: the new name is saved to the Farm in Parse
        ArrayList<View>().apply { d.activity.window.decorView.findViewsWithText(this, "Edit report name", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            .single().performClick()
        d.settle().type("reportName", "$name renamed").tap("android:button1").settle(2000)
        assertTrue(farmNamed("$name renamed").getBoolean("hasFarmAlerts"))
        // alerts off: confirmed, saved, and the control says so
        d.tapText("Alerts On")
        assertTrue(d.text().contains("Turn farm alerts off for this report?"))
        d.tap("android:button1").settle(2000)
        assertEquals(false, farmNamed("$name renamed").getBoolean("hasFarmAlerts"))
        assertTrue(d.text().contains("Alerts Off"))
    }

    @Test
    fun aReportThatCannotBeFetched() {
        val d = Device().onboard("LPS100", "farm.missing.${System.nanoTime()}@example.com")
        val main = d.activity as com.alremex.common.activities.MainActivity
        // each request for it fails; no helper is kept that a later request would take as fetched
        val missing = com.parse.ParseObject.createWithoutData(com.alremex.common.models.CloudFarmReport::class.java, "missing0001")
        val failures = ArrayList<Throwable>()
        repeat(2) { com.alremex.common.utils.FarmReportHelper.getInstance(missing, main, {}, { failures.add(it) }); d.settle(2000) }
        assertEquals(2, failures.size)
        // its walking farm map says so, and leaves no progress up
        main.replaceFragment(com.alremex.common.views.WalkingFarmMap(), android.os.Bundle().apply { putString("reportId", "missing0001") })
        assertTrue(d.settle(3000).text(), d.text().contains("A system error occurred. Please try again."))
    }

    @Test
    fun farmSubscriptionAfterGracePeriod() {
        val d = Device().onboard("SUB300", "farm.sub.${System.nanoTime()}@example.com")
        val names = listOf("A", "B", "C").map { "Sub $it ${System.nanoTime() % 100000}" }
        names.forEach { d.fastFarm(it) }
        // within the grace period from install, a third farm brings a notice once; the reports still open
        d.drawer("saved_farms").settle(2000)
        val notice = d.screen("sub-grace")
        assertTrue(notice, notice.contains("A subscription is required.") && notice.contains("Your trial ends on"))
        d.tap("android:button2")
        d.tapText(names[0]).tap("android:button2").settle(2000)
        assertTrue(d.fragment() is com.alremex.common.views.FarmReportFragment)
        // 31 days after install, without the vip entitlement, the prompt stops the report from opening
        com.alremex.common.utils.Settings(d.activity).subscriptionInstallDate = java.util.Date(System.currentTimeMillis() - 31 * 86400_000L)
        d.back().drawer("saved_farms").settle(2000)
        d.tapText(names[0])
        val prompt = d.screen("sub-expired")
        assertTrue(prompt, prompt.contains("For more farms, subscribe for \$0.99 per month."))
        d.tap("android:button2").settle(2000)
        assertEquals("Purchase canceled", ShadowToast.getTextOfLatestToast())
        assertTrue(d.fragment() is com.alremex.common.views.FarmReportList)
    }

    @Test
    fun farmFilterJsonIsSentWithTheCount() {
        val d = Device().onboard("LPS100", "farm.filters.${System.nanoTime()}@example.com")
        d.startDrawing()
        listOf(a, b, c, e, a).forEach { d.tapMap(it) }
        d.tap("filterBtn")
        for ((id, item) in listOf("bedroomsMin" to "4", "ownerOccupied" to "Yes")) {
            val spinner = d.find(id) as android.widget.Spinner
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item }, false)
        }
        d.type("livingAreaMin", "2000")
        // a sale type from the multiple choice, and sales from 2020 on through the date picker (up to today)
        d.tap("saleTypeBtn")
        (d.dialog as android.app.AlertDialog).listView.run { performItemClick(null, 1, 1) }
        d.tap("android:button1").tap("saleDateFromBtn")
        (d.find("dialog_datepicker") as android.widget.DatePicker).updateDate(2020, 0, 1)
        d.tap("android:button1").tap("mapBtn")
        // "Any" and unset filters go as "", "Yes" as "Y", sale types upper-cased
        val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
        val json = """{"StartDate":"20200101","EndDate":"$today","UseCodes":"","SaleTypes":["NEW CONSTRUCTION"],"MinBedrooms":"4","MaxBedrooms":"","MinBathrooms":"",""" +
            """"MaxBathrooms":"","MinLivingArea":"2000","MaxLivingArea":"","OwnerOccupied":"Y","HomeownerExemption":"","MinYearBuilt":"","MaxYearBuilt":""}"""
        assertEquals(json, d.farmMap().farmFilters!!.filter.toString())
        // the stand-in counts what passes them (bedrooms 4+, 2000+ sq ft, owner-occupied, new construction sold since 2020: 2 of the 10), and the report keeps them
        d.tap("reportCountBtn")
        assertTrue(d.text(), d.text().contains("There are 2 properties in this area."))
        val name = "Filtered ${System.nanoTime() % 100000}"
        d.tap("android:button1").type("reportName", name).tap("android:button1").settle(2000)
        assertEquals(json, farmNamed(name).getString("filters"))
    }
}
