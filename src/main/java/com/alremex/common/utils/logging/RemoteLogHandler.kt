package com.alremex.common.utils.logging

import android.content.Context
import android.os.Looper
import android.util.Log
import com.alremex.common.utils.AppUtils
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.logging.Handler
import java.util.logging.LogRecord

abstract class RemoteLogHandler : Handler {

    protected
    /**
     * Weak, so the handler does not keep the context alive. Once it is collected, publish drops
     * records.
     */
    var contextRef: WeakReference<Context>

    constructor(theContext: Context) {
        this.contextRef = WeakReference(theContext)
    }

    @Volatile private var clearingQueue: Boolean = false
    private val logQueue: ConcurrentLinkedQueue<LogRecord> = ConcurrentLinkedQueue()


    fun queue(record: LogRecord) {
        logQueue.add(record)
    }

    override
    fun publish(record: LogRecord) {
        if (!isLoggable(record)) {
            return
        }

        val context = contextRef.get()
        if (context == null) {
            Log.e("PropertyForce", "No Context available for logging")
            return
        }

        // When the service is not ready or the device is offline, records wait in logQueue.
        val readyToSendLog = isReady(context) && AppUtils.getInstance(context).isOnline(context)
        if (!readyToSendLog)
        {
            // we don't have a way to log currently available, so queue up the data
            queue(record)
            return
        }

        // Records arriving during a drain are appended, and the running loop picks them up.
        if (clearingQueue)
        {
            queue(record)
            return
        }

        // The current record goes behind older pending ones, so they are sent in order.
        if (logQueue.size > 0)
        {
            clearingQueue = true
            queue(record)
            clearLogQueue()
            clearingQueue = false
        }
        else
        {
            log(record)
        }
    }

    protected abstract fun isReady (context: Context): Boolean

    private
    fun clearLogQueue() {
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        // android.os.Handler() binds to the calling thread's looper, which is used only when that
        // thread is the main thread.
        val handler = if (isMainThread) android.os.Handler() else null
        var lr: LogRecord? = logQueue.poll()
        while (lr != null) {
            if (isMainThread) {
                if (handler == null) {
                    throw NullPointerException()
                }
                // if we are on the main thread, then post this log at a future interval.
                // we don't want to block the main thread.
                val finalLr = lr
                // Every post uses the same 100 ms delay, so queued logs all fire about 100 ms from
                // now rather than spaced apart.
                handler.postDelayed({ log(finalLr) }, 100)
            } else {
                // otherwise pause briefly between logs
                try {
                    // Off the main thread, this sleeps 100 ms per record; ten queued records block
                    // the caller for about one second.
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    // keep the interrupt visible to the caller and leave the rest queued
                    Thread.currentThread().interrupt()
                    log(lr)
                    return
                }

                // log it immediately
                log(lr)
            }

            lr = logQueue.poll()
        }
    }

    protected abstract
    fun log(record: LogRecord)

    override
    fun close() {

    }

    override
    fun flush() {

    }


}
