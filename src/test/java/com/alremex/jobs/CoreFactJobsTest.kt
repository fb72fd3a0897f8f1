package com.alremex.jobs

import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.alremex.common.utils.Settings
import com.alremex.common.views.WebViewFragment
import com.alremex.propertyforcecore.R
import com.alremex.start.Device
import com.alremex.start.fastFarm
import com.alremex.start.onboard
import com.revenuecat.purchases.Purchases
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowGeocoder
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CoreFactJobsTest {
    @Before
    fun device() {
        // The platform geocoder of the host has no backend: the app falls back to its web geocoders
        ShadowGeocoder.setIsPresent(false)
    }

    /** Onboards a FarmSubscription rep; the billing stand-in has no store, which the app says once. */
    private fun onboard(email: String): Device {
        val d = Device().onboard("SUB300", email)
        assertTrue(d.text(), d.text().contains("In-app purchases are not available right now."))
        return d.tap("android:button1")
    }

    /** The CoreFact stand-in's account for this e-mail and the names of the farms uploaded to it. */
    private fun corefact(email: String): Pair<Int?, List<String>> {
        val all = JSONObject(URL("http://127.0.0.1:8089/corefact/uploads").readText())
        val accounts = all.getJSONArray("accounts").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val id = accounts.firstOrNull { it.getString("email") == email }?.getInt("corefact_account_id")
        val farms = all.getJSONArray("farms").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.getInt("corefact_account_id") == id }
        farms.forEach { assertEquals(7, it.getJSONArray("farm").length()) }
        return id to farms.map { it.getString("farm_name") }
    }

    private fun checkAll(d: Device) {
        val list = d.find("reportListView") as RecyclerView
        for (i in 0 until list.childCount) list.getChildAt(i).findViewById<CheckBox>(R.id.farm_list_selected).performClick()
        d.settle()
    }

    @Test
    fun createAccountAndSendSavedFarms() {
        val email = "corefact.list.${System.nanoTime()}@example.com"
        val d = onboard(email)
        val names = listOf("CF North ${System.nanoTime() % 10000}", "CF South ${System.nanoTime() % 10000}")
        names.forEach { d.fastFarm(it).back() }
        d.drawer("saved_farms").settle(2000)
        assertTrue(d.text(), names.all { d.text().contains(it) })
        // no account yet: the agent creates one
        d.tap("corefact_button").tap("android:button2")
        d.type("password", "S3cret!").type("name_first", "Pat").type("name_last", "Agent").pick("state_spinner", "CA")
        d.tap("android:button1").settle(2000)
        assertEquals("Account setup complete", ShadowToast.getTextOfLatestToast())
        val id = corefact(email).first!!
        assertEquals(id, Settings(d.activity).corefactAccountId)
        // the next tap shows the check boxes; the one after sends the checked farms
        d.tap("corefact_button")
        checkAll(d)
        d.tap("corefact_button").settle(3000)
        assertEquals(names.toSet(), corefact(email).second.toSet())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Upload successful - Farm 'CF "))
    }

    @Test
    fun sendingMoreThanTwoFarmsNeedsTheSubscription() {
        val email = "corefact.sub.${System.nanoTime()}@example.com"
        val d = onboard(email)
        val names = (1..3).map { "CF Sub $it ${System.nanoTime() % 10000}" }
        names.forEach { d.fastFarm(it).back() }
        d.drawer("saved_farms").settle(2000)
        // over the free limit in the grace period the list offers the subscription once; the agent declines
        assertTrue(d.text(), d.text().contains("You can keep 2 farms for free."))
        d.tap("android:button2")
        // CoreFact needs the subscription even in the grace period
        d.tap("corefact_button")
        assertTrue(d.text(), d.text().contains("Sending farms to CoreFact needs a farm subscription ($0.99 per month)."))
        d.tap("android:button2")
        assertEquals("Purchased cancelled", ShadowToast.getTextOfLatestToast())
        assertFalse(d.text().contains("Do you have a CoreFact account?"))
        // with the vip entitlement (set by the test: the stand-in sells nothing) the agent links and sends all three
        MainActivityEntitlement.set(d, "vip")
        d.tap("corefact_button").tap("android:button1").tap("android:button1").settle(2000)
        d.back().drawer("saved_farms").settle(2000)
        d.tap("corefact_button")
        checkAll(d)
        d.tap("corefact_button").settle(3000)
        assertEquals(names.toSet(), corefact(email).second.toSet())
    }

    @Test
    fun reportViewLinksSendsAndRefuses() {
        val email = "corefact.view.${System.nanoTime()}@example.com"
        val d = onboard(email)
        val name = "CF View ${System.nanoTime() % 10000}"
        d.fastFarm(name)
        // creating an account without a state is refused in the dialog, and nothing is sent
        d.tapText("CoreFact").tap("android:button2")
        d.type("password", "S3cret!").type("name_first", "Pat").type("name_last", "Agent").tap("android:button1")
        assertTrue(d.text(), d.text().contains("Please select a state"))
        assertEquals(null, corefact(email).first)
        d.tap("android:button2")
        // linking an address that CoreFact does not know yet opens its sign-on page
        d.tapText("CoreFact").tap("android:button1")
        assertTrue(d.text(), d.text().contains(email))
        d.tap("android:button1").settle(2000)
        val id = corefact(email).first!!
        assertEquals(id, Settings(d.activity).corefactAccountId)
        val web = (d.activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().last()
        assertTrue(web.arguments!!.getString("url")!!.contains("account=$id"))
        // from the saved farm's report the farm is sent to the linked account
        d.drawer("saved_farms").settle(2000).tapText(name).settle(2000)
        d.tapText("CoreFact").settle(2000)
        assertEquals("Uploaded farm report", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(name), corefact(email).second)
        // an account id that CoreFact does not know is refused
        Settings(d.activity).corefactAccountId = 999999
        d.tapText("CoreFact").settle(2000)
        assertEquals("There was an error uploading the farm report. Please try again later or contact support.", ShadowToast.getTextOfLatestToast())
    }
}

/** The entitlement a purchase would have granted, set by the test's own call. */
private object MainActivityEntitlement {
    fun set(d: Device, entitlement: String) {
        val field = com.alremex.common.activities.MainActivity::class.java.getDeclaredField("purchaserInfo")
        field.isAccessible = true
        field.set(d.activity, Purchases.purchaserInfoForTesting(entitlement))
    }
}
