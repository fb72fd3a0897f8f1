/*
 * Receives stack traces collected at startup by the trace library and uploads each one as a
 * ParseLog record through ParseDotComService. For each exception, the trace text is first stored
 * as a file on the log, and then the log is saved with retry. If the file upload reports an error,
 * the message carries the trace inline instead. When a saved entry concerns
 * TransactionTooLargeException, a Slack notice is sent and buffered LogEntry records are replayed
 * through RemoteLogger at INFO before the level returns to WARNING and the buffer is cleared.
 */
package com.alremex.common.utils

import android.content.Context
import android.util.Log
import com.nullwire.trace.StackInfo
import com.nullwire.trace.StackInfoSender
import com.alremex.common.models.LogEntry
import com.alremex.common.utils.logging.ParseLog
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.SlackService
import java.lang.ref.WeakReference
import java.util.logging.Level

class ExceptionSender(context: Context) : StackInfoSender {

    internal val logger : RemoteLogger = RemoteLogger.Instance.getLogger(context)

    private val contextRef = WeakReference(context)

    /**
     * Each exception is handled independently through nested callbacks, with its trace joined one
     * frame per line.
     */
    override fun submitStackInfos(collection: Collection<StackInfo>, packageName: String) {
        val context = contextRef.get()
        if (context == null) {
            logger.severe("No Context available to report errors")
            return
        }

        logger.info("Handling ${collection.size} exceptions from startup")
        for (exception in collection) {
            val log = ParseLog()

            log.init(context, {
                val s = StringBuilder()
                for (string in exception.stacktrace) {
                    s.append(string)
                    s.append('\n')
                }
                val contents = s.toString()

                log.setStackTraceFile(contents, context, ParseDotComService.getSaveCallback { e ->
                    s.setLength(0)
                    // The message starts as just the exception type; the trace is appended only
                    // when the file upload reported an error, so on success the trace lives only
                    // in the attached file.
                    s.append(exception.exceptionType)
                    if (e != null) {
                        s.append(", stack trace: ").append(contents)
                    }
                    log.message = s.toString()
                    ParseDotComService.saveWithRetry(log, context, ParseDotComService.getSaveCallback { e ->
                        if (e != null) {
                            Log.e("PropertyForce", "Error sending log: $e")
                        } else {
                            // For oversized transactions, also forward the locally buffered log entries
                            if (exception.exceptionType.contains("TransactionTooLargeException") ||
                                    exception.stacktrace[0].contains("TransactionTooLargeException")) {
                                logger.info("Sending notification to slack")
                                sendCrashNotification()
                                // Lowering the level to INFO lets the replayed entries through; it
                                // goes back to WARNING afterwards, and deleting the buffer keeps a
                                // later report from resending them.
                                RemoteLogger.Instance.setLogLevel(Level.INFO,false)
                                LogEntry.getAll().forEach {
                                    logger.info(it.message)
                                }
                                RemoteLogger.Instance.setLogLevel(Level.WARNING,false)
                                LogEntry.deleteAll()
                            }
                        }
                    })
                })
            },
            {error->
                Log.e("PropertyForce", "Error constructing log errorMessage")
            })
        }
    }

    internal fun sendCrashNotification() {
        val context = contextRef.get()
        if (context == null) {
            logger.severe("No Context available to report errors")
            return
        }

        val settings = Settings(context)
        val app = context.applicationInfo
        val labelRes = app.labelRes

        // Uses the non-localized label when the app declares no label resource, i.e. labelRes is
        // 0.
        val name = if (labelRes == 0)
            app.nonLocalizedLabel.toString()
        else
            context.getString(labelRes)

        val service = SlackService(context)
        // The notice names the app and the agent email from Settings, so the uploaded log can be
        // matched to a user.
        service.sendMessage("Logged transaction data to Parse Server for TransactionTooLargeException. App: $name.  User: ${settings.agentEmail}")
    }
}
