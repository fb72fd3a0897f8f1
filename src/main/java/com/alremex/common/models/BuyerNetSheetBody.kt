/*
 * Holds the request body for creating a buyer net sheet. Gson serializes it as a single "data"
 * object whose fields map to JSON names through SerializedName. Data is an inner class, so each
 * instance is tied to an outer BuyerNetSheetBody and is created from one, as the no-argument
 * constructor does. Agent, Address, Credit, EscrowServices and AdditionalFee are nested types
 * taken from NetSheetBody.
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alremex.common.models.NetSheetBody.AdditionalFee
import com.alremex.common.models.NetSheetBody.Address
import com.alremex.common.models.NetSheetBody.Agent
import com.alremex.common.models.NetSheetBody.Credit
import com.alremex.common.models.NetSheetBody.EscrowServices

//used for creating buyer netsheet
class BuyerNetSheetBody {

    @SerializedName("data")
    @Expose
    var data: Data

    constructor() {
        this.data = Data()
    }

    /**
     * The given Data replaces the one built first, so this body shares that instance with the
     * caller.
     */
    constructor(data: Data) {
        this.data = Data()
        this.data = data
    }

    /**
     * The non-null members (agent, address, creditFromSeller, escrowServices, additionalFees) must
     * be assigned by every constructor. Nullable members left null are omitted from the JSON
     * unless the Gson instance is set to serialize nulls.
     */
    inner class Data {

        @SerializedName("customEscrowKey")
        @Expose
        var customEscrowKey: String? = null

        @SerializedName("customFeeKey")
        @Expose
        var customFeeKey: String? = null

        @SerializedName("pdfAssetPackage")
        @Expose
        var pdfAssetPackage : String? = null

        @SerializedName("agent")
        @Expose
        var agent: Agent

        @SerializedName("address")
        @Expose
        var address: Address

        @SerializedName("creditFromSeller")
        @Expose
        var creditFromSeller: Credit

        @SerializedName("escrowServices")
        @Expose
        var escrowServices: EscrowServices

        @SerializedName("additionalFees")
        @Expose
        var additionalFees: MutableList<AdditionalFee>

        @SerializedName("buyerNameOne")
        @Expose
        var buyerNameOne: String? = null

        @SerializedName("buyerNameTwo")
        @Expose
        var buyerNameTwo: String? = null

        @SerializedName("saleType")
        @Expose
        var saleType: String? = null

        /**
         * Purchase price, loan amount and down payment are whole-number Int values, while
         * interestRate and propertyTax are Double.
         */
        @SerializedName("purchasePrice")
        @Expose
        var purchasePrice: Int? = null

        @SerializedName("loanAmount")
        @Expose
        var loanAmount: Int? = null

        @SerializedName("downPayment")
        @Expose
        var downPayment: Int? = null

        @SerializedName("interestRate")
        @Expose
        var interestRate: Double? = null

        @SerializedName("closingDate")
        @Expose
        var closingDate: String? = null

        @SerializedName("propertyTax")
        @Expose
        var propertyTax: Double? = null

        constructor() {
            agent = Agent()
            address = Address()
            creditFromSeller = Credit()
            escrowServices = EscrowServices()
            additionalFees = ArrayList()
        }

        /**
         * agent has no parameter and stays an empty Agent, and customEscrowKey, customFeeKey and
         * pdfAssetPackage stay null. The fresh objects assigned first are replaced by the
         * arguments below.
         */
        constructor(
                buyerNameOne: String,
                buyerNameTwo: String,
                address: Address,
                saleType: String,
                purchasePrice: Int?,
                loanAmount: Int?,
                downPayment: Int?,
                interestRate: Double?,
                creditFromSeller: Credit,
                closingDate: String,
                propertyTax: Double?,
                escrowServices: EscrowServices,
                additionalFees: MutableList<AdditionalFee>
        ) {
            agent = Agent()
            this.address = Address()
            this.creditFromSeller = Credit()
            this.escrowServices = EscrowServices()
            this.additionalFees = ArrayList()
            this.buyerNameOne = buyerNameOne
            this.buyerNameTwo = buyerNameTwo
            this.address = address
            this.saleType = saleType
            this.purchasePrice = purchasePrice
            this.loanAmount = loanAmount
            this.downPayment = downPayment
            this.interestRate = interestRate
            this.creditFromSeller = creditFromSeller
            this.closingDate = closingDate
            this.propertyTax = propertyTax
            this.escrowServices = escrowServices
            // The caller's list is stored by reference, not copied, so later changes to it appear
            // in this body.
            this.additionalFees = additionalFees
        }
    }
}
