package com.alremex.common.activities

import android.content.Intent
import android.os.Bundle

import com.alremex.common.ApplicationCommon
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger

import io.branch.referral.Branch
import io.branch.referral.BranchError

import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.logging.Level

import org.json.JSONObject

/**
 * Launch screen that waits for any deep link to resolve, then checks the stored security code or
 * asks for one.
 */
abstract class BaseSplashActivity : StartupActivity() {

    private var deepLinkCountDown: CountDownLatch? = null

    override fun onCreate(inSavedInstanceState: Bundle?) {
        super.onCreate(inSavedInstanceState ?: Bundle())

        appUtils = AppUtils.getInstance(this)
        val localStorage = appUtils.localStorage

        logger = RemoteLogger.Instance.getLogger(this)

        val settings = Settings(this)

        // Saved farm map position, zoom and shape are cleared every time this screen is created.
        localStorage.removeItem("farm_map_center")
        localStorage.removeItem("farm_map_zoom")
        localStorage.removeItem("farm_map_shape")

        // Record the subscription install date once, on the first launch
        if (!settings.isFarmGraceChecked) {
            settings.subscriptionInstallDate = Date()
            settings.isFarmGraceChecked = true
        }
    }

    public override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Replacing the intent lets initializeBranch in onStart read the new link's data instead
        // of the old launch URI.
        intent = newIntent
    }

    override fun onStart() {
        super.onStart()
        initializeBranch()
        startup()
    }

    private fun initializeBranch() {
        val uri = intent?.data
        if (uri != null) {
            // A latch exists only when a URI is present, and startup waits on it before going on.
            deepLinkCountDown = CountDownLatch(1)
            logger.info("Initializing Branch")
            val branch = Branch.getInstance()
            branch.initSession(object : Branch.BranchReferralInitListener {
                override fun onInitFinished(params: JSONObject?, e: BranchError?) {
                    logger.info("Branch session initialized")
                    if (e == null) {
                        if (params == null) {
                            logger.info("Splash - No deep link parameters")
                        } else if (params.length() == 0) {
                            logger.info("Splash - Zero-length deep link parameters")
                        } else {
                            logger.info("Splash - Deep link parameter names: ${params.keys().asSequence().joinToString()}")
                            // Credentials are set only when a rep code is present. A missing
                            // username or password becomes an empty string through optString.
                            if (params.has(DEEP_LINK_SEC_CODE)) {
                                val sc = params.optString(DEEP_LINK_SEC_CODE)
                                val un = params.optString(DEEP_LINK_USERNAME)
                                val pw = params.optString(DEEP_LINK_PASSWORD)
                                creds = arrayOf(sc, un, pw)
                                logger.info("Branch got parameters and set up login creds")
                            }
                            if (params.has(DEEP_LINK_REF_CODE)) {
                                // This uses the literal key, which has the same value as
                                // DEEP_LINK_REF_CODE.
                                referralCode = params.optString("refcode")
                            }
                        }
                    } else {
                        logger.severe("Splash - Deep link error: ${e.message}")
                    }
                    // The countdown runs on every outcome, error included, so the wait in startup
                    // ends whenever this callback fires.
                    deepLinkCountDown!!.countDown()
                }
            }, uri, this)
        } else {
            logger.info("No intent/URI data, cannot check for login parameters")
        }
    }

    private fun startup() {
        track("app", "app_launched")
        logger.debug("Splash - startup")

        // Throws if the application instance was never set, stopping startup before any routing.
        ApplicationCommon.application!!

        if (appUtils.hasDeclined) {
            startActivityForResult(Intent(this, DeclinedLicenceAgreement::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), REQUEST_CODE_EULA)
        } else {
            val settings = Settings(this)
            val date = settings.debugLoggingDate
            // Turn off debug logging once more than an hour has passed
            if (date != null) {
                val lastTime = date.time
                val currentTime = Date().time
                // Whole minutes are compared against 60. For example, 3,661 s gives 61 min and
                // logging turns off, while 3,659 s gives 60 min and logging stays on.
                val seconds = (currentTime - lastTime) / 1000
                val minutes = 60L
                if (seconds / minutes > minutes) {
                    settings.debugLoggingDate = null
                    RemoteLogger.Instance.setLogLevel(Level.WARNING, true)
                }
            }

            val dialogUtils = DialogUtils.getInstance()

            logger.debug("Splash - ${if (deepLinkCountDown == null) "no deep linking" else "CountDownLatch found"}")

            // If the app was launched from a link, wait for Branch to resolve the link
            if (deepLinkCountDown != null) {
                logger.debug("Splash - awaiting branch.io")
                dialogUtils.showProgress(this)
                AsyncUtils.await(deepLinkCountDown!!) {
                    logger.debug("Splash - branch finished")
                    // The latch is cleared first so the recursive startup call takes the
                    // non-deep-link path.
                    deepLinkCountDown = null
                    if (referralCode == null) {
                        logger.debug("Splash - no referral code")
                        dialogUtils.hideProgress()
                        // The progress dialog is hidden only on this branch. With a referral code
                        // it stays up while checkSecurityCode runs.
                        startup()
                    } else {
                        logger.debug("Splash - referral code ${referralCode!!}")
                        checkSecurityCode(referralCode!!)
                    }
                }
                return
            }
            val securityCode = settings.securityCode
            if (StringUtilities.isBlank(securityCode)) {
                getSecurityCode()
            } else {
                logger.info("Requesting rep data")
                checkSecurityCode(securityCode!!)
            }
        }
    }

    companion object {
        private var DEEP_LINK_USERNAME = "un"
        private var DEEP_LINK_PASSWORD = "pw"
        private var DEEP_LINK_SEC_CODE = "repcode"
        private var DEEP_LINK_REF_CODE = "refcode"
    }
}
