/*
 * Builds a Parse object of class "Log" from a java.util.logging record, filling in severity,
 * message, an uploaded stack-trace file, the current user, the session token and device data. init
 * runs the asynchronous parts (stack-trace upload, login when there is no current user, session
 * lookup) as background tasks. Each task blocks its worker thread on a latch until its Parse
 * callback fires. Task.whenAll joins them, and only when none faulted is isInitDone set and the
 * callback run. ParsedotcomLogHandler checks isInitDone before saving the object.
 */
package com.alremex.common.utils.logging

import android.content.Context
import android.util.Log
import bolts.Task
import com.parse.GetCallback
import com.parse.LogInCallback
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseObject
import com.parse.ParseSession
import com.parse.ParseUser
import com.parse.SaveCallback
import com.alremex.common.models.User
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.services.ParseDotComService
import java.nio.charset.Charset
import java.util.concurrent.CountDownLatch
import java.util.logging.LogRecord

@ParseClassName(ParseLog.PARSE_CLASSNAME)
class ParseLog : ParseObject() {

    internal
    /**
     * Becomes true only after every init task succeeds, so an object whose init failed never
     * becomes ready to save.
     */
    var isInitDone = false
        private set

    fun init(context: Context, callback: () -> Unit, error: (Throwable) -> Unit) {
        // With no record, no severity, message or stack trace is set; only the user, session token
        // and device data are added.
        this.init(null, context, callback, error)
    }

    internal
    fun init(record: LogRecord?, context: Context, callback: () -> Unit, err: (Throwable) -> Unit) {

        val tasks = mutableListOf<Task<*>>()

        if (record != null) {
            val severity = record.level
            setSeverity(severity)
            message = record.message

            val throwable = record.thrown
            if (throwable != null) {
                tasks.add(Task.callInBackground {
                    // The latch turns the asynchronous save callback into a blocking wait, so this
                    // task completes only after the upload has finished.
                    val latch = CountDownLatch(1)
                    var failure: Exception? = null
                    setThrowable(throwable, context, ParseDotComService.getSaveCallback { e ->
                        if (e == null) {
                            latch.countDown()
                        } else {
                            failure = e
                            // err is called from the save callback, and the later rethrow faults
                            // the task so that whenAll's onSuccess skips callback.
                            err(e)
                            latch.countDown()
                        }
                    })
                    latch.await()
                    failure?.let { throw it }
                    null
                })
            }
        }

        // add user
        val user = ParseUser.getCurrentUser()
        if (user != null) {
            setUser(user)
        } else {
            // With no current user, a login is done here; a null user with no error just leaves
            // the User field unset, because setUser ignores null.
            tasks.add(Task.callInBackground {
                val countDownLatch = CountDownLatch(1)
                var failure: Exception? = null
                User.logIn(context, object: LogInCallback {
                    override
                    fun done(parseUser: ParseUser?, e: ParseException?) {
                        if (e == null) {
                            setUser(parseUser)
                            countDownLatch.countDown()
                        } else {
                            failure = e
                            err(e)
                            countDownLatch.countDown()
                        }
                    }
                })
                countDownLatch.await()
                failure?.let { throw it }
                null
            })
        }

        // add session token
        tasks.add(Task.callInBackground {
            val latch = CountDownLatch(1)
            ParseSession.getCurrentSessionInBackground(GetCallback { session, e ->
                if (e == null && session != null) {
                    put(ParseLog.SESSION_TOKEN_KEY, session.sessionToken)
                }
                latch.countDown()
            })
            latch.await()
            null
        })

        // add device data
        setDeviceData(DeviceData.instance(context).deviceDataString)

        // onSuccess runs only if no task faulted; on failure only err has been called, and
        // isInitDone stays false.
        Task.whenAll(tasks).onSuccess {
            isInitDone = true
            callback()
            null
        }
    }

    private
    fun setUser(user: ParseUser?) {
        if (user != null) {
            put(USER_KEY, user)
        }
    }

    fun setSeverity(value: java.util.logging.Level) {
        // Stored as the level's name, for example "SEVERE".
        put(SEVERITY_KEY, value.toString())
    }

    internal
    fun setThrowable(throwable: Throwable) {
        // Builds and attaches the file but does not upload it.
        val stack = Log.getStackTraceString(throwable)
        setStackTraceFile(stack)

    }

    internal
    fun setThrowable(throwable: Throwable?, context: Context, callback: SaveCallback) {
        val stack = Log.getStackTraceString(throwable)
        this.setStackTraceFile(stack, context, callback)
    }

    private
    fun setStackTraceFile(contents: String): ParseFile {
        // Attaching any stack trace forces SEVERE, which overrides the level init set from the
        // record just before.
        setSeverity(java.util.logging.Level.SEVERE)
        val output = contents
        val charset = Charset.forName("UTF-8")
        val bytes = output.toByteArray(charset)
        val stackTraceFile = ParseFile(ParseLog.FILE_NAME, bytes, "text/plain")
        setStackTrace(stackTraceFile)
        return stackTraceFile
    }

    /**
     * The file is attached first and then uploaded with retry; the callback receives the upload
     * result.
     */
    fun setStackTraceFile(contents: String, context: Context, callback: SaveCallback) {
        val stackTraceFile = this.setStackTraceFile(contents)
        // save the stack trace file
        ParseDotComService.saveWithRetry(stackTraceFile,context, callback)
    }

    private
    fun setStackTrace(file: ParseFile) {
        put(ParseLog.THROWABLE_KEY, file)
    }

    var message: String?
        get() = getString(MESSAGE_KEY)
        set(value) {
            // A null value is ignored, so any earlier message is kept.
            if (value != null) {
                put(MESSAGE_KEY, value)
            }
        }

    private
    fun setDeviceData(value: String?) {
        if (value == null) {
            return
        }
        put(ParseLog.DEVICE_DATA_KEY, value)
    }

    companion object {

        // parse.com class name
        const val PARSE_CLASSNAME = "Log"

        // keys
        private var DEVICE_DATA_KEY ="DeviceData"
        private var USER_KEY = "User"
        private var MESSAGE_KEY = "Message"
        private var SEVERITY_KEY = "Severity"
        private var THROWABLE_KEY = "StackTraceFile"
        internal var SESSION_TOKEN_KEY = "SessionToken"
        private var FILE_NAME = "stacktrace.txt"
    }
}
