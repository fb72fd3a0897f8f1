/*
 * Handles a failed report-name save by logging it and showing an error dialog; outer three times
 * reaches FarmMapSaveReport.
 */
package com.alremex.common.views

class FarmMapReportNameError(val outer: FarmMapAskReportName) :
    Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        outer.outer.outer.map.logger.severe("Error saving farm report", error)
        outer.outer.outer.dialogUtils.showDialog(outer.outer.outer.activity, "An error occurred - unable to save report")
    }

}
