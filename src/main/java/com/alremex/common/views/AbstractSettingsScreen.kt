/*
 * Settings screen fragment that binds a SettingsScreenView, checks the entered login credentials
 * and, once they pass, stores the agent details in Settings. create must run first, because it
 * sets the lateinit screen that the validation and save paths read. The save button and onStop
 * both go through validateLoginCredentials, then loginSuccess, then saveCredentials. The
 * validateOnExit flag links these paths: onStart sets it, and each deliberate navigation clears it
 * so onStop skips its silent check. The tap counters live in the companion object, so every
 * instance shares them.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.alremex.common.Resource
import com.alremex.common.activities.HiddenSettings
import com.alremex.common.activities.LicenceAgreement
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.LocalStorage
import com.alremex.common.utils.LoginHandler
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService

import com.alremex.propertyforcecore.R

abstract class AbstractSettingsScreen : DataEntryFragment() {

    /**
     * Set only by create; reading it before create runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var screen: SettingsScreenView

    /**
     * When true, onStop runs a silent credential check (forceFill false).
     */
    var validateOnExit = true

    fun create(scrn: SettingsScreenView) {

        screen = scrn

        val scrollView = screen.topLayout

        val args = arguments
        if (args != null) {
            val scrollTo = args.getInt("scroll_to")
            // Any id above -1 is looked up in rootView, and the scroll view then scrolls smoothly
            // to that view's top edge.
            if (scrollTo > -1) {
                val view = rootView!!.findViewById<View>(scrollTo)
                scrollView.smoothScrollTo(0, view.top)
            }
        }

        // The setup below needs the MainActivity, so it runs inside the getMainActivity callback.
        getMainActivity { activity ->

            val appUtils = AppUtils.getInstance(activity)

            val versionDot = rootView!!.findViewById<TextView>(R.id.versionStr)
            if (versionDot != null) {
                // Falls back to "Unknown" when getVersion gives null.
                versionDot.text = "Version: " + (appUtils.getVersion(this@AbstractSettingsScreen.activity!!) ?: "Unknown")
            }

            val toggleOne = screen.hidePasswordButton
            val toggleTwo = screen.hideCodeButton
            val textViewOne = screen.passwordText
            val textViewTwo = screen.securityCodeText

            // Each toggle flips the input type of its own field through switchInputType: the
            // password toggle for the password, the code toggle for the security code.
            toggleOne.setOnClickListener {
                appUtils.switchInputType(textViewOne, toggleOne)
            }
            toggleTwo.setOnClickListener {
                appUtils.switchInputType(textViewTwo, toggleTwo)
            }

            val support = screen.supportLink
            // LinkMovementMethod makes the links in the support text respond to taps.
            support.movementMethod = LinkMovementMethod.getInstance()
            support.setLinkTextColor(Resource.getColor(activity, R.color.backgroundText))

        }

        turnOffEditLongPress()

        val vto = scrollView.viewTreeObserver
        val listener = LayoutListener(scrollView)
        // The listener runs once after layout, scrolls to the top and then removes itself.
        vto.addOnGlobalLayoutListener(listener)

    }

    override fun onResume() {
        super.onResume()
        val activity = activity as MainActivity?
        activity!!.track("settings", "screen_view")
        // Resetting here means the three logo taps have to happen within one visit to the screen.
        logoTapcount = 0
    }

    override fun onStart() {
        super.onStart()
        // Re-armed on every start, so a navigation that cleared the flag earlier does not stop
        // later exits from validating.
        validateOnExit = true
    }

    override fun onStop() {
        if (validateOnExit) {
            // With forceFill false, blank credentials give no dialog, and a successful remote
            // check saves nothing.
            validateLoginCredentials(false)
        }
        super.onStop()
    }

    /**
     * Decides how to validate. If isBlackKnight and the username or password is blank, it asks for
     * credentials only when forceFill is set. If there is an external user id, it skips the check,
     * saves, and sends the referral data. Otherwise, if the entered values equal the stored ones
     * (stored "a"/"b", entered "a"/"b"), it saves with no network call. In any other case
     * LoginHandler checks the credentials remotely. securityCode must be non-null in both branches
     * that read it.
     */
    protected fun validateLoginCredentials(forceFill: Boolean = true) {

        val activity = activity!!

        val username = screen.username.text.toString()
        val password = screen.passwordText.text.toString()

        val settings = Settings(activity)

        // Nothing entered for BK user
        if (settings.isBlackKnight(activity) && StringUtilities.isAnyBlank(username, password)) {
            if (forceFill) {
                DialogUtils.getInstance().hideProgress()
                val msg = resources.getString(R.string.creds_request)
                requestCredentials(msg)
            }
            return
        }

        val utils = DialogUtils.getInstance()

        if (settings.hasExternalUserId()) {
            // We skip credential validation when we have external user id
            loginSuccess()
            val service = LoginService(activity)
            service.updateReferral(activity, settings.securityCode!!, null, settings.agentPhone, settings.agentFirstName, settings.agentLastName, settings.agentCompany, { result ->
                logger!!.debug("Updated referral code data")
            }, { ex ->
                logger!!.severe("Error updating referral code", ex)
            })
        } else {

            val storedUsername = settings.username
            val storedPassword = settings.password
            if (username == storedUsername && password == storedPassword) {
                loginSuccess()
            } else {
                val handler = LoginHandler(activity, { result ->
                    if (result.error == PropertyInfoService.ErrorCode.OK) {
                        if (forceFill) {
                            loginSuccess()
                        }
                    } else {
                        utils.hideProgress()
                    }
                }, { ex ->
                    utils.reportSystemError(activity)
                })

                handler.validateCredentials(username, password, settings.securityCode!!)
            }

        }

    }

    /**
     * The dialog cannot be cancelled and has a single OK button that does nothing, so the user
     * must tap OK to close it.
     */
    private fun requestCredentials(msg: String) {
        val builder = AlertDialog.Builder(activity!!)
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setPositiveButton(android.R.string.ok, DialogUtils.doNothingListener)
        val dialog = builder.create()
        DialogUtils.setButtonTextColor(dialog)
        dialog.show()
    }

    /**
     * Each testValidity call comes before its &&, so all five fields are checked even after one
     * fails. emailOK is true only when all five pass.
     */
    private fun loginSuccess() {

        val firstNameOK = screen.firstName.testValidity()
        val lastNameOK = screen.lastName.testValidity()
        val nameOK = lastNameOK && firstNameOK

        val agentNumberOK = screen.agentNumber.testValidity() && nameOK
        val companyOK = screen.agentCompany.testValidity() && agentNumberOK
        val emailOK = screen.agentEmail.testValidity() && companyOK

        if (!emailOK) {
            DialogUtils.getInstance().hideProgress()
            return
        }

        saveCredentials()

    }

    /**
     * Each setter returns whether its value changed. Because each setter call comes before its ||,
     * every setter runs. For example, if only the phone changed, phoneChanged, emailChanged and
     * companyNameChanged all become true, and the success toast is shown.
     */
    private fun saveCredentials() {

        val activity = activity!!
        val settings = Settings(activity)

        val userNameChanged = settings.setUsername(screen.username.text.toString())
        val passwordChanged = settings.setPassword(screen.passwordText.text.toString())

        val userChanged = userNameChanged || passwordChanged
        val nameChanged = settings.setAgentFirstName(screen.firstName.text.toString()) || userChanged
        val lastNameChanged = settings.setAgentLastName(screen.lastName.text.toString()) || nameChanged
        val phoneChanged = settings.setAgentPhone(screen.agentNumber.text.toString()) || lastNameChanged
        val emailChanged = settings.setAgentEmail(screen.agentEmail.text.toString()) || phoneChanged
        val companyNameChanged = settings.setAgentCompanyName(screen.agentCompany.text.toString()) || emailChanged
        if (companyNameChanged) {
            Toast.makeText(activity, R.string.settings_success, Toast.LENGTH_SHORT).show()
        }

        // DeviceData is reset after every save, whether or not anything changed.
        DeviceData.reset()

        val utils = DialogUtils.getInstance()
        utils.hideProgress()

    }

    /**
     * Clears validateOnExit, so onStop does not run the check a second time. When offline it shows
     * a network error; otherwise it shows progress, calls doneEnteringData and validates with
     * forceFill true.
     */
    open fun saveClicked() {

        validateOnExit = false

        getMainActivity { activity ->

            val utils = DialogUtils.getInstance()

            if (!AppUtils.getInstance(activity).isOnline(activity)) {
                utils.showDialog(activity, R.string.error_network)
            } else {
                activity.showProgress()
                activity.track("settings", "button_press", "save", null)
                doneEnteringData()
                validateLoginCredentials()
            }
        }

    }

    fun logoClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // The first two taps raise the count to 2, and the third opens HiddenSettings. The count
        // stays at 2 until onResume resets it.
        if (logoTapcount == 2) {
            validateOnExit = false
            startActivity(Intent(activity, HiddenSettings::class.java))
        } else {
            logoTapcount++
        }
    }

    fun versionClicked() {
        // This count is not reset on resume, so taps add up across visits. The fifth tap resets it
        // to 0 and asks for confirmation.
        versionTapcount++
        if (versionTapcount == 5) {
            versionTapcount = 0
            clearSecurityCode()
        }
    }

    private fun clearSecurityCode() {
        // On confirmation it clears LocalStorage and resets DeviceData. It also clears
        // validateOnExit, so leaving the screen does not validate against the cleared storage.
        getMainActivity { activity ->
            DialogUtils.getInstance().showDialog(activity, "Clear security code and reset app?", "Confirm", KUtils.getDialogClickListener { _, _ ->
                val storage = LocalStorage(activity)
                storage.clear()
                DeviceData.reset()
                validateOnExit = false
                Toast.makeText(activity, "Stop and restart app to complete security code reset", Toast.LENGTH_LONG).show()
            }, DialogUtils.doNothingListener)
        }
    }

    fun viewButtonClicked(textView: TextView, imageView: ImageView) {
        val activity = activity!!
        AppUtils.getInstance(activity).switchInputType(textView, imageView)
    }

    /**
     * Returns the same isBlackKnight flag that selects the blank-credentials branch above.
     */
    fun showUserName(): Boolean {
        val activity = activity!!
        val settings = Settings(activity)
        return settings.isBlackKnight(activity)
    }

    fun displayExternalLicenses() {
        // The root of the inflated layout is cast to WebView, which then loads the licence HTML
        // bundled in the assets.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_licenses, null) as WebView
        view.loadUrl("file:///android_asset/third_party_licenses.html")
        AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setTitle(getString(R.string.licenses))
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show()
    }

    fun viewEula() {
        // The agreement screen gets buttons false, and it gets a file path only when the EULA file
        // exists. FLAG_ACTIVITY_CLEAR_TOP is added to the intent.
        validateOnExit = false
        val arguments = Bundle()
        arguments.putBoolean("buttons", false)
        val agreementFile = Resource.getEulaFile()
        if (agreementFile != null && agreementFile.exists()) {
            arguments.putString("agreement_file", agreementFile.path)
        }
        val intent = Intent(activity, LicenceAgreement::class.java)
        intent.putExtras(arguments)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    fun showAnalyticsOptOut() {
        // Replaces this fragment with AnalyticsOptOut and turns off the exit validation before
        // doing so.
        validateOnExit = false
        getMainActivity { activity ->
            activity.replaceFragment(AnalyticsOptOut())
        }
    }

    companion object {
        /**
         * The counters belong to the class, not to an instance, so they persist while the fragment
         * is recreated within the same process.
         */
        private var versionTapcount = 0
        private var logoTapcount = 0
    }

    private inner class LayoutListener(private val view: ScrollView) : ViewTreeObserver.OnGlobalLayoutListener {
        @Suppress("DEPRECATION")
        override fun onGlobalLayout() {
            // The scroll is posted so it runs after the current layout pass. The listener removes
            // itself inside the posted block, and an IllegalArgumentException thrown there is
            // ignored.
            view.post {
                try {
                    view.fullScroll(0)
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } catch (ex: IllegalArgumentException) {
                    // Ignored
                }
            }
        }
    }
}
