/*
 * Builds the rep's contact dialog from Settings. The message lists company, phone and e-mail one
 * per line, leaving out blank ones. Call and E-mail buttons are added only for a non-blank phone
 * or e-mail.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R

/**
 * The rep's contact card: name, company, phone and e-mail from Settings, with buttons to call or
 * e-mail the rep when those are known.
 */
class ContactDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val settings = Settings(activity)
        val phone = settings.repPhone
        val email = settings.repEmail

        // For example, with company and e-mail set but a blank phone, the message has two lines:
        // company, then e-mail.
        val card = listOf(settings.companyName, phone, email).filter { StringUtilities.isNotBlank(it) }
        val builder = AlertDialog.Builder(activity)
                .setTitle(getString(R.string.contact_agent, settings.repFullName))
                .setMessage(card.joinToString("\n"))
                .setNegativeButton(R.string.close, DialogUtils.doNothingListener)
        if (StringUtilities.isNotBlank(phone)) {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            builder.setPositiveButton(R.string.contact_call) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
            }
        }
        if (StringUtilities.isNotBlank(email)) {
            // Reached only when the isNotBlank(email) check above passed. sendEmail is given empty
            // strings for its two middle arguments.
            builder.setNeutralButton(R.string.contact_email) { _, _ ->
                EmailHelper(activity).sendEmail(email!!, "", "", activity)
            }
        }
        val dialog = builder.create()
        // Runs after create, so the button colour is applied to the built dialog.
        DialogUtils.setButtonTextColor(dialog)
        return dialog
    }
}
