/*
 * Models the buyer side of a net sheet: init runs the parent's setup, then registers a seller
 * credit amount and its text description as input fields. The empty constructor is the one the
 * parcel reader instantiates.
 */
package com.alremex.common.models

import android.content.Context

import com.alremex.propertyforcecore.R

import org.parceler.Parcel

@Parcel
class NetsheetsBuyer: AbstractNetsheetsBuyer  {
    var creditFromSellerAmount: CalculatorField? = null
    var creditFromSellerDescription: CalculatorField? = null

    constructor()

    constructor(detailed: Boolean, context: Context) : super(detailed, context)

    override fun init(context: Context) {
        super.init(context)
        creditFromSellerAmount = addInputField(CalculatorField(R.string.credits, 0, ""), R.id.credit_from_seller)
        creditFromSellerDescription = addInputField(CalculatorField(R.string.credits, "text", ""), R.id.credit_from_seller_description)
    }
}
