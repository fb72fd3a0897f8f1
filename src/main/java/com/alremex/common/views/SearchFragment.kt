package com.alremex.common.views

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner

import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.PropertyQueryManager
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

/**
 * Base of the property search forms. A subclass sets viewId to its layout before calling
 * onCreateView; the layout's state spinner (R.id.state_spinner, entries R.array.states with a
 * placeholder first) sets the shared selectedState.
 */
open class SearchFragment : DataEntryFragment() {

    protected var viewId: Int = 0

    private var stateSpinner: Spinner? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(viewId, container, false)
        // Marks the form dirty on every edit of its text fields
        super.onCreateView(inflater, container, savedInstanceState)

        stateSpinner = rootView!!.findViewById(R.id.state_spinner)
        stateSpinner?.let { spinner ->
            setUpSpinner(spinner, R.array.states)
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Position 0 is the placeholder
                    selectedState = if (position == 0) null else parent.getItemAtPosition(position).toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
        }
        return rootView
    }

    /**
     * Shows the last selected state in the spinner again.
     */
    protected fun setStateSelection() {
        val spinner = stateSpinner ?: return
        val state = selectedState ?: return
        for (i in 1 until spinner.count) {
            if (state == spinner.getItemAtPosition(i).toString()) {
                spinner.setSelection(i)
                return
            }
        }
    }

    protected fun startSearch(address: Address, addressType: PropertyInfoService.EAddressType?) {
        PropertyQueryManager(activity as MainActivity).queryWebService(address, addressType)
    }

    companion object {
        /**
         * The state chosen in the last search form, shared by all of them.
         */
        var selectedState: String? = null
    }
}
