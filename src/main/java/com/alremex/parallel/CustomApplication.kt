/*
 * This Application subclass supplies the app's settings screen and messaging service and records
 * EULA acceptance on the device and on the current Parse user. At startup it registers a resource
 * provider that reads the analytics tracking ID from an XML resource, then sets up Parse. onCreate
 * stores the instance in ApplicationCommon.application, and getInstance casts that field back, so
 * getInstance is usable only after onCreate has run.
 */
package com.alremex.parallel

import android.content.Context
import android.util.Log
import com.parse.ParseUser
import com.alremex.common.ApplicationCommon
import com.alremex.common.R
import com.alremex.common.Resource
import com.alremex.common.utils.FirebaseMessageService
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.views.AbstractSettingsScreen
import org.xmlpull.v1.XmlPullParser

class CustomApplication : ApplicationCommon() {

    override fun getSettingsScreen(): AbstractSettingsScreen {
        return SettingsScreen()
    }

    override fun getFirebaseMessageService(): FirebaseMessageService {
        return MyFirebaseMessagingService()
    }

    override fun saveEulaAcceptance() {
        val eulaVersion = resources.getInteger(R.integer.eula_version)
        val settings = Settings(this)
        settings.setFirstRun("false")
        settings.setEulaVersion(eulaVersion)

        // The local settings are written first, so acceptance is kept even when no authenticated
        // user exists or the Parse call throws; saveEventually lets the server save happen later.
        try {
            val currentUser = ParseUser.getCurrentUser()
            if(currentUser != null && currentUser.isAuthenticated){
                currentUser.put(ACCEPTED_VERSION_KEY, eulaVersion)
                currentUser.saveEventually()
            }
        } catch (e: Exception) {
            Log.e("PropertyForce", "Exception getting user", e)
        }

    }

    override fun onCreate() {
        super.onCreate()

        ApplicationCommon.application = this

        Resource.setResourceProvider(object : Resource.DefaultResourceProvider() {

            // Walks the XML events and returns the text of the first "string" element. If the
            // document ends without one, or a checked exception is logged, it returns an empty
            // string.
            override fun getAnalyticsTrackingId(context: Context): String {
                val xpp = this@CustomApplication.resources.getXml(R.xml.analytics)

                try {
                    var eventType = xpp.eventType
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xpp.name == "string") {
                                eventType = xpp.next()
                                if (eventType == XmlPullParser.TEXT) {
                                    Log.d("PropertyForce", "Tracking ID = " + xpp.text)
                                    return xpp.text
                                }
                            }
                        }
                        eventType = xpp.next()
                    }
                } catch (t: Exception) {
                    // Runtime exceptions reach the caller unchanged; only checked ones, such as
                    // parser or I/O errors, are logged remotely.
                    if (t is RuntimeException) {
                        throw t
                    }
                    RemoteLogger.getLogger(this@CustomApplication).severe("Error getting GA tracking ID", t)
                } finally {
                    xpp.close()
                }

                Log.w("PropertyForce", "No tracking ID found")
                return ""
            }
        })

        // Setup Parse
        ParseDotComService.getInstance().setUpParse(this)
    }

    override val version: String get() {
        return "4.4.19"
    }

    companion object{
        fun getInstance() : CustomApplication{
            return ApplicationCommon.application as CustomApplication
        }
    }
}
