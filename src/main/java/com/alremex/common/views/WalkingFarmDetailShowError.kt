/*
 * Hides the activity's progress indicator, then shows the walking-farm property error dialog.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.propertyforcecore.R

object WalkingFarmDetailShowError : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        // Inside apply, showDialog resolves to the shared DialogUtils instance, while hideProgress
        // is called on the activity.
        DialogUtils.getInstance().apply {
            activity.hideProgress()
            showDialog(activity, R.string.error_walking_farm_property)
        }
    }
}
