/*
 * Shows the login form, fills it from the launch extras or the stored settings, and sends the
 * entered credentials to the login service, opening MainActivity on success. onCreate wires the
 * views and buttons, onStart refills the form each time the screen starts, and onPause and
 * onResume carry typed text across a pause. The OK button checks connectivity and blank fields
 * before logIn runs. An expired-password result hands off to the password-change dialog, whose
 * outcome returns through the PasswordChange callbacks below.
 */
package com.alremex.common.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.alremex.common.PasswordChange
import com.alremex.common.utils.Analytics
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.LoginService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.common.utils.services.WebServiceBody
import com.alremex.propertyforcecore.R

/**
 * Activity to handle login.
 */
class LoginActivity : FragmentActivity(), PasswordChange {
    private lateinit var logger: RemoteLogger
    private lateinit var loginText: EditText
    private lateinit var passwordText: EditText
    /**
     * Form text captured in onPause. It stays null until the first pause, so onResume restores
     * nothing on the first start.
     */
    private var password: String? = null
    private var username: String? = null

    /**
     * {@inheritDoc}
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState ?: Bundle())
        setContentView(R.layout.login)

        logger = RemoteLogger.Instance.getLogger(this)
        loginText = findViewById(R.id.loginUsernameTxt)
        passwordText = findViewById(R.id.loginPasswordTxt)

        val parent = findViewById<View>(R.id.TopLayout)
        com.alremex.common.Resource.setBranding(parent, this)
        com.alremex.common.Resource.setTextColor(parent, this, loginText, passwordText)

        val appUtils = AppUtils.getInstance(this)

        val settings = Settings(this)
        var value = settings.dataPortalName
        // Falls back to the app name when no portal name is stored, so the message always has a
        // name to insert.
        if (StringUtilities.isBlank(value)) {
            value = com.alremex.common.Resource.getString(this, R.string.app_name)
        }

        val msg = findViewById<TextView>(R.id.login_msg)
        msg.text = getString(R.string.login_msg, value)

        val url = settings.dataPortalUrl
        // The help button is only wired and made visible when a portal URL is stored. Otherwise it
        // keeps the visibility set in the layout.
        if (StringUtilities.isNotBlank(url)) {
            val helpBtn = findViewById<Button>(R.id.helpBtn)
            helpBtn.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                startActivity(intent)
            }
            helpBtn.visibility = View.VISIBLE
        }

        val pwBtn = findViewById<ImageButton>(R.id.hide_password_btn)
        pwBtn.setOnClickListener { appUtils.switchInputType(passwordText, pwBtn) }

        val okBtn = findViewById<Button>(R.id.okBtn)
        okBtn.setOnClickListener {
            // Connectivity is checked first, so an offline user sees the network dialog even when
            // the form is blank.
            if (!appUtils.isOnline(this@LoginActivity)) {
                networkError(this@LoginActivity)
            } else {
                // These locals shadow the fields of the same name. The fields are only written in
                // onPause.
                val username = loginText.text.toString()
                val password = passwordText.text.toString()
                if (StringUtilities.isAnyBlank(username, password)) {
                    requestCredentials(this@LoginActivity)
                } else {
                    logIn(username, password)
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onStart() {
        super.onStart()
        // Runs on every start, including returns to this screen, so the launch event can be sent
        // more than once per process.
        track("app", "app_launched")
        showLogin()
    }

    /**
     * {@inheritDoc}
     */
    override fun onPause() {
        username = loginText.text.toString()
        password = passwordText.text.toString()
        super.onPause()
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        super.onResume()
        // onResume runs after onStart. Once a pause has stored text, this replaces what showLogin
        // just loaded, so the user's edits survive instead of the extras or settings.
        if (username != null) {
            loginText.setText(username)
            passwordText.setText(password)
        }
    }

