/*
 * Shows diagnostic details about the installed app and device, and lets the user clear stored
 * keys, switch debug logging, and pick a web service address (non-release flavours) or a Parse
 * target (debug builds). onCreate only wires the buttons. onResume refills every displayed value
 * from Settings, AppUtils, ParseDotComService and RemoteLogger each time the screen comes back.
 * Radio picks are held in wsTarget and parseTarget until saveSettings writes them to Settings and
 * closes the activity, so backing out without saving discards them.
 */
package com.alremex.common.activities

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.alremex.common.Resource
import com.alremex.common.utils.AppInfo
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.BuildConfig
import com.alremex.propertyforcecore.R

import java.util.Date
import java.util.logging.Level

class HiddenSettings : FragmentActivity() {

    /**
     * URL picked in the web service radio group. It stays null until a button is toggled on, and
     * saveSettings writes it only when non-null, so an untouched group leaves the stored address
     * alone.
     */
    private var wsTarget: String? = null
    /**
     * One of "debug", "qa" or "release", set by setParseTarget. Null means saveSettings leaves the
     * stored Parse target unchanged.
     */
    private var parseTarget: String? = null

    /**
     * Maps the density bucket to a label. Any value that is not exactly one of these six
     * constants, such as an intermediate density, gives "Undetermined".
     */
    private fun getDensityName(): String {
        val screenDensity: Int = com.alremex.common.Resource.getScreenDensity(this)
        return when (screenDensity) {
            DisplayMetrics.DENSITY_LOW -> "Low"
            DisplayMetrics.DENSITY_MEDIUM -> "Medium"
            DisplayMetrics.DENSITY_HIGH -> "High"
            DisplayMetrics.DENSITY_XHIGH -> "Extra-high"
            DisplayMetrics.DENSITY_XXHIGH -> "Extra-extra-high"
            DisplayMetrics.DENSITY_XXXHIGH -> "3-extra-high"
            else -> "Undetermined"
        }
    }

