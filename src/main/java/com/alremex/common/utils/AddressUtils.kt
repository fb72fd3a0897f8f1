/*
 * Formats an Android geocoder Address into display text, and opens turn-by-turn navigation to an
 * address string. A single lazily created instance holds a case-insensitive table of US states and
 * DC. formatAddress uses that table to recognise the city, state, ZIP and country suffix on the
 * first address line in either spelling of the state. It strips that suffix and then rebuilds the
 * tail from the Address fields. showDirections does not use the table and needs only an activity
 * to resolve and start the intent.
 */
package com.alremex.common.utils

import android.content.Intent
import android.location.Address
import android.net.Uri

import androidx.fragment.app.FragmentActivity

import org.apache.commons.collections4.map.CaseInsensitiveMap
import org.apache.commons.lang3.text.WordUtils

class AddressUtils {

    /**
     * One map holds both directions: a name key gives its code and a code key gives its name, so
     * 'Illinois' yields 'IL' and 'il' yields 'ILLINOIS'. Codes and names never collide as keys, so
     * the two halves can share the map.
     */
    private val states: CaseInsensitiveMap<String, String>

    init {
        states = CaseInsensitiveMap()
        states["ALABAMA"] = "AL"
        states["ALASKA"] = "AK"
        states["ARIZONA"] = "AZ"
        states["ARKANSAS"] = "AR"
        states["CALIFORNIA"] = "CA"
        states["COLORADO"] = "CO"
        states["CONNECTICUT"] = "CT"
        states["DELAWARE"] = "DE"
        states["FLORIDA"] = "FL"
        states["GEORGIA"] = "GA"
        states["HAWAII"] = "HI"
        states["IDAHO"] = "ID"
        states["ILLINOIS"] = "IL"
        states["INDIANA"] = "IN"
        states["IOWA"] = "IA"
        states["KANSAS"] = "KS"
        states["KENTUCKY"] = "KY"
        states["LOUISIANA"] = "LA"
        states["MAINE"] = "ME"
        states["MARYLAND"] = "MD"
        states["MASSACHUSETTS"] = "MA"
        states["MICHIGAN"] = "MI"
        states["MINNESOTA"] = "MN"
        states["MISSISSIPPI"] = "MS"
        states["MISSOURI"] = "MO"
        states["MONTANA"] = "MT"
        states["NEBRASKA"] = "NE"
        states["NEVADA"] = "NV"
        states["NEW HAMPSHIRE"] = "NH"
        states["NEW JERSEY"] = "NJ"
        states["NEW MEXICO"] = "NM"
        states["NEW YORK"] = "NY"
        states["NORTH CAROLINA"] = "NC"
        states["NORTH DAKOTA"] = "ND"
        states["OHIO"] = "OH"
        states["OKLAHOMA"] = "OK"
        states["OREGON"] = "OR"
        states["PENNSYLVANIA"] = "PA"
        states["RHODE ISLAND"] = "RI"
        states["SOUTH CAROLINA"] = "SC"
        states["SOUTH DAKOTA"] = "SD"
        states["TENNESSEE"] = "TN"
        states["TEXAS"] = "TX"
        states["UTAH"] = "UT"
        states["VERMONT"] = "VT"
        states["VIRGINIA"] = "VA"
        states["WASHINGTON"] = "WA"
        states["WEST VIRGINIA"] = "WV"
        states["WISCONSIN"] = "WI"
        states["WYOMING"] = "WY"
        states["DISTRICT OF COLUMBIA"] = "DC"
        states["AL"] = "ALABAMA"
        states["AK"] = "ALASKA"
        states["AZ"] = "ARIZONA"
        states["AR"] = "ARKANSAS"
        states["CA"] = "CALIFORNIA"
        states["CO"] = "COLORADO"
        states["CT"] = "CONNECTICUT"
        states["DE"] = "DELAWARE"
        states["FL"] = "FLORIDA"
        states["GA"] = "GEORGIA"
        states["HI"] = "HAWAII"
        states["ID"] = "IDAHO"
        states["IL"] = "ILLINOIS"
        states["IN"] = "INDIANA"
        states["IA"] = "IOWA"
        states["KS"] = "KANSAS"
        states["KY"] = "KENTUCKY"
        states["LA"] = "LOUISIANA"
        states["ME"] = "MAINE"
        states["MD"] = "MARYLAND"
        states["MA"] = "MASSACHUSETTS"
        states["MI"] = "MICHIGAN"
        states["MN"] = "MINNESOTA"
        states["MS"] = "MISSISSIPPI"
        states["MO"] = "MISSOURI"
        states["MT"] = "MONTANA"
        states["NE"] = "NEBRASKA"
        states["NV"] = "NEVADA"
        states["NH"] = "NEW HAMPSHIRE"
        states["NJ"] = "NEW JERSEY"
        states["NM"] = "NEW MEXICO"
        states["NY"] = "NEW YORK"
        states["NC"] = "NORTH CAROLINA"
        states["ND"] = "NORTH DAKOTA"
        states["OH"] = "OHIO"
        states["OK"] = "OKLAHOMA"
        states["OR"] = "OREGON"
        states["PA"] = "PENNSYLVANIA"
        states["RI"] = "RHODE ISLAND"
        states["SC"] = "SOUTH CAROLINA"
        states["SD"] = "SOUTH DAKOTA"
        states["TN"] = "TENNESSEE"
        states["TX"] = "TEXAS"
        states["UT"] = "UTAH"
        states["VT"] = "VERMONT"
        states["VA"] = "VIRGINIA"
        states["WA"] = "WASHINGTON"
        states["WV"] = "WEST VIRGINIA"
        states["WI"] = "WISCONSIN"
        states["WY"] = "WYOMING"
        states["DC"] = "DISTRICT OF COLUMBIA"
    }

