/*
 * Collects a street address plus either a zip code or a city and state, checks them, saves them as
 * the last query and hands an Address to startSearch. A spinner switches between the two modes.
 * Its listener sets isZip, and in zip mode hides the state picker, relabels the shared city_zip
 * field and makes it numeric. search reads isZip to choose which fields to require and which
 * Address fields to fill. When a saved address query exists, onCreateView restores the mode and
 * refills the fields.
 */
package com.alremex.common.views

import android.location.Address
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.services.PropertyInfoService.EAddressType
import com.alremex.propertyforcecore.R
import java.util.Locale

class SearchByAddress : SearchFragment() {

    /**
     * True means zip mode, matching spinner position 0, which is also the starting state before
     * any selection event.
     */
    private var isZip = true

    private var stateLayout: View? = null
    private var cityZipLabel: TextView? = null
    private var cityZipEdit: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Set before super.onCreateView, whose result becomes the rootView that every later
        // findViewById uses.
        viewId = R.layout.enter_address

        rootView = super.onCreateView(inflater, container, savedInstanceState)

        val activity = activity as MainActivity?
        // Spinner stuff - to select Address by Zip or Address by City, State
        val spinner = setUpSpinner(R.id.AddrSpinnerDark, R.id.AddrSpinnerLight, R.array.enter_address_items, activity!!)
        spinner.setOnItemSelectedListener(MyOnItemSelectedListener())

