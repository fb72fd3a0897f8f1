/*
 * A logging handler that turns log records into ParseLog objects and saves them to Parse one at a
 * time, in the order log was called. log creates a ParseLog, appends it to the shared parseQueue
 * at once, and starts its init. The init callback calls logFromQueue, which saves only the head of
 * the queue and only after its init is done. The saving flag keeps a single save in flight.
 * Successful saves add the message to logCache, which isLoggable uses to drop repeats at coarser
 * levels.
 */
package com.alremex.common.utils.logging

import android.content.Context
import android.util.Log
import com.alremex.common.ApplicationCommon
import com.alremex.common.utils.TimedCache
import com.alremex.common.utils.services.ParseDotComService
import java.util.LinkedList
import java.util.logging.Level
import java.util.logging.LogManager
import java.util.logging.LogRecord

class ParsedotcomLogHandler private constructor(theContext: Context) : RemoteLogHandler(theContext) {

    init {
        if (theContext.resources == null) {
            throw IllegalStateException("Unable to read resources")
        }
        this.level = RemoteLogger.Instance.logLevel
    }

    override
    fun isLoggable(record: LogRecord): Boolean {
        // At these verbose levels every record goes to the base check, even if it was sent
        // recently.
        if (level === Level.FINE || level === Level.FINER || level === Level.FINEST || level === Level.ALL) {
            return super.isLoggable(record)
        }
        // skip messages that were logged recently
        val message = record.message
        // A message enters logCache only after a successful save, so repeats of a message that is
        // still pending are not filtered out.
        return if (logCache.contains(message)) false else super.isLoggable(record)
    }

    override
    fun isReady(context: Context): Boolean {
        return ParseDotComService.getInstance().isParseReady
    }

    override
    fun log(record: LogRecord) {

        val context: Context? = contextRef.get()
        // Without a context the raw record is put on the base-class queue, to be resent on a later
        // publish.
        if (context == null) {
            queue(record)
            return
        }

        val log = ParseLog()
        // closure gets log off queue.
        this.queue(log)
        log.init(record, context, { logFromQueue(context) }, { error ->
            error.printStackTrace()
            // The failed object is dropped and its record requeued in the base class, then the
            // parse queue is drained so later entries are not stuck behind it.
            synchronized(ParsedotcomLogHandler) { parseQueue.remove(log) }
            queue(record)
            logFromQueue(context)
        })
    }

    internal
    fun queue(record: ParseLog) {
        synchronized(ParsedotcomLogHandler) { parseQueue.add(record) }
    }

    companion object {

        private const val TAG = "ParseDotComLogHandler"

        internal var saving = false

        internal val parseQueue: LinkedList<ParseLog> = LinkedList()
        internal val logCache: TimedCache<String> = TimedCache(100, 30)

        internal
        fun getInstance(): ParsedotcomLogHandler? {

            // Looks only at the logger named after RemoteLogger and returns the first matching
            // handler, or null if none is attached.
            val logger = LogManager.getLogManager().getLogger(RemoteLogger::class.java.name)
            val logHandlers = logger.handlers
            for (handler in logHandlers) {
                if (handler is ParsedotcomLogHandler) {
                    return handler
                }
            }
            return null
        }

        // creates handler if one doesn't exist
        internal
        fun getOrCreateHandler(context: Context, callback: (ParsedotcomLogHandler, Boolean) ->Unit) {

            // check for a handler and create one if necessary
            var created = false
            var handler = getInstance()
            if (handler == null) {
                created = true
                handler = ParsedotcomLogHandler(context)
            }

            // true means the handler was built here and is not yet among the logger's handlers.
            callback(handler, created)
        }

        @Synchronized
        fun logFromQueue(context: Context?) {
            // The head is only peeked until the checks pass, so an unready head stays in place and
            // holds back every entry behind it.
            val log = parseQueue.peek()
            if (log == null || saving) {
                return
            } else if (!log.isInitDone) {
                // not ready yet
                return
            }

            // at this point, we know we have a log ready to save and no other thread saving one
            saving = true
            parseQueue.poll()

            // get the context
            val c: Context = context ?: ApplicationCommon.application ?: throw NullPointerException()
            ParseDotComService.saveWithRetry(log, c, ParseDotComService.getSaveCallback { e ->
                synchronized(ParsedotcomLogHandler) {
                    saving = false
                    if (e == null) {
                        logCache.put(log.message)
                        logFromQueue(context)
                    } else {
                        Log.e(TAG, "Error logging to parse.com", e)
                        // The failed log goes back to the head, which keeps the order, and the
                        // next logFromQueue call retries it.
                        parseQueue.add(0, log)
                    }
                }
            })
        }
    }
}