    /**
     * Returns an empty string when there is no first line. Example: the line is '123 Main St,
     * Springfield, IL 62701, USA', with locality 'Springfield', admin area 'Illinois' and postal
     * code '62701'. The fourth replace matches through the table lookup and leaves '123 Main St'.
     * A line break is added, and the result is '123 Main St', then a break, then ' Springfield,
     * Illinois 62701'.
     */
    fun formatAddress(address: Address, singleLine: Boolean = false): String {
        var addressLine = address.getAddressLine(0) ?: return ""

        // With all three fields null, the first line is returned unchanged: no recasing and no
        // line break.
        if (address.getLocality() != null || address.getAdminArea() != null || address.getPostalCode() != null) {
            // The four variants cover the country as 'Usa' or 'USA' and the state as given or
            // converted through the table. Only an exact match of the whole suffix is removed.
            addressLine = addressLine
                .replace(", " + address.getLocality() + ", " + address.getAdminArea() + " " + address.getPostalCode() + ", Usa", "")
                .replace(", " + address.getLocality() + ", " + states.get(address.getAdminArea()) + " " + address.getPostalCode() + ", Usa", "")
                .replace(", " + address.getLocality() + ", " + address.getAdminArea() + " " + address.getPostalCode() + ", USA", "")
                .replace(", " + address.getLocality() + ", " + states.get(address.getAdminArea()) + " " + address.getPostalCode() + ", USA", "")
            // capitalizeFully lowercases the rest of each word, so 'MAIN ST' becomes 'Main St'.
            addressLine = WordUtils.capitalizeFully(addressLine)
            if (!singleLine)
                addressLine += "\n"
        }

        // The comma goes in only when both locality and admin area exist. The admin area and
        // postal code are appended without recasing.
        if (address.getLocality() != null)
            addressLine += " " + WordUtils.capitalizeFully(address.getLocality())
        if (address.getLocality() != null && address.getAdminArea() != null)
            addressLine += ","
        if (address.getAdminArea() != null)
            addressLine += " " + address.getAdminArea()
        if (address.getPostalCode() != null)
            addressLine += " " + address.getPostalCode()
        return addressLine

    }

    /**
     * The intent is bound to the Google Maps package. If no installed activity resolves it, a
     * dialog is shown instead.
     */
    fun showDirections(address: String, activity: FragmentActivity) {
        val gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address))
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        if (mapIntent.resolveActivity(activity.packageManager) == null)
            DialogUtils.getInstance().showDialog(activity, "Google Maps is required for this feature")
        else {
            activity.startActivity(mapIntent)
        }
    }

    companion object {
        private var instance: AddressUtils? = null

        /**
         * Builds the instance on the first call and returns the same object afterwards, so the
         * table is filled once.
         */
        fun getInstance(): AddressUtils {
            if (instance == null) {
                instance = AddressUtils()
            }
            return instance!!
        }
    }

}
