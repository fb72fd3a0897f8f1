package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.andreabaccega.widget.FormEditText
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.CoreFact
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class CoreFactLoginDialog : DialogFragment() {

    private var alertDialog: AlertDialog? = null
    /**
     * Set by the show listener so the OK listener is attached only once, even if the dialog is
     * shown again.
     */
    private var alertReady: Boolean = false
    private var emailField: FormEditText? = null
    private var successCallback: ((CoreFact.CoreFactUserResponse) -> Unit)? = null

    private var logger: RemoteLogger? = null

    // this gets called to prepare the UI
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // grab the activity
        val activity = activity as MainActivity?
        val bundle = arguments
        if (bundle != null) {

            // copy the success callback
            val callbackParcelable = bundle.getParcelable<Parcelable>("successCallback")
            // Parceler's unwrap is generic, so the cast to the callback's function type is
            // unchecked.
            @Suppress("UNCHECKED_CAST")
            successCallback = Parcels.unwrap<(CoreFact.CoreFactUserResponse) -> Unit>(callbackParcelable)
        }

        // init the logger
        logger = RemoteLogger.getLogger(activity!!)

        // then get the settings so we can populate the email if we have it
        val settings = Settings(activity)

        // create our dialog builder
        val dialogBuilder = AlertDialog.Builder(activity)

        // pull the view we want
        val factory = activity.layoutInflater
        val view = factory.inflate(R.layout.dialog_corefact_login, null)
        dialogBuilder.setView(view)

        // grab our fields
        emailField = view?.findViewById(R.id.email)
        // The layout must contain R.id.email, or this throws.
        emailField!!.setText(settings.agentEmail)

        // create an onclick handler to do nothing
        dialogBuilder.setPositiveButton(android.R.string.ok) { dialog, whichButton -> }

        // have it dismiss the dialog
        dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }

        // create the alert dialog
        alertDialog = dialogBuilder.create()

        // this gets run when the alert is actually shown
        alertDialog!!.setOnShowListener {

            // this runs once
            if (!alertReady) {

                // remember that we've run
                alertReady = true

                // Buttons exist only after the dialog is shown. Replacing the OK listener here
                // drops the builder's automatic dismiss, so invalid input leaves the dialog open.
                val okButton = alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
                okButton.setOnClickListener {

                    // validate the input
                    if (validate()) {

                        // hide the dialog
                        alertDialog!!.dismiss()

                        // show the progress spinner
                        activity.showProgress()

                        // grab the email
                        val email = emailField!!.text.toString()

                        // use the CoreFact API to link the account
                        val coreFact = CoreFact.getInstance(activity)
                        coreFact.linkAccount(activity, email, { response ->

                            // hide the progress spinner
                            activity.hideProgress()

                            // log the status
                            logger!!.debug("CoreFact account link status " + response.accountStatus!!)

                            // see if we should call the success callback
                            if (successCallback == null) {
                                // With no callback passed in arguments, this toast is the only
                                // confirmation.
                                Toast.makeText(activity, "Account setup complete", Toast.LENGTH_SHORT).show()
                            } else {
                                successCallback!!.invoke(response)
                            }
                        }, { error ->

                            // hide the progress spinner
                            activity.hideProgress()

                            // apparently that didn't work
                            logger!!.severe("CoreFact API error", error)
                            // The dialog is already dismissed here, so the user has to reopen it
                            // to try again.
                            Toast.makeText(activity, "Unable to link email address " + email, Toast.LENGTH_LONG)
                                    .show()
                        })
                    }
                }
            }
        }

        return alertDialog!!
    }

    override fun onStart() {
        // The buttons are only available once super.onStart() has shown the dialog, so the colors
        // are set after it.
        super.onStart()

        // get our color
        val color = Resource.getColor(activity!!, R.color.accent)

        // update the color
        val dialog = dialog as AlertDialog?
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(color)
        // No neutral button is set, so this lookup returns null and the safe call skips it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(color)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(color)
    }

    private fun validate(): Boolean {
        return emailField!!.testValidity()
    }
}
