/*
 * Downloads an image from a URL on a background thread and delivers it on the main thread.
 * doInBackground connects, decodes the response stream into a BitmapDrawable and disconnects in
 * finally. An IOException is kept in error, and the result becomes null. onPostExecute then sends
 * a null result to failure with that error, and any other result to callback.
 */
package com.alremex.common.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.TrafficStats
import android.os.AsyncTask
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal class AgentPhotoTask(
    private val url: String,
    private val context: Context,
    private val failure: (Throwable?) -> Unit,
    private val callback: (Drawable?) -> Unit) : AsyncTask<Void, Void, Drawable>() {

    private var error: Exception? = null

    override fun doInBackground(vararg voids: Void): Drawable? {

        return try {
            // Tags this thread's socket traffic for TrafficStats accounting.
            TrafficStats.setThreadStatsTag(2222)


            val conn = URL(url).openConnection() as HttpURLConnection

            try {
                conn.connect()

                val bitmap = conn.inputStream.use { BitmapFactory.decodeStream(it) }

                BitmapDrawable(context.resources, bitmap)
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            error = e
            null
        }
    }

    override fun onPostExecute(drawable: Drawable?) {
        if (drawable == null) {
            failure.invoke(error)
        } else
            callback.invoke(drawable)
    }

}
