/*
 * Drives app startup once a security code is entered. It checks the code through LoginService and
 * lets subclasses vet the returned RepData in checkContainer. It then routes to whichever step
 * RepData reports next. Most steps start another activity and finish this one. The licence step
 * instead waits in onActivityResult and re-enters continueStartup with the same RepData.
 * Subclasses supply the security code prompt and the external login screen, and logger must be
 * assigned before checkSecurityCode runs.
 */
package com.alremex.common.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.parse.ParseUser
import com.alremex.common.ApplicationCommon
import com.alremex.common.models.RepData
import com.alremex.common.models.User
import com.alremex.common.utils.Analytics
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.LoginService
import com.alremex.propertyforcecore.R

abstract class StartupActivity : FragmentActivity() {
    lateinit var logger: RemoteLogger
    lateinit var appUtils: AppUtils
    /**
     * Optional prefilled credentials, read by position as security code, username and password
     * when the login screen is opened.
     */
    var creds: Array<String>? = null
    var referralCode: String? = null

    abstract fun showExternalLogin(repData: RepData)

    abstract fun getSecurityCode(code: String? = null)

    /**
     * Shows progress and asks the server for RepData. A null response is reported as a system
     * error without asking for the code again. A rejected code or a request error shows an error
     * and calls getSecurityCode() so the user can retry.
     */
    fun checkSecurityCode(code: String) {
        code.run {
            val dialogUtils = DialogUtils.getInstance()
            dialogUtils.showProgress(this@StartupActivity)
            LoginService(this@StartupActivity).requestRepDataForStartup(this, this@StartupActivity, { repData ->
                if (repData == null) {
                    dialogUtils.reportSystemError(this@StartupActivity)
                    logger.severe("Malformed response from security code request")
                } else {
                    if (repData.isSuccessful()) {
                        logger.debug("Startup - referral code verified")
                        // Startup goes on only once the hook calls back, so a hook that never
                        // invokes callback stops here with progress still shown.
                        checkContainer(repData) {
                            logger.debug("Container OK")
                            continueStartup(repData)
                        }
                    } else {
                        logger.debug("Startup - bad referral code")
                        dialogUtils.showDialog(this@StartupActivity, R.string.error_referral_code)
                        getSecurityCode()
                    }
                }
            }, { error ->
                dialogUtils.reportSystemError(this@StartupActivity)
                logger.severe("Security code error", error)
                getSecurityCode()
            })
        }
    }
    
    // Hook for subclasses; by default the callback runs straight away
    open fun checkContainer(repData:RepData, callback:() -> Unit) {
    	callback()
    }

    /**
     * Saves a non-blank external user id locally and remotely, and starts an asynchronous name
     * refresh whose callback stores the agent's names whenever it arrives. It then routes on the
     * step number without waiting for that refresh.
     */
    protected fun continueStartup(repData: RepData) {
        val settings = Settings(this)
        repData.externalUserId?.run {
            if (StringUtilities.isNotBlank(this)) {
                settings.externalUserId = this
                settings.saveAgentSettingsRemotely(this@StartupActivity)
            }
        }
        val user: User? = ParseUser.getCurrentUser() as User?
        user?.let {
            it.setName({ success ->
                if (success) {
                    settings.setAgentFirstName(it.firstName!!)
                    settings.setAgentLastName(it.lastName!!)
                }
            }, { exception ->
                exception?.let {
                    logger.severe("Error checking agent name", exception)
                }
            })
        }
        val nextStartupStep = repData.getNextStartupStep(this@StartupActivity)
        logger.debug("Next startup step: $nextStartupStep")
        // 0 login, 1 external login, 2 licence acceptance, 3 contact info, 4 done
        when (nextStartupStep) {
            0 -> startLogin()
            1 -> showExternalLogin(repData)
            2 -> showLicenseAgreement(repData)
            3 -> showContactInfo()
            4 -> {
                logger.info("Startup complete, forwarding to main activity")
                startMainActivity()
            }
        }
    }

