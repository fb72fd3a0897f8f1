/*
 * App Center crash listener that attaches device data to each crash report, logs failed uploads
 * through RemoteLogger and shows a toast when a report is sent.
 */
package com.alremex.common.utils

import android.widget.Toast
import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import com.microsoft.appcenter.crashes.model.ErrorReport
import com.alremex.common.ApplicationCommon
import com.alremex.common.utils.logging.RemoteLogger

class CrashListener : AbstractCrashesListener() {
    override fun getErrorAttachments(report: ErrorReport): Iterable<ErrorAttachmentLog> {
        val attachments = mutableListOf<ErrorAttachmentLog>()
        // Throws if ApplicationCommon.application is still null while a report is being built;
        // onSendingFailed dereferences it the same way.
        val context = ApplicationCommon.application!!
        attachments.add(ErrorAttachmentLog.attachmentWithText(
                DeviceData.instance(context).getDeviceDataString(context),
                "deviceData.txt"))
        return attachments
    }

    override fun onSendingFailed(report: ErrorReport, e: Exception?) {
        val app = ApplicationCommon.application!!
        val logger = RemoteLogger.Instance.getLogger(app)
        // The exception may be null, so this branch logs the message alone instead of passing null
        // on.
        if (e == null) {
            logger.severe("Unable to send crash report")
        } else {
            logger.severe("Unable to send crash report", e)
        }
    }

    override fun onSendingSucceeded(report: ErrorReport) {
        Toast.makeText(ApplicationCommon.application, "Crash report sent", Toast.LENGTH_LONG).show()
    }
}
