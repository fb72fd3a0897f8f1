/*
 * Handles a failed farm-key request by showing the system-error dialog, then logging the
 * throwable, which may be null, through the activity's RemoteLogger.
 */
package com.alremex.common.views

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.logging.RemoteLogger

class GetKeyErrorCallback(private val activity: MainActivity) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        DialogUtils.getInstance().reportSystemError(activity)
        RemoteLogger.getLogger(activity).severe("Error getting farm key", e)
    }
}
