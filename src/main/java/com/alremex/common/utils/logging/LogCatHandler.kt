/*
 * Forwards java.util.logging records to Android Logcat under one fixed tag, but only when the app
 * reported debug mode at construction. publish formats each loggable record with the shared
 * SimpleFormatter. Text longer than maxLogSize is split into chunks. Each chunk goes to log, which
 * maps the record's level to a Logcat priority and logs with or without the record's throwable.
 * flush and close do nothing because no output is buffered.
 */
package com.alremex.common.utils.logging

import android.content.Context
import android.util.Log
import com.alremex.common.utils.AppUtils
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

class LogCatHandler(context: Context?) : Handler() {
    companion object {
        /**
         * Largest number of characters sent to Logcat in one call.
         */
        private var maxLogSize       = 4000
        private var TAG              = "PropertyForce"
        private val msgFormatter     = SimpleFormatter()
    }

    /**
     * Set only once, in init; with a null context it stays false and publish drops every record.
     */
    private var debug = false

    init {
        setLevel(Level.FINEST)
        if (context != null) {
            debug = AppUtils.getInstance(context).isDebug(true)
        }
    }

    // Level changes are ignored
    @Synchronized
    @Throws(SecurityException::class)
    override fun setLevel(newLevel: Level) {}

    override fun publish(record: LogRecord) {
        if (debug) {
            if (isLoggable(record)) {
                val msg = msgFormatter.format(record)
                // The record is already formatted at this point, so clearing the source names does
                // not change this output; it only alters the shared record for any handler that
                // reads it later.
                if (record.sourceClassName != null && record.sourceClassName.contains("RemoteLogger")) {
                    record.setSourceClassName("")
                    record.setSourceMethodName("")
                }
                val level = record.level
                val throwable = record.thrown
                // Messages longer than maxLogSize are logged in chunks
                if (msg.length > maxLogSize) {
                    // Index of the last chunk, e.g. a 9000-character message gives 8999 / 4000 =
                    // 2, so three chunks cover 0–4000, 4000–8000 and 8000–9000; the -1 keeps an
                    // 8000-character message at two chunks.
                    val length = (msg.length - 1) / maxLogSize
                    var i = 0
                    while (i <= length) {
                        val start = i * maxLogSize
                        var end = (i + 1) * maxLogSize
                        // Clamps the last chunk to the message's end so substring stays in range.
                        end = if (end > msg.length) msg.length else end
                        // Every chunk carries the same throwable, so its stack trace is printed
                        // once per chunk.
                        log(msg.substring(start, end), level, throwable)
                        i++
                    }
                } else {
                    log(msg, level, throwable)
                }
            }
        }
    }

    override fun flush() {}

    override fun close() {}

    private fun log(msg: String, level: Level, throwable: Throwable?) {
        // Debug priority is the fallback for levels not matched below, such as FINE, ALL or custom
        // levels.
        var logError:   (tag: String, msg: String, tr: Throwable) -> Unit = { tag: String, msg: String, tr: Throwable ->
            Log.d(tag, msg, tr)
        }
        var logNoError: (tag: String, msg: String) -> Unit = { tag: String, msg: String ->
            Log.d(tag, msg)
        }
        if (level == Level.FINEST || level == Level.FINER) {
            logError   = { tag: String, msg: String, tr: Throwable ->
                Log.v(tag, msg, tr) }
            logNoError = { tag: String, msg: String ->
                Log.v(tag, msg) }
        } else if (level == Level.CONFIG || level == Level.INFO) {
            logError =   { tag: String, msg: String, tr: Throwable ->
                Log.i(tag, msg, tr) }
            logNoError = { tag: String, msg: String ->
                Log.i(tag, msg) }
        } else if (level == Level.WARNING) {
            logError   = { tag: String, msg: String, tr: Throwable ->
                Log.w(tag, msg, tr) }
            logNoError = { tag: String, msg: String ->
                Log.w(tag, msg) }
        } else if (level == Level.SEVERE) {
            logError =   { tag: String, msg: String, tr: Throwable ->
                Log.e(tag, msg, tr) }
            logNoError = { tag: String, msg: String ->
                Log.e(tag, msg) }
        }
        if (throwable == null) {
            logWithoutError(msg, logNoError)
        } else {
            logWithError(msg, throwable, logError)
        }
    }

    private fun logWithError(msg: String, throwable: Throwable, func:(tag: String, msg: String, tr: Throwable) -> Unit) {
        func(TAG, msg, throwable)
    }

    private fun logWithoutError(msg: String, func:(tag: String, msg: String) -> Unit) {
        func(TAG, msg)
    }
}
