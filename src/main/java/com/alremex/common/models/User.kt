/*
 * Maps the Parse "_User" record onto a Kotlin subclass that reads and writes the agent's profile
 * fields, device and Firebase id lists and farm-alert preferences, and drives sign-up and login
 * for the app's account. Usernames and emails are stored prefixed with the app name and a section
 * sign (mungeUsername), and demungeEmail strips that prefix again. Login takes the agent email
 * from Settings and a password from string resources, and on OBJECT_NOT_FOUND can fall through to
 * createUser, which fills the profile, records the device id and, after a successful sign-up,
 * subscribes the address through CampaignMonitor. Most instance setters only call put, so nothing
 * reaches the server until a save such as the ones in setName or touchUser. The companion's cached
 * password and logger are shared by every call.
 */
package com.alremex.common.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.parse.LogInCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseUser
import com.alremex.common.ApplicationCommon
import com.alremex.common.Resource
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.CampaignMonitor
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.propertyforcecore.R
import java.util.Arrays
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException

/**
 * Binds this subclass to Parse's built-in user class name.
 */
@ParseClassName("_User")
class User : ParseUser() {

    /**
     * Joins the app name and objectId with an underscore, e.g. app "pf" and objectId "abc" give
     * "pf_abc"; before the first save objectId is null and the string concatenation yields
     * "pf_null".
     */
    fun getTrackingId(context: Context): String {
        return Resource.getString(context, R.string.parse_app_name) + "_" + this.objectId
    }

    /**
     * Copies the Settings values into the record only after setDeviceIds has finished its
     * asynchronous device-id lookup; null settings become empty strings, and nothing is saved
     * here, so the caller must save inside the callback.
     */
    fun saveSettings(context: Context, callback: () -> Unit) {
        val me = this
        val settings = Settings(context)
        this.setDeviceIds(context) {
            me.put("securityCode", settings.securityCode ?: "")
            me.put("phoneNumber", settings.agentPhone ?: "")
            me.put("company", settings.agentCompany ?: "")
            me.put("agentName", settings.agentName ?: "")
            me.firstName = settings.agentFirstName
            me.lastName = settings.agentLastName
            // Writes the current eula_version resource, so saving settings also records acceptance
            // of the current terms version.
            val version = context.resources.getInteger(R.integer.eula_version)
            me.put("acceptedTOSVersion", version)

            me.put("securityCode", settings.securityCode ?: "")

            callback.invoke()
        }
    }

    /**
     * Adds the id to firInstanceIds only if it is not already listed, and calls put only when the
     * list changed; the record is not saved here.
     */
    fun addFirebaseId(id: String) {
        var firInstanceIds = this.getJSONArray("firInstanceIds")
        var foundId = false
        if (firInstanceIds == null) {
            firInstanceIds = JSONArray()
        } else {
            // An empty array gives the range 0..-1, which runs no iterations, so the id is simply
            // appended.
            for (i in 0..firInstanceIds.length() - 1) {
                var newId = firInstanceIds.optString(i)

                if (id.equals(newId)) {
                    foundId = true
                    break
                }
            }
        }

        if (!foundId) {
            firInstanceIds.put(id)
            this.put("firInstanceIds", firInstanceIds)
        }
    }

    // adds this device's ID to the user's device list if it is not there yet
    private fun setDeviceIds(context: Context, callback: () -> Unit) {
        // The lookup is asynchronous; the callback is invoked after the try/catch, so the caller
        // continues even when reading the array fails.
        AppUtils.getInstance(context).getUserId(context) { deviceId: String ->
            try {
                var deviceIds = this.getJSONArray("deviceIds")
                var foundId = false
                if (deviceIds == null) {
                    deviceIds = JSONArray()
                } else {
                    // A JSONException raised while reading an entry is caught below and only
                    // logged, leaving deviceIds unchanged.
                    for (i in 0..deviceIds.length() - 1) {
                        if (deviceIds.getString(i) == deviceId) {
                            foundId = true
                            break
                        }
                    }
                }

                // A blank device id is never stored, and the list is only re-put when an id was
                // actually added.
                if (!foundId && StringUtilities.isNotBlank(deviceId)) {
                    deviceIds.put(deviceId)
                    this.put("deviceIds", deviceIds)
                }
            } catch (e: JSONException) {
                Log.e("PropertyForce", "Error checking device IDs", e)
            }
            callback.invoke()
        }
    }

