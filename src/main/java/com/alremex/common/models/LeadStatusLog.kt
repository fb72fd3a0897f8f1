/*
 * Builds log records as Parse objects holding a message, severity, device data, user, session
 * token and, for errors, an uploaded stack trace file, then saves them one at a time. Each record
 * starts up to three background steps, and a latch tracks when all have finished. The companion
 * queues records and saves one only after its latch reaches zero. A single saving flag keeps one
 * save in flight, and each save's callback takes the next record, so the queue drains in insertion
 * order whether saves succeed or fail.
 */
package com.alremex.common.models

import android.content.Context
import android.util.Log

import com.parse.GetCallback
import com.parse.LogInCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseSession
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.utils.AsyncUtils
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.services.ParseDotComService

import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import java.util.logging.Level

/**
 * The annotation value must match PARSE_CLASSNAME, the remote class name Parse uses for this
 * subclass.
 */
@ParseClassName(LeadStatusLog.PARSE_CLASSNAME)
class LeadStatusLog : ParseObject {
    // Counted down once each for the user login, the session token and the stack trace upload
    private var countDownLatch: CountDownLatch? = null

    internal var message: String?
        get() = getString(MESSAGE_KEY)
        set(value) {
            // A null message is stored as an empty string, so the key is always set.
            put(MESSAGE_KEY, value ?: "")
        }

    /**
     * No-argument constructor Parse needs to create subclass instances; it leaves the latch null,
     * and logNext dereferences it with !!, so only records from the private constructor belong in
     * the queue.
     */
    constructor() : super()

    private constructor(msg: String?, throwable: Throwable?, context: Context) : super() {
        // Example: with no throwable and a user already signed in, two counts drop at once, so the
        // latch reaches zero only when the session lookup calls back.
        countDownLatch = CountDownLatch(3)

        message = msg

        setDeviceData(DeviceData.instance(context).deviceDataString)

        // Without a current user it logs in first; the count drops even if login fails, leaving
        // the record without a user.
        if (ParseUser.getCurrentUser() == null) {
            User.logIn(context, LogInCallback { user, e ->
                if (e == null) {
                    setUser(user)
                }

                countDownLatch!!.countDown()
            })
        } else {
            setUser(ParseUser.getCurrentUser())

            countDownLatch!!.countDown()
        }

        setSessionToken {
            countDownLatch!!.countDown()
        }

        // With no throwable there is nothing to upload, so the third count is taken at once.
        if (throwable == null) {
            setSeverity(Level.FINE)

            countDownLatch!!.countDown()
        } else {
            setSeverity(Level.SEVERE)
            // The callback ignores its error, so a failed upload still releases the latch and the
            // record is saved without a file.
            setThrowable(throwable, context, SaveCallback { e -> countDownLatch!!.countDown() })
        }
    }

    private fun setSessionToken(callback: () -> Unit) {
        // The callback runs whether or not the lookup fails, so the latch always counts down; the
        // token is stored only on success.
        ParseSession.getCurrentSessionInBackground(GetCallback<ParseSession> { session, e ->
            if (e == null) {
                setSessionId(session.sessionToken)
            }
            callback()
        })
    }

    private fun setUser(user: ParseUser?) {
        if (user != null) {
            put(USER_KEY, user)
        }
    }

    private fun setSeverity(`val`: Level) {
        // Stores the level's name, such as SEVERE or FINE.
        put(SEVERITY_KEY, `val`.toString())
    }

    internal fun setThrowable(throwable: Throwable, context: Context, callback: SaveCallback) {
        // For a ParseException, its code and message are appended after a blank line, so the file
        // carries the Parse error code as well.
        var stackTrace = Log.getStackTraceString(throwable)
        if (throwable is ParseException) {
            stackTrace += "\n\n"
            stackTrace += "Code: " + throwable.code + "\n"
            stackTrace += "Message: " + throwable.message
        }
        setStackTraceFile(stackTrace, context, callback)
    }

    fun setStackTraceFile(contents: String, context: Context, callback: SaveCallback) {
        // Sets SEVERE itself, so calling it directly also raises the record's severity.
        setSeverity(Level.SEVERE)

        val parseFile = ParseFile(
                FILE_NAME,
                contents.toByteArray(Charset.forName("UTF-8")))
        // The file is attached only after it uploads; on failure the key stays unset, yet
        // callback.done still runs with the error.
        ParseDotComService.saveWithRetry(parseFile, context, SaveCallback { e ->
            if (e == null) {
                setStackTrace(parseFile)
            }
            callback.done(e)
        })
    }

    private fun setStackTrace(file: ParseFile) {
        put(THROWABLE_KEY, file)
    }

    private fun setDeviceData(`val`: String?) {
        // Null values are skipped, leaving the key absent.
        if (`val` == null) {
            return
        }

        put(DEVICE_DATA_KEY, `val`)
    }

    private fun setSessionId(`val`: String?) {
        if (`val` == null) {
            return
        }

        put(SESSION_KEY, `val`)
    }

    companion object {
        const val PARSE_CLASSNAME = "LeadStatusLog"

        /**
         * True while a record is awaiting its latch or saving; only the save callback clears it.
         */
        internal var saving = false

        private var DEVICE_DATA_KEY = "DeviceData"
        private var USER_KEY = "User"
        private var MESSAGE_KEY = "Message"
        private var SEVERITY_KEY = "Severity"
        private var THROWABLE_KEY = "StackTraceFile"
        private var FILE_NAME = "stacktrace.txt"
        private var SESSION_KEY = "SessionId"

        /**
         * Records waiting their turn, guarded by the companion object's lock.
         */
        private val queue = java.util.LinkedList<LeadStatusLog>()

        fun log(msg: String, context: Context) {
            log(msg, null, context)
        }

        fun log(msg: String, throwable: Throwable?, context: Context) {
            val log = LeadStatusLog(msg, throwable, context)

            // Takes the same companion lock that @Synchronized gives logNext, so adds and polls
            // never interleave.
            synchronized(this) {
                queue.add(log)
            }

            logNext()
        }

        @Synchronized
        internal fun logNext() {
            // Returns at once while a record is in flight; that record's save callback calls back
            // in to take the next one.
            if (saving) return

            val log = queue.poll()

            if (log != null) {
                saving = true

                // Hands the latch to AsyncUtils.await with a block that saves the record; saving
                // stays true meanwhile, so later records wait in the queue.
                AsyncUtils.await(log.countDownLatch!!) {
                    // The save error is ignored: the flag resets and the next record is taken
                    // either way, so one failed save does not stall the queue.
                    log.saveInBackground(SaveCallback { e ->
                        saving = false

                        logNext()
                    })
                }
            }
        }
    }
}
