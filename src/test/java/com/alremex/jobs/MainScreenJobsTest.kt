/*
 * Drives the app's main screen under Robolectric and checks the drawer, web pages, the rep's
 * contact card, title orders, settings, the analytics opt-out and support mail. Each test calls
 * start, which onboards a new agent with a security code and a unique email and keeps the
 * resulting Device in d. Every helper then reads the screen through d's activity, which must still
 * be a MainActivity. Drawer items with a resource id are opened through d.drawer, while items
 * added without one are tapped by title. What reached the servers is read back over HTTP from the
 * Parse server on port 1337 and the outbox on port 8089.
 */
package com.alremex.jobs

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.alremex.common.activities.LicenceAgreement
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.Analytics
import com.alremex.common.utils.LocalStorage
import com.alremex.common.views.HomeView
import com.alremex.common.views.SearchByAddress
import com.alremex.common.views.WebViewFragment
import com.alremex.parallel.SettingsScreen
import com.alremex.propertyforcecore.R
import com.alremex.start.Device
import com.alremex.start.onboard
import com.google.android.gms.analytics.Tracker
import com.google.android.material.navigation.NavigationView
import com.parse.ParseUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The main screen and drawer, web pages, contact the rep, order title, settings, analytics opt-out, support. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobsTest {
    /**
     * Only start sets d, so every helper below needs start to have run in the same test, or
     * lateinit throws.
     */
    private lateinit var d: Device
    /**
     * The cast fails once the Device has moved to another activity, as it does at the end of the
     * settings test.
     */
    private val main get() = d.activity as MainActivity
    private val menu get() = main.findViewById<NavigationView>(R.id.left_drawer).menu
    /**
     * Returns null when the container holds no fragment; the `is` checks below are false for null.
     */
    private fun fragment() = main.supportFragmentManager.findFragmentById(R.id.frame_container)
    private fun shown(id: Int) = menu.findItem(id).isVisible
    /**
     * System.nanoTime makes each address distinct, so repeated runs against the same Parse server
     * never reuse an existing user.
     */
    private fun email() = "agent.${System.nanoTime()}@example.com"
    /**
     * also stores the Device in d before returning, so the helpers work right after start.
     */
    private fun start(code: String = "LPS100", email: String = email()) = Device().onboard(code, email).also { d = it }

    private fun web(): String {
        val view = d.find("webview") as WebView
        // The shadow WebView loads nothing, so onPageFinished is called by hand; the URL returned
        // is the last one the app asked it to load.
        shadowOf(view).webViewClient.onPageFinished(view, shadowOf(view).lastLoadedUrl) // the page finishes loading
        return shadowOf(view).lastLoadedUrl
    }

    /** A drawer item the program added (no resource id), tapped by its title once shown. */
    private fun tapItem(title: String) {
        // first throws when no item has the title, which fails the test; the visibility check then
        // fails for an item in a collapsed group.
        val item = (0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }
        assertTrue(item.isVisible)
        // settle after each action lets posted work and dialogs run before the next assertion.
        menu.performIdentifierAction(item.itemId, 0); d.settle()
    }

    /**
     * The default argument is evaluated at each call, so it is the dialog d shows at that moment;
     * a button the dialog lacks makes getButton return null and the click throw.
     */
    private fun press(which: Int, dialog: AlertDialog = d.dialog as AlertDialog) { dialog.getButton(which).performClick(); d.settle() }

    /** The message dialog showing [text], under any progress shown after it. */
    private fun alert(text: String) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true }

    /** A view on the screen showing [label], found as a person finds a button. */
    private fun tapText(label: String) {
        // Depth-first walk from the decor view: the first shown TextView whose text equals the
        // label, ignoring case, wins, and buttons match because they are TextViews. For example,
        // "send" matches a button labelled "Send".
        fun walk(v: View): View? = if (v.isShown && v is TextView && v.text.toString().equals(label, true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        // !! fails the test when nothing on the screen shows the label.
        walk(main.window.decorView)!!.performClick(); d.settle()
    }

    /**
     * The app sends mail through a chooser, so the last sent intent must be that chooser before
     * its wrapped intent is taken out.
     */
    private fun sentMail(): Intent = d.sent.last().also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    /**
     * The application id header is needed by the Parse server, and the session token lets
     * /users/me answer with the signed-in user; inputStream throws on an error status, so a failed
     * request fails the test.
     */
    private fun get(url: String, session: String? = null): String = (URL(url).openConnection() as HttpURLConnection).run {
        setRequestProperty("X-Parse-Application-Id", "propertyforce")
        session?.let { setRequestProperty("X-Parse-Session-Token", it) }
        inputStream.reader().readText()
    }

    /**
     * Returns the raw outbox text; the support test compares a snapshot taken before a send with
     * one taken after it.
     */
    private fun outbox() = get("http://127.0.0.1:8089/outbox")

    @Test
    fun mainScreenDrawerAndUserUpkeep() {
        val email = email()
        start(email = email)
        // Onboarding ends on the home view with the drawer open.
        assertTrue(fragment() is HomeView)
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        // first opening: properties expanded; other groups collapsed until their header is tapped
        assertTrue(shown(R.id.search_address) && shown(R.id.nav_farm) && shown(R.id.nav_calculators) && shown(R.id.nav_netsheets))
        // The support group starts collapsed, so its items stay hidden.
        assertFalse(shown(R.id.app_support))
        // A group header toggles its items: the first tap collapses properties and the second
        // expands it again.
        d.drawer("nav_properties")
        assertFalse(shown(R.id.search_address))
        d.drawer("nav_properties")
        d.drawer("nav_support")
        assertTrue(shown(R.id.app_support) && shown(R.id.about))
        d.drawer("search_address")
        assertTrue(fragment() is SearchByAddress)
        d.back()
        assertTrue(fragment() is HomeView)
        // Each back closes one dialog until none is left; only then does back act on the screen
        // itself.
        while (d.dialog != null) d.back() // the location progress
        d.back() // the last screen leaves for the launcher
        // Leaving the last screen shows up as a sent intent with the home category.
        assertTrue(d.sent.last().hasCategory(Intent.CATEGORY_HOME))
        // updateUser saved the agent's Parse user with the auto-subscribe flags
        val user = get("http://127.0.0.1:1337/parse/users/me", ParseUser.getCurrentUser().sessionToken)
        // The response body is passed as the failure message so a failed check shows what the
        // server returned.
        assertTrue(user, user.contains("\"autoSubscribeFarmAlerts\":true"))
    }

    @Test
    fun webPagesOpenOnTheirAddresses() {
        start()
        d.drawer("nav_tutorials")
        assertEquals("http://127.0.0.1:8089/pages/tutorials.html", web())
        d.drawer("nav_support")
        d.drawer("about")
        assertEquals("http://127.0.0.1:8089/pages/about.html", web())
        // What's New has no resource id, so it is tapped by its title; its URL carries a query
        // string after the page address.
        tapItem("What's New")
        assertEquals("http://127.0.0.1:8089/pages/whatsnew.html?v=4.4&p=LPS&f=true&d=true&c=true&n=true&e=prod", web())
        // Back returns to the about page, so each web page is kept on the back stack.
        d.back()
        assertEquals("http://127.0.0.1:8089/pages/about.html", web())
    }

    @Test
    fun contactTheRep() {
        start()
        d.drawer("nav_contact")
        // The contact item's title carries the rep's name from the rep data.
        assertEquals("Contact Rachel Moreno", menu.findItem(R.id.contact_rep).title)
        d.drawer("contact_rep")
        val card = d.text()
        assertTrue(card, card.contains("Rachel Moreno") && card.contains("916-555-0142") && card.contains("rachel.moreno@example.com"))
        // The positive button dials the rep; the dial intent carries the number as a tel: URI.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_DIAL, d.sent.last().action)
        assertEquals("tel:916-555-0142", d.sent.last().dataString)
        // the toolbar item opens the same card
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_text, 0); d.settle()
        // On the same card, the neutral button mails the rep, who is the only recipient.
        press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("rachel.moreno@example.com", sentMail().getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun orderTitleByEmail() {
        start()
        d.drawer("nav_contact")
        // The item is found by title; with this code's rep data the orders address comes first and
        // the rep is copied second.
        tapItem("Order Title")
        val mail = sentMail()
        assertEquals(listOf("orders@example.com", "rachel.moreno@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Title order from PropertyForce", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Please open a title order."))
    }

    @Test
    fun settingsShowAndSaveTheAgent() {
        start()
        d.drawer("nav_settings")
        // binding!! fails the test if the settings view has not been created.
        val s = (fragment() as SettingsScreen).binding!!
        // The fields come filled from the onboarded agent's account.
        assertEquals("lps.agent", s.usernameTxt.text.toString())
        assertEquals("Pat", s.firstName.text.toString())
        assertTrue(d.text().contains("Rachel") && d.text().contains("orders@example.com"))
        s.firstName.setText("Patricia")
        // After saving, leaving for another screen and coming back rebuilds the fragment, so the
        // first name shown afterwards is the stored value, not the typed one.
        s.saveSettingsBtn.performClick(); d.settle()
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast())
        d.drawer("search_map")
        d.drawer("nav_settings")
        assertEquals("Patricia", (fragment() as SettingsScreen).binding!!.firstName.text.toString())
        (fragment() as SettingsScreen).binding!!.licencesButton.performClick(); d.settle()
        // The licences dialog holds a WebView as the first child of its custom frame; the shadow
        // records the asset URL it was asked to load.
        val licences = ((d.dialog!!.findViewById<ViewGroup>(android.R.id.custom)).getChildAt(0) as WebView)
        assertEquals("file:///android_asset/third_party_licenses.html", shadowOf(licences).lastLoadedUrl)
        d.back()
        (fragment() as SettingsScreen).binding!!.viewLicenceAgreement.performClick(); d.settle()
        // The agreement opens a separate activity, so main can no longer be used after this.
        assertTrue(d.activity is LicenceAgreement)
    }

    /** Analytics keeps its tracker for the life of the app process; a new start begins without one. */
    private fun newProcess() = listOf("tracker" to null, "trackingUserIdSet" to false, "trackEvents" to null).forEach { (f, v) ->
        Analytics::class.java.getDeclaredField(f).apply { isAccessible = true }.set(Analytics, v) }

    /**
     * The tracker field is private and read by reflection; the cast fails if no tracker has been
     * created since newProcess cleared it.
     */
    private fun lastHit() = (Analytics::class.java.getDeclaredField("tracker").apply { isAccessible = true }
        .get(Analytics) as Tracker).sentHits.last()

    @Test
    fun analyticsOptOutIsStoredAndDropsTheUserId() {
        // Clearing the fields first means this test's start builds a new tracker that sets the
        // user id.
        newProcess()
        start()
        d.drawer("nav_settings")
        // &ec and &uid are the Google Analytics hit parameters for the event category and the user
        // id.
        assertEquals("settings", lastHit()["&ec"])
        assertTrue(lastHit().containsKey("&uid"))
        (fragment() as SettingsScreen).binding!!.analyticsButton.performClick(); d.settle()
        val s = d.find("ga_switch") as Switch
        assertTrue(s.isChecked)
        // The switch is turned off and saved with done; reopening the screen shows the stored
        // choice.
        s.isChecked = false
        d.tap("doneButton")
        assertTrue(fragment() is SettingsScreen)
        (fragment() as SettingsScreen).binding!!.analyticsButton.performClick(); d.settle()
        assertFalse((d.find("ga_switch") as Switch).isChecked)
        // Clearing the fields again makes the next hit come from a tracker built after the opt-out
        // was stored, and that hit carries no user id.
        newProcess()
        d.back()
        d.drawer("nav_settings")
        assertEquals("settings", lastHit()["&ec"])
        assertFalse(lastHit().containsKey("&uid"))
    }

    @Test
    fun supportMessageReachesTheOutbox() {
        val email = email()
        start(email = email)
        d.drawer("nav_support")
        d.drawer("app_support")
        val before = outbox()
        // A send with an empty message leaves the outbox unchanged.
        tapText("Send")
        assertEquals(before, outbox())
        // The unique email inside the message keeps the check from matching a message left by an
        // earlier run.
        d.type("message", "The map does not load $email")
        tapText("Send")
        val box = outbox()
        assertTrue(box, box.contains("The map does not load $email") && box.contains("support@example.com") &&
                box.contains("PropertyForce support request"))
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast())
    }

    // ---- rules ----

    @Test
    fun drawerFeatureGatesFollowRepData() {
        // The drawer gates are set when the screen starts, from the rep data of the code used.
        start("TX400") // farm and calculators off, office in Texas: no net sheets; no order-title address
        assertFalse(shown(R.id.nav_farm) || shown(R.id.nav_calculators) || shown(R.id.nav_netsheets))
        d.drawer("nav_contact")
        assertTrue(shown(R.id.contact_rep))
        // The item is matched by title because it has no resource id; none means it was never
        // added.
        assertTrue((0 until menu.size()).none { menu.getItem(it).title == "Order Title" })
        // a changed valid code in Settings refreshes the rep data; the next start shows its gates
        d.drawer("nav_settings")
        val s = (fragment() as SettingsScreen).binding!!
        // After a new code is saved, leaving and returning shows the new rep's company, but the
        // drawer gates change only on the next launch of MainActivity.
        s.securityCodeTxt.setText("DT200")
        s.saveSettingsBtn.performClick(); d.settle()
        d.drawer("search_map")
        d.drawer("nav_settings")
        assertEquals("Columbia River Title", (fragment() as SettingsScreen).binding!!.titleRepCompanyTxt.text.toString())
        d.launch(MainActivity::class.java)
        assertTrue(shown(R.id.nav_farm) && shown(R.id.nav_netsheets))
        assertFalse(shown(R.id.nav_calculators))
        d.drawer("nav_contact")
        tapItem("Order Title") // this rep is not copied on orders
        assertEquals(listOf("orders@example.org"), sentMail().getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun whatsNewShowsOncePerNewVersion() {
        start()
        // alert returns null when no showing message dialog contains the text.
        assertNull(alert("new features")) // a fresh install has no earlier version
        // A stored version older than the running one makes the next launch show the new-features
        // dialog.
        LocalStorage(main).setItem("version", "4.3") // as an earlier release left it
        d.launch(MainActivity::class.java)
        // The dialog's positive button opens the what's-new page in a web fragment.
        press(DialogInterface.BUTTON_POSITIVE, alert("This version has new features")!!)
        assertTrue(fragment() is WebViewFragment)
        assertTrue(web().startsWith("http://127.0.0.1:8089/pages/whatsnew.html?v=4.4&"))
        // Every shown dialog is dismissed, so the last check sees only dialogs from the following
        // launch, which must not show the message again.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        d.launch(MainActivity::class.java)
        assertNull(alert("new features"))
    }

    @Test
    fun settingsSaveRefusesBadInput() {
        start()
        d.drawer("nav_settings")
        // var because the binding is read again after the fragment is rebuilt.
        var s = (fragment() as SettingsScreen).binding!!
        // an unknown code is named in the invalid-code message and nothing is stored
        s.securityCodeTxt.setText("NOPE999")
        s.saveSettingsBtn.performClick(); d.settle()
        assertTrue(d.text().contains("The security code NOPE999 is not valid."))
        // Back closes the message so the form is usable again.
        d.back()
        // a wrong password is checked with the provider and refused
        s.securityCodeTxt.setText("LPS100")
        s.passwordTxt.setText("Wrong1!")
        s.saveSettingsBtn.performClick(); d.settle()
        assertTrue(d.text().contains("An internal error occurred"))
        // The neutral button closes the error message.
        press(DialogInterface.BUTTON_NEUTRAL)
        // an empty required field is refused
        s.passwordTxt.setText("Passw0rd!")
        s.firstName.setText("")
        s.saveSettingsBtn.performClick(); d.settle()
        // An empty first name puts an error on the field instead of saving.
        assertTrue(s.firstName.error != null)
        d.back()
        d.drawer("search_map")
        d.drawer("nav_settings")
        // After leaving and returning, all three fields show the values from before these
        // attempts, so none of the refused saves was stored.
        s = (fragment() as SettingsScreen).binding!!
        assertEquals("LPS100", s.securityCodeTxt.text.toString())
        assertEquals("Passw0rd!", s.passwordTxt.text.toString())
        assertEquals("Pat", s.firstName.text.toString())
    }
}
