/*
 * Drives a two-page net sheet form and its report request. changePage swaps which page and which
 * button are visible, copying the city and county chosen earlier into the escrow fields. calculate
 * validates the form and copies the inputs into netsheet. It then asks the service from
 * NetSheetServiceFactory for a report, stores the reply in report, and opens
 * EstimateResultFragment with the bundle a subclass builds in getEstimateBundle. setCountySpinner
 * loads the selected state's counties asynchronously and fills both county spinners with the same
 * list, a placeholder entry first. netsheet and rootView must already be set before these run.
 */
package com.alremex.common.views

import android.view.View
import android.widget.AdapterView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.Gson
import com.alremex.common.WebServiceException
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AbstractNetSheetService
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.NetSheetServiceFactory
import com.alremex.common.utils.Settings
import com.alremex.propertyforcecore.R

abstract class NetSheetFragment : AbstractNetSheetFragment(), View.OnClickListener {

    /**
     * Escrow copy of the county list, bound in setCountySpinner; its listener writes the chosen
     * county into netsheet.escrowCounty.
     */
    private var escrowCounty: Spinner? = null

    companion object {
        /**
         * Error codes matched against the code field of the service's JSON error body.
         */
        private val CITY_ERROR = "REPORT_ORT_ERROR_CITY_INVALID"
        private val COUNTY_UNAVAILABLE_ERROR = "REPORT_ORT_ERROR_COUNTY_TITLE_UNAVAILABLE"
    }

    override fun changePage(next: Boolean) {
        // With next true, page 1 and its next button hide while page 2 and the main button show;
        // false reverses all four.
        rootView!!.findViewById<View>(R.id.page_1).visibility = if (next) View.GONE else View.VISIBLE
        rootView!!.findViewById<View>(R.id.nextPageBtn).visibility = if (next) View.GONE else View.VISIBLE

        rootView!!.findViewById<View>(R.id.page_2).visibility = if (next) View.VISIBLE else View.GONE
        rootView!!.findViewById<View>(R.id.mainBtn).visibility = if (next) View.VISIBLE else View.GONE

        val city = rootView!!.findViewById<TextView>(R.id.escrow_city)
        city.text = netsheet!!.city!!.value

        val countySpinner = rootView!!.findViewById<Spinner>(R.id.escrow_county_spinner)
        // Mirrors the position of the first-page county spinner, so both spinners show the same
        // entry, since they share one item list.
        countySpinner.setSelection(this.countySpinner!!.selectedItemPosition)
    }

    public override fun onRadioButtonClicked(view: View) {
        val checked = (view as RadioButton).isChecked

        val companyLayout = rootView!!.findViewById<View>(R.id.escrow_company_layout)
        when (view.getId()) {
            R.id.escrow_ort -> {
                if (checked) {
                    // Choosing the fixed company hides the free-text company field; choosing the
                    // other option shows it again.
                    netsheet!!.escrowCompany!!.value = "Old Republic Title"
                    companyLayout.visibility = View.GONE
                }
            }
            R.id.escrow_other -> if (checked) {
                netsheet!!.escrowCompany!!.value = "Other"
                companyLayout.visibility = View.VISIBLE
            }
        }
    }

    override fun showResults() {
        val bundle = getEstimateBundle()
        val fragment = EstimateResultFragment()
        fragment.arguments = bundle

        val activity = activity as MainActivity?
        activity!!.replaceFragment(fragment)
    }

    override fun validateEscrow(): Boolean {
        // Escrow fields are checked only on page 2, and only those that are visible; on page 1
        // this always passes.
        if (currentPage == 2) {
            var result = true
            if (rootView!!.findViewById<View>(R.id.escrow_county_spinner).visibility == View.VISIBLE) {
                result = validateFields(R.id.escrow_county_spinner)
            }
            if (rootView!!.findViewById<View>(R.id.escrow_city).visibility == View.VISIBLE) {
                // Keeps an earlier failure: if the county check failed, a passing city check still
                // yields false.
                result = if (validateFields(R.id.escrow_city) && result) true else false
            }

            return result
        }

        return true
    }