        setClearButtons(rootView!!)
         val submitBt = rootView!!.findViewById<Button>(R.id.EnterAddressSubmitBtn)
        // The layout may lack a submit button, in which case no search is wired to a click.
        if (submitBt != null){
            submitBt.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View) {
                    search(rootView!!)
                }
            })
        }

        stateLayout = rootView!!.findViewById(R.id.state_layout)
        cityZipLabel = rootView!!.findViewById(R.id.city_or_zip_label)
        cityZipEdit = rootView!!.findViewById(R.id.city_zip)

        // Restores the last address search; the returned position switches the spinner to the
        // saved mode.
        if(AppUtils.getInstance(activity).savedQueryData.hasAddressData) {
            val spinnerSelection = loadSavedQueryData()
            spinner.setSelection(spinnerSelection)
        }

        return rootView
    }

    private fun search(view: View){
        val activity = activity as MainActivity?
        val address = Address(Locale.US)

        val sTVAddr = view.findViewById<EditText>(R.id.street_address)
        val sUnit = view.findViewById<EditText>(R.id.unit)
        val unit = sUnit.text.toString()

        // Both branches return early with a toast when input is missing, so startSearch only runs
        // with a complete address.
        val addrType = if (isZip) {
            if (sTVAddr.text.isEmpty()) {
                Toast.makeText(activity, R.string.error_address_zip, Toast.LENGTH_LONG).show()
                return
            }
            if (cityZipEdit!!.text.isEmpty()) {
                Toast.makeText(activity, R.string.error_address_zip, Toast.LENGTH_LONG).show()
                return
            }
            var addr = sTVAddr.text.toString()
            if (StringUtilities.isNotBlank(unit)){
                // E.g. street "12 Main St" and unit "4B" give "12 Main St Unit 4B", while the
                // saved query keeps street and unit apart.
                addr = "$addr Unit $unit"
            }
            address.setAddressLine(0, addr)
            address.postalCode = cityZipEdit!!.text.toString()

            EAddressType.ZIP.also {
                AppUtils.getInstance(activity!!).savedQueryData.storeAddressSearch(sTVAddr.text.toString(), unit, cityZipEdit!!.text.toString(),"", EAddressType.ZIP)
                // For zip 30301 the label is "|||30301", since the city and state slots are blank.
                activity.track("search", "zip_search", listOf("","","",address.postalCode).joinToString(separator = "|"), null)
            }
        }
        else {
            val state = selectedState
            // The state comes from the picker and may be null when nothing is chosen; that counts
            // as missing.
            if (sTVAddr.text.isEmpty() || cityZipEdit!!.text.isEmpty() || state == null || state.isEmpty()) {
                Toast.makeText(activity, R.string.error_address_city, Toast.LENGTH_LONG).show()
                return
            }
            var addr = sTVAddr.text.toString()
            if (StringUtilities.isNotBlank(unit)){
                addr = "$addr Unit $unit"
            }
            address.setAddressLine(0, addr)
            address.locality = cityZipEdit!!.text.toString()
            address.adminArea = state

            EAddressType.CITYSTATE.also {
                // The city goes into the same argument slot the zip branch uses, because
                // loadSavedQueryData puts savedQueryData.zip back into the shared field for both
                // modes.
                AppUtils.getInstance(activity!!).savedQueryData.storeAddressSearch(sTVAddr.text.toString(), unit, cityZipEdit!!.text.toString(),state, EAddressType.CITYSTATE)
                // With "||" as separator, city Springfield and state IL give "Springfield||IL||".
                activity.track("search", "city_state_search", listOf(address.locality, address.adminArea,"").joinToString(separator = "||"), null)
            }
        }

        startSearch(address, addrType)
    }

    private fun setClearButtons(view: View){
        with(view.findViewById<View>(R.id.clear_addr_btn)){
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    rootView!!.findViewById<EditText>(R.id.street_address) .setText("")
                }
            })
        }
        with(view.findViewById<View>(R.id.clear_unit_btn)){
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    rootView!!.findViewById<EditText>(R.id.unit) .setText("")
                }
            })
        }
        with(view.findViewById<View>(R.id.clear_city_zip_btn)){
            setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    rootView!!.findViewById<EditText>(R.id.city_zip) .setText("")
                }
            })
        }
    }
    /** Returns the spinner position for the saved search: 0 is Zip and 1 is city state */
    private fun loadSavedQueryData(): Int{
        // The spinner holds values 0 - zip code and 1 - city and state.
        val savedQueryData = AppUtils.getInstance(activity!!).savedQueryData

        // Any saved type other than CITYSTATE, including ZIP, maps to position 0.
        val searchType = if (EAddressType.CITYSTATE == savedQueryData.searchType) 1 else 0

        val addressEdTv: EditText = rootView!!.findViewById(R.id.street_address)
        val addrUnitTv = rootView!!.findViewById<EditText>(R.id.unit)
        setStateSelection()
        // fill in the saved fields after a short delay
        val handler = Handler()
        // The caller switches the spinner after this returns, and the listener clears the shared
        // city/zip field when the mode changes; filling the fields 500 ms later keeps the saved
        // city or zip from being wiped.
        handler.postDelayed( {
            addressEdTv.setText(savedQueryData.address)
            addrUnitTv.setText(savedQueryData.unit)
            cityZipEdit!!.setText(savedQueryData.zip)
            doneEnteringData()
        }, 500)
        return searchType
    }

    private inner class MyOnItemSelectedListener : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int,
                                    l: Long) {

            val newIsZip = pos == 0

            // Only a real mode change clears the shared field, so a zip is not left in the city
            // box or the reverse, while reselecting the same mode keeps the text.
            val clearText = isZip != newIsZip
            isZip = newIsZip
            if (clearText) {
                cityZipEdit!!.setText("")

            }
            if (isZip) {
                stateLayout!!.visibility = View.GONE
                cityZipLabel!!.setText(R.string.zip_code)
                // Numeric input type brings up a digit keyboard for the zip code; city mode
                // switches back to plain text.
                cityZipEdit!!.inputType = InputType.TYPE_CLASS_NUMBER
            }
            else {
                stateLayout!!.visibility = View.VISIBLE
                cityZipLabel!!.setText(R.string.city)
                cityZipEdit!!.inputType = InputType.TYPE_CLASS_TEXT
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
    }
}
