/*
 * Handles a failed billing query for the report product by logging the error and showing the
 * shared system-error dialog.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils

class ReportQueryErrorHandler(
    private val outer: ReportDialogAction,
    private val dialogUtils: DialogUtils,
    private val activity: MainActivity
) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        outer.farmMap.logger.severe("Error querying billing service: $error")
        dialogUtils.reportSystemError(activity)
    }
}
