/*
 * Wraps the app's local key-value storage as typed settings: most properties read or write one
 * string, boolean, int, long or date under a private key constant from the companion object.
 * saveSettings is the bulk write path. It copies a server-returned RepData into storage, clears or
 * keeps rep contact fields depending on the autofill status, and derives the config directory from
 * the container URL. It then fills unset agent fields, resets DeviceData and broadcasts a
 * settings-saved intent. getAgentPhoto hands photo loading to AgentPhotoTask, and
 * saveAgentSettingsRemotely starts a login whose SaveAgentCallback saves the user remotely.
 */
package com.alremex.common.utils

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import com.alremex.common.Resource
import com.alremex.common.models.RepData
import com.alremex.common.models.User
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Suppress("MemberVisibilityCanBePrivate", "unused")
class Settings(theContext: Context) {

    /**
     * Source-only annotation used here as a holder for the purchase model strings; farmPurchase
     * and profilePurchase compare resources against a literal equal to TRANSACTIONAL rather than
     * against this constant.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class PurchaseType {
        companion object {
            const val FREE = "free"
            const val TRANSACTIONAL = "transactional"
            const val SUBSCRIPTION = "subscription"
        }
    }

    /**
     * Internal so SaveAgentCallback can log through it when the current user is missing after a
     * login.
     */
    internal val logger = RemoteLogger.Instance.getLogger(theContext)
    /**
     * Settings keeps no copies of its own: every accessor below reads or writes this store on each
     * call.
     */
    private val storage: LocalStorage = AppUtils.getInstance(theContext).localStorage

    /**
     * Written by setSecurityCode and again on every saveSettings call.
     */
    val securityCode: String?
        get() = storage.getItem(TLS_SECURITY_CODE_KEY)

    val username: String?
        get() = storage.getItem(TLS_USERNAME_KEY)

    val password: String?
        get() = storage.getItem(TLS_PASSWORD_KEY)

    /**
     * JvmName fixes the Java getter name exactly as written, getupdateInterval with a lowercase u,
     * and the same holds for the other JvmName getters in this class.
     */
    @get:JvmName("getupdateInterval")
    val updateInterval: String?
        get() = storage.getItem(REP_UPDATE_INTERVAL)

    @get:JvmName("getupdateDateTimeString")
    val updateDateTimeString: String?
        get() = storage.getItem(REP_UPDATE_DATETIME)

    /**
     * Built from the first and last name keys, not from AGENT_NAME_KEY. Returns null when
     * isAllBlank reports both parts blank; otherwise a missing part becomes an empty string, so
     * first name "Ann" with no last name gives "Ann " with a trailing space.
     */
    val agentName: String?
        get() {
            val agentFirstName = agentFirstName
            val agentLastName = agentLastName

            return if ((StringUtilities.isAllBlank(agentFirstName, agentLastName)))
                null
            else
                "${agentFirstName ?: ""} ${agentLastName ?: ""}"
        }

    /**
     * Writes AGENT_NAME_KEY and returns what storage.setItem returns; the agentName getter does
     * not read this key.
     */
    fun setAgentName(value: String): Boolean? = storage.setItem(AGENT_NAME_KEY, value)

    val agentFirstName: String?
        get() = storage.getItem(AGENT_FIRST_NAME_KEY)

    val agentLastName: String?
        get() = storage.getItem(AGENT_LAST_NAME_KEY)

    val agentEmail: String?
        get() = storage.getItem(AGENT_EMAIL_KEY)

    val agentPhone: String?
        get() = storage.getItem(AGENT_PHONE_NUM_KEY)

    val agentCompany: String?
        get() = storage.getItem(AGENT_COMPANY_KEY)

    val repFirstName: String?
        get() = storage.getItem(REP_NAME_FIRST_KEY)

    val repLastName: String?
        get() = storage.getItem(REP_NAME_LAST_KEY)

    /**
     * Plain concatenation of two nullable strings, so a missing part shows as the text "null":
     * first "Bo" with no last name gives "Bo null".
     */
    val repFullName: String
        get() = repFirstName + " " + repLastName

    val repPhone: String?
        get() = storage.getItem(REP_PHONE_NUM_KEY)

    val repPhoneType: String?
        get() = storage.getItem(REP_PHONE_TYPE_KEY)

    val companyName: String?
        get() = storage.getItem(REP_COMPANY_KEY)

