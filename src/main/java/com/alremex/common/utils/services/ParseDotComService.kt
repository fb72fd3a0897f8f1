/*
 * Wraps the Parse SDK for the app: it picks the server URL and application id from the saved build
 * target, initializes Parse once in the background and then releases queued ready-listeners, and
 * runs saves and queries with one retry. Failed calls go through checkRetry, which waits 500 ms on
 * network errors or refreshes the user on an invalid session token before deciding whether to
 * retry. Object saves also race a 15-second timeout that hands the save to a Retrofit PUT against
 * the REST API, and an AtomicBoolean makes sure the caller's callback fires once. The shared
 * responseType flag, when not NORMAL, makes the next save or query skip the network, raise the
 * matching error and reset the flag.
 */
package com.alremex.common.utils.services

import android.content.Context
import android.os.Handler
import android.util.Log
import android.util.SparseArray

import bolts.Task

import com.nullwire.trace.ExceptionHandler
import com.parse.FindCallback
import com.parse.GetCallback
import com.parse.LogInCallback
import com.parse.Parse
import com.parse.ParseACL
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.ApplicationCommon
import com.alremex.common.Resource
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.Company
import com.alremex.common.models.County
import com.alremex.common.models.FarmAlert
import com.alremex.common.models.LeadStatusLog
import com.alremex.common.models.LogEntry
import com.alremex.common.models.PropertyReport
import com.alremex.common.models.State
import com.alremex.common.models.User
import com.alremex.common.utils.AppInfo
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.ExceptionSender
import com.alremex.common.utils.RetrofitHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.ParseLog
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Holds per-process Parse state: the ready flag, the pending listeners and the resolved server URL
 * and app id. The retry and REST helpers live in the companion, so they can be used without
 * touching the instance.
 */
class ParseDotComService private constructor() {
    /**
     * Values of the shared responseType flag; each non-NORMAL value maps to the ParseException
     * code that saveWithRetry and queryWithRetry build in place of a real call.
     */
    enum class ResponseType {
        NORMAL, SESSION, TIMEOUT, CONNECTION_FAILED
    }

