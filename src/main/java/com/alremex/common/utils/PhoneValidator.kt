/*
 * Accepts exactly ten digits with any non-digits around them: "(555) 123-4567" passes, "+1 555 123
 * 4567" fails.
 */
package com.alremex.common.utils

import android.widget.EditText
import com.andreabaccega.formedittextvalidator.Validator

class PhoneValidator(error: String) : Validator(error) {
    override fun isValid(et: EditText): Boolean {
        return et.text.toString().matches("^\\D*(?:\\d\\D*){10}".toRegex())
    }
}
