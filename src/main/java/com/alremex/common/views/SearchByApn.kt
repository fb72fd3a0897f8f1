/*
 * Builds the APN search screen. onCreateView wires the clear buttons and the submit button, and
 * refills the fields when saved APN query data exists. On submit, search reads the county and APN
 * from the text fields and the state from the shared SearchFragment.selectedState. If any of the
 * three is empty it shows a toast; otherwise it stores the query, logs a tracking event and passes
 * an Address of type APN to startSearch.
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
 * Allows user to enter county, state and APN
 */
class SearchByApn : SearchFragment() {


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewId = R.layout.enter_apn
        rootView = super.onCreateView(inflater, container, savedInstanceState)
        val main = this.activity as MainActivity?

        setClearButtons()

        val submitButton = rootView!!.findViewById<Button>(R.id.EnterApnSubmitBtn)
        if (submitButton != null) {
            submitButton.setOnClickListener { search() }
        }

        // Prefills county and APN only when the saved query holds APN data; otherwise the form
        // stays blank.
        if (AppUtils.getInstance(main!!).savedQueryData.hasApnData) {
            loadSavedQueryData()
        }

        return rootView!!
    }

    /**
     * The APN goes in the Address extras under the key "apn", with the county as subAdminArea and
     * the state as adminArea.
     */
    private fun search() {
        val main = activity as MainActivity?
        val address = Address(Locale("US"))
        val et_county = rootView!!.findViewById<EditText>(R.id.AddrEditCounty)
        val et_apn = rootView!!.findViewById<EditText>(R.id.AddrEditApn)

        val countyName = et_county.text.toString()
        val selectedState = SearchFragment.selectedState
        val apn = et_apn.text.toString()

        // All three inputs are required, and any empty one shows error_apn and returns before
        // anything is saved, tracked or searched.
        if (countyName.isEmpty() || selectedState!!.isEmpty() || apn.isEmpty()) {
            Toast.makeText(main, R.string.error_apn, Toast.LENGTH_LONG).show()
            return
        }

        address.subAdminArea = countyName
        address.adminArea = selectedState
        val extras = Bundle()
        extras.putString("apn", apn)
        address.extras = extras
        // The query is saved only after validation passes, so a rejected entry never replaces the
        // stored query.
        AppUtils.getInstance(main!!).savedQueryData.storeApnSearch(
            selectedState!!, countyName, apn)

        val type = PropertyInfoService.EAddressType.APN

        doneEnteringData()
        // The tracking label carries the county and state but not the APN; for example, county
        // Orange and state CA give "|Orange|CA||".
        main.track(
            "search",
            "apn_search",
            "|$countyName|$selectedState||",
            null
        )
        startSearch(address, type)
    }

    private fun setClearButtons() {
        rootView!!.findViewById<View>(R.id.clearCountyBtn).setOnClickListener {
            rootView!!.findViewById<EditText>(R.id.AddrEditCounty).setText("")
        }
        rootView!!.findViewById<View>(R.id.clearApnBtn).setOnClickListener {
            rootView!!.findViewById<EditText>(R.id.AddrEditApn).setText("")
        }
    }

    /**
     * Restores the stored county and APN into the text fields; the state is restored separately
     * through setStateSelection.
     */
    private fun loadSavedQueryData() {
        val et_county = rootView!!.findViewById<EditText>(R.id.AddrEditCounty)
        val et_apn = rootView!!.findViewById<EditText>(R.id.AddrEditApn)
        val savedQueryData = AppUtils.getInstance(activity!!).savedQueryData
        et_county.setText(savedQueryData.county)
        et_apn.setText(savedQueryData.apn)
        setStateSelection()
        doneEnteringData()
    }

}
