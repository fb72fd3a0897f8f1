/*
 * Runs after a farm report record has been saved. It logs the save, clears the progress indicator
 * and opens the name dialog, whose handlers reach the map through this object's outer chain.
 */
package com.alremex.common.views

import android.view.inputmethod.InputMethodManager
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.utils.FarmReportHelper

class FarmMapAskReportName(val outer: FarmMapSaveReportContent, val cloudReport: CloudFarmReport) :
    Function0<Unit> {
    override fun invoke() {
        outer.outer.map.logger.info("Saved farm ${cloudReport.objectId}")
        outer.outer.activity.hideProgress()
        FarmReportHelper.editReportName("Save", false, "", null, outer.outer.activity,
            FarmMapSaveReportName(this),
            FarmMapReportNameError(this)
        )
        // Forces the soft keyboard up for the name dialog; FarmMapSaveReportName toggles it again
        // once a name is entered.
        outer.outer.map.inputMethodManager?.toggleSoftInput(
            InputMethodManager.SHOW_FORCED,
            0
        )
    }

}
