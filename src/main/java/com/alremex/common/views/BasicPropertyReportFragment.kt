/*
 * Base for property report screens: it recovers the Property passed in the fragment arguments,
 * offers helpers that write plain, HTML or placeholder text into TextViews found in rootView, and
 * turns a share button click into an email report about that property. The helpers look views up
 * through rootView, so a subclass inflates rootView before calling onCreateView here and before
 * using them.
 */
package com.alremex.common.views

import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alremex.common.models.Property
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R

import org.parceler.Parcels

abstract class BasicPropertyReportFragment : BaseFragment(), View.OnClickListener {
    var property: Property? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws when the fragment has no arguments; a subclass can read property only after this
        // call returns.
        property = Parcels.unwrap<Property>(arguments!!.getParcelable("com.alremex.common.propertyData"))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Example: append("Beds: ", "3", ", ") gives "Beds: 3, ", while a blank value returns "Beds: "
     * unchanged.
     */
    fun append(s: String, value: String, postfix: String): String {
        return if (StringUtilities.isNotBlank(value)) s + value + postfix else s
    }

    fun setHtml(resourceId: Int, text: String) {
        val view = rootView!!.findViewById<TextView>(resourceId)
        view.text = Html.fromHtml(text)
    }

    fun setText(resourceId: Int, text: String?) {
        val view = rootView!!.findViewById<TextView>(resourceId)
        // Null or empty text shows the placeholder "--" instead of an empty field.
        if (StringUtilities.isEmpty(text)) {
            view.text = "--"
        } else {
            view.text = text
        }
    }

    fun roundCurrency(resourceId: Int, text: String?) {
        // A null amount is passed on as an empty string, so setText's empty check decides what is
        // shown.
        setText(resourceId, if (text == null) "" else StringUtilities.formatCurrencyShort(text))
    }

    fun addText(sb: SpannableStringBuilder, text: String, vararg spans: Any): SpannableStringBuilder {
        // The spans cover only the newly appended range; exclusive flags keep text added later at
        // either edge outside them. Example: appending "abc" to a 10-char builder spans 10 to 13.
        val start = sb.length
        val end = start + text.length
        sb.append(text)
        for (o in spans) {
            sb.setSpan(o, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return sb
    }

    override fun onClick(v: View) {
        if (v.id === R.id.shareBtn) {
            shareButtonClicked()
        }
    }

    private fun shareButtonClicked() {
        getMainActivity { activity ->
            activity.track("property_report", "share")

            if (property == null) {
                logger!!.severe("Attempt to send property email report with no property data")
            } else {
                val message = PropertyInfoDisplay
                        .buildEmailReport(property!!, activity, true)

                val mailMessage = EmailHelper.MailMessage(activity)
                val subject = resources.getString(R.string.property_report_subject)
                // The subject resource is a format string filled with the property address.
                mailMessage.subject = String.format(subject,
                        AddressUtils.getInstance().formatAddress(property!!.address, true))
                mailMessage.body = message

                val chooserMessage = resources.getString(R.string.email_chooser_message_property)
                mailMessage.chooserMessage = chooserMessage

                EmailHelper(activity).sendEmail(mailMessage)
            }
        }
    }

}
