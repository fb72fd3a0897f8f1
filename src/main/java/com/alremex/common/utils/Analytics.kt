/*
 * Sends Google Analytics events tagged with the stored security code and office name. Every call
 * shares one lazily built tracker. An event that arrives while no tracker exists is queued.
 * getTracker flushes the queue once the user id step is settled, either by attaching the Parse
 * user's tracking id or because the user opted out.
 */
package com.alremex.common.utils

import android.content.Context

import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.parse.ParseUser
import com.alremex.common.Resource
import com.alremex.common.models.User
import com.alremex.common.utils.services.ParseDotComService

import java.util.ArrayList

import kotlin.jvm.JvmStatic

object Analytics {
    private var tracker: Tracker? = null
    /**
     * Events waiting to be sent. The list is null when nothing is queued and is reset to null
     * after a flush.
     */
    private var trackEvents: MutableList<TrackEvent>? = null
    /**
     * Set to true once the uid is attached or the opt-out makes it unneeded. Until then, every
     * getTracker call retries, and a retry succeeds only when Parse is ready and a user with an
     * objectId exists.
     */
    private var trackingUserIdSet: Boolean = false

    @Synchronized
    private fun getTracker(context: Context): Tracker {
        if (tracker == null) {
            val analyticsTrackingId = Resource.getAnalyticsTrackingId(context)
            val googleAnalytics = GoogleAnalytics.getInstance(context)
            tracker = googleAnalytics.newTracker(analyticsTrackingId)
        }
        if (!trackingUserIdSet && ParseDotComService.getInstance().isParseReady) {
            val settings = Settings(context)
            if (!settings.isGaOptOut) {
                val user = ParseUser.getCurrentUser() as User?
                if (user != null && user.objectId != null) {
                    tracker!!.set("&uid", user.getTrackingId(context))
                    trackingUserIdSet = true
                }
            } else
                trackingUserIdSet = true
        }
        // The flush waits for the uid step so queued events carry the uid when one is used. Events
        // sent directly through track while the flag is false go out without it.
        if (trackEvents != null && trackingUserIdSet) {
            for (trackEvent in trackEvents!!) {
                track(trackEvent.category, trackEvent.action, trackEvent.label, trackEvent.value, tracker!!, context)
            }
            trackEvents = null
        }
        return tracker!!
    }

    @JvmStatic
    fun track(category: String, action: String, context: Context) {
        track(category, action, null, null, context)
    }

    @JvmStatic
    fun track(category: String, action: String, label: String?, value: Long?, context: Context) {
        // An IllegalStateException from building the tracker is swallowed. If tracker is still
        // null afterwards, the event is queued instead of sent.
        try {
            getTracker(context)
        } catch (e: IllegalStateException) {
            // the tracker may not be available yet; the event is queued below
        }

        if (tracker == null) {
            if (trackEvents == null)
                trackEvents = ArrayList()
            trackEvents!!.add(TrackEvent(category, action, label, value))
        } else {
            track(category, action, label, value, tracker!!, context)
        }
    }

    private fun track(category: String, action: String, label: String?, value: Long?, tracker: Tracker, context: Context) {

        val settings = Settings(context)
        val securityCode = settings.securityCode
        val officeName = settings.officeName

        // Dimensions 1 and 3 both carry the security code and dimension 2 the office name. Label
        // and value are added only when non-null.
        val eventBuilder = HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setCustomDimension(1, securityCode)
                .setCustomDimension(3, securityCode)
                .setCustomDimension(2, officeName)

        if (label != null)
            eventBuilder.setLabel(label)
        if (value != null)
            eventBuilder.setValue(value)
        tracker.send(eventBuilder.build())
    }

    private class TrackEvent(internal val category: String, internal val action: String, internal val label: String?, internal val value: Long?)

}
