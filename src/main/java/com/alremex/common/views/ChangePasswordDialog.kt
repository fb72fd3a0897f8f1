/*
 * Shows an alert dialog with two password fields. OK requires them to be non-blank and equal, then
 * calls LoginService.changePassword with the username and current password from the fragment
 * arguments. The host activity is cast to PasswordChange inside each button handler, so a host
 * that does not implement it throws ClassCastException on the click. Cancel, a mismatch, a non-OK
 * result and a transport failure end in passwordChangeFailure. An OK result with a body ends in
 * passwordChangeComplete, and showProgress is called before the request.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import androidx.fragment.app.DialogFragment

import com.alremex.common.PasswordChange
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.services.LoginService
import com.alremex.propertyforcecore.R

/**
 * Asks twice for a new password and changes the password of the account in the "username" and
 * "password" arguments. The hosting activity (a PasswordChange) hears the outcome.
 */
class ChangePasswordDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity()
        val args = requireArguments()
        // The !! throws NullPointerException if the caller did not put both string arguments.
        val username = args.getString("username")!!
        val password = args.getString("password")!!

        val newPassword = passwordField(R.string.new_password_hint)
        val confirmPassword = passwordField(R.string.confirm_password_hint)
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels; at density 2.0 that is 32. The bottom is left unpadded.
        val padding = (16 * resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, 0)
        layout.addView(newPassword)
        layout.addView(confirmPassword)

        val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.change_password_title)
                .setView(layout)
                .setPositiveButton(R.string.ok) { _, _ ->
                    val host = activity as PasswordChange
                    val entered = newPassword.text.toString()
                    // A blank entry fails even when both fields match, and "abc" against "abd"
                    // fails as a mismatch; in both cases no request is sent.
                    if (StringUtilities.isBlank(entered) || entered != confirmPassword.text.toString()) {
                        DialogUtils.getInstance().showDialog(activity, R.string.error_password_mismatch)
                        host.passwordChangeFailure()
                    } else {
                        host.showProgress()
                        // LoginService has already stored the new password in Settings before this
                        // callback runs on an OK result.
                        LoginService(activity).changePassword(username, password, entered, { result ->
                            val body = result.body
                            // OK alone is not enough; a missing body is treated as a failure.
                            if (result.isOK && body != null) {
                                host.passwordChangeComplete(body)
                            } else {
                                host.passwordChangeFailure()
                                // Uses the service's message when there is one, otherwise the
                                // generic system error text.
                                DialogUtils.getInstance().showDialog(activity, result.errorMessage ?: activity.getString(R.string.error_system))
                            }
                        }, { error ->
                            RemoteLogger.getLogger(activity).severe("Error changing password", error)
                            // Transport failures and non-2xx replies arrive here, after being
                            // logged as severe.
                            host.passwordChangeFailure()
                            DialogUtils.getInstance().reportSystemError(activity)
                        })
                    }
                }
                .setNegativeButton(R.string.cancel) { _, _ -> (activity as PasswordChange).passwordChangeFailure() }
        val dialog = builder.create()
        // Runs after create, so the button colour is applied to the built dialog.
        DialogUtils.setButtonTextColor(dialog)
        return dialog
    }

    private fun passwordField(hint: Int): EditText {
        val field = EditText(requireActivity())
        field.setHint(hint)
        // The password variation hides the typed characters.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        return field
    }
}