    val repEmail: String?
        get() = storage.getItem(REP_EMAIL_KEY)

    val customerServiceNumber: String?
        get() = storage.getItem(CUST_SERV_NUM_KEY)

    @get:JvmName("getofficeName")
    val officeName: String?
        get() = storage.getItem(REP_OFFICE_KEY)

    @get:JvmName("getofficeState")
    val officeState: String?
        get() = storage.getItem(REP_OFFICE_STATE_KEY)

    val orderTitleEmail: String?
        get() = storage.getItem(ORDER_TITLE_EMAIL)

    /**
     * saveSettings also overwrites this from RepData.providerId, and the provider checks further
     * down compare against it.
     */
    var dataProvider: String?
        get() = storage.getItem(DATA_PROVIDER)
        set(value) {
            storage.setItem(DATA_PROVIDER, value)
        }

    val titleRepLabel: String?
        get() = storage.getItem(TITLE_REP_LABEL)

    val isFarmEnabled: Boolean
        get() = storage.getBoolean(FARM_ENABLED)

    val isWalkingFarmEnabled: Boolean
        get() = storage.getBoolean(TLS_WALKING_FARM_ENABLED)

    var cachedUsername: String?
        get() = storage.getItem(TLS_CACHE_USERNAME_KEY)
        set(value) {
            storage.setItem(TLS_CACHE_USERNAME_KEY, value)
        }

    @get:JvmName("getcachedPassword")
    var cachedPassword: String?
        get() = storage.getItem(TLS_CACHE_PASSWORD_KEY)
        set(value) {
            storage.setItem(TLS_CACHE_PASSWORD_KEY, value)
        }

    @get:JvmName("getcachedSecurityCode")
    var cachedSecurityCode: String?
        get() = storage.getItem(TLS_CACHE_SECURITY_CODE_KEY)
        set(value) {
            storage.setItem(TLS_CACHE_SECURITY_CODE_KEY, value)
        }

    @get:JvmName("getcachedKey")
    var cachedKey: String?
        get() = storage.getItem(TLS_CACHE_ACCESS_GUID_KEY)
        set(value) {
            storage.setItem(TLS_CACHE_ACCESS_GUID_KEY, value)
        }

    /**
     * Each write also stamps FARM_KEY_TIMESTAMP with the current time in epoch milliseconds, which
     * farmKeyTime returns.
     */
    @get:JvmName("getfarmKey")
    var farmKey: String?
        get() = storage.getItem(TLS_FARM_KEY)
        set(key) {
            storage.setItem(TLS_FARM_KEY, key)
            storage.setLong(TLS_FARM_KEY_TIMESTAMP, Date().getTime())
        }

    @get:JvmName("getfarmKeyTime")
    val farmKeyTime: Long
        get() = storage.getLong(TLS_FARM_KEY_TIMESTAMP)

    var externalUserId: String?
        get() = storage.getItem(EXTERNAL_USER_ID)
        set(value) {
            storage.setItem(EXTERNAL_USER_ID, value)
        }

    @get:JvmName("getdefaultStateName")
    val defaultStateName: String?
        get() = storage.getItem(DEFAULT_STATE)

    @get:JvmName("getdefaultCountyName")
    val defaultCountyName: String?
        get() = storage.getItem(DEFAULT_COUNTY)

    val isCalculatorsEnabled: Boolean
        get() = storage.getBoolean(CALC_ENABLED)

    @get:JvmName("getsuppressFarmHelp")
    val suppressFarmHelp: Boolean
        get() = storage.getBoolean(SUPPRESS_FARM_HELP)

    /**
     * When non-null, getWebServiceAddress uses this in place of the default service URL resource.
     */
    var testWebServiceAddress: String?
        get() = storage.getItem(TEST_WS_ADDR_KEY)
        set(value) {
            storage.setItem(TEST_WS_ADDR_KEY, value)
        }

    var parseTarget: String?
        get() = storage.getItem(PARSE_TARGET)
        set(value) {
            storage.setItem(PARSE_TARGET, value)
        }

    var walkingFarmMarkerType: String?
        get() = storage.getItem(WALKING_FARM_MARKER_TYPE)
        set(value) {
            storage.setItem(WALKING_FARM_MARKER_TYPE, value)
        }

    fun eulaVersion(): Int = storage.getInt(EULA_VERSION)

    fun setEulaVersion(value: Int?) {
        storage.setInt(EULA_VERSION, value)
    }

