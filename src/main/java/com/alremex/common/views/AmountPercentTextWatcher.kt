/*
 * Formats an input field as either a dollar amount or a percentage while the user types. After the
 * base class cleans the text, format checks that the number is valid and then decides by its
 * value. Above 99 it groups the integer digits with commas and adds a leading dollar sign;
 * otherwise it appends a percent sign.
 */
package com.alremex.common.views

import android.text.Editable
import android.widget.EditText

import com.alremex.common.utils.StringUtilities

class AmountPercentTextWatcher(editText: EditText) : AbstractTextWatcher(editText) {

    override fun format(editable: Editable, editText: EditText) {
        log("Formatting string $editable")
        val string: String
        // A trailing decimal point is dropped only for the numeric check, so partly typed input
        // such as 12. still passes; the Editable itself keeps the point.
        if (editable[editable.length - 1] == '.') {
            log("String ends with a decimal mark")
            string = editable.subSequence(0, editable.length - 1).toString()
        } else {
            string = editable.toString()
        }
        if (StringUtilities.isBlank(string) || !StringUtilities.isNumeric(string)) {
            log("$string is either blank or not numeric, exiting")
            return
        }
        val value = string.toFloat()
        // Values above 99 are treated as amounts, the rest as percentages
        val amountFormatted = value > 99
        log("Formatting text as ${if (amountFormatted) "amount" else "percent"}")
        if (amountFormatted) {
            var length = 0
            // Only the integer part is grouped; digits after the decimal point are left as typed.
            val decimalIndex = editable.indexOf('.')
            // Walks left from the last integer digit, counting digits. For 1234, the count reaches
            // 3 after 4, 3 and 2, so at 1 a comma is inserted after it, giving 1,234 and then
            // $1,234.
            var i = if (decimalIndex >= 0) decimalIndex - 1 else editable.length - 1
            while (i >= 0) {
                val c = editable[i]
                val isComma = c == ','
                if (length > 0 && length.rem(3) == 0) {
                    if (!isComma) {
                        log("Inserting comma")
                        editable.insert(i + 1, ",")
                    }
                } else if (isComma) {
                    log("Deleting character")
                    editable.delete(i, i+1)
                }
                if (c.isDigit()) {
                    log("Inserting digit $c")
                    length++
                }
                i--
            }
            log("Inserting $")
            editable.insert(0, "$")
        } else {
            log("Appending %")
            editable.append('%')
            log("Moving cursor to end position")
            // Places the cursor just before the appended percent sign.
            editText.setSelection(editable.length -1)
        }
        log("Done formatting field")
    }

    private fun log(msg: String) {
    }
}
