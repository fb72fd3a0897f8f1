/*
 * Collects affordability inputs (monthly payment, down payment, interest rate, loan term, and
 * optional insurance and property tax) and, when the main button is tapped, loads them into a
 * MortgageInfo of type AFFORDABILITY. The MortgageInfo is calculated, wrapped with Parceler into a
 * Bundle and handed to an EstimateResultFragment through MainActivity.replaceFragment.
 * onCreateView must run first because it sets rootView, which the click handler and the spinner
 * setup read through non-null assertions.
 */
package com.alremex.common.views

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.CALC_TYPE
import com.alremex.common.models.MortgageInfo
import com.alremex.common.utils.DialogUtils
import java.io.IOException
import org.parceler.Parcels

/**
 * Relies on BaseFragment for rootView, field reading, validation and progress display, and casts
 * its activity to MainActivity.
 */
class CalcAffordabilityFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):View? {
        rootView = inflater.inflate(com.alremex.propertyforcecore.R.layout.calc_afford, container, false)
        this.getMainActivity {
            it.track("calcualtors", "affordability_input_view")
        }

        rootView!!.findViewById<Button>(com.alremex.propertyforcecore.R.id.mainBtn).setOnClickListener { calculate() }
        setUpSpinner()
        setCurrencyFields(com.alremex.propertyforcecore.R.id.interest_rate)

        val percent = rootView!!.findViewById<EditText>(com.alremex.propertyforcecore.R.id.interest_rate)
        percent.addTextChangedListener(BaseFragment.PercentTextWatcher(percent))

        setOnLongClick()

        return rootView
    }

    /**
     * Required fields are validated before any value is read. The optional insurance and tax
     * fields are read with false and -1 in place of the required flag and the label resource. The
     * progress indicator is hidden when validation fails and again after navigation.
     */
    private fun calculate() {


        showProgress()
        if (!validateFields(com.alremex.propertyforcecore.R.id.monthly_pmt, com.alremex.propertyforcecore.R.id.down_pmt_amt, com.alremex.propertyforcecore.R.id.interest_rate)){
            hideProgress()

            return
        }
        val pmtAmt = getFieldValue(com.alremex.propertyforcecore.R.id.monthly_pmt, com.alremex.propertyforcecore.R.string.monthly_payment, true, null)
        val downPmtAmt = getFieldValue(com.alremex.propertyforcecore.R.id.down_pmt_amt, com.alremex.propertyforcecore.R.string.down_payment, true, null)
        val interestRate = getFieldValue(com.alremex.propertyforcecore.R.id.interest_rate, com.alremex.propertyforcecore.R.string.interest_rate, true, null)
        val main = activity as MainActivity?
        val calc = MortgageInfo(CALC_TYPE.AFFORDABILITY, main)
        calc.totalMonthlyPayment.setValue(pmtAmt)
        calc.downPayment.setValue(downPmtAmt)
        calc.term.setValue(getIntFromSpinner(com.alremex.propertyforcecore.R.id.term, "years", 30))
        calc.interestRate.setPercentFromInput(interestRate)
        calc.yearlyInsurance.setValue(getFieldValue(com.alremex.propertyforcecore.R.id.insurance_amt, -1, false, null))
        calc.propertyTax!!.setValue(getFieldValue(com.alremex.propertyforcecore.R.id.propertyTaxAmt, -1, false, null))
        calc.propertyTax!!.setOutputTitle(com.alremex.propertyforcecore.R.string.property_tax_no_rate)
        calc.propertyTax!!.setLabelArguments(null)


        // calculate must run before Parcels.wrap so that the wrapped object carries the results.
        // setOutputFields with affordabilityFields chooses which of them the result screen lists.
        try {
            calc.calculate(main)
            val bundle = Bundle()
            calc.setOutputFields(calc.affordabilityFields)

            // toolbarTitle travels as a resource id, while headerLabel and summaryTitle are
            // resolved to strings here. type carries the enum name, so the receiver must map it
            // back with the same EstimateType constants.
            bundle.putInt("toolbarTitle", com.alremex.propertyforcecore.R.string.calculators)
            bundle.putString("headerLabel", resources.getString(com.alremex.propertyforcecore.R.string.afford_results))
            bundle.putString("summaryTitle", resources.getString(com.alremex.propertyforcecore.R.string.summary))
            bundle.putParcelable("calc", Parcels.wrap(calc))
            bundle.putString("type", EstimateResultFragment.EstimateType.AFFORDABILITY.name)
            val fragment = EstimateResultFragment()
            fragment.arguments = bundle
            main!!.replaceFragment(fragment)

            hideProgress()
        } catch (e: IOException) {
            logger!!.severe("Error calculation affordability", e)
            DialogUtils.getInstance().reportSystemError(main)
        }

    }

    private fun setUpSpinner() {

        val term = rootView!!.findViewById<Spinner>(com.alremex.propertyforcecore.R.id.term)

        val options= resources.getStringArray(com.alremex.propertyforcecore.R.array.mortgage_length_options)
        setUpSpinner(term, options)
        // Index 5 needs mortgage_length_options to hold at least six entries.
        term.setSelection(5)
        // The selected item is recoloured black on every layout pass, not just once. The cast
        // needs the spinner's item view to be a TextView and a selection to exist, which
        // setSelection above provides.
        term.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (term.selectedView as TextView).setTextColor(Color.BLACK)
            }
        })
    }

    override fun tintEditText(): Boolean {
        return false
    }


}
