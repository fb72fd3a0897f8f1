/*
 * Collects file helpers for an Android app. They read raw resources and files, save strings to
 * app-private storage, download a URL into the app's files directory with OkHttp, delete file
 * trees, and share a file with other apps. Sharing runs as a chain: shareFile with content decodes
 * the Base64, writeFile asks MainActivity for the write-storage permission and writes into the
 * external download folder, and on success the File overload of shareFile builds a FileProvider
 * URI and opens a chooser. The download and sharing paths report failures through error callbacks
 * instead of throwing them.
 */
package com.alremex.common.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.util.Log

import androidx.core.content.FileProvider

import com.alremex.common.PermissionHandler
import com.alremex.common.activities.MainActivity

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class FileHelper {

    companion object {
        private var LOG_TAG = "FileHelper"
    }

    @Throws(IOException::class)
    fun readRawFile(id: Int, context: Context): String {
        // Both use blocks close the reader and the stream even if readText throws. The whole
        // resource is decoded as UTF-8.
        context.resources.openRawResource(id).use { inputStream ->
            BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
                return reader.readText()
            }
        }
    }

    /**
     * Walks the tree depth-first and logs the path of each non-directory. A missing path is logged
     * and skipped. listFiles() returns null for an unreadable directory, so such a directory is
     * quietly skipped.
     */
    private fun listFiles(file: File) {
        var lis = file.absolutePath
        if (!file.exists()) {
            Log.d(LOG_TAG, "$lis does not exist")
            return
        }
        if (!file.isDirectory) {
            Log.d(LOG_TAG, lis)
        } else {
            Log.d(LOG_TAG, "Listing $lis")
            file.listFiles()?.forEach {
                listFiles(it)
            }
        }
    }

    fun printFile(file: File) {
        printFile(file) { Log.d(LOG_TAG, it) }
    }

    /**
     * Sends the file to sink one line at a time. forEachLine closes the reader. A read error is
     * logged, not thrown, so sink may already have received some lines when reading stops.
     */
    fun printFile(file: File, sink: (String) -> Unit) {
        try {
            BufferedReader(FileReader(file)).forEachLine {
                sink(it)
            }
        } catch (e: IOException) {
            Log.e(LOG_TAG, "Error reading ${file.path}", e)
        }
    }

    fun getUri(file: File, context: Context): Uri {
        // The authority must match a provider declared as packageName + ".fileprovider".
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        return FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file)
    }

    @Throws(IOException::class)
    fun saveFile(filename: String, content: String, decode: Boolean, context: Context) {
        // With decode set, content is read as Base64 text, so "aGk=" becomes the two bytes of
        // "hi". Otherwise the string's UTF-8 bytes are written. MODE_PRIVATE replaces any existing
        // file with the same name.
        val bytes = if (decode) Base64.decode(content, Base64.DEFAULT) else content.toByteArray(Charsets.UTF_8)
        context.openFileOutput(filename, Context.MODE_PRIVATE).use {
            it.write(bytes)
        }
    }

    fun downloadFile(url: String, filename: String, context: Context, callback: ((File) -> Unit)?, error: ((Throwable) -> Unit)?) {
        // Each call builds a new client with a 90-second read timeout and retry on connection
        // failure.
        val client = OkHttpClient.Builder()
            .readTimeout(90, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        val request = Request.Builder()
            .url(url)
            .build()

        // Enqueue the request to be executed asynchronously
        client.newCall(request).enqueue(object : Callback {
            // Reached when no response arrives. Both callbacks run on an OkHttp background thread,
            // not the main thread.
            override fun onFailure(call: Call, e: IOException) {
                error?.invoke(e)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful && response.body() != null) {
                    try {
                        val file = File(context.filesDir, filename)

                        // bytes() reads the whole body into memory. callback runs inside the use
                        // block, before the stream is closed, and an IOException thrown by
                        // callback is also passed to error.
                        FileOutputStream(file).use { fos ->
                            fos.write(response.body()!!.bytes())
                            fos.flush()
                            // Call the callback with the saved file
                            callback?.invoke(file)
                        }
                    } catch (e: IOException) {
                        error?.invoke(e)
                    }
                } else {
                    // A non-success status such as 404 closes the body and reports an IOException
                    // whose message includes the response's string form.
                    response.body()?.close()
                    error?.invoke(IOException("Failed to download file: $response"))
                }
            }
        })
    }

    fun deleteFile(fileOrDirectory: File) {
        // Children are deleted first because File.delete fails on a non-empty directory. The
        // result of delete is ignored, so failures pass silently.
        if (fileOrDirectory.isDirectory) fileOrDirectory.listFiles()?.forEach { deleteFile(it) }
        fileOrDirectory.delete()
    }

    /**
     * Writes the content to a file on the external storage
     * that can be opened outside of the app.
     */
    @Throws(IOException::class)
    private fun writeFile(
        bytes: ByteArray,
        filename: String,
        activity: MainActivity,
        callback: (File) -> Unit,
        error: (Throwable) -> Unit
    ) {
        // All writing happens inside this handler, so it runs only after checkPermission reports a
        // result.
        val permissionHandler = object : PermissionHandler {
            override fun permissionResult(granted: Boolean) {
                if (granted) {
                    try {
                        // MEDIA_MOUNTED is the only state that gives read and write access; any
                        // other state ends the call with an error.
                        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
                            error(IllegalStateException("Storage not available"))
                            return
                        }

                        // todo: use file library & verify path
                        val downloadsPath =
                            Environment.getExternalStorageDirectory().absolutePath + "/download"

                        // Create the path if it does not exist
                        File(downloadsPath).mkdirs()

                        // Create and open the file
                        val downloadedFile = File(downloadsPath, filename)
                        // FileOutputStream truncates any existing file with this name in the
                        // download folder.
                        FileOutputStream(downloadedFile).use { fOut ->

                        // Write the contents of bytes to stream
                        fOut.write(bytes)

                        // Closing the stream ensures that your data is flushed to the file
                        fOut.flush()
                        }

                        if (!downloadedFile.exists()) {
                            error(IOException("Unable to save map image"))
                        } else {
                            // Logs under a different tag from LOG_TAG.
                            Log.d("PropertyForce", "Wrote ${downloadedFile.length()} bytes")
                            callback(downloadedFile)
                        }
                    } catch (ex: Exception) {
                        // Any exception from creating the folder, writing or the callback goes to
                        // error.
                        error(ex)
                    }

                } else {
                    error(IllegalStateException("Permission denied"))
                }
            }

            override val requestCode: Int get() {
                return 39489
            }
        }

        activity.checkPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            "External storage permission is needed to share the document with another app",
            permissionHandler
        )
    }

    /**
     * Requires the following permission in the manifest:
     * <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
     */
    fun shareFile(
        content: String,
        filename: String,
        mimeType: String,
        title: String,
        activity: MainActivity,
        error: (Throwable) -> Unit
    ) {
        // content must be Base64. A decoding failure is thrown straight out of this method and
        // does not reach the error callback.
        val bytes = Base64.decode(content, Base64.DEFAULT)

        writeFile(
            bytes,
            filename,
            activity,
            callback = {
                try {
                    // Failures while building the URI or starting the chooser are passed to error,
                    // for example when no FileProvider path covers the download folder.
                    shareFile(it, mimeType, title, activity)
                } catch (e: Exception) {
                    error(e)
                }
            },
            error = {
                error(it)
            }
        )
    }

    fun shareFile(
        file: File,
        mimeType: String,
        title: String,
        activity: Activity
    ) {
        val uri = getUri(file, activity)
        val intent = Intent(Intent.ACTION_VIEW)

        intent.setDataAndType(uri, mimeType)
        // Without this flag the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        activity.startActivity(Intent.createChooser(intent, title))
    }

    fun cleanFileName(name: String): String {
        // Replaces each character outside letters, digits, underscore, dot and dash, so "my
        // file(1).pdf" becomes "my_file_1_.pdf".
        return name.replace("[^a-zA-Z0-9_.-]".toRegex(), "_")
    }

    private fun validFileChar(inChar: Char): Boolean {
        // Accepts only uppercase ASCII letters, digits and underscore, so lowercase letters fail
        // this check.
        return (inChar in 'A'..'Z' || inChar in '0'..'9' || inChar == '_')
    }

    /**
     * Drops invalid characters instead of replacing them, and leaves prefix unfiltered. With
     * prefix "IMG_" and raw "Ab-12", the result is "IMG_A12".
     */
    fun conditionFilename(rawFilename: String, prefix: String): String {
        val sb = StringBuilder(prefix)

        for (i in rawFilename.indices) {
            if (validFileChar(rawFilename[i])) {
                sb.append(rawFilename[i])
            }
        }

        return sb.toString()
    }

    fun fileExists(fname: String, context: Context): Boolean {
        val file: File

        return try {
            // getFileStreamPath throws IllegalArgumentException for a name that contains a path
            // separator, and such a name is reported as not existing.
            file = context.getFileStreamPath(fname)
            file.exists()
        } catch (e: IllegalArgumentException) {
            false
        }
    }
}
