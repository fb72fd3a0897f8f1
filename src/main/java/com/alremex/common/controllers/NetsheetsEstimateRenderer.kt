/*
 * Renders a net sheet report that arrives already built in the Bundle under "report", instead of
 * building rows from calculator fields, although the base constructor still unwraps "calc". The
 * report's title and subtitles come first, as label rows with no separator. Each section follows
 * as a label row with a separator, then one value row per item. The header shows the agent through
 * NetSheetUserLayout, and the footer joins the report's disclaimer lines. getResponse hands back
 * the same stored report after setting its client name.
 */
package com.alremex.common.controllers

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.alremex.common.Resource
import com.alremex.common.models.NetSheetResponse
import com.alremex.common.views.NetSheetUserLayout
import com.alremex.propertyforcecore.R

import org.parceler.Parcels

class NetsheetsEstimateRenderer(args: Bundle, context: Context) : EstimateRenderer(args, context) {


    /**
     * Unwrapped once; getResponse changes this same object and returns it.
     */
    private val netSheetResponse : NetSheetResponse = Parcels.unwrap(args.getParcelable<Parcelable>("report"))

    /**
     * Sets summaryLayout and inflater before the header, rows and footer are built, because all
     * three dereference them.
     */
    override fun renderEstimate(rootView: View) {
        val appContext = rootView.context

        summaryLayout = rootView.findViewById(R.id.summaryLayout)
        inflater = appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        summaryLayout!!.addView(getHeader(appContext))
        addSummary(appContext)
        summaryLayout!!.addView(getFooter(appContext))
    }

    override fun addSummary(context: Context) {
        val report = netSheetResponse.body.report

        // The title must be non-null. The title and the subtitles pass firstRow true, so none of
        // them draws a separator.
        addRow(report.title!!, null, true, false, true, context)
        for (subtitle in report.subtitle) {
            addRow(subtitle, null, true, false, true, context)
        }

        for (section in report.sections) {
            // Section titles pass firstRow false, so a separator appears above each section.
            addRow(section.title!!, null, true, false, false, context)
            for (item in section.items) {
                // isTotal is always false here, so items never get bold text. A null value leaves
                // the value view empty.
                addRow(item.name!!, item.value, false, false, false, context)
            }
        }
    }

    /**
     * Differs from the base addRow in taking a firstRow flag instead of a position, and in
     * colouring with R.color.primary through Resource.getColor.
     */
    private fun addRow(labelText: String, valueText: String?, isLabel: Boolean, isTotal: Boolean, firstRow: Boolean, context: Context) {
        val row = inflater!!.inflate(R.layout.summary_item, null)
        val label = row.findViewById<TextView>(R.id.label)
        val value = row.findViewById<TextView>(R.id.value)
        val separator = row.findViewById<View>(R.id.separator)

        label.text = labelText

        val textColor = Resource.getColor(context, R.color.primary)

        if (isLabel) {
            logger.info("Setting up label $labelText")
            value.visibility = View.GONE
            label.setTextColor(textColor)
            label.setTypeface(null, Typeface.NORMAL)
            if (firstRow) {
                separator.visibility = View.GONE
            } else {
                separator.visibility = View.VISIBLE
            }
        } else {
            value.text = valueText
            if (isTotal) {
                label.setTypeface(null, Typeface.BOLD)
                label.setTextColor(textColor)
                value.setTypeface(null, Typeface.BOLD)
                value.setTextColor(textColor)
            }
        }

        summaryLayout!!.addView(row)
    }

    override fun getHeader(appContext: Context): View {
        val x = inflater!!.inflate(R.layout.net_sheet_summary_header, null)
        val userLayout = x.findViewById<NetSheetUserLayout>(R.id.user_layout)
        userLayout.setAgent(netSheetResponse, appContext)

        return x
    }

    override fun getFooter(appContext: Context): View {
        val x = inflater!!.inflate(R.layout.estimate_results_footer, null)
        val disclaimerText = x.findViewById<TextView>(R.id.disclaimer)

        // Joins the lines with newlines and no trailing newline: ["A", "B"] gives "A\nB", and an
        // empty list leaves the disclaimer blank.
        val sb = StringBuilder()
        for (line in netSheetResponse.footer.disclaimer) {
            if (sb.isNotEmpty()) {
                sb.append("\n")
            }
            sb.append(line)
        }

        disclaimerText.text = sb.toString()
        return x
    }

    /**
     * Returns the same instance that is rendered on screen, so the client name set here stays on
     * it.
     */
    override fun getResponse(appContext: Context) : NetSheetResponse {
        netSheetResponse.client.name = Resource.getString(appContext, R.string.client_name)
        return netSheetResponse
    }
}
