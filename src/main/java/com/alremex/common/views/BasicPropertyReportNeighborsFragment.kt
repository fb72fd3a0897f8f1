/*
 * Report screen that shows the property's formatted address and its neighbors as an HTML list,
 * using the Property that the base class unwraps from the arguments.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.alremex.common.models.Property
import com.alremex.common.utils.AddressUtils
import com.alremex.propertyforcecore.R

class BasicPropertyReportNeighborsFragment : BasicPropertyReportFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView is inflated before the base call because the helpers read it; property is only
        // set once super.onCreateView returns, so it is used after.
        rootView = inflater.inflate(R.layout.report_basic_neighbors, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        getMainActivity { activity -> activity.track("property_report", "neighbors") }

        val view = rootView!!.findViewById<TextView>(R.id.address)
        val addressData = property!!.address
        val addressUtils = AddressUtils()
        view.text = addressUtils.formatAddress(addressData)

        handleNeighbors(property!!)

        return rootView
    }

    private fun handleNeighbors(property: Property) {
        val sb = StringBuilder()
        val neighbors = property.neighbors

        // Null and empty lists both get the placeholder text; orEmpty below then makes the loop
        // run zero times.
        if (neighbors == null || neighbors.size == 0) {
            sb.append("No neighbor data available")
        }

        for (neighbor in neighbors.orEmpty()) {
            // The markup is rendered through Html.fromHtml in setHtml, so bold tags and &nbsp;
            // take effect.
            sb.append("<b>- Name:</b>&nbsp;&nbsp; ")
            // Each neighbor gives a name line, an address line, then blank spacer lines.
            sb.append(neighbor.ownerName)
            sb.append("<br>")
            sb.append("<b>- Address:</b>&nbsp;&nbsp; ")
            sb.append(neighbor.siteAddress)
            sb.append("<br>")
            sb.append("<br>&nbsp;")
            sb.append("<br>")
        }

        setHtml(R.id.neighbors, sb.toString())

    }
}
