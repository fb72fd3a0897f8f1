/*
 * Stateless function object that, when invoked with an activity, calls that activity's
 * hideProgress.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity

object WalkingFarmDetailHideProgress : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        activity.hideProgress()
    }

}
