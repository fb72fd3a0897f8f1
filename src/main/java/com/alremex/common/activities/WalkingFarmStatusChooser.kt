/*
 * Shows a title-less dialog with one radio button per LeadStatus, listed in reverse of their
 * declared order and coloured by each status. Tapping a button sends the chosen status straight to
 * the target fragment's onActivityResult and closes the dialog, so the caller must set a target
 * fragment before showing it.
 */
package com.alremex.common.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.DialogFragment

import com.alremex.common.models.LeadStatus
import com.alremex.propertyforcecore.R

import java.util.Arrays
import java.util.Collections

class WalkingFarmStatusChooser : DialogFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v: View = inflater.inflate(R.layout.walking_farm_prop_status, container)
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        val context: Context = activity!!
        val res = context.resources
        
        // values() returns a new array and Arrays.asList wraps it at a fixed size, so the in-place
        // reverse below changes only this list's order. For statuses A, B, C the buttons read C,
        // B, A.
        val statuses = Arrays.asList(*LeadStatus.values())
        Collections.reverse(statuses)
        val radioGroup:RadioGroup = view.findViewById(R.id.status_radio_group)
        for (status in statuses) {
            val button = RadioButton(context)

            val params = RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT)
            // These margins are in pixels, not density-independent units.
            params.setMargins(0, 5, 0, 5)
            button.layoutParams = params

            button.text = status.getDescription(context)
            button.setTextColor(res.getColor(android.R.color.white))
            button.setBackgroundColor(status.getColor(context))
            // Each click acts on its selection right away rather than through the group's
            // checked-change listener.
            button.setOnClickListener { saveStatus(status) }
            radioGroup.addView(button)
        }
    }

    private fun saveStatus(status: LeadStatus) {
        Intent().also {
            intent ->
            intent.putExtra("lead_status", status)
            // Calls the target directly with REQUEST_CODE and result code 0. The receiver reads
            // the status from the lead_status extra, which the enum supplies as a Serializable.
            targetFragment!!.onActivityResult(REQUEST_CODE, 0, intent)
        }
        dismiss()
    }

    companion object {
        val REQUEST_CODE = 30947
    }
}