    /**
     * Fill in the login form from the intent extras or the saved settings.
     */
    private fun showLogin() {
        val settings = Settings(this)

        var username: String? = null
        val intent = intent
        val extras = intent.extras
        // Extras take priority over settings only when they carry a username. A password extra
        // without a username is ignored.
        if (extras != null) {
            username = extras.getString("username")
        }

        val usernameTxt = findViewById<TextView>(R.id.loginUsernameTxt)
        if (username == null) {
            usernameTxt.text = settings.username
            passwordText.setText(settings.password)
        } else {
            usernameTxt.text = username
            // extras is non-null here, because username can only have been set from it.
            passwordText.setText(extras!!.getString("password"))
        }
    }

    /**
     * Log into the server.
     */
    private fun logIn(username: String, password: String) {
        val dialogUtils = DialogUtils.getInstance()
        dialogUtils.showProgress(this)
        // The progress dialog is hidden in both the result callback and the error callback, so it
        // never stays up after the call ends.
        LoginService(this).login(username, password, this, { result ->
            dialogUtils.hideProgress()
            if (result.isOK) {
                handleLoginSuccess()
            } else {
                // An expired password leads to the change prompt instead of an error dialog, and
                // the user is not logged in yet.
                if (result.error === PropertyInfoService.ErrorCode.EXPIRED_PASSWORD) {
                    promptForPasswordChange()
                } else {
                    dialogUtils.showDialog(this, result.errorMessage!!)
                }
            }
        }, { throwable ->
            dialogUtils.hideProgress()
            dialogUtils.reportSystemError(this@LoginActivity)
            logger.severe("Security code error", throwable)
        })
    }

    /**
     * Popup error handler if there is no network.
     */
    private fun networkError(context: Activity) {
        val builder = AlertDialog.Builder(context).setMessage(context.resources.getString(R.string.error_network))
        // Pressing OK reruns showLogin, which refills the form from the extras or settings and
        // discards anything typed.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> showLogin() }
        builder.show()
    }

    /**
     * Popup error handler if there is no username or password.
     */
    private fun requestCredentials(context: Activity) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage(R.string.error_username_password)
        // The dialog cannot be dismissed any other way, so the OK path, and with it showLogin,
        // always runs.
        builder.setCancelable(false)
        builder.setPositiveButton(android.R.string.ok) { _, _ -> showLogin() }

        val alert = builder.create()
        DialogUtils.setButtonTextColor(alert)

        alert.show()
    }

    /**
     * Handler for a successful login.
     */
    private fun handleLoginSuccess() {
        logger.info("Login successful")
        startActivity(Intent(this, MainActivity::class.java))
    }

    override fun promptForPasswordChange() {
        // Reads the form again rather than the values passed to logIn. If either field was cleared
        // meanwhile, a toast is shown and no dialog opens.
        val username = loginText.text.toString()
        val password = passwordText.text.toString()
        if (StringUtilities.isAnyBlank(username, password)) {
            Toast.makeText(this, "Please complete the form and try again", Toast.LENGTH_SHORT).show()
        } else {
            DialogUtils.getInstance().promptForPasswordChange(username, password, this)
        }
    }

    override fun passwordPromptSelection(ok: Boolean) {
        // Declining the change still continues to the main screen. Accepting does nothing here.
        if (!ok) {
            handleLoginSuccess()
        }
    }

    override fun passwordChangeComplete(body: WebServiceBody) {
        DialogUtils.getInstance().hideProgress()
        // Only a successful change moves on. A failure leaves the user on the form with a toast.
        if (body.isSuccessful()) {
            handleLoginSuccess()
        } else {
            Toast.makeText(this, "Password change failed, please try again", Toast.LENGTH_SHORT).show()
        }
    }

    override fun passwordChangeFailure() {
        // Only hides the progress dialog, and the form stays as it is.
        DialogUtils.getInstance().hideProgress()
    }

    override fun showProgress() {
        DialogUtils.getInstance().showProgress(this)
    }

    override fun hideProgress() {
        DialogUtils.getInstance().hideProgress()
    }

    private fun track(category: String, action: String) {
        // Both optional detail arguments are passed as null.
        Analytics.track(category, action, null, null, this)
    }
}