    fun firstRun(): String? = storage.getItem(FIRST_RUN)

    fun setFirstRun(value: String?) {
        storage.setItem(FIRST_RUN, value)
    }

    var debugLoggingDate: Date?
        get() = storage.getDate(DEBUG_LOGGING)
        set(value) {
            storage.setDate(DEBUG_LOGGING, value)
        }

    @get:JvmName("getphotoUrl")
    val photoUrl: String?
        get() = storage.getItem(AGENT_PHOTO_URL)

    @get:JvmName("getprofileDirectionsMsgCount")
    val profileDirectionsMsgCount: Int
        get() = storage.getInt(PROFILE_DIRECTIONS_MSG_COUNT)

    @get:JvmName("getfarmDirectionsMsgCount")
    val farmDirectionsMsgCount: Int
        get() = storage.getInt(FARM_DIRECTIONS_MSG_COUNT)

    /**
     * Holds the path saveSettings derives from the container URL, or whatever setConfigDirectory
     * last stored.
     */
    val currentConfigDirectory: String?
        get() = storage.getItem(CONFIG_DIRECTORY_KEY)

    val configTimestamp: Date?
        get() = storage.getDate(CONFIG_TIMESTAMP)

    fun setConfigTimestamp(value: Date) {
        storage.setDate(CONFIG_TIMESTAMP, value)
    }

    @get:JvmName("getdataPortalName")
    val dataPortalName: String?
        get() = storage.getItem(DATA_PORTAL_NAME)

    @get:JvmName("getdataPortalUrl")
    val dataPortalUrl: String?
        get() = storage.getItem(DATA_PORTAL_URL)

    var isGaOptOut: Boolean
        get() = storage.getBoolean(GA_OPT_OUT)
        set(value) {
            storage.setBoolean(GA_OPT_OUT, value)
        }

    var subscriptionInstallDate: Date?
        get() = storage.getDate(SUBS_INSTALL_DATE)
        set(value) {
            storage.setDate(SUBS_INSTALL_DATE, value)
        }

    var isFarmGraceChecked: Boolean
        get() = storage.getBoolean(FARM_GRACE_CHECKED)
        set(value) {
            storage.setBoolean(FARM_GRACE_CHECKED, value)
        }

    var isFarmGraceNotified: Boolean
        get() = storage.getBoolean(FARM_GRACE_NOTIFIED)
        set(value) {
            storage.setBoolean(FARM_GRACE_NOTIFIED, value)
        }

    @get:JvmName("getpreviousVersion")
    val previousVersion: String?
        get() = storage.getItem(VERSION)

    val isFarmSubscriptionRequired: Boolean
        get() = storage.getBoolean(FARM_SUBSCRIPTION)

    /**
     * False if either stored value is blank per isAnyBlank.
     */
    fun hasUsernamePassword(): Boolean = !StringUtilities.isAnyBlank(username, password)

    fun setSecurityCode(code: String) = storage.setItem(TLS_SECURITY_CODE_KEY, code)

    fun setUsername(newUsr: String) = storage.setItem(TLS_USERNAME_KEY, newUsr)

    fun setPassword(value: String) = storage.setItem(TLS_PASSWORD_KEY, value)

    fun setAgentFirstName(value: String) = storage.setItem(AGENT_FIRST_NAME_KEY, value)

    fun setAgentLastName(value: String) = storage.setItem(AGENT_LAST_NAME_KEY, value)

    fun setAgentEmail(value: String) = storage.setItem(AGENT_EMAIL_KEY, value)

    fun setAgentPhone(value: String) = storage.setItem(AGENT_PHONE_NUM_KEY, value)

    fun setAgentCompanyName(value: String) = storage.setItem(AGENT_COMPANY_KEY, value)

    /**
     * Each provider check compares the stored dataProvider with a fixed id string; the stored
     * value comes from RepData.providerId in saveSettings or from the dataProvider setter.
     */
    fun isDataTrace(context: Context): Boolean = isDataProvider("DataTrace", context)

    fun isBlackKnight(context: Context): Boolean = isDataProvider("LPS", context)

    fun isCoreLogic(context: Context): Boolean = isDataProvider("CoreLogic", context)

    fun isGPS(context: Context): Boolean = isDataProvider("GPS", context)

