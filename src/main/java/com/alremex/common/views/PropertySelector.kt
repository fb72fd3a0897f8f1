/*
 * Lists the property locations passed in the fragment arguments and starts a lookup for the one
 * the user taps. getPropertyData unwraps the Parcel stored under the propertyData key, keeps its
 * locations in m_foundProps and turns each one into a two-line row. propertyClicked indexes
 * m_foundProps by the tapped position, so getPropertyData must run first, and row order matches
 * list order. The tapped location becomes an Address carrying state, county and an APN extra. That
 * Address is tracked and then sent to PropertyQueryManager as an APN-type query.
 */
package com.alremex.common.views

import android.location.Address
import android.os.Bundle
import android.text.Html

import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Property
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

import org.parceler.Parcels

class PropertySelector : PropertyList() {
    override fun getPropertyData(callback: (p: List<RecycleAdapter.Datum>) -> Unit) {
        val data: MutableList<RecycleAdapter.Datum> = ArrayList()

        val foundProps = Parcels.unwrap<Property>(arguments!!.getParcelable("com.alremex.common.propertyData"))
        m_foundProps = foundProps.locations

        for (propLocation in m_foundProps!!) {
            // Address line, followed by the unit number when there is one
            var addressLine: CharSequence = Html.fromHtml(resources.getString(R.string.address_line, propLocation.address))
            // The unit number uses the same address_line format, and a null unit becomes an empty
            // string. Only a non-empty result is appended after a space.
            val unitNumber = Html.fromHtml(resources.getString(R.string.address_line, propLocation.unitNumber?.trim() ?: ""))
            if (unitNumber.length > 0) {
                addressLine = "$addressLine $unitNumber"
            }

            // Each row is two lines, for example "12 Main St Apt 4" and then "Springfield, IL
            // 62701".
            val row = StringBuilder()
            row.append(addressLine)
            row.append("\n")
            row.append(propLocation.city)
            row.append(", ").append(propLocation.state).append(" ").append(propLocation.zip)
            data.add(RecycleAdapter.Datum(row.toString()))
        }

        callback(data)
    }

    override fun propertyClicked(activity : MainActivity, position: Int) {
        val addr = Address(RepConstants.LOCALE)
        val propLocation = m_foundProps!![position]

        addr.adminArea = propLocation.state
        addr.subAdminArea = propLocation.county
        val bundle = Bundle()
        bundle.putString("apn", propLocation.apn)
        addr.extras = bundle

        // Tracking label with county and state between pipes and empty trailing fields, for
        // example county Orange and state CA give "|Orange|CA||".
        val propertyProps = "|" + propLocation.county + "|" + propLocation.state + "||"
        activity.track("property_selection", "property_selected", propertyProps, null)

        showProperty(addr)
    }

    private fun showProperty(address: Address) {
        logger!!.info("Querying web service from property list")
        val activity = this.activity as MainActivity?
        PropertyQueryManager(activity!!).queryWebService(address, PropertyInfoService.EAddressType.APN)
    }

    private var m_foundProps: List<Property.PropertyLocation>? = null
}
