/*
 * Supplies new, empty seller and buyer field lists, so no calculator fields are defined here.
 */
package com.alremex.common.utils

import com.alremex.common.models.CalculatorField

class NetsheetsUtilities : AbstractNetsheetsUtilities() {

    override fun getSellerNetsheetFields(): ArrayList<CalculatorField>
        = ArrayList()

    override fun getBuyerNetsheetFields(): ArrayList<CalculatorField>
        = ArrayList()
}
