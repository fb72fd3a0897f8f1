/*
 * Shows a dialog that asks for an email address and subject, with the subject prefilled from the
 * fragment arguments, and reports the result to a serializable callback passed under the
 * "callback" argument. onCreateDialog builds the AlertDialog, and on first show it replaces the
 * positive button's click handler so the dialog stays open until the inputs pass validation. Only
 * then is done called and the dialog dismissed, while Cancel calls canceled. onStart recolors the
 * buttons with the accent color.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R

import java.io.Serializable

class SendDocumentDialog : DialogFragment() {
    /**
     * Set on the first show so the button handlers are wired once, even if the show listener fires
     * again.
     */
    private var alertReady = false
    private var alertDialog: AlertDialog? = null
    private var theView: View? = null

    interface DocumentCallback : Serializable {
        fun done(email: String, subect: String)
        fun canceled()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val arguments = arguments!!
        // The caller must put a DocumentCallback under "callback", or this cast throws.
        val callback = arguments.getSerializable("callback") as DocumentCallback

        val activity = activity as MainActivity?
        val builder = AlertDialog.Builder(activity)

        theView = this.activity!!.layoutInflater.inflate(R.layout.dialog_send_document, null)
        builder.setView(theView)

        val view = theView!!

        val emailField = view.findViewById<EditText>(R.id.email)

        val subjectField = theView!!.findViewById<EditText>(R.id.subject)
        subjectField.setText(arguments.getString("subject"))

        // A no-op listener still makes the dialog create the positive button. Its click handler is
        // replaced in the show listener, so pressing OK no longer dismisses the dialog
        // automatically.
        builder.setPositiveButton(android.R.string.ok) { _, _ -> }
        builder.setNegativeButton(android.R.string.cancel) { _, _ -> callback.canceled() }

        alertDialog = builder.create()

        val emailHelper = EmailHelper(this.activity!!)

        // override behaviour of the positive button to defer dialog dismissal until valid information has been entered
        alertDialog!!.setOnShowListener {
            if (!alertReady) {
                alertReady = true

                val positive = alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE)
                positive.setTextColor(Color.BLACK)
                positive.setOnClickListener {
                    val emailErrorTextView = theView!!.findViewById<View>(R.id.email_error) as TextView
                    // The result is true when there is an error. The format check below runs only
                    // when the field is non-empty, so at most one email message is shown.
                    var stemp = validateNotEmpty(emailField, emailErrorTextView, R.string.error_email_missing, activity!!)
                    val email = emailField.text.toString()

                    if (!stemp) {
                        stemp = !emailHelper.validEmail(email)
                        if (stemp) {
                            emailErrorTextView.text = activity!!.getString(R.string.error_email_invalid)
                            emailErrorTextView.visibility = View.VISIBLE
                        }
                    }

                    val subjectErrorTextView = theView!!.findViewById<View>(R.id.subject_error) as TextView

                    // Non-short-circuit `or` validates the subject even when the email already
                    // failed, so both error messages can show together.
                    stemp = validateNotEmpty(subjectField, subjectErrorTextView, R.string.error_subject_missing, activity) or stemp

                    // Dismissal happens only when both checks passed; otherwise the dialog stays
                    // open with its error texts visible.
                    if (!stemp) {
                        callback.done(email, subjectField.text.toString())
                        alertDialog!!.dismiss()
                    }
                }

                val negative = alertDialog!!.getButton(DialogInterface.BUTTON_NEGATIVE)
                negative.setTextColor(Color.BLACK)
            }
        }

        return alertDialog!!
    }

    override fun onStart() {
        super.onStart()

        // Runs after the dialog exists, so the buttons can be fetched. The safe calls skip any
        // button that is absent, such as the neutral one.
        val color = Resource.getColor(activity!!, R.color.accent)

        val dialog = (dialog as AlertDialog?)!!
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE) as Button?

        positiveButton?.setTextColor(color)

        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE) as Button?

        negativeButton?.setTextColor(color)

        val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL) as Button?

        neutralButton?.setTextColor(color)
    }

    /**
     * Returns true on an empty field and shows the message, otherwise hides the error view. A null
     * errorText only skips the display.
     */
    private fun validateNotEmpty(value: EditText, errorText: TextView?, errorMessage: Int, context: Context): Boolean {
        var error = false
        if (StringUtilities.isEmpty(value.text.toString())) {
            error = true
            errorText?.text = context.resources.getString(errorMessage)
            errorText?.visibility = View.VISIBLE
        } else {
            errorText?.visibility = View.GONE
        }
        return error
    }

}
