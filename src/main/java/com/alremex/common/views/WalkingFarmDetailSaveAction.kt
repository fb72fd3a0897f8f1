/*
 * Saves edits from the property detail screen. After validation it clones the current property,
 * overwrites the clone's fields with the screen's values, and compares the clone with the
 * original. An unchanged clone only runs the callback. A changed clone is written into the cloud
 * farm and saved in the background when online; offline, the user is asked whether to leave
 * without saving.
 */
package com.alremex.common.views

import android.content.Context

import com.parse.SaveCallback
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.propertyforcecore.R

class WalkingFarmDetailSaveAction(private val detail: WalkingFarmDetail,
                                          private val callback: (() -> Unit),
                                          private val failure: ((Throwable) -> Unit)) : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) {
        // Email and phone must pass validation first; if they fail, nothing else runs and no
        // progress indicator is shown.
        if (!detail.validateFields(R.id.ownerEmail, R.id.ownerPhone))
            return
        // A missing property is reported before showProgress, so no progress indicator is left
        // open on this path.
        if (detail.prop == null) {
            detail.logger!!.severe("Property information not available to perform save")
            DialogUtils.getInstance().reportSystemError(activity)
            return
        }
        activity.showProgress(R.string.saving)

        val prop = detail.prop!!

        // Edits go to a clone so that the original prop stays intact for the change check below.
        val newProperty = prop.clone()
        newProperty.setBedrooms(detail.getValue(R.id.bedsText))
        newProperty.setSalesPrice(detail.getValue(R.id.priceText))
        newProperty.setBathrooms(detail.getValue(R.id.bathsText))
        newProperty.setSaleDate(detail.getValue(R.id.saleDateText))
        newProperty.setPool(detail.getValue(R.id.poolText))
        newProperty.setBuildingArea(detail.getValue(R.id.sqFtText))
        newProperty.setAssessedLandValue(detail.getValue(R.id.assessedText))
        newProperty.setLotArea(detail.getValue(R.id.lotSizeText))
        newProperty.setAssessedImprovementValue(detail.getValue(R.id.improvementText))
        newProperty.setYearBuilt(detail.getValue(R.id.yearBuiltText))
        newProperty.setUseCodeDescription(detail.getValue(R.id.landUse))
        newProperty.setOwnerNameDisplay(detail.getValue(R.id.owner_name_preferred))
        newProperty.setOwnerPhone(detail.getValue(R.id.ownerPhone))
        newProperty.setOwnerEmail(detail.getValue(R.id.ownerEmail))
        newProperty.setNotes(detail.getValue(R.id.notes))

        // != uses equals, so a clone equal to the original skips the network and goes straight to
        // the callback.
        if (prop != newProperty) {
            val context : Context = activity
            if (AppUtils.getInstance(context).isOnline(context)) {
                // The property at detail.index is replaced before the save, so the saved farm
                // includes the edit.
                detail.cloudFarm!!.updateProperty(detail.index, newProperty)
                detail.cloudFarm!!.saveInBackground(SaveCallback { e ->
                    if (e == null) {
                        // Tracking, the callback and hiding progress run only when the save
                        // reports no error.
                        activity.track("walking_farm", "update_property_details")
                        callback()
                        activity.hideProgress()
                    } else {
                        failure(e)
                    }
                })
            }
            else {
                // When offline, this listener runs the callback without saving; it is passed along
                // with the leave label, and the do-nothing listener with stay.
                val listener = DialogUtils.getListener({ _, _ ->
                    callback()
                })
                val doNothingListener = DialogUtils.doNothingListener
                try {
                    DialogUtils.getInstance().showDialog(activity, R.string.error_save_text,
                            R.string.error_save_title, listener,
                            doNothingListener,
                            R.string.leave, R.string.stay)
                } catch (e: Exception) {

                }
            }
        }
        else {
            callback()
            activity.hideProgress()
        }
    }
}
