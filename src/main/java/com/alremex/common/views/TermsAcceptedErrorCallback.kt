/*
 * Handles an error thrown while saving terms acceptance. The throwable goes to the supplied
 * RemoteLogger at severe level, then an internal-error dialog appears on the activity.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

class TermsAcceptedErrorCallback(private val logger: RemoteLogger,
                                 private val activity: MainActivity
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        val instance = DialogUtils.getInstance()
        logger.severe("Error saving terms acceptance", error);
        instance.showDialog(activity, R.string.error_internal);
    }
}
