/*
 * Base for net sheet calculators, building on CalculatorsCommon: init registers sale, tax,
 * closing, name and address fields against view ids and sets up the escrow fields. The city field
 * is registered only when isDetailed is already true at the time init runs.
 */
package com.alremex.common.models

import android.content.Context

import com.alremex.propertyforcecore.R

abstract class Netsheet : CalculatorsCommon {
    var escrowCounty: County? = null
    /**
     * Read only inside init, so setting it to true after init has run does not register the city
     * field.
     */
    var isDetailed: Boolean = false
    var saleType: CalculatorField? = null
    var escrowCompany: CalculatorField? = null
    var escrowCost: CalculatorField? = null
    var escrowCity: CalculatorField? = null

    constructor(context: Context) : super(context)

    override fun init(context: Context) {
        super.init(context)

        // addInputField returns the field it registers, so the assignment keeps a reference for
        // later reads.
        this.saleType = this.addInputField(CalculatorField(R.string.sale_type, "text", ""), R.id.sale_type)

        // The cast throws ClassCastException if propertyTax is not a CalculatorField.
        this.addInputField(propertyTax as CalculatorField, R.id.propertyTaxAmt)

        this.addInputField(this.closingDate, R.id.closing_date)
        this.addInputField(this.nameOne, R.id.nameOne)
        this.addInputField(this.nameTwo, R.id.nameTwo)
        this.addInputField(this.addressLineOne, R.id.addressLineOne)
        this.addInputField(this.addressLineTwo, R.id.addressLineTwo)
        this.addInputField(this.zip, R.id.zip)
        // Company and cost are created without addInputField, so they are not bound to a view id
        // here.
        this.escrowCompany = CalculatorField(R.string.escrow_company, "text", "")
        this.escrowCost = CalculatorField(R.string.escrow, 0, "")
        this.escrowCity = this.addInputField(CalculatorField(R.string.escrow_company, "text", ""), R.id.escrow_city)
        // The city field is only shown on the detailed net sheet
        if (this.isDetailed)
            this.addInputField(this.city, R.id.city)
    }

    constructor() {}
}
