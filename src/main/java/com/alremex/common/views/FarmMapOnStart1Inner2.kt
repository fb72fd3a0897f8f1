/*
 * Handles failure of the start-up report-count lookup by logging it as severe and showing the
 * generic system-error dialog.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils

class FarmMapOnStart1Inner2(private val onStart: FarmMapOnStart1, private val activity: MainActivity) :
    Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        onStart.map.logger.severe("Error checking farm count", error)
        DialogUtils.getInstance().reportSystemError(activity)
    }
}
