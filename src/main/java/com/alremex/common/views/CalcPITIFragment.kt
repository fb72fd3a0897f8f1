/*
 * Builds a PITI payment estimate from purchase price, down payment, term, interest rate, insurance
 * and property tax, then shows it in an EstimateResultFragment. onCreateView inflates the form and
 * sets up the term spinner. onResume records the view, pre-fills the property tax from a Property
 * passed in the arguments, and attaches field watchers once per created view. calculate turns the
 * fields into a MortgageInfo of type PITI, runs its calculation and passes the wrapped result in a
 * Bundle to MainActivity.replaceFragment.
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
import com.alremex.common.models.CalculatorsCommon
import com.alremex.common.models.MortgageInfo
import com.alremex.common.models.Property
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.RepConstants
import java.io.IOException
import org.parceler.Parcels

class CalcPITIFragment : BaseFragment() {
    /**
     * Reset to false for each newly inflated view, so watchers attach once per view even though
     * onResume runs on every resume.
     */
    private var fieldListenersAdded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(com.alremex.propertyforcecore.R.layout.calc_piti, container, false)
        fieldListenersAdded = false

        val term = rootView!!.findViewById<Spinner>(com.alremex.propertyforcecore.R.id.term)
        term.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (term.selectedView as TextView).setTextColor(Color.BLACK)
            }
        })
        // Index 5 below needs at least six options in mortgage_length_options.
        setUpSpinner(term, com.alremex.propertyforcecore.R.array.mortgage_length_options)
        term.setSelection(5)
        term.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                (term.selectedView as TextView).setTextColor(Color.BLACK)
            }
        })
        rootView!!.findViewById<Button>(com.alremex.propertyforcecore.R.id.mainBtn).setOnClickListener { calculate() }
        setOnLongClick()


        return rootView
    }

    override fun onResume() {
        super.onResume()
        val main = activity as MainActivity?
        main!!.track("calculators", "piti_input_view")
        val args = arguments
        if (args != null) {
            // This runs on every resume, so a tax amount the user typed is overwritten with the
            // property's taxAmount whenever the fragment resumes with this argument present.
            val property = (Parcels.unwrap(args.getParcelable("com.alremex.common.propertyData")) as Property?)
            if (property != null)
                setValue(com.alremex.propertyforcecore.R.id.propertyTaxAmt, property.taxAmount!!)
        }

        // Without this flag, each resume would add another PercentTextWatcher, and the other
        // watchers, to the same EditTexts.
        if (!fieldListenersAdded) {
            fieldListenersAdded = true
            setCurrencyFields(com.alremex.propertyforcecore.R.id.interest_rate, com.alremex.propertyforcecore.R.id.propertyTaxAmt,com.alremex.propertyforcecore.R.id.down_pmt)
            setPercentAmountField(com.alremex.propertyforcecore.R.id.propertyTaxAmt)
            setPercentAmountField(com.alremex.propertyforcecore.R.id.down_pmt)

            val percent = rootView!!.findViewById<EditText>(com.alremex.propertyforcecore.R.id.interest_rate)
            percent.addTextChangedListener(BaseFragment.PercentTextWatcher(percent))
        }


    }

    private fun calculate() {
        if (!validateFields(com.alremex.propertyforcecore.R.id.purchase_price, com.alremex.propertyforcecore.R.id.interest_rate)) {
            hideProgress()
            return
        }
        val main = activity as MainActivity?
        val price = getFieldValue(com.alremex.propertyforcecore.R.id.purchase_price, com.alremex.propertyforcecore.R.string.home_value, true, null)
        val interestRate = getFieldValue(com.alremex.propertyforcecore.R.id.interest_rate, com.alremex.propertyforcecore.R.string.interest_rate, true, null)
        val calc = MortgageInfo(CALC_TYPE.PITI, main)
        calc.purchasePrice!!.setValue(price)
        // 0 is passed as the last argument. When the result is not positive, setTerm is skipped
        // and the term MortgageInfo was constructed with stays in place.
        val term = getIntFromSpinner(com.alremex.propertyforcecore.R.id.term, "years", 0)
        if (term > 0) {
            calc.setTerm(term)
        }
        // Inputs of 100 or more are amounts, smaller ones a percentage of the price
        val downInput = getDecimalFromEdit(com.alremex.propertyforcecore.R.id.down_pmt, "0")
        // Exactly 100 counts as an amount. With a price of 300000, an input of 20 is turned into a
        // fraction by convertPercent; if that returns 0.20, the down payment becomes 60000. An
        // input of 150000 is used unchanged.
        if (downInput!!.compareTo(RepConstants.ONE_HUNDRED) >= 0) {
            calc.downPayment.setValue(downInput)
        } else {
            val fraction = convertPercent(downInput)
            val downPayment = fraction!!.multiply(price)
            calc.downPayment.setValue(downPayment)
        }

        calc.interestRate.setPercentFromInput(interestRate)
        calc.yearlyInsurance.setValue(getFieldValue(com.alremex.propertyforcecore.R.id.insurance_amt, -1, false, null))
        // When getFieldValue returns null for the optional tax field, propertyTax falls back to
        // CalculatorsCommon.TAX_RATE_DEFAULT rather than staying unset.
        val taxInput = getFieldValue(com.alremex.propertyforcecore.R.id.propertyTaxAmt, -1, false, null)
        if (taxInput != null) {
            calc.propertyTax!!.setValue(taxInput)
        } else {
            calc.propertyTax!!.setValue(CalculatorsCommon.TAX_RATE_DEFAULT)
        }

        // The calculation runs before setOutputFields and Parcels.wrap, so the wrapped
        // MortgageInfo carries the results and the pitiFields selection. The bundle keys match
        // those the affordability screen sends to EstimateResultFragment.
        try {
            calc.calculate(main)
            calc.setOutputFields(calc.pitiFields)
            val bundle = Bundle()

            bundle.putInt("toolbarTitle", com.alremex.propertyforcecore.R.string.calculators)
            bundle.putString("headerLabel", resources.getString(com.alremex.propertyforcecore.R.string.pmt_result))
            bundle.putString("summaryTitle", resources.getString(com.alremex.propertyforcecore.R.string.summary))
            bundle.putParcelable("calc", Parcels.wrap(calc))
            bundle.putString("type", EstimateResultFragment.EstimateType.PITI.name)
            val fragment = EstimateResultFragment()
            fragment.arguments = bundle
            main!!.replaceFragment(fragment)

        } catch (e: IOException) {
            logger!!.severe("Error calculation affordability", e)
            DialogUtils.getInstance().reportSystemError(main)
        }

    }

    override fun tintEditText(): Boolean {
        return false
    }


}