    /**
     * Reads through a new Settings built from the given context, not through this instance's
     * storage field.
     */
    private fun isDataProvider(provider: String, context: Context) = (provider == Settings(context).dataProvider)

    /**
     * Leaves FARM_KEY_TIMESTAMP in place, so farmKeyTime still returns the time of the last key
     * write.
     */
    fun clearFarmKey() = storage.removeItem(TLS_FARM_KEY)

    fun hasExternalUserId() = StringUtilities.isNotBlank(externalUserId)

    fun setDefaultState(stateName: String) {
        storage.setItem(DEFAULT_STATE, stateName)
    }

    fun setDefaultCounty(countyName: String) {
        storage.setItem(DEFAULT_COUNTY, countyName)
    }

    fun setShareFarmLabels(value: Boolean) = storage.setBoolean(SHARE_LABELS, value)

    fun shareFarmLabels(): Boolean = storage.getBoolean(SHARE_LABELS)

    /**
     * Remembers that the farm help should no longer be shown.
     */
    fun setSuppressFarmHelp() = storage.setBoolean(SUPPRESS_FARM_HELP, true)

    fun hasMenuOpened(): Boolean = storage.getBoolean(MENU_OPENED)

    fun setMenuOpened() = storage.setBoolean(MENU_OPENED, true)

    /**
     * Only a null test address falls back to the default URL resource; any stored value, even an
     * empty one, is passed as the format argument of web_service_url_pattern rather than used as
     * the URL itself.
     */
    fun getWebServiceAddress(context: Context): String {
        val testAddress = testWebServiceAddress

        return if (testAddress == null)
            context.getString(R.string.propertyforce_web_service_url)
        else
            context.getString(R.string.web_service_url_pattern, testAddress)
    }

    fun infoConfirmed(): Boolean = storage.getBoolean(INFO_CONFIRMED)

    fun setInfoConfirmed(value: Boolean) {
        storage.setBoolean(INFO_CONFIRMED, value)
    }

    fun ccRepOnOrderTitle(): Boolean = storage.getBoolean(CC_ORDER_TITLE)

    /**
     * A blank URL or the literal "0" means no photo: callback gets null at once on the calling
     * thread, and failure is not called. Otherwise AgentPhotoTask downloads the image, and
     * AsyncTask later calls callback or failure on the main thread.
     */
    fun getAgentPhoto(context: Context, callback: (Drawable?) -> Unit, failure: (Throwable?) -> Unit) {
        val url = photoUrl

        if ((StringUtilities.isBlank(url) || "0" == url))
            callback(null)
        else
            AgentPhotoTask(url as String, context, failure, callback).execute()
    }

    /**
     * Decided by a build resource, not by stored settings; farmPurchase reads it through
     * Resource.getString, while profilePurchase reads context.resources directly.
     */
    fun farmPurchase(context: Context): Boolean {
        return Resource.getString(context, R.string.farm_model) == "transactional"
    }

    fun profilePurchase(context: Context): Boolean {
        return context.resources.getString(R.string.profile_model) == "transactional"
    }

    /**
     * True when either model resource equals "transactional".
     */
    fun iapEnabled(context: Context): Boolean {
        return farmPurchase(context) || profilePurchase(context)
    }

    /**
     * Reads the stored count and writes it back plus one, e.g. a stored 2 becomes 3; the farm
     * counter below works the same way.
     */
    fun incrementProfileDirectionsMsgCount() {
        val msgCount = profileDirectionsMsgCount
        storage.setInt(PROFILE_DIRECTIONS_MSG_COUNT, msgCount + 1)
    }

    fun incrementFarmDirectionsMsgCount() {
        val msgCount = farmDirectionsMsgCount
        storage.setInt(FARM_DIRECTIONS_MSG_COUNT, msgCount + 1)
    }

    fun setConfigDirectory(value: String) {
        storage.setItem(CONFIG_DIRECTORY_KEY, value)
    }

    fun setSaveSubscription(value: Boolean) {
        storage.setBoolean(SAVE_SUBSCRIPTION, value)
    }

    /**
     * Stores the fixed string "1.0", which previousVersion then returns.
     */
    fun setVersion() {
        storage.setItem(VERSION, "1.0")
    }

    /**
     * Writes false, so isAlertsFirstRun reads false after this call.
     */
    fun setAlertsFirstRun() {
        storage.setBoolean(ALERTS_FIRST_RUN, false)
    }

