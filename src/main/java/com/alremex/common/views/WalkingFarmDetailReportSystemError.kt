/*
 * Passes the given activity, here named result, to the shared DialogUtils system-error report.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils

object WalkingFarmDetailReportSystemError : (MainActivity) -> Unit {
    override fun invoke(result: MainActivity) {
        DialogUtils.getInstance().reportSystemError(result)
    }
}
