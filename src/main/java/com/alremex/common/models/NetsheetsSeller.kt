/*
 * Seller netsheet model that adds two inputs on top of the inherited fields: a credit-to-buyer
 * amount starting at 0 and a text description. Both share the credits label.
 */
package com.alremex.common.models

import android.content.Context

import com.alremex.propertyforcecore.R

import org.parceler.Parcel

@Parcel
class NetsheetsSeller : AbstractNetsheetsSeller {

    constructor(detailed: Boolean, context: Context) : super(detailed, context)
    constructor()

    var creditToBuyerAmount: CalculatorField? = null
    var creditToBuyerDescription: CalculatorField? = null

    /**
     * The parent's init runs first. The field that addInputField returns is then kept in the
     * matching property.
     */
    override fun init(context: Context) {
        super.init(context)
        creditToBuyerAmount = addInputField(
            CalculatorField(
                R.string.credits,
                0,
                ""
            ), R.id.credit_to_buyer
        )
        creditToBuyerDescription = addInputField(
            CalculatorField(
                R.string.credits,
                "text",
                ""
            ), R.id.credit_to_buyer_description
        )
    }
}