    @get:JvmName("getisAlertsFirstRun")
    val isAlertsFirstRun: Boolean
        get() = storage.getBoolean(ALERTS_FIRST_RUN)

    /**
     * The getter always yields the Int from getInt; only the setter accepts null, which it passes
     * straight to setInt.
     */
    var corefactAccountId: Int?
        get() = storage.getInt(COREFACT_ACCOUNT_ID)
        set(value) {
            storage.setInt(COREFACT_ACCOUNT_ID, value)
        }

    var updateVersion: String?
        get() = storage.getItem(UPDATE_REQUESTED)
        set(value) {
            storage.setItem(UPDATE_REQUESTED, value)
        }

    /**
     * Copies one server response into storage and then notifies the app. repData.statusCode must
     * be non-null, since the !! throws before anything is written. An autofill status, matched
     * case-insensitively, also stores the rep's contact details and the update time.
     */
    fun saveSettings(securityCode: String, repData: RepData, context: Context) {
        val status = repData.statusCode!!
        val isAutoFill = ("AUTOFILL".equals(status, ignoreCase = true))
        val updateInterval = repData.updateInterval

        // Only overwrite the stored interval when one was returned.
        if (updateInterval != null)
            storage.setItem(REP_UPDATE_INTERVAL, updateInterval)

        // Read before REP_TYPE is overwritten further down, so this holds the status from the
        // previous save, and the branch below compares old against new.
        val existingStatusCode = storage.getItem(REP_TYPE)

        if (isAutoFill) {
            storage.setItem(REP_EMAIL_KEY, repData.email)
            storage.setItem(REP_NAME_FIRST_KEY, repData.nameFirst)
            storage.setItem(REP_NAME_LAST_KEY, repData.nameLast)
            storage.setItem(REP_PHONE_NUM_KEY, repData.phone)
            storage.setItem(REP_PHONE_TYPE_KEY, repData.primaryPhoneType)
            // Like the guarded write above, this stores the interval only when one was returned.
            if (updateInterval != null)
                storage.setItem(REP_UPDATE_INTERVAL, updateInterval)

            // Stored as the decimal text of epoch milliseconds and refreshed only on autofill
            // saves.
            val cal = Calendar.getInstance()
            val time = cal.getTimeInMillis()
            val updateDateTime = time.toString()
            storage.setItem(REP_UPDATE_DATETIME, updateDateTime)

        } else {
            // Runs only when the previous status was autofill and the new one is not.
            // REP_COMPANY_KEY and CUST_SERV_NUM_KEY removed here are written again from repData
            // below, so the lasting effect is clearing the rep's email, names and phone number.
            if (existingStatusCode != null && existingStatusCode.equals("AUTOFILL", ignoreCase = true)) {
                // The stored rep was autofilled but the returned data
                // isn't, so remove the previous rep's data.
                storage.removeItem(REP_COMPANY_KEY)
                storage.removeItem(REP_EMAIL_KEY)
                storage.removeItem(REP_NAME_FIRST_KEY)
                storage.removeItem(REP_NAME_LAST_KEY)
                storage.removeItem(REP_PHONE_NUM_KEY)
                storage.removeItem(CUST_SERV_NUM_KEY)
            }
        }

        // Stored on every save, whatever the status.
        storage.setItem(TLS_SECURITY_CODE_KEY, securityCode)

        // set new status code
        storage.setItem(DATA_PROVIDER, repData.providerId)
        // The next saveSettings call reads this back as its previous status.
        storage.setItem(REP_TYPE, repData.statusCode)
        storage.setItem(REP_COMPANY_KEY, repData.company)
        storage.setItem(REP_OFFICE_KEY, repData.office)
        storage.setItem(REP_OFFICE_STATE_KEY, repData.officeState)
        storage.setItem(CUST_SERV_NUM_KEY, repData.custServNum)
        storage.setItem(ORDER_TITLE_EMAIL, repData.orderTitleEmail)
        storage.setBoolean(FARM_ENABLED, repData.farmEnabled)
        storage.setBoolean(TLS_WALKING_FARM_ENABLED, repData.walkingFarmEnabled)
        storage.setBoolean(CALC_ENABLED, repData.calculatorsEnabled)
        storage.setItem(TITLE_REP_LABEL, repData.titleRepLabel)
        storage.setBoolean(CC_ORDER_TITLE, repData.ccOnOrderTitle)
        storage.setItem(AGENT_PHOTO_URL, repData.photoUrl)
        storage.setItem(DATA_PORTAL_NAME, repData.dataPortalName)
        storage.setItem(DATA_PORTAL_URL, repData.dataPortalUrl)
        // A null farmSubscription is stored as false.
        storage.setBoolean(FARM_SUBSCRIPTION, repData.farmSubscription ?: false)

        // Example: a container URL ending in "/v7.zip" keeps "/v7.zip" from its last slash on.
        // Appended to the config folder under filesDir, it gives ".../config/v7.zip", and removing
        // ".zip" leaves ".../config/v7" as the config directory, while CONFIG_URL keeps the full
        // URL.
        val containerUrl = repData.containerUrl
        if (StringUtilities.isNotBlank(containerUrl)) {
            storage.setItem(CONFIG_URL, containerUrl)

            // The non-null assertion relies on the isNotBlank check above.
            val slash = containerUrl!!.lastIndexOf("/")
            val path = containerUrl.substring(slash)
            val configDir = File(context.filesDir, Settings.CONFIG_DIR).toString() + path
            val configVersion = configDir.replaceFirst(".zip".toRegex(), "")
            this.setConfigDirectory(configVersion)
        }

        // If there's a GUID assigned, fill in the agent info with the
        // data associated with that GUID if the agent info is not
        // already set.
        if (StringUtilities.isNotBlank(repData.externalUserId)) {
            // Each agent field is written only if its stored value is blank, so details already
            // entered are kept; the full name is joined with one space, e.g. "Ann" and "Lee" give
            // "Ann Lee".
            setIfNotSet(AGENT_COMPANY_KEY, repData.userCompany)
            setIfNotSet(AGENT_EMAIL_KEY, repData.userEmail)
            setIfNotSet(AGENT_NAME_KEY, repData.userFirst + " " + repData.userLast)
            setIfNotSet(AGENT_FIRST_NAME_KEY, repData.userFirst)
            setIfNotSet(AGENT_LAST_NAME_KEY, repData.userLast)
            setIfNotSet(AGENT_PHONE_NUM_KEY, repData.userPhone)
        }

        DeviceData.reset()

        // Sent only after every write above, so a receiver of this action reads the new values
        // from storage.
        val intent = Intent()

        intent.action = INTENT_NAME_SETTINGS_SAVED

        context.sendBroadcast(intent)
    }

