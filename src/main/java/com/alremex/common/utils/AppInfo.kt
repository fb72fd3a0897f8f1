/*
 * Defines a Parse object that snapshots the app's version, settings, package, screen size, device
 * data and web service environment. send collects these from Settings, AppUtils,
 * PropertyInfoService, DeviceData and the package manager. It adds the current Parse user when one
 * is logged in. It then passes the object to ParseDotComService to be saved with retries, and logs
 * the result.
 */
package com.alremex.common.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseUser
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

@ParseClassName("AppInfo")
class AppInfo : ParseObject() {

    fun send(activity: FragmentActivity) {
        val context: Context = activity as Context
        val settings = Settings(context)
        val resources = activity.getResources()

        put("version", AppUtils.getInstance(context).getVersion(context))
        put("buildNumber", getVersionCode(context))
        val securityCode = settings.securityCode
        // A missing security code or data provider is stored as an empty string, so both fields
        // are always present.
        put("securityCode", securityCode ?: "")
        val dataProvider = settings.dataProvider
        put("dataProvider", dataProvider ?: "")
        put("package", activity.getPackageName())
        put("productionWebService", PropertyInfoService.isProductionWebService(context))
        put("androidSize", getSizeName(context))
        put("deviceData", DeviceData.instance(context).deviceDataString)

        // The address is recorded only for non-production web services. It is the locally stored
        // test address if that is non-empty, otherwise the bundled default URL.
        if (!PropertyInfoService.isProductionWebService(context)) {
            var item = AppUtils.getInstance(context).localStorage.getItem(PropertyInfoService.TEST_WS_ADDR_KEY)
            if (item == null || item.isEmpty())
                item = resources.getString(R.string.propertyforce_web_service_url)
            put("webserviceAddress", item!!)
        }

        if (ParseUser.getCurrentUser() != null)
            put("user", ParseUser.getCurrentUser())

        ParseDotComService.saveWithRetry(this, context, ParseDotComService.getSaveCallback { e ->
            if (e == null) {
                Log.d("PropertyForce", "Saved app information to parse")
            } else {
                e.printStackTrace()
            }
        })

        // The toast is shown as soon as the save is handed off, before it completes and regardless
        // of its outcome.
        Toast.makeText(context, "Settings sent", Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns the integer versionCode as text, or 'Unknown' when the package lookup throws
     * NameNotFoundException.
     */
    fun getVersionCode(context: Context): String {
        val retVal: String
        try {
            retVal = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            return "Unknown"
        }

        return retVal
    }

    companion object {
        const val CLASS_NAME = "AppInfo"


        private fun getSizeName(context: Context): String {
            val xlargeBit = 0x04
            val largeBit = 0x03
            val normalBit = 0x02
            val smallBit = 0x01

            // Get the size
            val screenSize = context.getResources().configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK

            var screenSizeName = "undefined"

            // The masked values 1 to 4 match Android's small-to-xlarge size constants. For
            // example, screenLayout 0x12 masks to 0x02 and gives 'normal'. A value of 0 or any
            // other value leaves 'undefined'.
            when (screenSize) {
                xlargeBit -> screenSizeName = "xlarge"
                largeBit -> screenSizeName = "large"
                normalBit -> screenSizeName = "normal"
                smallBit -> screenSizeName = "small"
            }

            return screenSizeName
        }
    }


}