    /**
     * The getter returns the stored value, which may be null; the setter stores null as an empty
     * string.
     */
    var firstName: String?
        get() = this.getString("firstName")
        set(name) {
            this.put("firstName", name ?: "")
        }

    var lastName: String?
        get() = this.getString("lastName")
        set(name) {
            this.put("lastName", name ?: "")
        }

    // phone and company go read only
    val phone: String?
        get() = this.getString("phoneNumber")

    val company: String?
        get() = this.getString("company")

    /**
     * Parse's getBoolean yields false when the key is absent, so an unset preference reads the
     * same as false; isSubscribeSet exists to tell the two apart.
     */
    var autoSubscribeFarmAlerts: Boolean
        get() = this.getBoolean("autoSubscribeFarmAlerts")
        set(value) {
            this.put("autoSubscribeFarmAlerts", value)
        }

    var farmAlertEmailNotifications: Boolean
        get() = this.getBoolean("farmAlertEmailNotifications")
        set(value) {
            this.put("farmAlertEmailNotifications", value)
        }

    var farmAlertPushNotifications: Boolean
        get() = this.getBoolean("farmAlertPushNotifications")
        set(value) {
            this.put("farmAlertPushNotifications", value)
        }

    /**
     * True only when first or last name is blank and a non-blank agentName is available to split.
     */
    private fun needToSetName(): Boolean {
        return StringUtilities.isAnyBlank(firstName, lastName) &&
                StringUtilities.isNotBlank(this.getString("agentName"))
    }

    fun setName(callback: (Boolean) -> Unit, err: (Exception) -> Unit) {
        if (needToSetName()) {
            val agentName = this.getString("agentName")
            if (!StringUtilities.isBlank(agentName)) {
                // Splits on single spaces and drops trailing empty pieces: "Ann Marie Lee" gives
                // first "Ann" and last "Marie Lee", and a one-word name leaves an empty range for
                // the last name.
                val names = agentName!!.split(" ".toRegex()).dropLastWhile { it.isEmpty() } .toTypedArray()
                val first = names[0]
                val last = StringUtilities.join(Arrays.copyOfRange(names, 1, names.size), ' ')
                this.firstName = first
                this.lastName = last
                // The callback gets true only after the save succeeds; false at the end means no
                // change was needed and nothing was saved.
                this.saveInBackground { e ->
                    if (e == null) {
                        callback.invoke(true)
                    } else {
                        err.invoke(e)
                    }
                }
            } else {
                err.invoke(IllegalStateException())
            }
        } else {
            callback.invoke(false)
        }
    }

    fun demungeEmail(context: Context): String {
        return demungeEmail(context, this.email)
    }

    /**
     * Asks the server whether this user's record has autoSubscribeFarmAlerts at all, because the
     * local getter cannot distinguish a missing value from false.
     */
    fun isSubscribeSet(context: Context, callback: (Boolean) -> Unit, error: (Exception) -> Unit) {
        val query = ParseUser.getQuery()
        query.whereExists("autoSubscribeFarmAlerts")
        query.whereEqualTo("objectId", this.objectId)

        ParseDotComService.queryWithRetry(query, context) { objects, e ->
            if (e == null) {
                callback.invoke(objects!!.size > 0)
            } else {
                error.invoke(e)
            }
        }
    }

    fun setNotificationSchedule(value: String) {
        this.put("notificationSchedule", value)
    }

    /**
     * With no login the failure callback gets null; with no photo the success callback gets null;
     * fetch errors and exceptions go to failure.
     */
    fun getPhoto(callback: (Bitmap?) -> Unit, failure: (Throwable?) -> Unit) {
        if (this.isAuthenticated) {
            val parseFile = this.get("photo") as ParseFile?

            if (parseFile != null) {
                parseFile.getDataInBackground { data, e ->
                    var ex: Exception? = null
                    try {
                        if (e == null) {
                            if (data != null) {
                                // Bytes that cannot be decoded make decodeByteArray return null,
                                // and the non-null Bitmap declaration then throws, which the catch
                                // turns into a failure call.
                                val bitmap: Bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                                callback.invoke(bitmap)
                            }
                        } else {
                            ex = e
                        }
                    } catch (e: Exception) {
                        ex = e
                    }

                    if (ex != null) {
                        failure.invoke(ex)
                    }
                }
            } else {
                callback.invoke(null)
            }
        } else {
            failure.invoke(null)
        }
    }

