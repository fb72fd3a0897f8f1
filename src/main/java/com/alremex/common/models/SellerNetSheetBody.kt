/*
 * Models a seller net sheet request body that Gson serializes, with all of its content under a
 * single "data" key. Data holds the seller names, price, closing figures, two mortgage payoffs,
 * tax, escrow and fees, and reuses the agent, address, credit, escrow and fee types from
 * NetSheetBody. Every field carries @Expose, so all of them are written even when Gson only
 * serializes exposed fields. Data and both payoff classes are inner classes, so each instance
 * needs an existing SellerNetSheetBody to be built, for example body.Data().
 */
package com.alremex.common.models

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SellerNetSheetBody {
    @Expose
    @SerializedName("data")
    var data: Data

    /**
     * Starts with an empty Data so that data is non-null from construction on.
     */
    constructor() {
        this.data = Data()
    }

    /**
     * data ends up as the passed instance. Because Data is inner, that instance stays bound to the
     * body that created it, which may be a different SellerNetSheetBody.
     */
    constructor(data : Data) {
        this.data = Data()
        this.data = data
    }
    /**
     * The non-null properties (agent, address, creditToBuyer, both payoffs, escrowServices and
     * additionalFees) must be assigned in each constructor, while the nullable ones start as null.
     */
    inner class Data {
        @Expose
        @SerializedName("agent")
        var agent: NetSheetBody.Agent
        @Expose
        @SerializedName("address")
        var address: NetSheetBody.Address
        @Expose
        @SerializedName("sellerNameOne")
        var sellerNameOne: String? = null
        @Expose
        @SerializedName("sellerNameTwo")
        var sellerNameTwo: String? = null
        @Expose
        @SerializedName("saleType")
        var saleType: String? = null
        @Expose
        @SerializedName("sellingPrice")
        var sellingPrice: Int? = null
        @Expose
        @SerializedName("creditToBuyer")
        var creditToBuyer: NetSheetBody.Credit
        @Expose
        @SerializedName("closingDate")
        var closingDate: String? = null
        @Expose
        @SerializedName("realEstateCommission")
        var realEstateCommission: Float? = null
        @Expose
        @SerializedName("firstMortgagePayoff")
        var firstMortgagePayoff: FirstMortgagePayoff
        @Expose
        @SerializedName("secondMortgagePayoff")
        var secondMortgagePayoff: SecondMortgagePayoff
        /**
         * Typed as Number, so it accepts the Int that the full constructor passes in.
         */
        @Expose
        @SerializedName("propertyTax")
        var propertyTax: Number? = null
        @Expose
        @SerializedName("escrowServices")
        var escrowServices: NetSheetBody.EscrowServices
        @Expose
        @SerializedName("additionalFees")
        var additionalFees: List<NetSheetBody.AdditionalFee>
        @Expose
        @SerializedName("customFeeKey")
        var customFeeKey: String? = null
        @Expose
        @SerializedName("customEscrowKey")
        var customEscrowKey: String? = null
        @Expose
        @SerializedName("pdfAssetPackage")
        var pdfAssetPackage: String? = null


        /**
         * Gives every non-null property an empty object or an empty list, so serializing a new
         * Data produces nested objects instead of nulls.
         */
        constructor() {
            this.agent = NetSheetBody.Agent()
            this.address = NetSheetBody.Address()
            this.creditToBuyer = NetSheetBody.Credit()
            this.firstMortgagePayoff = FirstMortgagePayoff()
            this.secondMortgagePayoff = SecondMortgagePayoff()
            this.escrowServices = NetSheetBody.EscrowServices()
            this.additionalFees = ArrayList()
        }
        /**
         * Fills every field except agent, customFeeKey, customEscrowKey and pdfAssetPackage. agent
         * keeps its empty default and the three keys stay null until set directly.
         */
        constructor(
            sellerNameOne: String,
            sellerNameTwo : String,
            address: NetSheetBody.Address,
            saleType: String,
            sellingPrice: Int?,
            creditToBuyer: NetSheetBody.Credit,
            closingDate: String,
            realEstateCommission: Float?,
            firstMortgagePayoff: FirstMortgagePayoff,
            secondMortgagePayoff: SecondMortgagePayoff,
            propertyTax: Int?,
            escrowServices: NetSheetBody.EscrowServices,
            additionalFees: List<NetSheetBody.AdditionalFee>
            ) {
            // Empty defaults are assigned first, and all of them except agent are then overwritten
            // by the parameters below.
            this.agent = NetSheetBody.Agent()
            this.address = NetSheetBody.Address()
            this.creditToBuyer = NetSheetBody.Credit()
            this.firstMortgagePayoff = FirstMortgagePayoff()
            this.secondMortgagePayoff = SecondMortgagePayoff()
            this.escrowServices = NetSheetBody.EscrowServices()
            this.additionalFees = ArrayList()

            this.sellerNameOne = sellerNameOne
            this.sellerNameTwo = sellerNameTwo
            this.address = address
            this.saleType = saleType
            this.sellingPrice = sellingPrice
            this.creditToBuyer = creditToBuyer
            this.closingDate = closingDate
            this.realEstateCommission = realEstateCommission
            this.firstMortgagePayoff = firstMortgagePayoff
            this.secondMortgagePayoff = secondMortgagePayoff
            this.propertyTax = propertyTax
            this.escrowServices = escrowServices
            this.additionalFees = additionalFees
        }
    }

    /**
     * Holds a nullable payoff amount and interest rate, with the same shape as
     * SecondMortgagePayoff. The internal visibility limits access to this module.
     */
    inner class FirstMortgagePayoff {
        @Expose
        @SerializedName("amount")
        internal var amount: Int? = null
        @Expose
        @SerializedName("interestRate")
        internal var interestRate: Double? = null

        constructor()
        constructor(amount: Int?, interestRate : Double?) {
            this.amount = amount
            this.interestRate = interestRate
        }
    }

    inner class SecondMortgagePayoff {
        @Expose
        @SerializedName("amount")
        internal var amount: Int? = null
        @Expose
        @SerializedName("interestRate")
        internal var interestRate: Double? = null

        constructor()
        constructor(amount: Int?, interestRate : Double?) {
            this.amount = amount
            this.interestRate = interestRate
        }
    }
}