    override fun calculate() {
        if (!validate()) {
            return
        }

        showProgress()
        // Inputs are copied into netsheet after validation passes and before the request is sent.
        setInputValues()

        val activity = activity as MainActivity?

        val netSheetService = NetSheetServiceFactory.get(activity!!)

        netSheetService.getNetSheet(activity, netsheet!!,
                { result ->
                    logger!!.info("Successfully got net sheet report");
                    logger!!.info(result.toString())

                    report = result
                    hideProgress()
                    showResults()
                },
                { error ->
                    val dialog = DialogUtils.getInstance()
                    // Only a WebServiceException whose message parses as an ErrorResponse with a
                    // known code gets a specific dialog; anything else ends in reportSystemError.
                    if (error is WebServiceException) {
                        try {
                            val errorResponse = Gson().fromJson(error.errorMessage, AbstractNetSheetService.ErrorResponse::class.java)
                            if (CITY_ERROR == errorResponse.code) {
                                dialog.showDialog(activity, R.string.error_city_mismatch)
                                // Returning from the lambda skips the generic system-error dialog
                                // below.
                                return@getNetSheet
                            }

                            if (COUNTY_UNAVAILABLE_ERROR == errorResponse.code) {
                                dialog.showDialog(activity, errorResponse.message ?: "Error")
                                return@getNetSheet
                            }
                        } catch (e: Exception) {
                            // A body that fails to parse is logged and then falls through to the
                            // generic dialog.
                            logger!!.severe("Error parsing NetSheetService error", e)
                        }

                    } else {
                        logger!!.severe("Error getting net sheet report", error)
                    }

                    dialog.reportSystemError(activity)
                });

    }

    override fun setCountySpinner() {
        val countyNameList = ArrayList<String>()
        // Index 0 of the spinner list is a placeholder, so list index i appears at spinner
        // position i + 1.
        countyNameList.add(resources.getString(R.string.select))

        val activity = activity as MainActivity?
        if (selectedState != null) {
            showProgress()

            selectedState!!.getCounties(activity!!,
                    { result ->
                        countyList = result
                        var defaultCountyPosition = -1
                        val settings = Settings(activity)
                        val defaultCountyName = settings.defaultCountyName

                        for (i in countyList!!.indices) {
                            val county = countyList!![i]
                            // If several counties share the default name, the last match wins.
                            if (county.name == defaultCountyName) {
                                defaultCountyPosition = i
                            }
                            countyNameList.add(county.name!!)
                        }

                        setUpSpinner(countySpinner!!, countyNameList)

                        if (defaultCountyPosition > -1) {
                            // Shifts by one for the placeholder: a default county at list index 2
                            // is selected at spinner position 3.
                            selectCounty(defaultCountyPosition + 1)
                        } else {
                            // No saved default, so the placeholder is selected.
                            countyPosition = 0
                        }

                        countySpinner!!.setSelection(countyPosition)


                        escrowCounty = rootView!!.findViewById<View>(R.id.escrow_county_spinner) as Spinner
                        setUpSpinner(escrowCounty!!, countyNameList)
                        escrowCounty!!.setSelection(countyPosition)
                        escrowCounty!!.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                // Position 0 is the "select" placeholder entry
                                if (position == 0) {
                                    netsheet!!.escrowCounty = null
                                } else {
                                    // Undoes the placeholder offset: spinner position 3 maps to
                                    // countyList[2].
                                    netsheet!!.escrowCounty = countyList!![position - 1]
                                }
                            }

                            override fun onNothingSelected(parent: AdapterView<*>) {}
                        })

                        activity.hideProgress()
                    },
                    { error ->
                        DialogUtils.getInstance().reportSystemError(activity)
                        logger!!.severe("Error getting counties", error)
                    })
        }
    }

    override fun tintEditText(): Boolean {
        return false
    }
}
