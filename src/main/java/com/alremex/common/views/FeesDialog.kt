/*
 * Shows an editable list of named fee amounts in a dialog, with one inflated row per fee inside
 * the llInputs container, and returns the list to the target fragment. The rows come from saved
 * state, from the "fees" argument, or as a single blank row. Each row's plus and minus buttons
 * insert a row after it or remove it. Rows are linked to their buttons by tags built from a shared
 * counter, and the fees property reads every row back into Expense objects for saving and for the
 * result.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.alremex.common.models.CalculatorsCommon
import com.alremex.common.utils.StringUtilities
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class FeesDialog : DialogFragment(), View.OnClickListener {
    /**
     * Captured from targetFragment when the dialog is created; done() sends a result only when it
     * is non-null.
     */
    private var target: Fragment? = null
    private var feeList: ViewGroup? = null
    /**
     * Next row number; it only grows, so row tags stay unique even after rows are removed.
     */
    private var counter = 0
    private var aView: View? = null

    /**
     * Rebuilt from the views on each read, in the rows' on-screen order; the fee text is parsed
     * back from its currency format.
     */
    private val fees: List<CalculatorsCommon.Expense>
        get() {
            val fees = mutableListOf<CalculatorsCommon.Expense>()
            val children = feeList!!.childCount
            for (i in 0 until children) {

                val vw = feeList!!.getChildAt(i)
                val field1 = vw.findViewById(R.id.name) as EditText
                val field2 = vw.findViewById(R.id.fee) as EditText

                val fee = CalculatorsCommon.Expense()
                fee.label = field1.text.toString()
                fee.value = StringUtilities.parseCurrency(field2.text.toString())
                fees.add(fee)
            }
            return fees
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        target = targetFragment

        val builder = AlertDialog.Builder(activity)
        aView = activity!!.layoutInflater.inflate(R.layout.dialog_fees, null)
        builder.setView(aView)
        val alertDialog = builder.create()

        alertDialog.setTitle(R.string.additional_fees)

        alertDialog.setCanceledOnTouchOutside(false)

        feeList = aView!!.findViewById<View>(R.id.llInputs) as ViewGroup

        aView!!.findViewById<View>(R.id.done).setOnClickListener(this)

        // Saved state takes precedence over the arguments, so after recreation the user's edits
        // replace the fees first passed in.
        var fees: List<CalculatorsCommon.Expense>? = null

        if (savedInstanceState != null) {
            fees = Parcels.unwrap(savedInstanceState.getParcelable("fees"))
        } else {
            val arg = arguments
            if (arg!!.containsKey("fees")) {
                fees = Parcels.unwrap(arg.getParcelable("fees"))
            }
        }

        if (fees != null) {
            for (fee in fees) {
                addRow(fee)
            }
        } else {
            addRow()
        }

        return alertDialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.d("Netsheets", "onSaveInstanceState")
        // The row fields have saving disabled, so this bundle is the only thing that restores
        // their contents when onCreateDialog rebuilds the rows.
        outState.putParcelable("fees", Parcels.wrap(fees))
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        Log.d("Netsheets", "onViewStateRestored")
    }

    override fun onStart() {
        super.onStart()

        // size the dialog manually: full width, height wrapping its content
        val dialog = dialog
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun addRow(): View {
        // No view has the tag for the unused counter value yet, so the lookup misses and the new
        // row is appended at the end.
        return addRow(KEY_TAG + counter)
    }

    private fun addRow(v: View) {
        // A plus button tagged "additionalExpensePlus3" yields "additionalExpense3", the tag of
        // its own row, so the new row goes right after it.
        addRow(v.tag.toString().replace("Plus", ""))
    }

    private fun addRow(tagExp: String): View {

        val rivVw = aView!!.findViewWithTag<View>(tagExp)

        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val vw = inflater.inflate(R.layout.additional_fee, null)

        // The row tag is "additionalExpense" plus the counter; the button tags insert "Plus" or
        // "Minus" before the number so the handlers can strip that word to find the row.
        vw.tag = KEY_TAG + counter

        var iv = vw.findViewById<View>(R.id.ibPlus) as ImageButton
        iv.setOnClickListener(this)
        iv.tag = KEY_TAG + "Plus" + counter

        iv = vw.findViewById<View>(R.id.ibMinus) as ImageButton
        iv.setOnClickListener(this)
        iv.tag = KEY_TAG + "Minus" + counter

        val tw = vw.findViewById<View>(R.id.fee) as EditText
        tw.addTextChangedListener(BaseFragment.MoneyTextWatcher(tw))
        tw.isSaveEnabled = false

        val autoCompleteTextView = vw.findViewById<View>(R.id.name) as AutoCompleteTextView
        autoCompleteTextView.setAdapter(ArrayAdapter.createFromResource(activity!!, R.array.additional_fees, android.R.layout.simple_dropdown_item_1line))
        autoCompleteTextView.isSaveEnabled = false

        val index = feeList!!.indexOfChild(rivVw)

        // indexOfChild returns -1 when the tag lookup found nothing, and in that case the row is
        // appended.
        if (index > -1) {
            feeList!!.addView(vw, index + 1)
        } else {
            feeList!!.addView(vw)
        }

        counter++

        return vw
    }

    private fun addRow(fee: CalculatorsCommon.Expense) {
        val vw = addRow()
        val e = vw.findViewById<View>(R.id.name) as EditText
        e.setText(fee.label)

        val f = vw.findViewById<View>(R.id.fee) as EditText
        f.setText(StringUtilities.formatCurrency(fee.value))

    }

    private fun removeRow(v: View) {

        // "additionalExpenseMinus3" becomes "additionalExpense3", the tag of the row that holds
        // this button.
        val tagMiss = v.tag.toString().replace("Minus", "")

        val vw = aView!!.findViewWithTag<View>(tagMiss)
        if (vw != null) {
            // The last remaining row is never removed, so at least one row is always present.
            if (feeList!!.childCount > 1) {
                feeList!!.removeView(vw)
            }
        }
    }

    private fun done() {
        // send the updated list back to the caller
        if (target != null) {
            Log.d("Netsheets", "FeesDialog calling listener")
            val fees = fees
            val b = Bundle()
            b.putParcelable("fees", Parcels.wrap(fees))

            val intent = Intent().putExtras(b)
            // The fees travel in the intent under "fees", with REQUEST_CODE and result code 0; the
            // dialog is dismissed whether or not a target exists.
            target!!.onActivityResult(REQUEST_CODE, 0, intent)
        }
        Log.d("Netsheets", "FeesDialog dismissing")
        dismiss()
    }

    override fun onClick(v: View) {
        // Every row's plus and minus buttons share the same ids, so the id picks the action and
        // the tag picks the row.
        when (v.id) {
            R.id.ibPlus -> addRow(v)
            R.id.ibMinus -> removeRow(v)
            R.id.done -> done()
        }
    }

    companion object {
        val REQUEST_CODE = 39489
        private var KEY_TAG = "additionalExpense"
    }
}
