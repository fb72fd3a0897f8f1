/*
 * Drives the app's startup flow end to end under Robolectric, from the splash screen through the
 * security code, licence agreement, contact info and provider login screens. Each UI test builds a
 * Device that launches activities, taps and types by view id, and settles for background work. It
 * then checks the stored Settings and the records on the local Parse server and subscriber
 * service, queried over HTTP. The tests after the divider call the underlying rules directly:
 * RepData.getNextStartupStep, AppUtils.eulaAccepted, the expiry of debug logging and
 * Settings.saveSettings. Tests that create server users give them unique emails, so records left
 * by earlier runs are not matched.
 */
package com.alremex.jobs

import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.alremex.common.activities.ContactInfoActivity
import com.alremex.common.activities.HiddenSettings
import com.alremex.common.activities.LicenceAgreement
import com.alremex.common.activities.LoginActivity
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.RepData
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.parallel.SecurityCodeActivity
import com.alremex.parallel.SplashActivity
import com.alremex.start.Device
import com.alremex.start.onboard
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import java.util.logging.Level

@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    /**
     * A getter, not a stored value, so every use builds a new Settings against the application
     * Robolectric holds for the current test.
     */
    private val settings get() = Settings(RuntimeEnvironment.getApplication())
    private fun unique(name: String) = "$name.${System.nanoTime()}@example.com"

    /**
     * Sends a GET by default, or a PUT when a body is given, and parses the response as a JSON
     * object. A non-JSON body makes the JSONObject constructor throw, and an error status makes
     * inputStream throw IOException.
     */
    private fun call(url: String, vararg headers: Pair<String, String>, put: JSONObject? = null) =
        JSONObject((URL(url).openConnection() as java.net.HttpURLConnection).run {
            headers.forEach { setRequestProperty(it.first, it.second) }
            // The body has to be written before inputStream is read, because reading the response
            // sends the request.
            put?.let { requestMethod = "PUT"; doOutput = true; outputStream.write(it.toString().toByteArray()) }
            inputStream.bufferedReader().readText()
        })

    /** The stand-in Parse server's master key, kept by stubs/start.sh. */
    private val parseKey = System.getenv("PARSE_MASTER_KEY") ?: java.io.File("target/stubs/parse-master-key").readText().trim()
    /**
     * Spread with * into call. The master key lets these queries read and update rows whatever
     * their ACLs.
     */
    private val parseHeaders = arrayOf("X-Parse-Application-Id" to "propertyforce", "X-Parse-Master-Key" to parseKey)

    /**
     * Returns every row matching the where constraint, or an empty list when none match.
     */
    private fun parse(className: String, where: JSONObject): List<JSONObject> {
        // Parse serves the user class at /parse/users and every other class at
        // /parse/classes/<name>.
        val path = if (className == "_User") "users" else "classes/$className"
        val results = call("http://127.0.0.1:1337/parse/$path?where=" + URLEncoder.encode(where.toString(), "UTF-8"),
            *parseHeaders).getJSONArray("results")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }

    /**
     * Users are stored under the app id, "§" and the email as username. Returns null when no such
     * user exists.
     */
    private fun parseUser(email: String) = parse("_User", JSONObject().put("username", "propertyforce§$email")).firstOrNull()

    /** Types into the n-th text field of the dialog on top (ChangePasswordDialog's fields have no ids). */
    private fun Device.typeInDialog(n: Int, text: String): Device {
        val fields = ArrayList<EditText>()
        // Visits views depth-first in child order, so n counts EditTexts in layout order and 0 is
        // the first field.
        fun walk(v: android.view.View) {
            if (v is EditText) fields.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Throws if no dialog is showing. An n beyond the field count throws
        // IndexOutOfBoundsException.
        walk(dialog!!.window!!.decorView)
        fields[n].setText(text)
        return this
    }

    /**
     * Builds a VIEW intent as a tapped link would, carrying query parameters such as repcode, un
     * and pw.
     */
    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("https://open.example.com/start?$query"))

    // ---- the jobs, from the launcher ----

    @Test
    fun launchAfterOnboardingGoesStraightOnAndAsksAgainForANewerLicence() {
        val email = unique("launch")
        val d = Device().onboard("DT200", email)
        assertTrue(d.activity is MainActivity)
        // A second launch of an onboarded device skips every startup screen.
        d.launch(SplashActivity::class.java).settle(3000)
        assertTrue(d.activity is MainActivity)
        // an update brings a newer agreement than the one accepted
        settings.setEulaVersion(0)
        call("http://127.0.0.1:1337/parse/users/" + parseUser(email)!!.getString("objectId"), *parseHeaders,
            "Content-Type" to "application/json", put = JSONObject().put("acceptedTOSVersion", 0))
        d.launch(SplashActivity::class.java).settle(3000)
        // An acceptance older than the current version sends the launch back to the licence
        // screen.
        assertTrue(d.activity is LicenceAgreement)
        d.tap("la_accept").settle(3000)
        assertTrue(d.activity is MainActivity)
        // Accepting stores version 1 both locally and on the user record.
        assertEquals(1, settings.eulaVersion())
        assertEquals(1, parseUser(email)!!.getInt("acceptedTOSVersion"))
    }

    @Test
    fun linkWithRepCodeAndCredentialsFillsCodeAndProviderLogin() {
        val creds = link("repcode=LPS100&un=lps.agent&pw=Passw0rd!")
        // The repcode parameter prefills the code field. The un and pw values are kept for the
        // later login step.
        val d = Device().launch(SplashActivity::class.java, creds).settle(3000)
        assertTrue(d.activity is SecurityCodeActivity)
        assertEquals("LPS100", (d.find("security_code") as TextView).text.toString())
        d.tap("next_button").tap("la_accept")
        d.type("firstNameText", "Lee").type("lastNameText", "Link").type("phoneText", "9165550111")
        val email = unique("link")
        d.type("emailText", email).type("emailConfirm", email).type("companyText", "Link Realty")
        // android:button1 is the positive button of the confirmation dialog shown after okBtn.
        d.tap("okBtn").tap("android:button1").settle(3000)
        assertTrue(d.activity is LoginActivity)
        // opened again from the link before signing in: the provider login comes prefilled
        d.launch(SplashActivity::class.java, creds).settle(3000)
        assertTrue(d.activity is LoginActivity)
        // The username from the link fills the provider login, and okBtn signs in without typing.
        assertEquals("lps.agent", (d.find("loginUsernameTxt") as TextView).text.toString())
        d.tap("okBtn").settle(3000)
        assertTrue(d.activity is MainActivity)
        assertEquals("lps.agent", settings.username)
    }

    @Test
    fun securityCodeIsCheckedAndAnUnknownOneIsRefused() {
        val d = Device().launch(SplashActivity::class.java)
        assertTrue(d.activity is SecurityCodeActivity)
        d.type("security_code", "NOPE1").tap("next_button")
        // An unknown code shows an error dialog and stores nothing.
        assertTrue(d.text().contains("The referral code could not be saved."))
        assertNull(settings.securityCode)
        // back dismisses the error dialog so the same screen can be used again.
        d.back()
        // an empty field takes default_security_code, which this build leaves empty
        d.type("security_code", "").tap("next_button")
        assertTrue(d.text().contains("The security code could not be checked."))
        d.back()
        // The code is accepted in lower case and stored as typed. The provider and the rep's first
        // name come from the service reply.
        d.type("security_code", "lps100").tap("next_button")
        assertTrue(d.activity is LicenceAgreement)
        assertEquals("lps100", settings.securityCode)
        assertEquals("LPS", settings.dataProvider)
        assertEquals("Rachel", settings.repFirstName)
    }

    @Test
    fun licenceDeclinedEndsTheAppAndAcceptedGoesOn() {
        val d = Device().launch(SplashActivity::class.java)
        d.type("security_code", "LPS100").tap("next_button")
        assertTrue(d.activity is LicenceAgreement)
        d.tap("la_decline")
        assertEquals("License agreement declined", ShadowToast.getTextOfLatestToast())
        // Declining finishes the activity, so reading d.activity fails.
        assertTrue(runCatching { d.activity }.isFailure) // nothing left on screen
        d.launch(SplashActivity::class.java).settle(3000)
        assertTrue(d.activity is LicenceAgreement)
        d.tap("la_accept")
        assertEquals("License agreement accepted", ShadowToast.getTextOfLatestToast())
        assertTrue(d.activity is ContactInfoActivity)
        // firstRun is stored as the string "false", not a boolean.
        assertEquals("false", settings.firstRun())
        assertEquals(1, settings.eulaVersion())
    }

    @Test
    fun contactInfoIsCheckedAndSavedToParseAndCampaignMonitor() {
        val d = Device().launch(SplashActivity::class.java)
        d.type("security_code", "LPS100").tap("next_button").tap("la_accept")
        d.type("firstNameText", "Cam").type("lastNameText", "Contact").type("phoneText", "9165550122").type("companyText", "Oak Realty")
        // An address without "@" sets an error on the field and keeps the screen open.
        d.type("emailText", "cam.contact-at-example.com").type("emailConfirm", "cam.contact-at-example.com").tap("okBtn")
        assertNotNull((d.find("emailText") as TextView).error)
        assertTrue(d.activity is ContactInfoActivity)
        val email = unique("contact")
        // Matching addresses alone pass. Here the confirmation differs, so a dialog is shown.
        d.type("emailText", email).type("emailConfirm", "other.$email").tap("okBtn")
        assertTrue(d.text().contains("The email addresses do not match."))
        d.back()
        d.type("emailConfirm", email).tap("okBtn").tap("android:button1").settle(3000)
        assertTrue(d.activity is LoginActivity)
        val user = parseUser(email)!!
        assertEquals("Cam", user.getString("firstName"))
        // Reads the subscriber back from the service on port 8089, using the list id in the path
        // and key:x as Basic credentials, to confirm the email was added.
        val subscriber = call("http://127.0.0.1:8089/createsend/subscribers/unset-createsend-list-id.json?email=$email",
            "Authorization" to "Basic " + java.util.Base64.getEncoder().encodeToString("unset-createsend-api-key:x".toByteArray()))
        assertEquals(email, subscriber.getString("EmailAddress"))
    }

    @Test
    fun providerLoginRefusesBlankAndWrongPasswordsThenOpensMain() {
        // Onboarding with a wrong password stops on the login screen with its error shown.
        val d = Device().onboard("LPS100", unique("login"), "lps.agent", "Wrong-pass1")
        assertTrue(d.activity is LoginActivity)
        assertTrue(d.text().contains("Invalid user name or password"))
        d.back()
        // A blank password gets its own message, distinct from the wrong-password one.
        d.type("loginPasswordTxt", "").tap("okBtn")
        assertTrue(d.text().contains("Please enter a user name and a password."))
        d.tap("android:button1")
        d.type("loginUsernameTxt", "lps.agent").type("loginPasswordTxt", "Passw0rd!").tap("okBtn").settle(3000)
        assertTrue(d.activity is MainActivity)
    }

    @Test
    fun expiredPasswordIsChangedBeforeMainOpens() {
        val d = Device().onboard("LPS100", unique("expired"), "lps.expired", "OldPass1!")
        // This account's password is reported expired, so signing in opens the change-password
        // flow instead of main.
        assertTrue(d.text().contains("Your password has expired. Please choose a new password."))
        d.tap("android:button1")
        // Different new passwords are refused and the app stays on the login screen.
        d.typeInDialog(0, "NewPass22!").typeInDialog(1, "NewPass23!").tap("android:button1")
        assertTrue(d.text().contains("Please enter the same new password twice."))
        assertTrue(d.activity is LoginActivity)
        // After the error, okBtn signs in again and brings the change-password dialog back.
        d.back().tap("okBtn").tap("android:button1")
        d.typeInDialog(0, "NewPass22!").typeInDialog(1, "NewPass22!").tap("android:button1").settle(3000)
        assertTrue(d.activity is MainActivity)
    }

    @Test
    fun hiddenSettingsShowSaveClearAndSend() {
        // Rows sent by this test are told apart by a createdAt later than this moment.
        val since = System.currentTimeMillis()
        val d = Device().launch(SplashActivity::class.java)
        // Five taps on the logo open the hidden settings.
        repeat(5) { d.tap("logo") }
        assertTrue(d.activity is HiddenSettings)
        val shown = d.text()
        assertTrue(shown, shown.contains("4.4.19") && shown.contains("propertyforce") && shown.contains("http://127.0.0.1:1337/parse/"))
        (d.find("debugLoggingChk") as CheckBox).isChecked = true
        ((d.find("radio_ws_group") as RadioGroup).getChildAt(0) as RadioButton).isChecked = true
        d.tap("saveSettingsBtn")
        assertEquals("Restart app to apply settings", ShadowToast.getTextOfLatestToast())
        assertEquals("127.0.0.1:8089", settings.testWebServiceAddress)
        assertNotNull(settings.debugLoggingDate)
        // Turning debug logging on both stamps the start date and raises the remote log level to
        // FINEST.
        assertEquals(Level.FINEST, RemoteLogger.logLevel)
        settings.cachedKey = "stale-key"
        // The hidden settings are opened again, reached the same way, to clear the cached key.
        repeat(5) { d.tap("logo") }
        d.tap("deleteKeysBtn")
        assertNull(settings.cachedKey)
        d.tap("send_settings_btn").settle(3000)
        // Parse compares createdAt only against a value typed as Date with an ISO-8601 instant.
        val sent = parse("AppInfo", JSONObject().put("createdAt", JSONObject().put("\$gt",
            JSONObject().put("__type", "Date").put("iso", java.time.Instant.ofEpochMilli(since).toString()))))
        assertTrue(sent.any { it.getString("package") == "com.alremex.providence" })
    }

    // ---- the rules the jobs rest on ----

    /** Rep data as the service sends it, with every feature flag given. */
    private fun rep(type: String, provider: String) = RepData().apply {
        repType = type; providerId = provider; farmEnabled = false; walkingFarmEnabled = false; calculatorsEnabled = false; ccOnOrderTitle = false
    }

    @Test
    fun nextStartupStepGoesLicenceThenContactInfoThenProviderLogin() {
        // Only resets storage. The Device itself is not used.
        Device() // fresh storage
        val app = RuntimeEnvironment.getApplication()
        val rep = rep("OFFICE", "LPS").apply { createExternalAccount = true }
        settings.saveSettings("LPS100", rep, app)
        assertEquals(RepData.StartupStep.EULA, rep.getNextStartupStep(app))
        settings.setFirstRun("false")
        // Clearing first run is not enough: the licence still comes first until a version is
        // stored.
        assertEquals(RepData.StartupStep.EULA, rep.getNextStartupStep(app)) // no version accepted yet
        settings.setEulaVersion(1)
        // With a licence accepted, createExternalAccount puts the external login ahead of contact
        // info.
        assertEquals(RepData.StartupStep.EXTERNAL_LOGIN, rep.getNextStartupStep(app))
        rep.createExternalAccount = null
        assertEquals(RepData.StartupStep.CONTACT_INFO, rep.getNextStartupStep(app))
        settings.setAgentFirstName("Ann"); settings.setAgentLastName("Lee"); settings.setAgentPhone("9165550100")
        settings.setAgentEmail("ann@example.com"); settings.setAgentCompanyName("Oak")
        // Filled-in contact fields still need setInfoConfirmed before the flow moves on.
        assertEquals(RepData.StartupStep.CONTACT_INFO, rep.getNextStartupStep(app)) // filled in, not confirmed
        settings.setInfoConfirmed(true)
        assertEquals(RepData.StartupStep.INTERNAL_LOGIN, rep.getNextStartupStep(app))
        // signInToExternalAccount skips the internal login.
        rep.signInToExternalAccount = true
        assertEquals(RepData.StartupStep.MAIN_ACTIVITY, rep.getNextStartupStep(app))
        rep.signInToExternalAccount = false
        settings.setUsername("lps.agent"); settings.setPassword("Passw0rd!")
        // A stored username and password also skip the login.
        assertEquals(RepData.StartupStep.MAIN_ACTIVITY, rep.getNextStartupStep(app))
        // With a blank password, only the DataTrace provider goes straight to main.
        settings.setPassword(""); settings.dataProvider = "DataTrace" // no provider login for DataTrace
        assertEquals(RepData.StartupStep.MAIN_ACTIVITY, rep.getNextStartupStep(app))
    }

    @Test
    fun eulaIsAcceptedOnlyWithFirstRunAndTheCurrentVersion() {
        Device()
        val app = RuntimeEnvironment.getApplication()
        val utils = AppUtils.getInstance(app)
        settings.setEulaVersion(1)
        // Version 1 is not enough while first run is still unset.
        assertFalse(utils.eulaAccepted(app))
        settings.setFirstRun("false"); settings.setEulaVersion(0)
        assertFalse(utils.eulaAccepted(app))
        // A stored version above the current one, 2 against 1, counts as accepted.
        settings.setEulaVersion(2)
        assertTrue(utils.eulaAccepted(app))
    }

    @Test
    fun debugLoggingEndsAfterMoreThanSixtyWholeMinutes() {
        RemoteLogger.setLogLevel(Level.FINEST, true)
        val d = Device()
        // 60 * 60 + 50 seconds is 60 minutes 50 seconds, which is 60 whole minutes, so logging
        // stays on.
        settings.debugLoggingDate = Date(System.currentTimeMillis() - (60 * 60 + 50) * 1000L) // 60 whole minutes
        d.launch(SplashActivity::class.java)
        assertNotNull(settings.debugLoggingDate)
        assertEquals(Level.FINEST, RemoteLogger.logLevel)
        // 61 * 60 + 10 seconds is 61 whole minutes, past the limit, so the date is cleared and the
        // level drops to WARNING.
        settings.debugLoggingDate = Date(System.currentTimeMillis() - (61 * 60 + 10) * 1000L)
        d.launch(SplashActivity::class.java)
        assertNull(settings.debugLoggingDate)
        assertEquals(Level.WARNING, RemoteLogger.logLevel)
    }

    @Test
    fun saveSettingsKeepsAutofilledRepOnlyWhileTheRepIsAutofilled() {
        Device()
        val app = RuntimeEnvironment.getApplication()
        settings.setAgentEmail("own@example.com")
        // The "autofill" rep type makes the rep's own fields stored.
        settings.saveSettings("LPS100", rep("autofill", "LPS").apply {
            nameFirst = "Rachel"; email = "rachel@example.com"; updateInterval = "86400000"
            company = "Capitol Title"; externalUserId = "guid-1"; userEmail = "guid@example.com"; userFirst = "Gil"; userLast = "Guid"
            userCompany = "Guid Realty"; userPhone = "9165550199"
            containerUrl = "http://127.0.0.1:8089/config/v12.zip"
        }, app)
        assertEquals("Rachel", settings.repFirstName)
        assertEquals("86400000", settings.updateInterval)
        // Agent fields from the GUID fill only blanks, so the email set above stays and the unset
        // first name is taken.
        assertEquals("own@example.com", settings.agentEmail) // agent info from the GUID fills only what is unset
        assertEquals("Gil", settings.agentFirstName)
        // The config directory is the container URL's path with the ".zip" dropped.
        assertTrue(settings.currentConfigDirectory!!.endsWith("/config/v12"))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.alremex.rainier.utils.Settings.settings_saved" })
        // A rep that is not autofilled clears the stored rep fields.
        settings.saveSettings("DT200", rep("OFFICE", "DataTrace"), app)
        assertNull(settings.repFirstName)
        assertNull(settings.repEmail)
        assertNull(settings.companyName)
        assertEquals("86400000", settings.updateInterval) // a missing interval leaves the stored one
        assertEquals("DT200", settings.securityCode)
        assertEquals("DataTrace", settings.dataProvider)
    }

    @Test
    fun aStoredCodeTheServiceNoLongerKnowsIsRefusedAtLaunch() {
        // A rep type of "INVALID" counts as a failed reply.
        assertFalse(RepData().apply { repType = "INVALID" }.isSuccessful())
        val d = Device()
        settings.setSecurityCode("GONE9")
        d.launch(SplashActivity::class.java).settle(3000)
        assertTrue(d.activity is SecurityCodeActivity)
        // A code the service no longer knows sends the launch back to code entry, with the old
        // code prefilled and no provider stored.
        assertEquals("GONE9", (d.find("security_code") as TextView).text.toString())
        assertNull(settings.dataProvider)
    }
}
