/*
 * Shows a support form prefilled with the agent's stored name and email. On click, it validates
 * the form and emails its contents, plus device data, to the support address in the background.
 * onCreateView must run first, because onClick reads the fields through rootView. A progress
 * indicator spans the whole send and is hidden on every outcome.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.DeviceData
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.Settings
import com.alremex.propertyforcecore.R

/**
 * The support email fragment is used to email support
 */
class SupportFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.support_form, container, false)
        getMainActivity { it: MainActivity ->
            val settings = Settings(it)
            // Only name and email are prefilled from stored settings; the message field is fetched
            // only so it is styled along with them.
            val nameText = rootView!!.findViewById<TextView>(R.id.nameText)
            nameText.text = settings.agentName
            val emailText = rootView!!.findViewById<TextView>(R.id.emailText)
            emailText.text = settings.agentEmail
            val message = rootView!!.findViewById<TextView>(R.id.message)
            Resource.setTextColor(rootView!!, it, nameText, emailText, message)
        }
        return rootView
    }

    override fun onClick(v: View) {
        getMainActivity { mainActivity: MainActivity ->
            mainActivity.showProgress()
            // Progress is shown before validation, so the failing branch below must hide it again
            // or the indicator would stay up.
            if (validateFields(R.id.nameText, R.id.emailText, R.id.message)) {
                val name = rootView!!.findViewById<TextView>(R.id.nameText).text.toString()
                val email = rootView!!.findViewById<TextView>(R.id.emailText).text.toString()
                val message = rootView!!.findViewById<TextView>(R.id.message).text.toString()
                val appName = Resource.getString(mainActivity, R.string.app_name)
                val subject = mainActivity.getString(R.string.support_email_subject, appName)
                // The body is plain text with one labelled line per field, followed by the device
                // data string from DeviceData.
                val body = "Name: $name\nEmail: $email\nMessage:$message\nDevice data: ${DeviceData.instance(mainActivity).deviceDataString}"

                val emailHelper = EmailHelper(mainActivity)
                // The first lambda runs on success and the second on failure; both hide the
                // progress indicator, so it is cleared whichever way the send ends.
                emailHelper.sendEmailInBackground(
                        { mainActivity.hideProgress()
                            Toast.makeText(mainActivity, "Message sent", Toast.LENGTH_SHORT).show()},
                        { thr: Throwable -> logger!!.severe( "Error sending message to support", thr)
                            mainActivity.hideProgress()
                            Toast.makeText(mainActivity, "Sorry, there was a problem sending the message", Toast.LENGTH_LONG).show()
                        },
                        subject, body,
                        mainActivity.getString(R.string.support_address)
                )
            } else {
                mainActivity.hideProgress()
            }
        }
    }
}
