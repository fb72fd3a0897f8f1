/*
 * Handles the report count fetched at start. At or above the free limit, the map prompts for a
 * subscription; otherwise the blocking progress is hidden.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.billing.InAppProduct

class FarmMapOnStart1Inner1(private val onStart: FarmMapOnStart1, private val activity: MainActivity) :
    Function1<Int, Unit> {
    override fun invoke(reportCount: Int) {
        if (reportCount >= InAppProduct.FarmSubscription.FARM_REPORT_FREE_LIMIT) {
            onStart.map.promptForSubscription(activity)
        } else {
            activity.hideProgress()
        }
    }
}
