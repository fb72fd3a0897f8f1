package com.alremex.jobs

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alremex.common.models.LeadStatus
import com.alremex.common.utils.mapping.DrawView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.alremex.start.Device
import com.alremex.start.fastFarm
import com.alremex.start.onboard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowGeocoder
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class FarmReportJobsTest {
    @Before
    fun device() {
        // The platform geocoder of the host has no backend: the app falls back to its web geocoders
        ShadowGeocoder.setIsPresent(false)
    }

    private fun outbox() = JSONObject(URL("http://127.0.0.1:8089/outbox").readText()).getJSONArray("messages")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The file that the newest mail chooser attaches. */
    private fun attached(d: Device) = d.sent.last { it.action == Intent.ACTION_CHOOSER }
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString()

    @Test
    fun fastFarmAndItsExports() {
        val email = "farm.fast.${System.nanoTime()}@example.com"
        val d = Device().onboard("LPS100", email)
        val name = "Hazel Dell ${System.nanoTime() % 10000}"
        d.fastFarm(name)
        assertTrue(d.text().contains(name))
        // mailing labels and CSV go to a mail app as attachments
        d.tapText("Mailing labels").settle(2000)
        assertTrue(attached(d), attached(d).endsWith("FARM_EXPORT_${name.replace(' ', '_')}.pdf"))
        d.tapText("Share CSV").settle(2000)
        assertTrue(attached(d), attached(d).endsWith("FARM_EXPORT_${name.replace(' ', '_')}.csv"))
        // the CSV holds every property; columns empty in all rows are pruned, the city gets its comma
        val csv = d.activity.filesDir.walk().first { it.name == "FARM_EXPORT_${name.replace(' ', '_')}.csv" }.readLines().filter { it.isNotBlank() }
        assertEquals(8, csv.size)
        assertTrue(csv[0], csv[0].contains("A024_Bedrooms") && listOf("A003_StreetPrefix", "A005_UnitNumber", "A014_Owner2MiddleName", "status_id").none { csv[0].contains(it) })
        assertTrue(csv[1], csv.drop(1).all { it.contains("Vancouver, WA") })
        // the walking farm PDF (2 per page) is mailed by the server to the agent
        d.tapText("Share PDF").tap("android:button2").tap("android:button1").settle(3000)
        assertTrue(d.text().contains("The walking farm PDF has been sent."))
        val mail = outbox().last { it.getJSONArray("to").getString(0) == email }
        assertEquals("Walking farm: $name", mail.getString("subject"))
        assertEquals("walking_farm.pdf", mail.getJSONArray("attachments").getString(0))
        d.back().drawer("saved_farms")
        assertTrue(d.text().contains(name))
    }

    private fun parse(path: String) = JSONObject(URL("http://127.0.0.1:1337/parse/$path").openConnection().run {
        setRequestProperty("X-Parse-Application-Id", "propertyforce")
        setRequestProperty("X-Parse-Session-Token", com.parse.ParseUser.getCurrentUser().sessionToken)
        getInputStream().bufferedReader().readText()
    })

    /** Chooses a sort as the dropdown does (Robolectric's plain setSelection hands the listener no view). */
    private fun sortBy(d: Device, item: String) {
        val spinner = d.find("sort_spinner") as android.widget.Spinner
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == item }, false)
        d.settle(500)
    }

    @Test
    fun walkingFarmListSortStatusAndSwipe() {
        val d = Device().onboard("LPS100", "farm.walk.${System.nanoTime()}@example.com")
        val name = "Walk ${System.nanoTime() % 10000}"
        d.fastFarm(name)
        d.tap("walking_farm_list").settle(2000)
        // the sort choices reorder the rows
        sortBy(d, "Sort by Street")
        assertTrue(d.text(), d.text().contains("1\n200 Columbia Ridge Ct"))
        sortBy(d, "Sort by APN")
        assertTrue(d.text(), d.text().contains("1\n6100 Hazel Dell Ave"))
        // a status chosen for the first row is saved to the farm in Parse, with its audit log
        d.tap("statusBtn").tapText("Not Home").settle(3000)
        val farm = parse("classes/Farm?where=" + java.net.URLEncoder.encode(JSONObject().put("name", name).toString(), "UTF-8"))
        assertEquals("Not Home", farm.getJSONArray("results").getJSONObject(0).getJSONArray("properties").getJSONObject(0).getString("Status"))
        val log = parse("classes/LeadStatusLog?order=-createdAt&limit=20").getJSONArray("results")
        val token = com.parse.ParseUser.getCurrentUser().sessionToken
        assertTrue((0 until log.length()).map { log.getJSONObject(it) }
            .any { it.optString("SessionId") == token && it.getString("Message").endsWith("updating to Not Home") })
        // a finger swipes the first row to the left: the property leaves the report
        d.swipeLeft("WalkingFarmListView", 0)
        assertTrue(d.text(), !d.text().contains("6100 Hazel Dell Ave"))
        val saved = farm(name)
        assertEquals(6, saved.getInt("propertyCount"))
        // anyone may read the farm; only its agent may change it
        assertEquals("{\"read\":true}", saved.getJSONObject("ACL").getJSONObject("*").toString())
        assertEquals(listOf("6104 Hazel Dell Ave", "6108 Hazel Dell Ave", "6112 Hazel Dell Ave", "200 Columbia Ridge Ct", "202 Columbia Ridge Ct", "204 Columbia Ridge Ct"), addresses(saved))
        // a property without a parcel number sorts first, whatever the order it came in
        val report = com.alremex.common.models.CloudFarmReport()
        report.setProperties(com.google.gson.JsonParser.parseString("""[{"A037_ParcelNumber":"B"},{},{"A037_ParcelNumber":"A"}]""").asJsonArray)
        report.sortPropertyList(com.alremex.common.models.CloudFarmReport.SORT_ORDER.APN, d.activity)
        assertEquals(listOf(null, "A", "B"), report.getPropertyList().map { it.parcelNumber })
    }

    private val masterKey = System.getenv("PARSE_MASTER_KEY") ?: java.io.File("target/stubs/parse-master-key").readText().trim()

    /** Parse REST with the master key (GET, or POST/PUT with a body). */
    private fun master(path: String, body: JSONObject? = null, method: String = "POST") = JSONObject((URL("http://127.0.0.1:1337/parse/$path").openConnection() as java.net.HttpURLConnection).run {
        setRequestProperty("X-Parse-Application-Id", "propertyforce")
        setRequestProperty("X-Parse-Master-Key", masterKey)
        if (body != null) {
            requestMethod = method; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write(body.toString().toByteArray()) }
        }
        inputStream.bufferedReader().readText()
    })

    private fun farm(name: String) = master("classes/Farm?where=" + java.net.URLEncoder.encode(JSONObject().put("name", name).toString(), "UTF-8"))
        .getJSONArray("results").getJSONObject(0)

    private fun addresses(farm: JSONObject) = farm.getJSONArray("properties").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("A001_Address") } }

    /** Lets the clock run (animations, delayed posts) and then settles. */
    private fun Device.wait(millis: Long): Device {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        return settle()
    }

    /** A finger dragged through the points of a view, down to up. */
    private fun drag(view: View, vararg points: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, y, 0))
        }
        val (x, y) = points.last()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + points.size * 20L, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun <T : View> Device.shown(type: Class<T>): T {
        fun walk(v: View): T? = if (type.isInstance(v) && v.isShown) type.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(activity.window.decorView)!!
    }

    private fun Device.map(): GoogleMap {
        var map: GoogleMap? = null
        shown(MapView::class.java).getMapAsync { map = it }
        settle(200)
        return map!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun markers(map: GoogleMap): List<Marker> = map.javaClass.getDeclaredMethod("overlays").let { it.isAccessible = true; it.invoke(map) }
        .let { o -> o.javaClass.getDeclaredField("markers").also { it.isAccessible = true }.get(o) as List<Marker> }

    /** Whether the marker shows the status' own pin. */
    private fun Device.pinOf(marker: Marker, status: LeadStatus): Boolean {
        val icon = Marker::class.java.getDeclaredField("icon").also { it.isAccessible = true }.get(marker)
        val bitmap = icon.javaClass.getDeclaredField("bitmap").also { it.isAccessible = true }.get(icon) as android.graphics.Bitmap
        return bitmap.sameAs(android.graphics.BitmapFactory.decodeResource(activity.resources, status.mapMarker))
    }

    /** The texts of the info window that the map draws over the marker. */
    private fun infoWindow(map: GoogleMap): String {
        val window = map.javaClass.getDeclaredField("infoWindow").also { it.isAccessible = true }.get(map) as View? ?: return ""
        fun walk(v: View): List<String> = (if (v is android.widget.TextView && v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window).joinToString("\n")
    }

    /** A finger tap on the map view at a point (pixels). */
    private fun Device.tapMapAt(x: Float, y: Float): Device {
        val view = shown(MapView::class.java)
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        return settle()
    }

    @Test
    fun walkingFarmMapOrderAndInfoWindow() {
        val d = Device().onboard("LPS100", "farm.map.${System.nanoTime()}@example.com")
        val name = "Map ${System.nanoTime() % 10000}"
        d.fastFarm(name)
        d.tap("walking_farm_map").settle(3000)
        val map = d.map()
        // every property is marked, in the colour of its status (none contacted yet)
        assertEquals(7, markers(map).size)
        assertTrue(markers(map).all { d.pinOf(it, LeadStatus.NO_CONTACT) })
        // order mode: a line drawn far from the markers orders nothing
        d.tap("orderBtn")
        val glass = d.shown(DrawView::class.java)
        drag(glass, 5f to 5f, 15f to 5f)
        d.settle(2000)
        assertTrue(d.text(), d.text().contains("Tap a property marker to add it to the order."))
        d.back()
        // a line drawn through 204, 202 and 200 Columbia Ridge Ct (and back to 204) puts them first, in that order; the rest keep theirs
        val ridge = listOf(LatLng(45.671191, -122.664), LatLng(45.671189, -122.6645), LatLng(45.671228, -122.665))
        drag(glass, *(ridge + ridge[0]).map { map.projection.toScreenLocation(it).let { p -> p.x.toFloat() to p.y.toFloat() } }.toTypedArray())
        d.settle(3000)
        assertEquals(listOf("204 Columbia Ridge Ct", "202 Columbia Ridge Ct", "200 Columbia Ridge Ct", "6100 Hazel Dell Ave", "6104 Hazel Dell Ave",
            "6108 Hazel Dell Ave", "6112 Hazel Dell Ave"), addresses(farm(name)))
        d.tap("doneBtn")
        // a tap on the first marker shows its info window; a tap on the window opens the property
        val first = markers(map).first { it.position == ridge[0] }
        val p = map.projection.toScreenLocation(first.position)
        d.tapMapAt(p.x.toFloat(), p.y - 10f)
        val info = infoWindow(map)
        assertTrue(info, info.startsWith("Property 1 of 7\n204 Columbia Ridge Ct") && info.endsWith("Not Contacted"))
        val window = map.javaClass.getDeclaredMethod("infoWindowBounds", com.google.android.gms.maps.Projection::class.java)
            .also { it.isAccessible = true }
        (window.invoke(map, map.projection) as android.graphics.RectF).let { d.tapMapAt(it.centerX(), it.centerY()) }.settle(2000)
        assertTrue(d.text(), d.text().contains("1 of 7") && d.text().contains("204 Columbia Ridge Ct"))
        // its status set to Lead turns its marker green
        d.tap("header")
        (d.find("status_radio_group") as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) as android.widget.RadioButton } }
            .first { it.text == "Lead" }.performClick()
        d.settle(2000)
        while (d.dialog != null) d.back() // the farm map's tip still shows from the fast farm
        d.back().settle(3000)
        val again = d.map()
        assertTrue(d.pinOf(markers(again).first { it.position == ridge[0] }, LeadStatus.LEAD))
        assertTrue(d.pinOf(markers(again).first { it.position == ridge[1] }, LeadStatus.NO_CONTACT))
        // 204 loses its coordinates, and with them its marker: back from the property, a line through 200 and 202 puts those two first
        val report = (d.activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<com.alremex.common.views.WalkingFarmMap>().single().report!!
        report.setProperties(report.getPropertyList().also { it[0].json.remove("A041_Latitude") })
        d.tap("ownerOccupiedBtn").settle(3000).tap("orderBtn")
        drag(d.shown(DrawView::class.java), *listOf(ridge[2], ridge[1]).map { again.projection.toScreenLocation(it).let { p -> p.x.toFloat() to p.y.toFloat() } }.toTypedArray())
        d.settle(3000).tap("doneBtn")
        assertEquals(listOf("200 Columbia Ridge Ct", "202 Columbia Ridge Ct", "204 Columbia Ridge Ct"), addresses(farm(name)).take(3))
        // the last marker, the sixth, shows and opens the seventh property
        val last = again.projection.toScreenLocation(markers(again).last().position)
        d.tapMapAt(last.x.toFloat(), last.y - 10f)
        assertTrue(infoWindow(again), infoWindow(again).startsWith("Property 7 of 7\n6112 Hazel Dell Ave"))
        val bounds = window.invoke(again, again.projection) as android.graphics.RectF
        d.tapMapAt(bounds.centerX(), bounds.centerY()).settle(2000)
        assertTrue(d.text(), d.text().contains("7 of 7") && d.text().contains("6112 Hazel Dell Ave"))
    }

    @Test
    fun walkingFarmDetailEditsLeadsAndAlerts() {
        val d = Device().onboard("LPS100", "farm.detail.${System.nanoTime()}@example.com")
        val name = "Detail ${System.nanoTime() % 10000}"
        d.fastFarm(name)
        // the farm's alert for the second property, as the alert service writes it
        val farmId = farm(name).getString("objectId")
        val alert = master("classes/FarmAlert", JSONObject().put("farmId", JSONObject().put("__type", "Pointer").put("className", "Farm").put("objectId", farmId))
            .put("propertyNumber", 2).put("type", "value_change").put("displayType", "Value change").put("read", false)
            .put("date", JSONObject().put("__type", "Date").put("iso", "2026-11-02T12:00:00.000Z"))
            .put("data", org.json.JSONArray().put(JSONObject().put("New value", "705000")))).getString("objectId")
        // Google Maps is installed to take the directions
        val maps = android.content.ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(d.activity.packageManager).apply {
            addActivityIfNotPresent(maps)
            addIntentFilterForActivity(maps, android.content.IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation") })
        }
        d.tap("walking_farm_list").settle(2000)
        d.tapText("6100 Hazel Dell Ave").settle(2000)
        assertTrue(d.text(), d.text().contains("1 of 7") && d.text().contains("6100 Hazel Dell Ave"))
        // edits are saved when the page changes
        d.type("bedsText", "5").type("ownerPhone", "360-555-0142").type("ownerEmail", "owner@example.com").type("notes", "Left a flyer")
        d.tap("nextPageBtn").wait(1500).settle(2000)
        val saved = farm(name).getJSONArray("properties").getJSONObject(0)
        assertEquals(listOf("5", "360-555-0142", "owner@example.com", "Left a flyer"),
            listOf("A024_Bedrooms", "A044_OwnerPhone", "A045_OwnerEmail", "Notes").map { saved.getString(it) })
        // the second property's alert is shown once, and marked read
        assertTrue(d.text(), d.text().contains("Value change on") && d.text().contains("2 of 7") && d.text().contains("6104 Hazel Dell Ave"))
        d.tap("android:button1").settle(2000)
        assertTrue(master("classes/FarmAlert/$alert").getBoolean("read"))
        assertTrue(d.text(), d.text().contains("Value change\n") && d.text().contains("705000"))
        // directions and the lead by e-mail go to other apps
        d.tap("mapBtn")
        assertEquals("google.navigation:q=" + android.net.Uri.encode("6104 Hazel Dell Ave\nVancouver, WA 98661"), d.sent.last().dataString)
        // a tap on the property's details (a touch down, then up) starts the directions once
        val before = d.sent.size
        val t = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
            d.find("basicInfo").dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, 1f, 1f, 0))
        assertEquals(1, d.settle().sent.size - before)
        d.tap("emailLeadBtn")
        val mail = d.sent.last { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Property Address\n6104 Hazel Dell Ave"))
    }
}