    /**
     * Looks up this app's own package. A lookup failure yields "Unknown" instead of propagating
     * the exception.
     */
    private fun getVersionCode(): String {
        var versionCode: String
        try {
            val packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0)
            versionCode = packageInfo.versionCode.toString()
        } catch (nnfe : PackageManager.NameNotFoundException) {
            nnfe.printStackTrace()
            versionCode = "Unknown"
        }
        return versionCode
    }

    private fun getVersion(): String {
        val version0 = AppUtils.getInstance(this).getVersion(this)
        // AppUtils may return null, which is shown as "Unknown".
        return version0 ?: "Unknown"
    }

    /**
     * Only buttons and branding are set up here. The displayed values are filled in onResume, so
     * they refresh whenever the screen returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.hidden_settings)

        // The nullable cast lets the screen work when the inflated layout has no such button; the
        // listener is then simply not attached.
        val clearKeysButton = findViewById<Button>(R.id.deleteKeysBtn) as Button?
        if (clearKeysButton != null) {
            clearKeysButton!!.setOnClickListener {
                clearKeys()
            }
        }

        val saveSettingsButton = findViewById<Button>(R.id.saveSettingsBtn) as Button?
        if (saveSettingsButton != null) {
            saveSettingsButton!!.setOnClickListener {
                saveSettings()
            }
        }

        val sendButton = findViewById<Button>(R.id.send_settings_btn) as Button?
        if (sendButton != null)
            sendButton.setOnClickListener {
                AppInfo().send(this@HiddenSettings)
            }

        // Branding is applied after the other view setup
        val vroot = findViewById<View>(android.R.id.content)
        com.alremex.common.Resource.setBranding(vroot, this)
    }

    /**
     * Clears the farm key, cached key and account id in Settings and keeps the screen open. The
     * displayed account id is not refreshed here; it updates the next time onResume runs.
     */
    private fun clearKeys() {
        val settings = Settings(this@HiddenSettings)
        settings.clearFarmKey()
        settings.cachedKey = null
        settings.corefactAccountId = null
        Toast.makeText(this@HiddenSettings, "Keys cleared", Toast.LENGTH_SHORT).show()
    }

    private fun saveSettings() {
        // Unlike the nullable lookup in onResume, this cast requires the checkbox to be in the
        // layout.
        val debugChk = findViewById<CheckBox>(R.id.debugLoggingChk) as CheckBox
        val settings = Settings(this@HiddenSettings)

        // Handle logging level.
        if (debugChk.isChecked()) {
            // The enable date is recorded only when logging is switched on. Unchecking leaves any
            // stored date unchanged.
            settings.debugLoggingDate = Date()
            RemoteLogger.setLogLevel(Level.FINEST, true)
        } else {
            RemoteLogger.setLogLevel(Level.WARNING, true)
        }

        // The message changes to a restart prompt only when a web service or Parse target was
        // picked on this visit.
        var resultMsg = "Settings saved"

        // Set test web service address.
        if(wsTarget != null) {
            settings.testWebServiceAddress = wsTarget!!
            resultMsg = "Restart app to apply settings"
        }

        // Set Parse target env
        if(parseTarget != null) {
            settings.parseTarget = parseTarget!!
            resultMsg = "Restart app to apply settings"
        }

        Toast.makeText(this@HiddenSettings, resultMsg, Toast.LENGTH_SHORT).show()
        // Closes right after saving, so a selection made after this point cannot exist.
        finish()
    }

    override fun onResume() {
        super.onResume()

        // Holds the activity itself, used as the context for Settings and AppUtils below.
        val applicationContext = this@HiddenSettings

        // Version
        val versionTxt = findViewById<TextView>(R.id.versionStr) as TextView?
        if (versionTxt != null)
            versionTxt.setText(getVersion())

        // Version code
        val versionCodeTxt = findViewById<TextView>(R.id.versionCodeTxt) as TextView?
        val versionCode = getVersionCode()
        if (versionCodeTxt != null)
            versionCodeTxt.setText(versionCode)

        val settings = Settings(applicationContext)

        // Security code
        val secCodeTxt = findViewById<View>(R.id.secCodeTxt) as TextView
        secCodeTxt.setText(settings.securityCode)

        // Data provider
        val dpTxt = findViewById<View>(R.id.providerText) as TextView
        dpTxt.setText(settings.dataProvider)

        // Package
        val packageTxt = findViewById<View>(R.id.packageTxt) as TextView
        packageTxt.setText(packageName)

        // The Parse fields are filled only when the id view exists. The URL view is then assumed
        // to be present too.
        val parseIdTxt = findViewById<TextView>(R.id.parseIdTxt) as TextView?
        if(parseIdTxt != null)
        {
            val parseDotComService = ParseDotComService.getInstance()
            parseIdTxt.setText(parseDotComService.appId)

            val parseUrlTxt = findViewById<TextView>(R.id.parseUrlTxt) as TextView
            parseUrlTxt.setText(parseDotComService.serverUrl)
        }

        // Corefact Id
        val corefactTxt = findViewById<View>(R.id.corefactIdTxt) as TextView
        // The account id is shown only when it is non-null and at least 1. For example, 0 or null
        // both display an empty string.
        var corefactString = ""
        val corefactId = settings.corefactAccountId
        if (corefactId != null && corefactId >= 1) {
            corefactString = corefactId.toString()
        }
        corefactTxt.setText(corefactString)

        // Screen density
        val screenDensityTxt = findViewById<View>(R.id.screenDensity) as TextView
        screenDensityTxt.setText(getDensityName())

        // Android version
        val androidVersion = findViewById<View>(R.id.androidVersion) as TextView
        androidVersion.setText(android.os.Build.VERSION.RELEASE)

        // Checkbox
        val debugChk = findViewById<View>(R.id.debugLoggingChk) as CheckBox?
        if (debugChk != null) {
            val logLevel = RemoteLogger.logLevel
            // Checked only for exactly FINEST, so the WARNING level set by saveSettings shows as
            // unchecked.
            debugChk.setChecked(logLevel == Level.FINEST)
        }

        // Handle config of web services address
        setWebServiceInfo()

        // Parse options for debug config (dev target)
        if(AppUtils.getInstance(applicationContext).isDebug())
        {
            // Only debug builds reveal the Parse target radios. Otherwise the layout's own
            // visibility applies.
            val parseOptions = findViewById<View>(R.id.parse_target_layout) as View
            parseOptions.visibility = View.VISIBLE

            // A missing stored target counts as "release". Any value other than "debug" or "qa"
            // also checks the prod button.
            val currentTarget = settings.parseTarget ?: "release"

            val parseProd = findViewById<RadioButton>(R.id.radio_parse_prod)
            val parseQa = findViewById<RadioButton>(R.id.radio_parse_test)
            val parseDev = findViewById<RadioButton>(R.id.radio_parse_dev)

            // This only reflects the stored value. parseTarget is not set here, so saving without
            // a click leaves the stored target unchanged.
            if("debug" == currentTarget)
            {
                parseDev.setChecked(true)
                parseQa.setChecked(false)
                parseProd.setChecked(false)
            }
            else if("qa" == currentTarget)
            {
                parseDev.setChecked(false)
                parseQa.setChecked(true)
                parseProd.setChecked(false)
            }
            else
            {
                parseDev.setChecked(false)
                parseQa.setChecked(false)
                parseProd.setChecked(true)
            }
        }
    }

    /**
     * Covers View.generateViewId, which is used below when building the radio buttons.
     */
    @SuppressLint("NewApi")
    private fun setWebServiceInfo() {
        // Determine if the web service production flag is set.
        val prodTxt = findViewById<View>(R.id.prodWSTxt) as TextView?
        if (prodTxt != null) {
            // The production flag is shown for every flavour, before the release check returns
            // early.
            val isProd = PropertyInfoService.isProductionWebService(this@HiddenSettings)
            val prodStr = if (isProd) "Yes" else "No"
            prodTxt.setText(prodStr)
        }

        // Only non-release builds offer a choice of web service
        if (BuildConfig.FLAVOR == "release") return

        Log.d("PropertyForce", "Non-production web service")
        val applicationContext = this@HiddenSettings
        val settings = Settings(applicationContext)
        val settingsWSUrl = settings.testWebServiceAddress
        Log.d("PropertyForce", "Saved url = " + settingsWSUrl)
        val resources = resources
        // The two arrays are parallel: names[i] labels urls[i]. urls must be at least as long as
        // names, or the loop's indexing throws.
        val names = resources.getStringArray(R.array.ws_names)
        val urls = resources.getStringArray(R.array.ws_urls)

        // Clear out the radio list if it is populated
        val radioGroup = findViewById<View>(R.id.radio_ws_group) as RadioGroup
        // onResume calls this on every resume, so without clearing the group its buttons would be
        // added again each time.
        radioGroup.removeAllViews()
        Log.d("PropertyForce", "Setting up display for " + names.size + " targets")
        for (i in names.indices) {
            val name = names[i]
            val url = urls[i]

            // Create a radio button for this web service
            val btn = RadioButton(applicationContext)
            // Each dynamically created button needs its own id so the RadioGroup can keep only one
            // of them checked.
            btn.setId(View.generateViewId())
            val lp = RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.WRAP_CONTENT,
                RadioGroup.LayoutParams.WRAP_CONTENT
            )
            btn.setLayoutParams(lp)
            btn.setTextColor(Resource.getColor(applicationContext, R.color.primaryTextContrast))
            // The URL is stored as the button's tag.
            btn.setTag(url)
            btn.setText(name)

            // Mark the saved address as selected
            btn.setChecked(url == settingsWSUrl)
            // Attached after setChecked, so the initial selection does not set wsTarget; only a
            // user change does.
            btn.setOnCheckedChangeListener { compoundButton, b ->
                // Only act on buttons that are toggled on
                if (b) {
                    // Unchecked events from the previously selected button are ignored, so
                    // wsTarget always holds the newly selected URL.
                    wsTarget = url
                }
            }
            radioGroup.addView(btn)
        }
        radioGroup.setVisibility(View.VISIBLE)
        val addrLayout = findViewById<View>(R.id.ws_address_layout) as View
        addrLayout.visibility = View.VISIBLE
    }

    /**
     * Maps the clicked view's id to a target name; any other id leaves parseTarget unchanged. Its
     * single View parameter matches the signature Android requires for layout onClick handlers.
     */
    fun setParseTarget(view: View)
    {
        if(view.id === R.id.radio_parse_dev)
        {
            parseTarget = "debug"
        }
        else if(view.id === R.id.radio_parse_test)
        {
            parseTarget = "qa"
        }
        else if(view.id === R.id.radio_parse_prod)
        {
            parseTarget = "release"
        }
    }
}
