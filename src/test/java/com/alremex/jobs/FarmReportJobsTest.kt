package com.alremex.jobs

import android.content.Intent
import com.alremex.start.Device
import com.alremex.start.onboard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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

    /** Fast farm from a property's profile: the circle around it is counted, reported and saved. */
    private fun fastFarm(d: Device, name: String): Device {
        d.drawer("search_address").type("street_address", "6104 Hazel Dell Ave").type("city_zip", "98661").tap("EnterAddressSubmitBtn").settle(2000)
        d.tap("farm_btn").tap("drawBtn").tap("reportCountBtn")
        assertTrue(d.text(), d.text().contains("There are 7 properties in this area."))
        d.tap("android:button1").type("reportName", name).tap("android:button1").settle(2000)
        return d
    }

    /** The file that the newest mail chooser attaches. */
    private fun attached(d: Device) = d.sent.last { it.action == Intent.ACTION_CHOOSER }
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString()

    @Test
    fun fastFarmAndItsExports() {
        val email = "farm.fast.${System.nanoTime()}@example.com"
        val d = Device().onboard("LPS100", email)
        val name = "Hazel Dell ${System.nanoTime() % 10000}"
        fastFarm(d, name)
        assertTrue(d.text().contains(name))
        // mailing labels and CSV go to a mail app as attachments
        d.tapText("Mailing labels").settle(2000)
        assertTrue(attached(d), attached(d).endsWith("FARM_EXPORT_${name.replace(' ', '_')}.pdf"))
        d.tapText("Share CSV").settle(2000)
        assertTrue(attached(d), attached(d).endsWith("FARM_EXPORT_${name.replace(' ', '_')}.csv"))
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
    fun walkingFarmListSortAndStatus() {
        val d = Device().onboard("LPS100", "farm.walk.${System.nanoTime()}@example.com")
        val name = "Walk ${System.nanoTime() % 10000}"
        fastFarm(d, name)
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
    }
}
