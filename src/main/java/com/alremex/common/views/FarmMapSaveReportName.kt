/*
 * Saves the user-chosen name onto an already stored farm report, then routes to purchase or
 * display. It takes the map, activity and dialog helper from FarmMapSaveReport through the outer
 * chain, toggles the keyboard that FarmMapAskReportName forced up, and saves with retry.
 */
package com.alremex.common.views

import android.view.inputmethod.InputMethodManager
import com.parse.ParseException
import com.parse.SaveCallback
import com.alremex.common.utils.Settings
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.propertyforcecore.R

class FarmMapSaveReportName(val outer: FarmMapAskReportName) :
    Function1<String, Unit> {
    override fun invoke(name: String) {
        val map = outer.outer.outer.map
        val activity = outer.outer.outer.activity
        val dialogUtils = outer.outer.outer.dialogUtils
        val cloudReport = outer.cloudReport
        val mgr = map.inputMethodManager
        mgr!!.toggleSoftInput(
            InputMethodManager.SHOW_IMPLICIT,
            0
        )
        activity.showProgress(R.string.saving_report)
        cloudReport.name = name
        // On success, when the farm purchase setting is on, the report is offered for purchase
        // instead of being shown directly; errors only log and show a dialog.
        ParseDotComService.saveWithRetry(cloudReport, activity, object : SaveCallback {
            override fun done(e: ParseException?) {
                if (e == null) {
                    map.logger.info("Saved farm ${cloudReport.objectId}")

                    if (Settings(activity).farmPurchase(activity)) {
                        map.promptForPurchase(cloudReport)
                    } else {
                        map.showReport(cloudReport, activity)
                    }
                } else {
                    map.logger.severe("Error saving farm report", e)
                    dialogUtils.showDialog(activity, "An error occurred - unable to save report")
                }
            }
        })
    }

}