    companion object {
        /**
         * Read from resources on the first getPassword call and reused afterwards.
         */
        private var PARSE_PASSWORD: String? = null

        /**
         * Set once when the companion is first used, which requires ApplicationCommon.application
         * to be non-null then; createUser replaces it with a logger from its own context.
         */
        internal var logger: RemoteLogger

        init {
            logger = RemoteLogger.Instance.getLogger(ApplicationCommon.application!!)
        }

        internal fun getPassword(context: Context): String {
            if (PARSE_PASSWORD == null) {
                PARSE_PASSWORD = context.resources.getString(R.string.parse_password)
            }
            return PARSE_PASSWORD!!
        }

        internal fun demungeEmail(context: Context, email: String?): String {
            val username : String

            if (email != null) {
                username = email
            } else {
                val error = IllegalStateException()
                logger.severe("User has no email address available", error)
                DialogUtils.getInstance().reportSystemError(context)
                throw error
            }
            var appName = Resource.getString(context, R.string.parse_app_name)
            val appNameWithSection: String = appName + "\u00a7"
            return username.toLowerCase().replaceFirst(appNameWithSection.toRegex(), "")
        }

        /**
         * Munges the email the same way sign-up stores it, then reports whether any user matches;
         * OBJECT_NOT_FOUND is treated as no match rather than as an error.
         */
        fun checkUser(context: Context, email: String, callback: (Boolean) -> Unit, error: (Exception) -> Unit) {
            val query = ParseUser.getQuery()
            query.whereEqualTo("email", mungeUsername(email, context))
            query.findInBackground { foundUsers, e ->
                if (e == null && foundUsers != null) {
                    callback.invoke(foundUsers.size > 0)
                } else if (e != null) {
                    if (e.code == ParseException.OBJECT_NOT_FOUND) {
                        callback.invoke(false)
                    } else {
                        error.invoke(e)
                    }
                } else {
                    callback.invoke(false)
                }
            }
        }

        /**
         * Builds the full argument list for the main createUser: the email is munged, the password
         * comes from resources, and the provider username and security code come from Settings.
         */
        fun createUser(
            email: String, firstName: String, lastName: String,
            company: String, phone: String, context: Context, callback: LogInCallback
        ) {
            val settings = Settings(context)
            val parsePassword = getPassword(context)
            val username = settings.username
            val securityCode = settings.securityCode
            createUser(
                mungeUsername(email, context),
                username, parsePassword, firstName, lastName, company, phone, securityCode, context, callback
            )
        }

        /**
         * The email passed in is used unchanged as both email and username, so callers must pass
         * an already munged value.
         */
        fun createUser(
            email: String?, providerUsername: String?, password: String, firstName: String?, lastName: String,
            company: String, phone: String, securityCode: String?, context: Context, callback: LogInCallback
        ) {
            logger = RemoteLogger.Instance.getLogger(context)

            val user = User()
            user.email = email
            user.username = email
            user.setPassword(password)

            if (securityCode != null) {
                user.put("securityCode", securityCode)
            }

            if (providerUsername != null) {
                user.put("providerUsername", providerUsername)
            }

            // With a null firstName, agentName, names, phone and company are all left unset;
            // otherwise agentName becomes "first last".
            var name = ""
            if (firstName != null) {
                name = "$firstName $lastName"

                user.put("agentName", name)

                user.firstName = firstName
                user.lastName = lastName

                user.put("phoneNumber", phone)
                user.put("company", company)
            }

            user.put("acceptedTOSVersion", Resource.getInteger(context, R.integer.eula_version))

            // A new account starts with a device list holding only this device's id.
            AppUtils.getInstance(context).getUserId(context) { uid: String ->
                val deviceIds = JSONArray()
                deviceIds.put(uid)
                user.put("deviceIds", deviceIds)

                logger.info("Creating user " + providerUsername)

                // The subscription is attempted only when sign-up succeeded, using the demunged
                // address; any exception it throws is caught so callback.done always runs with the
                // user and the sign-up error.
                user.signUpInBackground { e ->
                    if (e == null) {
                        try {
                            CampaignMonitor(context).subscribeUser(
                                    name, demungeEmail(context, email), {
                                logger.info("Subscribed " + email + " to spam list")
                            }, { error: Throwable ->
                                logger.severe("Error subscribing to spam", error)
                            })
                        } catch (e2: Exception) {
                            logger.severe("Error subscribing to spam", e2)
                        }
                    }
                    callback.done(user, e)
                }
            }
        }

        /**
         * Returns null when Settings holds no agent email or an empty one, which logIn treats as
         * "no account to log into".
         */
        private fun getUsername(context: Context): String? {
            val email = Settings(context).agentEmail
            if (email != null && email.length != 0) {
                return mungeUsername(email, context)
            }
            return null
        }

        private fun mungeUsername(uname: String, context: Context): String {
            return Resource.getString(context, R.string.parse_app_name) + "\u00a7" + uname
        }

        /**
         * Creates the account when it does not exist; logInOnly below reports the OBJECT_NOT_FOUND
         * error instead.
         */
        fun logIn(context: Context, callback: LogInCallback) {
            logIn(context, callback, true)
        }

        fun logInOnly(context: Context, callback: LogInCallback) {
            logIn(context, callback, false)
        }

        /**
         * The first attempt always allows one retry.
         */
        private fun logIn(context: Context, callback: LogInCallback, create: Boolean) {
            logIn(context, callback, true, create)
        }

        internal fun logIn(
            context: Context,
            callback: LogInCallback,
            retry: Boolean,
            create: Boolean
        ) {
            val username = getUsername(context)
            // Without a username the callback gets (null, null) and no network call is made.
            if (StringUtilities.isBlank(username)) {
                callback.done(null, null)
            } else {
                ParseUser.logInInBackground(username!!, getPassword(context)) { parseUser, e ->
                    if (e == null) {
                        callback.done(parseUser, null)
                    } else if (e.code == ParseException.OBJECT_NOT_FOUND) {
                        if (create) {
                            val settings = Settings(context)
                            val parsePassword = getPassword(context)
                            val firstName = settings.agentFirstName
                            val lastName = settings.agentLastName
                            val company = settings.agentCompany

                            // The username is already munged here, and this createUser overload
                            // does not munge again, so the stored email matches what getUsername
                            // builds.
                            User.createUser(
                                    username,
                                    settings.username,
                                    parsePassword, firstName, lastName ?: "", company ?: "",
                                    settings.agentPhone ?: "", settings.securityCode, context, callback
                            )
                        } else {
                            callback.done(null, e)
                        }
                    } else {
                        // The retried call passes retry = false, so there are at most two login
                        // attempts before the error reaches the callback.
                        if (retry) {
                            ParseDotComService.checkRetry(e, context
                            ) { shouldRetry ->
                                if (shouldRetry) {
                                    logIn(context, callback, false, create)
                                } else {
                                    logger.severe("Error logging in to parse", e)
                                    callback.done(parseUser, e)
                                }
                            }
                        } else {
                            callback.done(parseUser, e)
                        }
                    }
                }
            }
        }

        /**
         * Logs out, logs out a second time if a current user is still present, then logs in again,
         * creating the account if it is missing.
         */
        fun refreshUser(context: Context, callback: LogInCallback) {
            ParseUser.logOutInBackground {
                if (ParseUser.getCurrentUser() != null) {
                    ParseUser.logOutInBackground {
                        logIn(context, callback)
                    }
                } else {
                    logIn(context, callback)
                }
            }
        }

        /**
         * Writes a random updateToken so the record always has a changed field for
         * saveInBackground to send, and refreshes providerUsername from Settings when one is
         * available.
         */
        fun touchUser(context: Context) {
            try {
                val user = ParseUser.getCurrentUser()
                if (user != null && user.isAuthenticated) {
                    // just touch a property so the record gets saved
                    val x = UUID.randomUUID().toString()
                    user.put("updateToken", x)
                    val username = Settings(context).username
                    if (username != null) {
                        user.put("providerUsername", username)
                    }
                    user.saveInBackground()
                } else {
                    // log in first, then touch the user
                    logInOnly(context, LogInCallback { aUser, e ->
                        val user1 = ParseUser.getCurrentUser()
                        if (user1 != null && user1.isAuthenticated) {
                            touchUser(context)
                        } else if (e == null) {
                                logger.warning("Unable to log in to touch user")
                            } else {
                                logger.warning("Unable to log in to touch user", e)
                            }
                    })
                }
            } catch (e: Exception) {
                // Any exception thrown while starting the touch is logged here and not passed on
                // to the caller.
                Log.e("PropertyForce", "Error touching user record", e)
            }
        }
    }
}
