/*
 * Base Application that sets up process-wide services at startup and leaves the version, EULA
 * saving, messaging service and settings screen to subclasses. onCreate runs in a fixed order:
 * debug-only StrictMode, then the crash handler, the database, Joda-Time, Branch and RevenueCat.
 * The crash handler logs each uncaught exception locally and to the remote logger, then passes it
 * on to the handler that was the default before it.
 */
package com.alremex.common

import android.app.Application
import android.content.Context
import android.os.StrictMode
import android.util.Log
import com.gu.toolargetool.TooLargeTool
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.FirebaseMessageService
import com.alremex.common.utils.Settings
import com.alremex.common.utils.db.AppDatabase
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.views.AbstractSettingsScreen
import com.alremex.propertyforcecore.R
import com.revenuecat.purchases.Purchases
import io.branch.referral.Branch
import net.danlew.android.joda.JodaTimeAndroid

abstract class ApplicationCommon : Application() {
    private var androidDefaultUEH: Thread.UncaughtExceptionHandler? = null

    protected var ACCEPTED_VERSION_KEY = "acceptedTOSVersion"

    /**
     * Hands off to the handler saved in onCreate, so the platform's normal crash behaviour still
     * runs after logging.
     */
    private val handler = object : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, ex: Throwable) {
            Log.e("PropertyForce", "Uncaught exception is: ", ex)
            RemoteLogger.Instance.getLogger(this@ApplicationCommon).severe("Fatal error", ex)
            androidDefaultUEH!!.uncaughtException(thread, ex)
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (AppUtils.getInstance(this).isDebug()) {
            // Debug builds only: thread violations other than disk reads, and leaked activities,
            // closeables, registrations or SQLite objects, crash the app at once.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .permitDiskReads()
                    .penaltyDeath()
                    .build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
                .detectActivityLeaks()
                .detectFileUriExposure()
                .detectLeakedClosableObjects()
                .detectLeakedRegistrationObjects()
                .detectLeakedSqlLiteObjects()
                .penaltyDeath()
                .build())
        }

        // The existing handler must be read before ours is installed; reading it afterwards would
        // return handler itself, and the chain would recurse.
        androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(handler)

        // TooLargeTool logging starts only after a successful init; a failure is logged and
        // rethrown instead of being passed over.
        AppDatabase.init(this) { error ->
            if (error != null) {
                Log.e("PropertyForce", "Error initializing database", error)
                throw error
            }
            TooLargeTool.startLogging(this)
        }

        JodaTimeAndroid.init(this)
        Branch.getAutoInstance(this)
        if (AppUtils.getInstance(this).isDebug()) {
            Purchases.setDebugLogsEnabled(true)
        }
        // RevenueCat is configured only if farm subscriptions are required or the farm_model
        // string, read through the current Resource provider, is not free.
        if (Settings(this).isFarmSubscriptionRequired || Resource.getString(this, R.string.farm_model) != "free") {
            // RevenueCat API key
            val rvKey = getString(R.string.revenuecat_key)

            Purchases.configure(this, rvKey)
        }
    }

    abstract val version: String

    abstract fun saveEulaAcceptance()

    abstract fun getFirebaseMessageService() : FirebaseMessageService

    abstract fun getSettingsScreen() : AbstractSettingsScreen

    companion object {

        var application: ApplicationCommon? = null
    }

}
