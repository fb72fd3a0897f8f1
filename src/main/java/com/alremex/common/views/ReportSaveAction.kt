/*
 * Defers a save: invoking it passes the stored report to the callback given at construction.
 */
package com.alremex.common.views

import com.alremex.common.models.CloudFarmReport

class ReportSaveAction(
    private val callback: (CloudFarmReport) -> Unit,
    private val cloud: CloudFarmReport
) : () -> Unit {

    override fun invoke() {
        callback(cloud)
    }
}