    /**
     * Never overwrites: the value is written only when StringUtilities.isBlank reports the stored
     * one blank.
     */
    private fun setIfNotSet(key: String, value: String) {
        if (StringUtilities.isBlank(storage.getItem(key))) {
            storage.setItem(key, value)
        }
    }

    /**
     * The public entry always starts with retry on; SaveAgentCallback calls the internal overload
     * with false after a failed login, so the chain ends after one more try.
     */
    fun saveAgentSettingsRemotely(context: Context) =
        saveAgentSettingsRemotely(context, true)

    /**
     * Each call logs in again through User.logIn; the user save itself happens in
     * SaveAgentCallback once the login completes.
     */
    internal fun saveAgentSettingsRemotely(context: Context, retry: Boolean) {
        val callback = SaveAgentCallback(this, context, "PropertyForce", retry)

        User.logIn(context, callback)
    }

    /**
     * Storage key names. Renaming a string leaves values saved under the old name unread, and the
     * names mix upper and lower case, so each must be used exactly as written.
     */
    companion object {
        private val TLS_WALKING_FARM_ENABLED = "WALKING_FARM_ENABLED"
        private val TLS_FARM_KEY = "FARM_KEY"
        private val TLS_FARM_KEY_TIMESTAMP = "FARM_KEY_TIMESTAMP"
        private val TLS_CACHE_USERNAME_KEY = "CACHE_USERNAME"
        private val TLS_CACHE_PASSWORD_KEY = "CACHE_PASSWORD"
        private val TLS_CACHE_SECURITY_CODE_KEY = "CACHE_SECURITY_CODE"
        private val TLS_CACHE_ACCESS_GUID_KEY = "CACHE_ACCESS_GUID"
        private val TLS_USERNAME_KEY = "USERNAME"
        private val TLS_PASSWORD_KEY = "PASSWORD"
        private val TLS_SECURITY_CODE_KEY = "SECURITY_CODE"
        private val REP_TYPE = "REP_TYPE"
        private val REP_COMPANY_KEY = "REP_COMPANY"
        private val REP_OFFICE_KEY = "REP_OFFICE"
        private val AGENT_PHONE_NUM_KEY = "AGENT_PHONE_NUM"
        private val AGENT_EMAIL_KEY = "AGENT_EMAIL"
        private val REP_PHONE_NUM_KEY = "REP_PHONE_NUM"
        private val REP_PHONE_TYPE_KEY = "REP_PHONE_TYPE"
        private val DATA_PROVIDER = "dataProvider"
        private val REP_EMAIL_KEY = "REP_EMAIL"
        private val CUST_SERV_NUM_KEY = "CUSTOMER_SERVICE_NUMBER"
        private val ORDER_TITLE_EMAIL = "ORDER_TITLE_EMAIL"
        private val REP_NAME_FIRST_KEY = "REP_NAME_FIRST"
        private val REP_NAME_LAST_KEY = "REP_NAME_LAST"
        private val AGENT_NAME_KEY = "AGENT_NAME"
        private val AGENT_FIRST_NAME_KEY = "AGENT_FIRST_NAME"
        private val AGENT_LAST_NAME_KEY = "AGENT_LAST_NAME"
        private val REP_OFFICE_STATE_KEY = "rep_office_state"
        private val CONFIG_URL = "config_url"
        private val REP_UPDATE_DATETIME = "REP_UPDATE_DATETIME"
        private val REP_UPDATE_INTERVAL = "REP_UPDATE_INTERVAL"
        private val FARM_ENABLED = "FARM_ENABLED"
        private val CALC_ENABLED = "CALC_ENABLED"
        private val TITLE_REP_LABEL = "TITLE_REP_LABEL"
        private val AGENT_COMPANY_KEY = "AGENT_COMPANY"
        private val DEFAULT_STATE = "DEFAULT_STATE"
        private val DEFAULT_COUNTY = "DEFAULT_COUNTY"
        private val EXTERNAL_USER_ID = "external_user_id"
        private val SHARE_LABELS = "share_farm_labels"
        private val SUPPRESS_FARM_HELP = "suppress_farm_help"
        private const val SUPPRESS_FARM_SORT_WARNING = "suppress_farm_sort_warning"
        private val TEST_WS_ADDR_KEY = "testWSAddr"
        private val PARSE_TARGET = "parse_target"
        private val WALKING_FARM_MARKER_TYPE = "walking_farm_marker_type"
        private val EULA_VERSION = "eula_version"
        private val FIRST_RUN = "FIRST_RUN"
        private val DEBUG_LOGGING = "debug_logging_on"
        private val AGENT_PHOTO_URL = "agent_photo_url"
        private val MENU_OPENED = "menu_opened"
        private val INFO_CONFIRMED = "personal_info_confirmed"
        private val CC_ORDER_TITLE = "cc_order_title"
        private val PROFILE_DIRECTIONS_MSG_COUNT = "profile_directions_toast_count"
        private val FARM_DIRECTIONS_MSG_COUNT = "farm_directions_toast_count"
        private val CONFIG_DIRECTORY_KEY = "config_dir"
        private val DATA_PORTAL_NAME = "data_portal_name"
        private val DATA_PORTAL_URL = "data_portal_url"
        private val CONFIG_TIMESTAMP = "config_time"
        private val GA_OPT_OUT = "ga_opt_out"
        /**
         * Action of the broadcast sent by saveSettings; receivers must register for this exact
         * string.
         */
        private val INTENT_NAME_SETTINGS_SAVED = "com.alremex.rainier.utils.Settings.settings_saved"
        private val SAVE_SUBSCRIPTION = "save_basic_subscription_on_start"
        private val VERSION = "version"
        private val ALERTS_FIRST_RUN = "alerts_first_run"
        private val UPDATE_REQUESTED = "update_requested"
        private val COREFACT_ACCOUNT_ID = "corefact_acct_id"
        private val SUBS_INSTALL_DATE = "farm_subscription_install_date"
        private val FARM_GRACE_CHECKED = "farm_subscription_grace_period_checked"
        private val FARM_GRACE_NOTIFIED = "farm_subscription_grace_period_notified"
        private val FARM_SUBSCRIPTION = "farm_subscription"
        /**
         * Folder under context.filesDir in which saveSettings builds the config directory path.
         */
        private val CONFIG_DIR = "config"
    }
}
