/*
 * Seller variant of the net sheet form. onCreateView inflates the seller layout and attaches
 * percent formatting to the commission and mortgage rate fields. It then creates the
 * NetsheetsSeller model that the shared calculation fills. getEstimateBundle packs that model and
 * the returned report for the results screen, and validate adds seller-specific checks to the
 * common ones.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.NetsheetsSeller
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class NetSheetSellerFragment : NetSheetFragment() {

    override fun getEstimateBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt("toolbarTitle", R.string.netsheets)
        bundle.putString("headerLabel", resources.getString(R.string.seller_quick_result_header))
        // The model and report are wrapped with Parcels so the results fragment can read them back
        // from its arguments.
        bundle.putParcelable("calc", Parcels.wrap(netsheet))
        bundle.putParcelable("report", Parcels.wrap(report))
        bundle.putString("type", EstimateResultFragment.EstimateType.SELLER_NETSHEET.name)
        return bundle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView is assigned before the superclass call, so it is already set while that call
        // runs.
        rootView = inflater.inflate(R.layout.seller_net_sheet, container, false)
        super.onCreateView(inflater, container, savedInstanceState)
        setPercentAmountField(R.id.real_estate_commission)
        val firstMortgageRate = rootView!!.findViewById<View>(R.id.firstMortgageInterestRate) as EditText
        firstMortgageRate.addTextChangedListener(BaseFragment.PercentTextWatcher(firstMortgageRate))

        val secondMortgageRate = rootView!!.findViewById<View>(R.id.secondMortgageInterestRate) as EditText
        secondMortgageRate.addTextChangedListener(BaseFragment.PercentTextWatcher(secondMortgageRate))

        val activity = activity as MainActivity?
        netsheet = NetsheetsSeller(false, activity!!)
        activity.track("netsheets", "seller_netsheet_input_view")
        return rootView
    }

    override fun validate(): Boolean {
        val result = validateCommon()
        // Both checks always run, since validateCommon is called first, so every field gets its
        // error state. The form passes only if both succeed.
        return validateFields(R.id.real_estate_commission, R.id.closing_date) && result
    }
}
