/*
 * Creates and shows a prepared report dialog, applying the shared button text colors after
 * creation and before showing.
 */
package com.alremex.common.views

import android.app.AlertDialog
import com.alremex.common.utils.DialogUtils

class ShowReportDialogRunnable(private val builder: AlertDialog.Builder) : Runnable {
    override fun run() {
        val dialog = builder.create()
        DialogUtils.setButtonTextColor(dialog)
        dialog.show()
    }
}
