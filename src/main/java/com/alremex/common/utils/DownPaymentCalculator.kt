/*
 * Keeps a read-only field showing the down payment, which is the price minus the mortgage amount.
 * After any watched text changes, it reads both inputs afresh and recomputes. The result is
 * rounded to whole units and shown in the default-locale currency with no decimals.
 */
package com.alremex.common.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import java.math.BigDecimal
import java.text.NumberFormat

/**
 * Straight math
 */
class DownPaymentCalculator(private val priceText: EditText,
                            private val secondText: EditText,
                            private val targetField: TextView) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        // Both inputs are read on every change, so this watcher gives the same result whichever
        // field it is attached to.
        val price = StringUtilities.cleanCurrencyString(priceText.text.toString())
        val enteredMortgage = StringUtilities.cleanCurrencyString(secondText.text.toString())
        // An empty price clears the target; an empty mortgage counts as 0. For example, price
        // 300000 and mortgage 240000 display as 60,000 in currency form, and a mortgage above the
        // price displays a negative amount.
        if (price!!.isNotEmpty()) {
            var enteredMortgageUse = enteredMortgage
            if (enteredMortgage!!.isEmpty()) enteredMortgageUse = "0"
            val downPayment = BigDecimal(price).subtract(BigDecimal(enteredMortgageUse)).setScale(0, RepConstants.ROUNDING_MODE_FINAL)
            val formattedDownPayment = FORMAT.format(downPayment)
            targetField.text = formattedDownPayment
        } else targetField.text = ""
    }

    companion object {
        /**
         * A single formatter is shared by all instances; its locale is the default at class load.
         */
        private val FORMAT = NumberFormat.getCurrencyInstance()

        init {
            FORMAT.maximumFractionDigits = 0
        }
    }
}
