/*
 * Decides whether title ordering is available and builds the email for it. The feature counts as
 * enabled only when Settings holds a non-empty order-title email. generateMessage addresses the
 * mail to that email, optionally copying the rep. Its subject is formatted with the app name, and
 * its body is either generic text or the property address with a property report.
 */
package com.alremex.common.utils

import android.app.Activity
import android.content.Context
import com.alremex.common.Resource
import com.alremex.common.models.Property
import com.alremex.common.views.PropertyInfoDisplay
import com.alremex.propertyforcecore.R
import kotlin.jvm.JvmStatic

object OrderTitle {
    private var storage: LocalStorage? = null

    @JvmStatic
    fun isOrderTitleEnabled(context: Activity): Boolean {
        if (storage == null)
            storage = AppUtils.getInstance(context).localStorage

        val emailTitleTo = Settings(context).orderTitleEmail
        return (emailTitleTo != null && emailTitleTo.isNotEmpty())
    }

    @JvmStatic
    fun generateMessage(context: Activity, propertyInfo: Property? = null): EmailHelper.MailMessage {
        var dataReport: String? = null
        val resources = context.resources!!
        val subjectFormat = resources.getString(R.string.order_title_subject)
        val appName = Resource.getString(context, R.string.app_name)
        val settings = Settings(context)
        val emailTitleTo = settings.orderTitleEmail
        val subjectLine = String.format(subjectFormat, appName)
        // Example: street "12 Oak St", unit "4B", city "Reno", state "NV", zip "89501" gives "12
        // Oak St UNIT 4B, Reno NV 89501". A null or empty unit is left out.
        val bodyText: String = if (propertyInfo == null)
            resources.getString(R.string.order_title_body)
        else {
            val bodyFormatAddress = resources.getString(R.string.order_title_body_address)
            var address = propertyInfo.streetAddress

            val unit = propertyInfo.unit
            if (unit != null && unit.isNotEmpty())
                address = address + " UNIT " + propertyInfo.unit

            address = "$address, ${propertyInfo.city} ${propertyInfo.state} ${propertyInfo.zip}"
            // The report is placed after the signature through postSigBody, not in the body text.
            dataReport = PropertyInfoDisplay.buildEmailReport(propertyInfo, context, false)

            String.format(bodyFormatAddress, address)
        }

        val message = EmailHelper.MailMessage(context).apply {
            body = bodyText
            subject = subjectLine

            if (settings.ccRepOnOrderTitle())
                // With rep copying on, both addresses are used. Otherwise only the order-title
                // email is used, and the !! throws if it is null, so check isOrderTitleEnabled
                // first.
                address = arrayOf(emailTitleTo, settings.repEmail) as Array<String>
            else
                setAddress(emailTitleTo!!)

            if (dataReport != null)
                postSigBody = dataReport
        }

        return message
    }
}
