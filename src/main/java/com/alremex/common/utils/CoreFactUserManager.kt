/*
 * Starts the CoreFact sign-in flow from MainActivity. logIn asks whether the user has an account,
 * then opens either the login dialog or the create-account dialog under the fragment tag
 * "coreFact". On the login path, a CoreFactLoginCallback bound to the activity is wrapped with
 * Parcels and passed as the "successCallback" argument. When called with the user response, it
 * either opens a web view on the returned SSO URL or confirms setup with a toast.
 */
package com.alremex.common.utils

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.services.CoreFact
import com.alremex.common.views.CoreFactCreateAccountDialog
import com.alremex.common.views.CoreFactLoginDialog
import com.alremex.common.views.WebViewFragment
import org.parceler.Parcel
import org.parceler.Parcels
import org.parceler.Transient

class CoreFactUserManager {
    @Parcel
    class CoreFactLoginCallback() : (CoreFact.CoreFactUserResponse)->Unit {
        /**
         * Excluded from parceling, so only an instance made with the MainActivity constructor has
         * it set; invoke on an instance from the no-argument constructor throws when it reads this
         * field.
         */
        @Transient
        private lateinit var activity: MainActivity

        constructor(fragmentActivity: MainActivity): this() {
            activity = fragmentActivity
        }

        override fun invoke(response: CoreFact.CoreFactUserResponse) {
            //if the account has been created but not linked with CoreFact
            if (response.accountStatus == "UNLINKED_ACCOUNT") {
                val webView = WebViewFragment()
                val args = Bundle()
                args.putString("url", response.ssoUrl)
                activity.replaceFragment(webView, args)
            } else {
                Toast.makeText(activity, "Account setup complete", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun logIn(activity: MainActivity) {
        DialogUtils.getInstance().showDialog(activity, AlertDialog.Builder(activity)
                .setMessage("Do you have a CoreFact account?")
                .setPositiveButton(android.R.string.yes, DialogUtils.getListener { _, _ ->
                    val dialogFragment = CoreFactLoginDialog()
                    val callback = CoreFactLoginCallback(activity)
                    val args = Bundle()
                    // Parcels.wrap turns the callback into its Parcelable wrapper so it can go
                    // into the Bundle the dialog reads.
                    args.putParcelable("successCallback", Parcels.wrap(callback))
                    dialogFragment.arguments = args
                    val fm = activity.supportFragmentManager
                    dialogFragment.show(fm, "coreFact")
                })
                .setNegativeButton(android.R.string.no, DialogUtils.getListener { _, _ ->
                    val dialogFragment = CoreFactCreateAccountDialog()
                    val fm = activity.supportFragmentManager
                    dialogFragment.show(fm, "coreFact")
                }))
    }

}
