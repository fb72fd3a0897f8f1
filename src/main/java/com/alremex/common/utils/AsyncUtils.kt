/*
 * Offers several ways to wait for work and then run a callback: on a CountDownLatch with or
 * without a timeout, by polling a condition, or by running a batch of Callables. The latch waits
 * happen on an AsyncTask or a new thread and deliver their callback on the main thread. The
 * condition poll retries on fresh Timer threads, while the Callable batch blocks its caller until
 * every task is done.
 */
package com.alremex.common.utils

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

object AsyncUtils {
    fun await(countDownLatch: CountDownLatch, whenFinished: () -> Unit) {
        LatchAwaiter(countDownLatch, whenFinished).execute()
    }

    /**
     * A new thread waits on the latch, then posts countedDown to the main looper with true if the
     * latch reached zero within seconds, or false on timeout or interruption.
     */
    fun await(countDownLatch: CountDownLatch, seconds: Long, countedDown: (Boolean) -> Unit) {
        val handler = Handler(Looper.getMainLooper())

        val thread = Thread(Runnable {
            var counted: Boolean? = null

            try {
                counted = countDownLatch.await(seconds, TimeUnit.SECONDS)
            }
            catch (interruptEx: InterruptedException) {
                // ignore
            }

            val finalCounted = counted

            handler.post(Runnable {
                countedDown(finalCounted ?: false)
            })
        })

        thread.start()
    }

    /**
     * whenFinished runs on the main thread from onPostExecute whenever doInBackground returns
     * null.
     */
    private class LatchAwaiter(private val countDownLatch: CountDownLatch,
                               private val whenFinished: () -> Unit) : AsyncTask<Void, Void, Boolean>() {

        private var seconds: Long? = null

        /**
         * Blocks the worker until the latch reaches zero or the wait is interrupted; counted is
         * never assigned, so null is returned in both cases and whenFinished runs.
         */
        override fun doInBackground(vararg params: Void?): Boolean? {
            var counted: Boolean? = null

            try {
                seconds?.let { if (it > 0) return countDownLatch.await(it, TimeUnit.SECONDS) }
                countDownLatch.await()
            }
            catch (interruptEx: InterruptedException) {
                // ignore
            }

            return counted
        }

        override fun onPostExecute(counted: Boolean?) {
            if (null == counted) {
                whenFinished()
            }
        }
    }

    /**
     * Checks the condition on the calling thread first; if it is false, a new Timer checks again
     * after 200 ms, cancels itself and repeats, so callback may run on either the caller's thread
     * or a timer thread.
     */
    fun await(condition: () -> Boolean, callback: () -> Unit) {
        if (condition()) {
            callback()
        }
        else {
            val timer = Timer()

            timer.schedule(object : TimerTask() {
                override fun run() {
                    timer.cancel()
                    await(condition, callback)
                }
            }, 200)
        }
    }

    /**
     * See the Java docs for [java.util.concurrent.ExecutorService.invokeAll].
     *
     * @param tasks the collection of tasks
     * @return a list of the completed futures
     */
    fun <T> await(tasks: Collection<Callable<T>>) : List<Future<T>>? {
        // Blocks until every task has finished, normally or by throwing, on a new cached pool for
        // each call; an interrupt returns null instead of a partial list.
        try {
            return Executors.newCachedThreadPool().invokeAll(tasks)
        }
        catch (ex: InterruptedException) {
            return null
        }
    }
}
