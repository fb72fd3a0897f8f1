/*
 * Shows a form dialog that collects an email, password, first and last name and a state, validates
 * them, and then asks the CoreFact service to create an account. onCreateDialog builds the form,
 * pre-fills the email from Settings and swaps in a positive-button handler once the dialog is
 * shown. That handler runs validate(), closes the dialog, shows progress and passes the field
 * values to CoreFact.createAccount, whose callbacks log the result and show a toast or a system
 * error.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.andreabaccega.widget.FormEditText
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.CoreFact
import com.alremex.propertyforcecore.R

class CoreFactCreateAccountDialog : DialogFragment() {

    /**
     * Set in onCreateDialog; both createAccount callbacks dereference it with !!.
     */
    var logger: RemoteLogger? = null

    lateinit var emailField: FormEditText
    lateinit var passwordField: FormEditText
    lateinit var firstField: FormEditText
    lateinit var lastField: FormEditText
    lateinit var stateField: Spinner
    /**
     * Spinner entries from R.array.states; the selected position indexes this array when the
     * request is built.
     */
    lateinit var states: Array<String>
    private var stateError: TextView? = null

    var alertDialog: AlertDialog? = null
    /**
     * Makes sure the show listener attaches the validating click handler only on the first show.
     */
    var alertReady = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val mainActivity: MainActivity = activity as MainActivity

        val context = mainActivity

        logger = RemoteLogger.Instance.getLogger(context)

        val settings: Settings = Settings(context)

        val builder =
            AlertDialog.Builder(context)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_corefact_create_acct, null)

        builder.setView(view)

        emailField = view.findViewById(R.id.email)
        emailField.setText(settings.agentEmail)

        passwordField = view.findViewById(R.id.password)

        firstField = view.findViewById(R.id.name_first)

        lastField = view.findViewById(R.id.name_last)

        stateField = view.findViewById(R.id.state_spinner)

        stateError = view.findViewById(R.id.state_error)

        states = mainActivity.resources.getStringArray(R.array.states)

        // Position 0 of this spinner counts as "no state chosen" in validate().
        BaseFragment.setUpSpinner(stateField, states, R.layout.spinner_item, android.R.layout.simple_spinner_dropdown_item, context)

        // Long press on the label fills in sample account details
        view.findViewById<View>(R.id.label).setOnLongClickListener { _ ->

            passwordField.setText("corefact")
            firstField.setText(mainActivity.getString(R.string.user_first_name))
            lastField.setText(mainActivity.getString(R.string.user_last_name))
            // Returning false leaves the long press unconsumed, so other long-press handling still
            // runs.
            false

        }

        // An empty handler still makes the builder create the OK button; its real handler is set
        // in the show listener below.
        builder.setPositiveButton(android.R.string.ok) { dialog, whichButton -> }

        builder.setNegativeButton(android.R.string.cancel) { dialog, whichButton ->
            dialog.dismiss()
        }

        alertDialog = builder.create()

        // Replace the positive button's handler so the dialog only closes after validation
        alertDialog!!.setOnShowListener {

            if (!alertReady) {

                alertReady = true

                // getButton only returns a button once the dialog is shown, so the handler is
                // replaced here; setting it on the button itself stops the dialog from closing on
                // its own when validation fails.
                alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {

                    if (validate()) {

                        alertDialog!!.dismiss()

                        mainActivity.showProgress()

                        val linkEmail = emailField.text.toString()

                        val password = passwordField.text.toString()

                        val firstName = firstField.text.toString()

                        val lastName = lastField.text.toString()

                        // States from validate() that the index is not 0; for example position 3
                        // sends states[3].
                        val state = states[stateField.selectedItemPosition]

                        CoreFact.getInstance(mainActivity)
                            .createAccount(mainActivity, linkEmail, password, firstName, lastName, state, { createAccountResponse ->

                                mainActivity.hideProgress()

                                // The !! throws if the response has no accountStatus.
                                logger!!.debug("CoreFact account link status ${createAccountResponse.accountStatus!!}")

                                Toast.makeText(mainActivity, "Account setup complete", Toast.LENGTH_SHORT).show()

                            }, { error ->

                                logger!!.severe("CoreFact API error", error)

                                DialogUtils.getInstance().reportSystemError(mainActivity)

                            })

                    }
                }

            }
        }

        return alertDialog as AlertDialog

    }

    override fun onStart() {
        super.onStart()

        // super.onStart() shows the dialog first, so the buttons below exist by this point.
        val color = Resource.getColor(activity!!, R.color.accent)

        val d = dialog as AlertDialog

        d.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
        // No neutral button is set, so the safe call skips it when getButton returns null.
        d.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
        d.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)

    }

    /**
     * Returns true only when all four text fields and the state spinner pass.
     */
    fun validate(): Boolean {

        var fail = false

        val textFields =
                listOf(emailField, passwordField, firstField, lastField).toTypedArray()

        // Test every field so each one shows its own error
        textFields.forEach { if (!validate(it)) fail = true }

        // Index 0 is the spinner's placeholder entry, so it counts as no selection.
        if (stateField.selectedItemPosition == 0) {
            stateError!!.visibility = View.VISIBLE

            fail = true
        }

        return !fail

    }

    private fun validate(text: FormEditText): Boolean {
        // testValidity runs the field's validators and returns whether they pass.
        return text.testValidity()
    }


}
