/*
 * Buyer version of the net sheet input screen. It inflates the buyer layout, creates a
 * NetsheetsBuyer model, and wires the purchase price and down payment fields to one
 * DownPaymentCalculator that also receives the loan amount view. Validation combines the shared
 * checks with the down payment and closing date fields, and getEstimateBundle packs the model and
 * report for the buyer estimate result.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.NetsheetsBuyer
import com.alremex.common.utils.DownPaymentCalculator
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class NetSheetBuyerFragment : NetSheetFragment() {

    override fun getEstimateBundle(): Bundle
        {
            val b = Bundle()
            b.putInt("toolbarTitle", R.string.netsheets)
            b.putString("headerLabel", resources.getString(R.string.buyer_quick_result_header))
            b.putParcelable("calc", Parcels.wrap(netsheet))
            b.putParcelable("report", Parcels.wrap(report))
            b.putString("type", EstimateResultFragment.EstimateType.BUYER_NETSHEET.name)
            return b
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.buyer_net_sheet, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        val activity = activity as MainActivity

        // Created anew each time the view is created, so any earlier buyer model held in netsheet
        // is replaced.
        netsheet = NetsheetsBuyer(false, activity)

        val purchasePrice = rootView!!.findViewById<View>(R.id.purchase_price) as EditText
        val downPaymentAmount = rootView!!.findViewById<View>(R.id.down_pmt_amt) as EditText
        val loanAmount = rootView!!.findViewById<View>(R.id.loan_amt) as TextView

        // One instance watches both inputs, so a change to either one triggers the same
        // calculator.
        val moneyTextWatcher = DownPaymentCalculator(purchasePrice, downPaymentAmount, loanAmount)

        purchasePrice.addTextChangedListener(moneyTextWatcher)
        downPaymentAmount.addTextChangedListener(moneyTextWatcher)

        activity.track("netsheets", "buyer_netsheet_input_view")

        return rootView
    }

    override fun validate(): Boolean {
        // Stored before the && so that validateCommon always runs; validateFields also runs
        // because it is the left operand, and the result is true only when both pass.
        val common = validateCommon()
        val pass = validateFields(R.id.down_pmt_amt, R.id.closing_date) && common

        return pass
    }
}
