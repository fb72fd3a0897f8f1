/*
 * Saves the prepared cloud report with the web report content. Success continues to
 * FarmMapAskReportName for naming, while failure logs the error and shows a dialog.
 */
package com.alremex.common.views

import com.alremex.common.models.CloudFarmReport

class FarmMapSaveReportContent(val outer: FarmMapSaveReport) : Function1<CloudFarmReport, Unit> {
    override fun invoke(cloudReport: CloudFarmReport) {
        cloudReport.save(outer.reportContent!!, outer.activity,
            FarmMapAskReportName(this, cloudReport),
            {
                outer.map.logger.severe("Error saving farm report", it)
                outer.dialogUtils.showDialog(outer.activity, "An error occurred - unable to save report")
            })
    }

}
