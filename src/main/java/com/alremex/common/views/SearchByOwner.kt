/*
 * Builds the owner-name search screen, with fields for first name, last name, county and zip.
 * onCreateView wires four clear buttons and the submit button, and refills the fields when saved
 * owner data exists. search requires a last name, a county and a state, while first name and zip
 * may be empty. A valid entry is placed in an Address of type OWNER, stored as the saved owner
 * query, tracked, and passed to startSearch.
 */
package com.alremex.common.views

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

import java.util.Locale

/**
 * Subclass of SearchFragment
 * Allows user to enter owner first and last name, county, state and zip
 */
class SearchByOwner : SearchFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewId = R.layout.enter_owner
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        val main = activity as MainActivity?

        setClearButtons()

        val submitButton = rootView!!.findViewById<Button>(R.id.EnterOwnerSubmitBtn)
        if (submitButton != null) {
            submitButton.setOnClickListener { search() }
        }

        // Prefills the form only when the saved query holds owner data.
        if (AppUtils.getInstance(main!!).savedQueryData.hasOwnerData) {
            loadSavedQueryData()
        }
        return rootView!!
    }

    private fun search() {
        val main = activity as MainActivity?
        val address = Address(Locale("US"))

        val et_lastName = rootView!!.findViewById<EditText>(R.id.AddrEditLastName)
        val et_firstName = rootView!!.findViewById<EditText>(R.id.AddrEditFirstName)
        val et_county = rootView!!.findViewById<EditText>(R.id.AddrEditCounty)
        val et_zip = rootView!!.findViewById<EditText>(R.id.AddrEditZip)

        val firstName = et_firstName.text.toString()
        val lastName = et_lastName.text.toString()
        val county = et_county.text.toString()
        val zip = et_zip.text.toString()
        val selectedState = SearchFragment.selectedState


        // true while county or state is missing
        var state = true
        // The flag clears only when the county is non-empty and the state is both non-null and
        // non-empty; for example, county "Orange" with no state selected leaves it true.
        if (county.length > 0 && selectedState != null && selectedState.length > 0 ) {
            state = false
        }

        // First name and zip are not checked, so empty strings for them pass through to the
        // Address and the saved query.
        if (lastName.length == 0 || state) {
            Toast.makeText(main, R.string.error_owner, Toast.LENGTH_LONG).show()
            return
        }

        // The names go in the Address extras under "firstName" and "lastName", while county, state
        // and zip use the Address's own fields.
        val extras = Bundle()
        extras.putString("firstName", firstName)
        extras.putString("lastName", lastName)
        address.extras = extras
        address.subAdminArea = county
        address.adminArea = selectedState
        address.postalCode = zip

        val type = PropertyInfoService.EAddressType.OWNER

        // selectedState cannot be null here, because the check above returns unless it is non-null
        // and non-empty.
        AppUtils.getInstance(main!!).savedQueryData.storeOwnerSearch(
            firstName,
            lastName,
            county,
            selectedState!!,
            zip
        )

        doneEnteringData()
        // The tracking label leaves out both names; for example, county Orange, state CA and zip
        // 92614 give "|Orange|CA|92614".
        main.track(
            "search",
            "owner_name_search",
            "|" + county + "|" + selectedState + "|" + zip,
            null
        )
        startSearch(address, type)
    }

    /**
     * Each button empties only its own text field, and the state selection has no clear button.
     */
    private fun setClearButtons() {
        rootView!!.findViewById<View>(R.id.clearFNameBtn).setOnClickListener {
            rootView!!.findViewById<EditText>(R.id.AddrEditFirstName).setText("")
        }
        rootView!!.findViewById<View>(R.id.clearLNameBtn).setOnClickListener {
            rootView!!.findViewById<EditText>(R.id.AddrEditLastName).setText("")
        }
        rootView!!.findViewById<View>(R.id.clearCountyBtn).setOnClickListener {
            rootView!!.findViewById<EditText>(R.id.AddrEditCounty).setText("")
        }
        rootView!!.findViewById<View>(R.id.clearZipBtn).setOnClickListener {
            rootView!!.findViewById<EditText>(R.id.AddrEditZip).setText("")
        }
    }

    /**
     * Restores all four text fields from the saved query; the state comes back through
     * setStateSelection.
     */
    private fun loadSavedQueryData() {
        val et_lastName = rootView!!.findViewById<EditText>(R.id.AddrEditLastName)
        val et_firstName = rootView!!.findViewById<EditText>(R.id.AddrEditFirstName)
        val et_county = rootView!!.findViewById<EditText>(R.id.AddrEditCounty)
        val et_zip = rootView!!.findViewById<EditText>(R.id.AddrEditZip)
        val savedQueryData = AppUtils.getInstance(activity!!).savedQueryData
        et_firstName.setText(savedQueryData.firstName)
        et_lastName.setText(savedQueryData.lastName)
        et_county.setText(savedQueryData.county)
        et_zip.setText(savedQueryData.zip)
        setStateSelection()
        doneEnteringData()
    }

}
