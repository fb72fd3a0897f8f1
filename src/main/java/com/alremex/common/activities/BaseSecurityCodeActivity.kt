package com.alremex.common.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

/**
 * Base screen for entering a security code. Fetching the code and checking it are left to the
 * subclass or StartupActivity.
 */
abstract class BaseSecurityCodeActivity : StartupActivity() {

    private lateinit var secCode: EditText
    private var tapCount = 0

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle ?: Bundle())

        appUtils = AppUtils.getInstance(this)
        logger = RemoteLogger.Instance.getLogger(this)

        setContentView(R.layout.enter_security_code)
        secCode = findViewById<EditText>(R.id.security_code)

        val nextButton = findViewById<View>(R.id.next_button)
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!appUtils.isOnline(this@BaseSecurityCodeActivity)) {
                    networkError()
                } else {
                    // A blank entry falls back to the built-in default_security_code. If that is
                    // blank too, the missing-code dialog is shown and no check runs.
                    var s = secCode.text.toString()
                    if (StringUtilities.isBlank(s)) {
                        s = getString(R.string.default_security_code)
                        if (StringUtilities.isBlank(s)) {
                            codeMissing()
                            return
                        }
                    }
                    checkSecurityCode(s)
                }
            }
        })
        // Five taps on the logo open the hidden settings
        findViewById<View>(R.id.logo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // There is no timeout, so taps add up across any span of time. The count resets
                // only when the fifth tap opens the settings.
                tapCount++
                if (tapCount == 5) {
                    val intent = Intent(this@BaseSecurityCodeActivity, HiddenSettings::class.java)
                    startActivity(intent)
                    tapCount = 0
                }
            }
        })
    }

    public override fun onStart() {
        super.onStart()
        track("app", "app_launched")
        // When offline nothing is prefilled, and the field keeps whatever it already holds.
        if (appUtils.isOnline(this)) {
            getSecurityCode()
        }
    }

    override fun getSecurityCode(code: String?) {
        val settings = Settings(this)
        // An explicit code wins over the "securityCode" intent extra. If both are blank, the code
        // stored in Settings is shown instead.
        val securityCode = code ?: intent.extras?.getString("securityCode")
        if (StringUtilities.isBlank(securityCode)) {
            secCode.setText(settings.securityCode)
        } else {
            secCode.setText(securityCode)
        }
    }

    private fun networkError() {
        DialogUtils.getInstance().showDialog(this, R.string.error_network,
                yesButton = object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Dismissing the dialog only refills the field. The user must press Next
                        // again to retry the check.
                        getSecurityCode()
                    }
                })
    }

    private fun codeMissing() {
        DialogUtils.getInstance().showDialog(this, R.string.error_security_code,
                yesButton = object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        getSecurityCode()
                    }
                })
    }
}
