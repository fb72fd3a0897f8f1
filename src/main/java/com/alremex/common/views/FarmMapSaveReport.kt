/*
 * Takes the given string and begins saving. It joins the map's current filters into one string
 * and, with the web report content, has the map prepare a cloud record that
 * FarmMapSaveReportContent then saves.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.services.WebServiceFarmReport

class FarmMapSaveReport (val map: FarmMap, val reportContent: WebServiceFarmReport?, val activity: MainActivity, val dialogUtils: DialogUtils) :
    Function1<String?, Unit> {
    override fun invoke(s: String?) {
        val filters = map.farmFilters

        val combinedFilter = filters!!.filter.toString()

        map.setUpReportForSave(s!!, combinedFilter, reportContent, FarmMapSaveReportContent(this))
    }

}