    /**
     * RepData travels as a serializable extra so the licence screen can hand it back, and
     * onActivityResult then resumes continueStartup with it.
     */
    open fun showLicenseAgreement(repData: RepData) {
        val licenceAgreement = Intent(this@StartupActivity, LicenceAgreement::class.java)
        licenceAgreement.putExtras(Bundle().also {
            it.putSerializable("repData", repData)
        })
        startActivityForResult(licenceAgreement.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_CODE_EULA)
    }

    private fun showContactInfo() {
        logger.debug("Starting contact info activity")
        DialogUtils.getInstance().hideProgress()
        startActivity(Intent(this, ContactInfoActivity::class.java))
        finish()
    }

    /**
     * Only REQUEST_CODE_EULA is handled. Accepting saves the acceptance and resumes startup from
     * the returned RepData, declining closes startup, and any other result code is ignored.
     * Exceptions, such as a missing extra, are logged rather than rethrown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            logger.info("Got activity result $requestCode, $resultCode")
            if (requestCode == REQUEST_CODE_EULA) {
                if (resultCode == LicenceAgreement.LICENCE_OK) {
                    ApplicationCommon.application!!.saveEulaAcceptance()
                    Toast.makeText(this, R.string.eula_accepted, Toast.LENGTH_LONG).show()
                    val bundle = data!!.extras
                    continueStartup(bundle!!.getSerializable("repData") as RepData)
                } else if (resultCode == LicenceAgreement.LICENCE_CANCEL) {
                    Toast.makeText(this@StartupActivity, R.string.eula_declined, Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        } catch (s: Exception) {
            logger.severe("Error in onActivityResult", s)
        }
    }

    private fun startLogin() {
        requestCreds(LoginActivity::class.java)
    }
    
    /**
     * When creds is set, its first three entries are forwarded as security code, username and
     * password; otherwise the login screen gets an empty bundle.
     */
    protected fun requestCreds(clazz: Class<*>) {
    	if (creds == null)
            requestCreds(clazz, null, null, null)
        else
            requestCreds(clazz, creds!![0], creds!![1], creds!![2])
    }

    private fun requestCreds(clazz: Class<*>, code: String?, user: String?, password: String?) {
        val bundle = Bundle()
        // A null code leaves the bundle empty even if a user or password was given.
        if (code != null) {
            bundle.putString("securityCode", code)
            bundle.putString("username", user)
            bundle.putString("password", password)
        }
        val login = Intent(this, clazz)
        login.putExtras(bundle)
        DialogUtils.getInstance().hideProgress()
        startActivity(login)
        // Finishing right after starting the next screen takes startup off the back stack, as the
        // contact info and main activity paths also do.
        finish()
    }

    private fun startMainActivity() {
        logger.info("Starting main activity")
        DialogUtils.getInstance().hideProgress()
        startActivity(Intent(this@StartupActivity, MainActivity::class.java))
        finish()
    }

     fun track(category: String, action: String) {
        Analytics.track(category, action, null, null, this)
    }

    /**
     * On Samsung devices with API 23 or later, reflection sets the Samsung clipboard manager's
     * mContext field to null before the activity is destroyed. Any failure, such as the class
     * being absent, is swallowed so super.onDestroy() still runs.
     */
    override fun onDestroy() {
        try {
            if (Build.VERSION.SDK_INT >= 23 &&
                    Build.MANUFACTURER == "samsung") {
                val mgr = getSystemService(Class.forName("com.samsung.android.content.clipboard.SemClipboardManager"))
                val f = mgr.javaClass.getDeclaredField("mContext")
                f.isAccessible = true
                f[mgr] = null
            }
        } catch (ignored: Exception) {
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Passed to startActivityForResult for the licence screen and matched again in
         * onActivityResult.
         */
        val REQUEST_CODE_EULA = 4898
    }
}
