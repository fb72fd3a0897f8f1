/*
 * Shows a calculator estimate as a header, one row per output field and a disclaimer footer, and
 * builds the same figures into a report that can be emailed as a PDF. renderEstimate must run
 * before any other rendering method, because it sets summaryLayout and inflater, which addRow,
 * getHeader and getFooter dereference with !!. getResponse groups the output fields into sections:
 * each field of type "label" opens a new section, and the fields after it become that section's
 * items. sendPdf places that report in a PdfRequest and passes the caller's callbacks on to
 * PdfService.
 */
package com.alremex.common.controllers

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alremex.common.Resource
import com.alremex.common.models.CalculatorField
import com.alremex.common.models.CalculatorsCommon
import com.alremex.common.models.NetSheetResponse
import com.alremex.common.models.PdfRequest
import com.alremex.common.utils.PdfService
import com.alremex.common.utils.Settings
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

import org.parceler.Parcels

/**
 * All inputs come from the Bundle at construction; "calc" must hold a Parceler-wrapped
 * CalculatorsCommon, or the unwrap fails before anything renders.
 */
open class EstimateRenderer(private val arguments: Bundle, context: Context) {
    internal val logger: RemoteLogger = RemoteLogger.getLogger(context)
    val netsheet: CalculatorsCommon = Parcels.unwrap(arguments.getParcelable<Parcelable>("calc"))

    private val editing: Boolean = arguments.getBoolean("editing")
    /**
     * The list is read once here, so addSummary shows the fields as they were at construction,
     * while getResponse reads getOutputFields again on each call.
     */
    private val fieldList : List<CalculatorField> = netsheet.getOutputFields()
    /**
     * Stays null until renderEstimate sets it.
     */
    internal var  inflater : LayoutInflater? = null

    private val summaryTitleText: String? = arguments.getString("summaryTitle")
    private val headerLabelText: String? = arguments.getString("headerLabel")
    internal var summaryLayout : LinearLayout? = null
    /**
     * The rows on screen use this rounding flag, but getResponse calls getValue() without it.
     */
    private val roundResults: Boolean = netsheet.roundResults()

    open fun renderEstimate(rootView: View) {
        val appContext = rootView.context

        summaryLayout = rootView.findViewById(R.id.summaryLayout)
        inflater = appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // The order of these calls is the order of the views in summaryLayout: header, then the
        // rows, then the footer.
        summaryLayout!!.addView(getHeader(appContext))
        addSummary(appContext)
        summaryLayout!!.addView(getFooter(appContext))
    }

    internal open fun addSummary(context: Context) {
        for ((i, field) in fieldList.withIndex()) {
            val labelText = field.getLabel(context)
            val valueText = field.getValue(roundResults)
            // The index is passed so that a label in the first row gets no separator above it.
            addRow(labelText, valueText,field.getType() == "label",field.isTotal(), i, context)
        }
    }

    /**
     * Inflates one summary_item row with no parent and appends it to summaryLayout. Label rows
     * hide the value and show the separator unless position is 0. For example, fields [label A,
     * value B, label C] give A with no separator, B with its value, and C with a separator.
     */
    private fun addRow(labelText: String, valueText: String, isLabel: Boolean, isTotal: Boolean, position: Int, context: Context) {
        val row = inflater!!.inflate(R.layout.summary_item, null)
        val label = row.findViewById<TextView>(R.id.label)
        val value = row.findViewById<TextView>(R.id.value)
        val separator = row.findViewById<View>(R.id.separator)

        label.text = labelText

        if (isLabel) {
            logger.info("Setting up label $labelText")
            value.visibility = View.GONE
            label.setTextColor(context.resources.getColor(R.color.estimate_result_text))
            label.setTypeface(null, Typeface.NORMAL)
            if (position == 0) {
                separator.visibility = View.GONE
            } else {
                separator.visibility = View.VISIBLE
            }
        } else {
            value.text = valueText
            // Only total rows get bold text and the result colour on both the label and the value;
            // other value rows keep the layout's styling.
            if (isTotal) {
                label.setTypeface(null, Typeface.BOLD)
                label.setTextColor(context.resources.getColor(R.color.estimate_result_text))
                value.setTypeface(null, Typeface.BOLD)
                value.setTextColor(context.resources.getColor(R.color.estimate_result_text))
            }
        }

        summaryLayout!!.addView(row)
    }

    internal open fun getHeader(appContext: Context): View {

        val x = inflater!!.inflate(R.layout.estimate_summary_header, null)
        val headerText = x.findViewById<View>(R.id.header_text) as TextView
        headerText.text = headerLabelText
        return x
    }

    internal open fun getFooter(appContext: Context): View {
        val x = inflater!!.inflate(R.layout.estimate_results_footer, null)
        val disclaimerText = x.findViewById<TextView>(R.id.disclaimer)
        disclaimerText.text = getDisclaimer(appContext)
        return x
    }

    private fun getDisclaimer(appContext: Context): String {
        return appContext.getString(R.string.calc_disclaimer)
    }

    /**
     * Builds the report from the agent details in Settings, the client name resource, the header
     * label and the two names, followed by the sections.
     */
    internal open fun getResponse (appContext: Context) : NetSheetResponse {
        val response = NetSheetResponse()

        val agent = NetSheetResponse.Agent()
        val settings = Settings(appContext)
        agent.name = settings.agentName
        agent.company = settings.agentCompany ?: ""
        agent.phone = settings.agentPhone
        agent.email = settings.agentEmail
        response.header.agent = agent

        response.client.name = Resource.getString(appContext, R.string.client_name)

        response.body.report.title = headerLabelText
        // Both nameOne and nameTwo must be non-null, or this throws.
        response.body.report.subtitle.add(netsheet.nameOne!!.getValue())
        response.body.report.subtitle.add(netsheet.nameTwo!!.getValue())

        var section: NetSheetResponse.Section? = null

        // Label fields start a new section; other fields go into the current one
        for (field in netsheet.getOutputFields()) {
            val item = NetSheetResponse.Item()
            if (field.getType() == "label") {
                section = NetSheetResponse.Section()
                section.title = field.getLabel(appContext)
                response.body.report.sections.add(section)
                logger.info("Created section with title " + section.title)
            } else {
                item.name = field.getLabel(appContext)
                item.value = field.getValue()
                // section is null until a label field has been seen, so the first output field
                // must be a label for this line not to throw.
                section!!.items.add(item)
                logger.info("Added item " + item.name + " to section " + section.title + " which now has " + section.items.size + " items")
            }
        }

        return response
    }


    /**
     * Fills in the sender, the recipient and the report. Success or failure is reported only
     * through the two callbacks, which PdfService receives unchanged.
     */
    fun sendPdf(email: String, activity: FragmentActivity, success : () -> Unit, failure : (Throwable) -> Unit) {
        val pdfRequest = PdfRequest()
        pdfRequest.data.emailConfiguration.from = activity.getString(R.string.from_address)
        pdfRequest.data.emailConfiguration.to = email
        pdfRequest.data.data = getResponse(activity)
        PdfService.getInstance(activity).sendPdf(pdfRequest, success, failure)
    }
}
