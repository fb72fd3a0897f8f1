/*
 * Provides one shared helper object, created lazily by getInstance, that groups device, account
 * and UI utilities around shared state. That state is a LocalStorage and a RemoteLogger built once
 * from the first context passed in, a cached Cognito credentials provider, an overridable
 * application date and saved query data. The constructor is private, so every instance member is
 * reached through getInstance, which also keeps a weak reference to a context for getContext. The
 * remaining methods stand alone: they parse short ISO-8601 periods into words, check the network
 * and Play services, build a version string, toggle password visibility, check EULA acceptance and
 * choose the activity that follows the contact details.
 */
package com.alremex.common.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import bolts.Task

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.Regions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.iid.InstanceID
import com.alremex.common.Resource
import com.alremex.common.activities.LoginActivity
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.logging.Level

import org.joda.time.LocalDate

/**
 * The context passed to the first getInstance call decides localStorage and logger for the life of
 * the process, because later calls never rebuild the instance.
 */
class AppUtils private constructor(context: Context) {

    val localStorage: LocalStorage

    private val logger: RemoteLogger

    /**
     * Reading the property with no date set returns today's date, computed fresh on each read, so
     * assigning null restores the live date instead of freezing one.
     */
    var applicationDate: LocalDate? = null
        get() = field ?: LocalDate()

    /**
     * Whether the user has declined.
     */
    @get:JvmName("hasDeclined")
    var hasDeclined : Boolean = false

    /**
     * Filled on the first getCredentialsProvider call and reused afterwards; nothing here resets
     * it.
     */
    private var credentialsProvider: CognitoCredentialsProvider? = null

    val savedQueryData = QueryDataContainer()

    fun isEmulated(): Boolean = Build.FINGERPRINT.contains("generic")

    init {
        this.localStorage = LocalStorage(context)
        this.logger = RemoteLogger.Instance.getLogger(context)
    }

    /**
     * Handles a single count and unit, with the unit taken from the last character and the count
     * from the text before it: "P3D" gives "3 days".
     */
    fun translatePeriod(iso8601Period: String): String {
        // Any input not starting with P, including an empty string, throws
        // IllegalArgumentException without a message.
        if (!iso8601Period.startsWith("P")) {
            throw IllegalArgumentException()
        }

        var period = iso8601Period.substring(1)
        var lastChar = StringUtilities.right(period, 1)
        val times = StringUtilities.substringBefore(period, lastChar)

        // An unrecognised unit letter is kept as it is, so "P2H" becomes "2 Hs".
        lastChar = when (lastChar) {
            "D" -> "day"
            "M" -> "month"
            "W" -> "week"
            "Y" -> "year"
            else -> lastChar
        }

        // Only a count of exactly "1" yields the bare unit ("P1W" gives "week"); any other count,
        // even "01", is pluralised by appending s.
        return if ("1" == times) lastChar else "$times ${lastChar}s"
    }

    /**
     * Reports true when it cannot tell: a null context or a missing connectivity service counts as
     * online, and only an absent or unconnected active network returns false.
     */
    fun isOnline(context: Context?) : Boolean {
        context ?: run {
            logger.warning("Context is null, cannot check online status")
            return true
        }

        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.let {
            val networkInfo = it.activeNetworkInfo
            return networkInfo != null && networkInfo.isConnected
        }

        return true
    }

    @JvmOverloads
    fun isDebug(logging: Boolean = false) : Boolean {
        // With the default argument this always returns false; with true it is true only when the
        // shared RemoteLogger level is FINEST.
        return logging && Level.FINEST == RemoteLogger.Instance.logLevel
    }

    fun getVersion(context: Context): String {
        // The result is the release string followed by the package versionName in brackets, such
        // as "release (1.2)"; if the package lookup fails, only the release text is returned and a
        // warning is logged.
        var version = context.getString(R.string.release)

        try {
            version += " (${context.packageManager.getPackageInfo(context.applicationInfo.packageName, 0).versionName})"
        }
        catch (e: PackageManager.NameNotFoundException) {
            logger.warning("Could not get version name", e)
        }

        return version
    }

