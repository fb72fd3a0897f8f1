package com.alremex.common.utils

import com.alremex.common.models.CalculatorField

class NetsheetsUtilities : AbstractNetsheetsUtilities() {

    override val sellerNetsheetFields: ArrayList<CalculatorField>?
        get() = null

    override val buyerNetsheetFields: ArrayList<CalculatorField>?
        get() = null
}
