/*
 * Collects device, app and user details into an ordered field map and renders it as text in two
 * layouts. The constructors fill both layouts at once: a compact one using "|" between name and
 * value and "," between entries, and a readable one using a space and the system line separator.
 * The companion keeps one cached instance until reset() clears it. For users who opted out,
 * getDeviceDataString rebuilds the text on each call without user identifiers, using a space and
 * ", ".
 */
package com.alremex.common.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

import com.alremex.common.Resource
import com.alremex.propertyforcecore.R

import java.util.LinkedHashMap

class DeviceData {
    /**
     * lateinit is safe to read after construction because both constructors call a setDeviceData
     * overload that assigns both strings.
     */
    lateinit var deviceDataURLString: String
    lateinit var deviceDataString: String

    constructor(officeCode: String, userName: String, context: Context) {
        setDeviceData(officeCode, userName, context)
    }

    private constructor(activity: Context) {
        setDeviceData(activity)
    }

    internal fun getDeviceDataString(context: Context): String {
        val settings = Settings(context)
        // Opted-out users get the data without user identifiers
        return if (settings.isGaOptOut) {
            val userName = settings.username
            getDeviceDataString(getDeviceData(settings.securityCode, userName, context, true), " ", ", ")
        } else deviceDataString
    }

    private fun setDeviceData(context: Context) {
        val settings = Settings(context)
        val userName = settings.username
        // A blank username falls back to the agent email, so the USERNAME entry carries the email
        // instead.
        setDeviceData(settings.securityCode, if (StringUtilities.isBlank(userName)) settings.agentEmail else userName, context)
    }

    private fun setDeviceData(officeCode: String?, userName: String?, context: Context) {
        val data = getDeviceData(officeCode, userName, context)
        deviceDataURLString = getDeviceDataString(data, "|", ",")
        deviceDataString = getDeviceDataString(data, " ", System.getProperty("line.separator"))
    }

    private fun getDeviceData(officeCode: String?, userName: String?, context: Context, optOut: Boolean = false): Map<Field, String> {
        val deviceName = Build.MANUFACTURER + " " + Build.MODEL
        val osVersion = Build.VERSION.RELEASE
        val appName = Resource.getString(context, R.string.app_name)
        val appVersion = AppUtils.getInstance(context).getVersion(context)
        val userId: String? = Settings(context).externalUserId
        // Dimensions come out like "1080x1920 at 420dpi". They are empty when the context is not
        // an Activity or when reading the metrics throws.
        val dimensions: String =
                if (context is Activity) {
                    try {
                        val displayMetrics = DisplayMetrics()
                        val wm: WindowManager = context.getWindowManager()
                        wm.defaultDisplay.getMetrics(displayMetrics)
                        displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels + " at " + displayMetrics.densityDpi + "dpi"
                    } catch (ignore: Throwable) {
                        ""
                    }
                } else ""

        // A LinkedHashMap keeps insertion order, so entries always render APPNAME, APPVERSION,
        // OFFICECODE, DEVICETYPE, DEVICEDIMENSIONS, OS, OSVERSION, then USERNAME and USERID when
        // present.
        val data = LinkedHashMap<Field, String>()
        data[Field.APPNAME] = appName
        data[Field.APPVERSION] = appVersion
        data[Field.OFFICECODE] = if (officeCode == null) "" else officeCode
        data[Field.DEVICETYPE] = deviceName
        data[Field.DEVICEDIMENSIONS] = dimensions
        data[Field.OS] = "Android"
        data[Field.OSVERSION] = osVersion

        if (!optOut) {
            data[Field.USERNAME] = if (userName == null) "" else userName
            // USERID is omitted entirely rather than written empty when there is no external ID.
            if (userId != null) data[Field.USERID] = userId
        }
        return data
    }

    private fun getDeviceDataString(data: Map<Field, String>, delimiter: String, newline: String?): String {
        val builder = StringBuilder()
        for ((key, value) in data) {
            // The separator goes only between entries, never at the start or end. For example, two
            // fields give "APPNAME|X,APPVERSION|1.0".
            if (builder.length > 0) builder.append(newline)
            add(builder, key, value, delimiter)
        }
        return builder.toString()
    }

    private fun add(sb: StringBuilder, field: Field, value: String, delimiter: String) {
        // Appending the enum writes its constant name, such as "OSVERSION".
        sb.append(field)
        sb.append(delimiter)
        sb.append(value)
    }

    private enum class Field {
        DEVICETYPE, OSVERSION, DEVICEDIMENSIONS, OS, APPNAME, APPVERSION, USERNAME, OFFICECODE, USERID
    }

    companion object {
        private var deviceDataInstance: DeviceData? = null

        /**
         * The first call builds the instance from its context; later calls return the cached one
         * whatever context they pass, until reset().
         */
        fun instance(activity: Context): DeviceData {
            if (deviceDataInstance == null) deviceDataInstance = DeviceData(activity)
            return deviceDataInstance!!
        }

        fun reset() {
            deviceDataInstance = null
        }
    }
}