    companion object {
        private var instance: ParseDotComService? = null

        /**
         * These are keys into the SparseArray returned by getParseConfig, not configuration values
         * themselves.
         */
        val PARSE_CONFIG_URL = 0
        var PARSE_CONFIG_APP_ID = 1
            private set

        @Synchronized
        fun getInstance(): ParseDotComService {
            if(ParseDotComService.instance==null)
                ParseDotComService.instance = ParseDotComService()

            return ParseDotComService.instance!!
        }

        /**
         * Chooses resources by the saved parse target: "debug" picks the dev strings and "qa" the
         * test ones. Any other value picks production, including a missing setting, which defaults
         * to "release". Requires ApplicationCommon.application to be set, or the !! throws.
         */
        fun getParseConfig(): SparseArray<String> {
            val context: Context = ApplicationCommon.application!!
            val parseTarget: String = Settings(context).parseTarget ?: "release"
            val array = SparseArray<String>()
            when (parseTarget) {
                "debug" -> {
                    array.put(PARSE_CONFIG_URL, Resource.getString(context, R.string.parse_server_url_dev))
                    array.put(PARSE_CONFIG_APP_ID, Resource.getString(context, R.string.parse_application_id_dev))
                }
                "qa" -> {
                    array.put(PARSE_CONFIG_URL, Resource.getString(context, R.string.parse_server_url_test))
                    array.put(PARSE_CONFIG_APP_ID, Resource.getString(context, R.string.parse_application_id_test))
                }
                else -> {
                    array.put(PARSE_CONFIG_URL, Resource.getString(context, R.string.parse_server_url_prod))
                    array.put(PARSE_CONFIG_APP_ID, Resource.getString(context, R.string.parse_application_id_prod))
                }
            }
            return array
        }

/** PARSE ERRORS  **/

        fun isNetworkError(e: Throwable): Boolean {
            // Only timeouts and failed connections count; other Parse codes and any non-Parse
            // throwable return false.
            if(e is ParseException) {
                return e.code==ParseException.TIMEOUT
                        || e.code==ParseException.CONNECTION_FAILED
            }
            return false
        }

/** PARSE UTILITIES **/

        // Lists the object id followed by every key and its value
        fun toString(parseObject: ParseObject): String {
            // For an object with id "a1", name "x" and count 3, the result is "objectId: a1",
            // "name: x" and "count: 3" on separate lines. Key order follows keySet, and each value
            // is printed with its own toString.
            val stringBuilder = StringBuilder()
            stringBuilder.append("objectId: "+parseObject.objectId)
            for(key in parseObject.keySet()) {
                val value = parseObject.get(key)
                stringBuilder.append("\n")
                stringBuilder.append(key)
                stringBuilder.append(": ")
                stringBuilder.append(value)
            }
            return stringBuilder.toString()
        }

/** INVALID SESSION TOKEN  **/

        var responseType = ResponseType.NORMAL

        /**
         * Treats an error as a bad session when its code is INVALID_SESSION_TOKEN or its message
         * contains "invalid session token" in any case. In that case it refreshes the user, then
         * runs runAfterLogin on success or passes the refresh error to failure. Any other error
         * goes straight to noActionCallback without a network call.
         */
        private fun handleInvalidSessionToken(
            e: ParseException,
            context: Context,
            runAfterLogin: () -> Unit,
            noActionCallback: () -> Unit,
            failure: (ParseException) -> Unit
        ) {
            if(e.code==ParseException.INVALID_SESSION_TOKEN
                || (e.message != null && e.message!!.toLowerCase().contains("invalid session token"))) {
                User.refreshUser(context, object: LogInCallback {
                    override fun done(user: ParseUser?, e: ParseException?) {
                        val logger = RemoteLogger.Instance.getLogger(context)
                        if(e==null) {
                            // try again
                            logger.debug("Successfully refreshed user, retrying parse operation")
                            runAfterLogin()
                        }
                        else {
                            logger.severe("Error refreshing user", e)
                            failure(e)
                        }
                    }
                })
            }
            else {
                Log.d("PropertyForce", "Parse error is not an invalid session token error")
                noActionCallback()
            }
        }

/** SAVE (RETRY)  **/

        fun saveWithRetry(
            parseObject: ParseObject,
            context: Context,
            callback: SaveCallback
        )
        {
            // The public entry points pass retry = true; the retried call passes false, so a
            // second failure goes straight to the caller.
            saveWithRetry(parseObject, null, context, callback, true)
        }

        fun saveWithRetry(
            parseFile: ParseFile,
            context: Context,
            callback: SaveCallback
        )
        {
            // File saves get no timeout fallback; only the SDK callback ends them.
            saveWithRetry(null, parseFile, context, callback, true)
        }

        @Suppress("NAME_SHADOWING")
        private fun saveWithRetry(
            parseObject: ParseObject?,
            parseFile: ParseFile?,
            context: Context,
            callback: SaveCallback,
            retry: Boolean
        )
        {
            // On the normal path the real save is issued. The latch tells the timeout watcher that
            // the save finished. handled is claimed by whichever of the SDK callback or the
            // 15-second timeout gets there first, so the caller hears once.
            if (responseType== ResponseType.NORMAL) {
                fun toss() = ParseException(ParseException.CONNECTION_FAILED, "Save failed")
                val latch = CountDownLatch(1)
                val handled = AtomicBoolean(false)
                val callback1 = getSaveCallback { e ->
                    latch.countDown()
                    // Losing the compareAndSet means the timeout already handed this save to REST,
                    // so a late SDK result is dropped; the latch is still counted down first.
                    if(!handled.compareAndSet(false, true))
                        return@getSaveCallback
                    if(e==null)
                        callback.done(null)
                    else {
                        if (retry) {
                            // Only the first failure consults checkRetry. The retried call passes
                            // retry = false, so this path makes at most two attempts.
                            checkRetry(e, context) { retry ->
                                if (retry)
                                    ParseDotComService.Companion.saveWithRetry(
                                        parseObject,
                                        parseFile,
                                        context,
                                        callback,
                                        false
                                    )
                                else
                                    callback.done(e)
                            }
                        } else
                            callback.done(e)
                    }
                }
                if(parseObject!=null)
                {
                    // grant public read access to everything except users; only its user writes it
                    if(parseObject !is ParseUser && ParseUser.getCurrentUser()!=null) {
                        // The ACL is rebuilt on every save, replacing any ACL already on the
                        // object; this step is skipped when nobody is logged in.
                        val acl = ParseACL(ParseUser.getCurrentUser())
                        acl.publicReadAccess = true
                        parseObject.acl = acl
                    }

                    parseObject.saveInBackground(callback1)

                    // fall back to REST if the save doesn't finish in time
                    AsyncUtils.await(latch, 15) {
                        // within 15 seconds...
                        if(!it && handled.compareAndSet(false, true)) { // not finished within 15 seconds
                            // After a timeout, the REST PUT reports to the caller directly,
                            // bypassing checkRetry.
                            if (parseFile != null)
                                callback.done(toss())
                            else {
                                saveViaRest(parseObject, context, callback)
                            }
                        }

                    }
                }
                else {
                    // parseFile is non-null here because each public overload passes exactly one
                    // of the two.
                    parseFile!!.saveInBackground(callback1)
                }
            }
            else {
                // A non-NORMAL flag short-circuits the call. For example, SESSION becomes an
                // INVALID_SESSION_TOKEN exception, which checkRetry answers by refreshing the user
                // and then making one real save with retry = false. The else arm can only match
                // NORMAL, which the outer check already excluded.
                val e = when (responseType) {
                    ResponseType.SESSION -> ParseException(
                        ParseException.INVALID_SESSION_TOKEN,
                        "Invalid session token"
                    )
                    ResponseType.TIMEOUT -> ParseException(
                        ParseException.TIMEOUT,
                        "Timeout"
                    )
                    ResponseType.CONNECTION_FAILED -> ParseException(
                        ParseException.CONNECTION_FAILED,
                        "Connection failed"
                    )
                    else -> throw IllegalStateException("Response type $responseType not recognized")
                }
                // The flag is reset before checkRetry so the retried call, which reads the flag
                // again, takes the normal path.
                responseType =
                    ResponseType.NORMAL // don't kill all future requests...
                checkRetry(e, context) { retry ->
                    if (retry)
                        ParseDotComService.Companion.saveWithRetry(
                            parseObject,
                            parseFile,
                            context,
                            callback,
                            false
                        )
                    else
                        callback.done(e)
                }
            }
        }

        /**
         * Retrofit interface for the REST fallback: a PUT to classes/{class}/{id} relative to the
         * server URL, with the object as the JSON body.
         */
        interface ParseService {
            @Headers("Content-Type: application/json")
            @PUT("classes/{class}/{id}")
            fun update(@Path("class") clazz: String, @Path("id") objectId: String, @Body saveObject: ParseObject): Call<SaveResponse>
        }

        /**
         * Only updatedAt is mapped from the reply; saveViaRest judges success by the HTTP status
         * alone.
         */
        class SaveResponse {
            var updatedAt: String? = null
        }

        // saves the object through the REST API
        internal fun saveViaRest(parseObject: ParseObject, context: Context, callback: SaveCallback) {
            // Every outcome reaches callback. A 2xx status gives null, any other status gives a
            // CONNECTION_FAILED error carrying the code and body, and a transport failure wraps
            // the throwable. An exception while building or enqueuing the call is wrapped too, for
            // instance Retrofit rejecting a null objectId as a path value.
            try {
                val parseService = getParseService(context)
                parseService
                    .update(parseObject.className, parseObject.objectId, parseObject)
                    .enqueue(object: Callback<SaveResponse> {
                        override fun onResponse(
                            call: Call<SaveResponse>,
                            response: retrofit2.Response<SaveResponse>
                        ) {
                            if(response.isSuccessful) {
                                callback.done(null)
                            }
                            else {
                                callback.done(ParseException(
                                    ParseException.CONNECTION_FAILED,
                                    "Parse REST command failed: ${response.code()} / ${response.body()}"))
                            }
                        }

                        override fun onFailure(call: Call<SaveResponse>, t: Throwable) {
                            callback.done(ParseException(t))
                        }

                    })
            }
            catch (e: Exception) {
                callback.done(ParseException(e))
            }
        }

        /**
         * The service is cached after first use and the config is read only then, so a later
         * change of parse target doesn't reach the REST client.
         */
        private var parseService: ParseService? = null

        private fun getParseService(context: Context): ParseService {
            if(parseService==null) {
                val config = getParseConfig()
                val interceptor = RetrofitHelper.getInterceptor { chain -> interceptRequest(chain, config.get(PARSE_CONFIG_APP_ID)) }
                // The trailing slash makes the relative path "classes/..." resolve beneath the
                // server path instead of replacing its last segment, as Retrofit base URLs
                // require.
                val url = "${config.get(PARSE_CONFIG_URL)}/"
                val retrofit = RetrofitHelper.getRetrofit(
                    RetrofitHelper.RetrofitParams(url)
                        .setInterceptor(interceptor)
                    , context)
                parseService = retrofit.create(ParseService::class.java)
            }
            return parseService!!
        }

        /**
         * Adds the X-Parse-Application-Id header that Parse REST requests carry; the URL is
         * rebuilt unchanged.
         */
        fun interceptRequest(
            chain: Interceptor.Chain,
            appId: String
        ): Response {
            val original = chain.request()

            // Request customization: add request headers
            val url = original.url().newBuilder()
                .build()

            val request = original.newBuilder()
                .url(url)
                .addHeader("X-Parse-Application-Id", appId)
                .build()

            return chain.proceed(request)
        }

        /**
         * Adapts a lambda to the SDK's SaveCallback interface so saveWithRetry can write its
         * handler inline.
         */
        internal fun getSaveCallback(err: (ParseException?) -> Unit)
                = object: SaveCallback
        {
            override fun done(e: ParseException?) {
                err(e)
            }
        }

/** QUERY (RETRY)  **/

        fun <T: ParseObject?> queryWithRetry(
            query: ParseQuery<T>,
            context: Context,
            callback: FindCallback<T>
        )
                = queryWithRetry(query, context, callback, true)

        /**
         * Uses the same retry scheme as saves but has no timeout or REST fallback. Success passes
         * the list through. A failure on the first attempt goes to checkRetry, and a failure on
         * the retried attempt goes to the caller with null objects.
         */
        internal fun <T: ParseObject?> queryWithRetry(
            query: ParseQuery<T>,
            context: Context,
            callback: FindCallback<T>,
            retry: Boolean
        )
        {
            if(responseType == ResponseType.NORMAL) {
                query.findInBackground(object: FindCallback<T> {
                    override fun done(objects: MutableList<T>?, e: ParseException?) {
                        if(e==null)
                            callback.done(objects, null)
                        else {
                            if (retry) {
                                checkRetry(e, context) { retry ->
                                    if (retry)
                                        queryWithRetry(query, context, callback, false)
                                    else
                                        callback.done(null, e)
                                }
                            } else
                                callback.done(null, e)
                        }
                    }
                })
            }
            else {
                val e = when(responseType) {
                    ResponseType.SESSION -> ParseException(ParseException.INVALID_SESSION_TOKEN, "Invalid session token")
                    ResponseType.TIMEOUT -> ParseException(ParseException.TIMEOUT, "Timeout")
                    ResponseType.CONNECTION_FAILED -> ParseException(ParseException.CONNECTION_FAILED, "Connection failed")
                    else -> throw IllegalStateException("Response type $responseType not recognized")
                }
                // As with saves, the flag is cleared before checkRetry so the retried query runs
                // for real.
                responseType = ResponseType.NORMAL // don't kill all future requests...
                checkRetry(e, context) { retry
                    ->
                    if(retry)
                        queryWithRetry(query, context, callback, false)
                    else
                        callback.done(null, e)
                }
            }
        }

        /**
         * Decides whether a failed call should run once more. Timeouts and failed connections wait
         * 500 ms and then retry. Invalid-session errors refresh the user and retry only if the
         * refresh succeeds, and any other error answers false at once.
         */
        fun checkRetry(error: ParseException, context: Context, shouldRetry: (Boolean) -> Unit)
        {
            if(error.code==ParseException.TIMEOUT || error.code==ParseException.CONNECTION_FAILED) {
                // wait half a second
                Handler().postDelayed(
                    {
                        // The no-argument Handler posts to the calling thread's Looper, so
                        // checkRetry must be called on a Looper thread, and the retry runs on that
                        // thread.
                        shouldRetry(true) // now retry
                    },
                    500
                )
            }
            else {
                // invalid session token (or other error)
                ParseDotComService.Companion.handleInvalidSessionToken(
                    error,
                    context,
                    { shouldRetry(true) }, // always retry
                    { shouldRetry(false) },
                    { /* same as not retrying on failure */ shouldRetry(false) })
            }
        }

    }

