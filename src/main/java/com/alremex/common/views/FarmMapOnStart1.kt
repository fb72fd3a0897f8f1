/*
 * Runs when the farm map starts with an activity. It decides whether a user without a farm
 * subscription must be stopped, shows credits when the settings call for them, and records a
 * map-view tracking event. The report-count lookup is asynchronous, so the credits check and
 * tracking run before its handlers decide.
 */
package com.alremex.common.views

import android.content.Context
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.billing.InAppProduct

class FarmMapOnStart1(val map: FarmMap) : Function1<MainActivity, Unit> {
    override fun invoke(activity: MainActivity) {

        if (Settings(activity as Context).isFarmSubscriptionRequired) {
            map.logger.info("Farm subscription required, checking subscription status")

            val farmSub = InAppProduct.FarmSubscription()

            if (!farmSub.userHasEntitlement(activity)) {

                map.logger.info("User does not have farm subscription")

                // Stays visible until FarmMapOnStart1Inner1 either hides it or prompts for a
                // subscription.
                activity.showNonCancelableProgress()

                FarmReportHelper.getReportCount(
                    activity,
                    FarmMapOnStart1Inner1(this, activity),
                FarmMapOnStart1Inner2(this, activity)
                )

            } else {
                map.logger.info("Farm subscription purchased")
                activity.hideProgress()
            }
        } else {
            activity.hideProgress()
        }

        if (Settings(activity as Context).isBlackKnight(activity)) {
            map.showCredits()
        }

        activity.track("neighborhood_farm", "map_view")
    }
}
