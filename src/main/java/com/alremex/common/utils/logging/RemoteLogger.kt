/*
 * Provides one process-wide java.util.logging logger that writes to Logcat and, once a context is
 * available, to a handler from ParsedotcomLogHandler, with the visible level kept in shared
 * preferences. Callers obtain it through getLogger, which builds and registers the logger on first
 * use and then loads the stored level. setLogLevel and tempDebug may only run after that, because
 * they dereference the shared logger and preferences. The logger itself lets every record through,
 * and filtering happens in the handlers, whose level follows logLevel.
 */
package com.alremex.common.utils.logging

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.alremex.common.ApplicationCommon
import com.alremex.common.utils.LocalStorage

import java.lang.ref.WeakReference
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord
import java.util.logging.Logger

class RemoteLogger : Logger {

    /**
     * Set once the Parse handler callback has run; until then every log call tries to attach that
     * handler again.
     */
    private var parseHandlerAdded: Boolean = false
    /**
     * Held weakly so the logger, which lives in a static field, does not pin a Context; getLogger
     * replaces it once the referent has been collected.
     */
    private var contextRef: WeakReference<Context>? = null

    private constructor(name: String, context: Context) : super(name, null) {
        contextRef = WeakReference<Context>(context)
    }

    companion object Instance {

        private var preferences: SharedPreferences? = null
        private val STORAGE_KEY_LOG_LEVEL = "REMOTE_LOG_LEVEL"

        private var logger: Logger? = null
        /**
         * Level applied to the handlers; WARNING until preferences supply another.
         */
        var logLevel: Level = Level.WARNING
            private set

        fun getLogger(context: Context): RemoteLogger {

            if (logger == null) {

                // ensure a logger is available and correctly configured
                val logManager = LogManager.getLogManager()
                val name = RemoteLogger::class.java.name
                // Reuses a logger already registered under this class name with the LogManager
                // before creating a new one.
                logger = logManager.getLogger(name)
                if (logger == null) {
                    logger = RemoteLogger(name, context)
                }
                logManager.addLogger(logger)
                // FINEST on the logger lets every record reach the handlers, which do the real
                // filtering through setLogLevel.
                logger!!.level = Level.FINEST

                // remove any existing handlers
                logger!!.handlers.forEach {
                    logger!!.removeHandler(it)
                }

                // add a Logcat handler
                logger!!.addHandler(LogCatHandler(context))
            }

            // Runs on every call but reads preferences only while they have not been loaded.
            init(context)

            (logger as RemoteLogger).run {
                val haveGoodContext = contextRef?.get() != null
                if (!haveGoodContext) {
                    contextRef = WeakReference<Context>(context)
                }

                return this
            }
        }

        private fun init(context: Context) {

            if (null == preferences) {
                try {
                    preferences = context.getSharedPreferences(LocalStorage.TITLE_STORAGE_KEY, Context.MODE_PRIVATE)
                    // A missing key stores the current default, WARNING, so it exists next time; a
                    // stored name such as "FINE" is parsed back with Level.parse and not written
                    // again.
                    preferences!!.getString(STORAGE_KEY_LOG_LEVEL, null).let {
                        if (it == null) {
                            setLogLevel(logLevel, true)
                        }
                        else {
                            val logLevel = Level.parse(it)
                            setLogLevel(logLevel, false)
                        }
                    }
                }
                catch (e: Exception) {
                    Log.w("RemoteLogger", "Can't get debug logging flag", e)
                    setLogLevel(logLevel, true)
                }
            }
        }

        /**
         * Level.toString gives the level name, which init later reads back with Level.parse. Only
         * handlers attached at the moment of the call receive the new level.
         */
        fun setLogLevel(level: Level, write: Boolean) {
            logLevel = level

            if (write) {
                with(preferences!!.edit()) {
                    putString(STORAGE_KEY_LOG_LEVEL, level.toString())
                    apply()
                }
            }

            logger!!.handlers.forEach {
                it.level = level
            }
        }

        /**
         * The FINEST switch is not saved, and WARNING is set afterwards whatever the level was
         * before the call.
         */
        fun tempDebug(block: () -> Unit) {
            setLogLevel(Level.FINEST, false)
            block()
            setLogLevel(Level.WARNING, false)
        }
    }

    fun severe(msg: String, thrown: Throwable?) {
        log(Level.SEVERE, msg, thrown)
    }

    fun error(msg: String, thrown: Throwable?) {
        severe(msg, thrown)
    }

    fun warning(msg: String, thrown: Throwable?) {
        log(Level.WARNING, msg, thrown)
    }

    /**
     * Logs at FINE, which the handlers pass only while the level is FINE or lower, for example
     * inside tempDebug.
     */
    fun debug(msg: String) {
        fine(msg)
    }

    /**
     * The first record attaches the Parse handler using the weakly held context, or else the
     * application. With neither available, the record is not logged and the flag stays false, so
     * the next call tries again.
     */
    override fun log(record: LogRecord) {
        if (!parseHandlerAdded) {
            (contextRef!!.get() ?: ApplicationCommon.application).let {
                if (null == it) {
                    if (null == ApplicationCommon.application) {
                        Log.e("PropertyForce", "No context available to create Parse logger")
                    }
                } else {
                    ParsedotcomLogHandler.getOrCreateHandler(it) { handler, created ->
                        if (created) {
                            logger!!.addHandler(handler)
                        }

                        parseHandlerAdded = true
                        super.log(record)
                    }
                }
            }
        }
        else {
            super.log(record)
        }
    }

    fun tempDebug(string: String) {
        Instance.tempDebug {
            debug(string)
        }
    }
}