    /**
     * Written only inside the listeners lock in setUpParse, so notifyParseReady reads it
     * consistently with the queue.
     */
    var isParseReady = false
        private set

    /**
     * Holds callbacks waiting for setup to finish; broadcastParseReady drains it, and the list's
     * own monitor guards it.
     */
    val listeners = mutableListOf<() -> Unit>()

// REGULAR STUFF

    val serverUrl: String
    val appId: String

    /**
     * Config is resolved once at construction, so these fields reflect the parse target in effect
     * when getInstance first ran.
     */
    init {
        val config = ParseDotComService.Companion.getParseConfig()
        serverUrl = config.get(PARSE_CONFIG_URL)
        appId = config.get(PARSE_CONFIG_APP_ID)
    }

    /**
     * A repeat call after setup only flushes queued listeners. Otherwise the work runs on a Bolts
     * background thread, so listeners released here fire on that thread.
     */
    fun setUpParse(context: Context) {
        if(isParseReady) {
            broadcastParseReady()
        }
        else {
            Task.callInBackground(Callable<Void> {
                try {
                    // Subclasses are registered before Parse.initialize so that fetched objects
                    // come back as these model types.
                    ParseObject.registerSubclass(User::class.java)
                    ParseObject.registerSubclass(Company::class.java)
                    ParseObject.registerSubclass(State::class.java)
                    ParseObject.registerSubclass(County::class.java)
                    ParseObject.registerSubclass(AppInfo::class.java)
                    ParseObject.registerSubclass(ParseLog::class.java)
                    ParseObject.registerSubclass(CloudFarmReport::class.java)
                    ParseObject.registerSubclass(FarmAlert::class.java)
                    ParseObject.registerSubclass(PropertyReport::class.java)
                    ParseObject.registerSubclass(LeadStatusLog::class.java)

                    val config = ParseDotComService.Companion.getParseConfig()
                    val server = config.get(PARSE_CONFIG_URL)
                    val appId = config.get(PARSE_CONFIG_APP_ID)
                    Log.i("App", "Initializing parse with server url $server and app id $appId")
                    val configBuilder = Parse.Configuration.Builder(context)

                    // In debug builds, a logging client prints full request and response bodies.
                    if (AppUtils.getInstance(context).isDebug(true)) {
                        val client = OkHttpClient.Builder()
                            .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))

                        configBuilder.clientBuilder(client)
                    }

                    try {
                        // An IllegalStateException from initialization is swallowed, so setup
                        // still goes on to mark Parse ready.
                        Parse.initialize(
                            configBuilder.applicationId(appId)
                                .clientKey("")
                                .server(server)
                                .enableLocalDataStore()
                                .build()
                        )
                    } catch (e: IllegalStateException) {
                        // ignore
                    }

                    // Setting the flag under the listeners lock pairs with notifyParseReady: a
                    // callback is either queued before this point and run by the broadcast, or it
                    // sees true and runs itself.
                    synchronized(listeners) { isParseReady = true }
                    broadcastParseReady()

                    // The current user is fetched with one retry allowed; a successful fetch
                    // touches the user record, while a failure is only logged.
                    refreshCurrentUser(context, true) {
                        if (it) {
                            User.touchUser(context)
                        }
                    }

                    // don't start logging if we failed to configure the handler
                    val success = ExceptionHandler.register(context, ExceptionSender(context), false)
                    if (!success) {
                        // since we're not running this, we don't need to keep local logs
                        LogEntry.deleteAll()
                    }
                }
                catch(e: Exception) {
                    // Setup errors are only logged. If one occurs before the flag is set, queued
                    // listeners stay queued.
                    Log.e("PropertyForce", "Error setting up parse", e)
                }
                null
            })
        }
    }

    /**
     * Runs callback at once if Parse is ready, otherwise queues it. The check and the add are one
     * locked step, so no callback can slip between the check and the broadcast. The immediate call
     * happens outside the lock.
     */
    fun notifyParseReady(callback: () -> Unit) {
        val ready = synchronized(listeners) {
            if(!isParseReady)
                listeners.add(callback)
            isParseReady
        }
        if(ready) {
            callback()
        }
    }

    /**
     * Copies and clears the queue under the lock, then runs the copy outside it. Each queued
     * listener therefore runs once, and a listener can call notifyParseReady without blocking on
     * the lock.
     */
    private fun broadcastParseReady() {
        val pending = synchronized(listeners) {
            val copy = listeners.toList()
            listeners.clear()
            copy
        }
        for(listener in pending)
            listener()
    }

/** REFRESH CURRENT USER */

    private fun refreshCurrentUser(context: Context, retry: Boolean, callback: (success: Boolean) -> Unit) {
        // refresh user
        val currentUser = ParseUser.getCurrentUser()
        // With no logged-in user, the callback is never called. A fetch error on the first attempt
        // goes through checkRetry for one more fetch; a second failure or a declined retry logs
        // and reports false.
        if(currentUser!=null) {
            currentUser.fetchInBackground(object: GetCallback<ParseObject> {
                override fun done(objects: ParseObject?, e: ParseException?) {
                    if(e!=null)
                    {
                        if(retry) {
                            checkRetry(e, context) { retry ->
                                if(retry) {
                                    refreshCurrentUser(context, false, callback)
                                }
                                else {
                                    Log.e("CustomApplication", "Error fetching user information", e)
                                    callback(false)
                                }
                            }
                        }
                        else {
                            Log.e("CustomApplication", "Error fetching user information", e)
                            callback(false)
                        }
                    }
                    else
                    {
                        callback(true)
                    }
                }
            })
        }
    }
}