    fun playServicesConnected(context: Activity): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        // Returns true only for ConnectionResult.SUCCESS; any other code shows the resolution
        // dialog, if Play services has one, using MainActivity's request code so that activity
        // receives the result.
        val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)

        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("Location Updates", "Google Play services is available.")

            return true
        }
        else {
            // Get the error dialog from Google Play services
            googleApiAvailability.getErrorDialog(context, resultCode, MainActivity.CONNECTION_FAILURE_RESOLUTION_REQUEST)?.show()

            return false
        }
    }

    fun getUserId(context: Context, callback: (String) -> Unit) {
        // The InstanceID lookup runs on a Bolts background thread, so callback runs on that thread
        // and not on the caller's.
        Task.callInBackground {
            val instanceId = InstanceID.getInstance(context)
            val id = instanceId.id

            callback(id)
        }
    }

    /**
     * Reads the enclosing method recorded for the object's class, which exists for local and
     * anonymous classes; any throwable is swallowed and gives null.
     */
    private fun getCurrentMethod(anonymousObject: Any): Method? {
        var mtd: Method? = null

        try {
            mtd = anonymousObject.javaClass.enclosingMethod
        }
        catch (e : Throwable) {
        }

        return mtd
    }

    private fun getCurrentMethodName(anonymousObject: Any): String {
        val mtd = getCurrentMethod(anonymousObject)

        mtd?.let {
            return it.name
        }

        return "No enclosing method found"
    }

    /**
     * Pass an object expression created inside the method to be named; its enclosing method name
     * is logged at debug level under tag PForce, or a fallback text if there is none.
     */
    fun logCurrentMethod(anonymousObject: Any) {
        Log.d("PForce", "Executing method ${getCurrentMethodName(anonymousObject)}")
    }

    companion object {
        /**
         * Held weakly so the context can still be garbage collected; it is replaced only once the
         * earlier one is gone or was never set.
         */
        private var contextRef: WeakReference<Context>? = null

        fun getContext(): Context? = contextRef?.get()

        private var instance: AppUtils? = null

        fun getInstance(context: Context) : AppUtils {

            // The first caller creates the instance; contexts from later calls only refresh
            // contextRef.
            if (this.instance == null) {
                this.instance = AppUtils(context)
            }

            if (null == contextRef?.get()) {
                contextRef = WeakReference(context)
            }


            return instance!!
        }

        /**
         * This converts dp unit to equivalent pixels, depending on device density.
         *
         * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
         * @param context Context to get resources and device specific display metrics
         * @return An int value, rounded up, to represent px equivalent to dp depending on device density
         */
        fun convertDpToPixel(dp: Float, context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // The baseline density is 160 dpi, so 10 dp at 480 dpi is 30 px, and fractions round
            // up: 10 dp at 420 dpi is 26.25, returned as 27.
            val px = dp * (metrics.densityDpi / 160f)
            return Math.ceil(px.toDouble()).toInt()
        }

    }

    /**
     * Changes the transformation method of a view to password transformation if they alike or vice versa.
     *
     * @param textView The TextView or EditText.
     * @param image    The icon for visual switching.
     */
    fun switchInputType(textView: TextView, image: ImageView) {
        // Any transformation other than none or single-line, such as the password one, means the
        // text is masked, so it is removed to reveal the text; otherwise masking is applied.
        if (null != textView.transformationMethod && textView.transformationMethod !is SingleLineTransformationMethod) {
            textView.transformationMethod = null
            image.setImageResource(R.drawable.hide)
        }
        else {
            textView.transformationMethod = PasswordTransformationMethod.getInstance()
            image.setImageResource(R.drawable.show)
        }

        // Puts the cursor after the last character once the transformation has changed.
        if (textView is EditText) {
            textView.setSelection(textView.length())
        }
    }

    fun getCredentialsProvider(context: Context) : CognitoCredentialsProvider {
        if (this.credentialsProvider == null) {
            // Built on the first call from that call's context, the aws_key string and the
            // US_WEST_2 region, then cached, so contexts passed later are ignored.
            this.credentialsProvider = CognitoCachingCredentialsProvider(context, context.getString(R.string.aws_key), Regions.US_WEST_2)
        }

        return this.credentialsProvider!!
    }

    fun eulaAccepted(context: Context): Boolean {
        // EULA Acceptance
        val settings = Settings(context)
        // A null first-run value means the app has not recorded a first run, and the
        // initial_install event is then tracked on every call until one is stored.
        val firstRun = settings.firstRun()
        val eulaVersion = settings.eulaVersion()
        val latest = Resource.getInteger(context, R.integer.eula_version)

        if (null == firstRun) {
            Analytics.track("app", "initial_install", context)
        }

        // Accepted only when a first run is recorded and the stored EULA version is at least the
        // bundled eula_version; for example, stored 2 with bundled 3 returns false.
        return null != firstRun && latest <= eulaVersion
    }

    fun getContactInfoNextStep(activity: Activity): Intent {
        val intent: Intent

        val settings = Settings(activity)

        // When isBlackKnight or isGPS holds, the next step is LoginActivity, carrying the current
        // intent's extras forward; otherwise it is MainActivity with no extras.
        if (settings.isBlackKnight(activity) || settings.isGPS(activity)) {
            intent = Intent(activity, LoginActivity::class.java)

            val activityIntent = activity.intent
            val bundle = activityIntent?.extras

            bundle?.let { intent.putExtras(it) }
        }
        else {
            intent = Intent(activity, MainActivity::class.java)
        }

        return intent
    }
}
