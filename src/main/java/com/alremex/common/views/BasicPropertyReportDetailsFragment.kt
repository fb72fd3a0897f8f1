/*
 * Fills the basic-details page of a property report with the formatted address as plain text and
 * three HTML blocks: property details, owner and characteristics. Each block is built as one
 * string and passed to setHtml with its own view id. rootView is inflated before
 * super.onCreateView runs. property must already be set, since every display step dereferences it
 * with !!. Lines end with the para_html string or <br>, and labels are parted from values by two
 * non-breaking spaces.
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

import kotlin.text.equals

class BasicPropertyReportDetailsFragment : BasicPropertyReportFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.rootView = inflater.inflate(R.layout.report_basic_details, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        getMainActivity {
                    // Records a basic_info event each time this view is created.
                    it.track("property_report", "basic_info")
        }
        val view = rootView!!.findViewById(R.id.address) as TextView
        view.text = AddressUtils().formatAddress(property!!.address)

        // Each block goes to a different view id, so these three calls could run in any order.
        this.displayPropertyDetails(property!!)
        this.displayOwnerInfo(property!!)
        this.displayCharacteristics(property!!)

        return rootView
    }

    /**
     * Builds the owner block as HTML for setHtml. Missing optional fields are passed as empty text.
     */
    private fun displayOwnerInfo(property: Property) {
        // The primary owner's name is used without orEmpty, unlike the optional parts that follow.
        var s = property.primaryOwnerName + getString(R.string.para_html)

        s = append(s, property.secondaryOwnerName.orEmpty(), getString(R.string.para_html))
        s = append(s, property.mailingAddress.orEmpty(), "<br>")
        s = append(s, property.mailingUnit.orEmpty(), "<br>")
        // Any of these parts that is null is left out of the line as empty text.
        s = append(s, property.mailingCity.orEmpty() + ", " + property.mailingState.orEmpty() + " " + property.mailingZip.orEmpty(), "<br>")
        setHtml(R.id.owner, s)
    }

    private fun displayPropertyDetails(property: Property) {
        var s = property.streetAddress + "<br>"
        s = append(s, property.unit.orEmpty(), "<br>")
        s += property.city + ", " + property.state + " " + property.zip + getString(R.string.para_html)
        s += getString(R.string.unit_type) + ":&nbsp;&nbsp;" + property.unitType + getString(R.string.para_html)
        s += getString(R.string.apn) + ":&nbsp;&nbsp; " + property.apn + getString(R.string.para_html)
        s += getString(R.string.cityMuniTwp) + ":&nbsp;&nbsp; " + property.cityMuniTwp + getString(R.string.para_html)
        s += getString(R.string.assessed_value) + ":&nbsp;&nbsp; " + property.assessedValue + getString(R.string.para_html)
        s += getString(R.string.market_value) + ":&nbsp;&nbsp; " + property.marketValue + getString(R.string.para_html)
        s += getString(R.string.tax_amount) + ":&nbsp;&nbsp; " + property.taxAmount + getString(R.string.para_html)

        val foreclosureStatus = property.foreclosureStatus

        // The status line appears only for a non-empty status. The match on REO SALE ignores case,
        // so reo sale is shown plainly after one non-breaking space. Any other status, such as
        // NOTICE OF DEFAULT, is wrapped in a red font tag directly after the label.
        if (foreclosureStatus != null && foreclosureStatus!!.isNotEmpty()) {
            s += getString(R.string.status)
            if (!foreclosureStatus!!.equals("REO SALE", ignoreCase = true)) {
                s = "$s<font color=\"red\">$foreclosureStatus</font>"
            } else {
                s = "$s&nbsp;$foreclosureStatus"
            }
            // Two line breaks close the block whenever a status was written.
            s += "<br /><br />"
        }

        setHtml(R.id.property_details, s)
    }

    private fun displayCharacteristics(property: Property) {
        var s = getString(R.string.year_built) + ":&nbsp;&nbsp; " + property.yearBuilt + getString(R.string.para_html)

        s += getString(R.string.building_area) + ":&nbsp;&nbsp; " + property.buildingArea + getString(R.string.para_html)
        // Area and units share one line, joined by a single space; for example, 5000 and SQFT give
        // 5000 SQFT.
        s += getString(R.string.lot_size) + ":&nbsp;&nbsp; " + property.lotArea + " " + property.lotSizeUnits + getString(R.string.para_html)
        s += getString(R.string.num_units) + ":&nbsp;&nbsp; " + property.numUnits + getString(R.string.para_html)
        s += getString(R.string.bedrooms) + ":&nbsp;&nbsp;" + property.bedrooms + getString(R.string.para_html)
        s += getString(R.string.baths) + ":&nbsp;&nbsp; " + property.baths + getString(R.string.para_html)
        s += getString(R.string.garage_type) + ":&nbsp;&nbsp;" + property.garageType + getString(R.string.para_html)
        // No separator is added on this line, so any spacing after the label comes from the
        // garage_num_cars string.
        s += getString(R.string.garage_num_cars) + property.garageSlots + getString(R.string.para_html)
        s += getString(R.string.total_rooms) + ":&nbsp;&nbsp;" + property.totalRooms + getString(R.string.para_html)
        s += getString(R.string.fireplace) + ":&nbsp;&nbsp;" + property.fireplace + getString(R.string.para_html)
        s += getString(R.string.zoning) + ":&nbsp;&nbsp;" + property.zoning + getString(R.string.para_html)
        s += getString(R.string.pool) + ":&nbsp;&nbsp;" + property.pool + getString(R.string.para_html)
        s += getString(R.string.use_code) + ":&nbsp;&nbsp;" + property.useCode + getString(R.string.para_html)
        s += getString(R.string.basement) + ":&nbsp;&nbsp;" + property.basement + getString(R.string.para_html)

        s += "<br>"

        setHtml(R.id.characteristics, s)
    }
}
