package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.RadioButton

import androidx.fragment.app.DialogFragment

import com.alremex.common.utils.DialogUtils
import com.alremex.propertyforcecore.R

class WalkingFarmExportChooser : DialogFragment() {

    companion object {
        /**
         * This is held statically, so it outlives any dialog instance. It must be set before OK is
         * pressed, or the !! throws.
         */
        private var callback: Callback? = null

        fun setCallback(cb: Callback) {
            callback = cb
        }
    }

    interface Callback {
        fun exportCsv()
        fun exportPdf()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Get the layout inflater
        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.walking_farm_export, null)
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
        // Only a checked CSV radio exports CSV; any other state exports PDF.
        val button = view.findViewById<RadioButton>(R.id.radio_csv)
        // Add action buttons
        builder.setPositiveButton(android.R.string.ok) { _,_ ->
            if (button.isChecked) {
                callback!!.exportCsv()
            }
            else {
                callback!!.exportPdf()
            }
        }
        // Cancel only dismisses the dialog; neither export runs.
        builder.setNegativeButton(android.R.string.cancel
        ) { _, _ ->
            // User cancelled the dialog
        }

        val dialog = builder.create()
        DialogUtils.setButtonTextColor(dialog)
        return dialog
    }


}
