/*
 * Builds the seller version of the net sheet calculator. init creates one CalculatorField per
 * seller line item and keys each with a string from the companion object. Some fields are
 * registered through addInputField with a layout id; the rest are only assigned to properties. The
 * isDetailed flag, set only by the two-argument constructor, picks between the detailed and quick
 * seller types and also names the saved file. init must run after the base init so that the
 * inherited name fields exist.
 */
package com.alremex.common.models

import android.content.Context

import com.alremex.propertyforcecore.R

import java.text.DateFormat
import java.util.Date

/**
 * Seller net sheet; the detailed flag selects the detailed or the quick seller type.
 */
abstract class AbstractNetsheetsSeller : Netsheet {

    /**
     * Every property below is null until init assigns it, so code that reads one before init sees
     * null.
     */
    var secondMortgagePayoff: CalculatorField? = null
    var firstMortgageInterestRate: CalculatorField? = null
    var lienReleaseFees: CalculatorField? = null
    var duesCurrentLetter: CalculatorField? = null
    var brokerCommission: CalculatorField? = null
    var cityInspectionReport: CalculatorField? = null
    var brokerFeeAmt: CalculatorField? = null
    var specialAssessmentsLevied: CalculatorField? = null
    var sellerPaidClosingCosts: CalculatorField? = null
    var firstMortgageInterestDue: CalculatorField? = null
    var assessmentSearch: CalculatorField? = null
    var cashToOrFromSeller: CalculatorField? = null
    var recordingServiceFee: CalculatorField? = null
    var secondMortgageInterestRate: CalculatorField? = null
    var resaleDisclosureDocuments: CalculatorField? = null
    var estimatedSellingExpenses: CalculatorField? = null
    var prepaymentPenalty: CalculatorField? = null
    var brokerFeePct: CalculatorField? = null
    var firstMortgagePayoff: CalculatorField? = null
    var secondMortgageInterestDue: CalculatorField? = null
    var miscBuyerFinancingFees: CalculatorField? = null
    var titleSearch: CalculatorField? = null
    var titleExam: CalculatorField? = null
    var payoffHandling: CalculatorField? = null
    var sellingBonus: CalculatorField? = null
    var specialAssessmentsCertified: CalculatorField? = null
    var stateDeedTax: CalculatorField? = null
    var titleSettlementFee: CalculatorField? = null

    /**
     * These are the keys passed to CalculatorField as its last argument. Several differ from the
     * property they belong to: titleExam uses "titleExaminationFee" and cashToOrFromSeller uses
     * "totalProceeds". A field's key therefore can't be derived from its property name.
     */
    companion object {

        internal const val FIRST_MORTGAGE_INTEREST_DUE = "firstMortgageInterestAdjustment"
        internal const val SECOND_MORTGAGE_INTEREST_DUE = "secondMortgageInterestAdjustment"
        internal const val PREPAYMENT_PENALTY = "prepaymentPenaltyAmount"
        internal const val CITY_INSPECTION_REPORT = "cityInspectionReportFee"
        internal const val SPECIAL_ASSESSMENTS_LEVIED = "specialAssessmentsLevied"
        internal const val SPECIAL_ASSESSMENTS_CERTIFIED = "specialAssessmentsCertified"
        internal const val LIEN_RELEASE_FEES = "lienReleaseFee"
        internal const val STATE_DEED_TAX = "stateDeedTax"
        internal const val RESALE_DISCLOSURE_DOCS = "resaleDisclosureDocs"
        internal const val DUES_CURRENT_LETTER = "hoaDuesCurrentLetter"
        internal const val BROKER_COMMISSION = "brokerCommission"
        internal const val SELLING_BONUS = "sellingBonus"
        internal const val SELLER_PAID_CLOSING_COSTS = "sellerPaidClosingCosts"
        internal const val MISC_BUYER_FINANCING_FEES = "miscBuyerFinancingFees"
        internal const val TITLE_SEARCH = "titleSearch"
        internal const val TITLE_EXAM = "titleExaminationFee"
        internal const val TITLE_SETTLEMENT_FEE = "titleSettlementFee"
        internal const val ASSESSMENT_SEARCH = "assessmentSearch"
        internal const val RECORDING_SERVICE_FEE = "recordingServiceFee"
        internal const val PAYOFF_HANDLING = "payoffHandlingFee"
        internal const val ESTIMATED_SELLING_EXPENSES = "estimatedSellingExpenses"
        internal const val BROKER_FEE_PCT = "brokerageFeePercentage"
        internal const val TOTAL_PROCEEDS = "totalProceeds"
        internal const val SELLER_FIRST_NAME = "sellerNameOne"
        internal const val SELLER_SECOND_NAME = "sellerNameTwo"
   }

    /**
     * Leaves isDetailed at whatever the base class holds and takes no context.
     */
    constructor()

    /**
     * isDetailed is set only after the base constructor returns, so anything that constructor does
     * runs before the flag is set.
     */
    constructor(detailed: Boolean, context: Context) : super(context) {
        this.isDetailed = detailed
    }

    override fun init(context: Context) {

        // The base init runs first. The nameOne and nameTwo dereferences below throw a
        // NullPointerException if it has not created them.
        super.init(context)

        // The inherited name fields are given the seller keys, replacing whatever field name the
        // base gave them.
        this.nameOne!!.fieldName = SELLER_FIRST_NAME
        this.nameTwo!!.fieldName = SELLER_SECOND_NAME

        // Sale price reuses the inherited purchasePrice property but with the "salePrice" key and
        // the sale price label.
        this.purchasePrice = addInputField(CalculatorField(R.string.sale_price, "salePrice"), R.id.purchase_price)
        // Broker fee percentage is registered with -1 where the other input fields pass an R.id.
        // brokerFeeAmt, built beside it, is not registered at all.
        this.brokerFeePct = addInputField(CalculatorField(R.string.broker_fee_pct, "percent", BROKER_FEE_PCT), -1)
        this.brokerFeeAmt = CalculatorField(R.string.broker_fee, "brokerFeeAmount")

        this.firstMortgagePayoff = addInputField(CalculatorField(R.string.first_mortgage_payoff, "firstMortgagePayoff"), R.id.firstMortgagePayoff)
        // Interest rates use the four-argument constructor with "percent", like brokerFeePct. Only
        // the price, broker fee percentage, payoffs, rates and commission go through
        // addInputField.
        this.firstMortgageInterestRate = addInputField(CalculatorField(R.string.first_mortgage_interest_rate, "percent", 0, "firstMortgageInterestRate"), R.id.firstMortgageInterestRate)
        this.secondMortgagePayoff = addInputField(CalculatorField(R.string.second_mortgage_payoff, "secondMortgagePayoff"), R.id.secondMortgagePayoff)
        this.secondMortgageInterestRate = addInputField(CalculatorField(R.string.second_mortgage_interest_rate, "percent", 0, "secondMortgageInterestRate"), R.id.secondMortgageInterestRate)
        // The line items from here on are created but not passed to addInputField, so they get no
        // layout id, apart from brokerCommission.
        this.firstMortgageInterestDue = CalculatorField(R.string.first_mortgage_interest_due, FIRST_MORTGAGE_INTEREST_DUE)
        this.secondMortgageInterestDue = CalculatorField(R.string.second_mortgage_interest_due, SECOND_MORTGAGE_INTEREST_DUE)
        this.prepaymentPenalty = CalculatorField(R.string.prepayment_penalty, PREPAYMENT_PENALTY)
        this.cityInspectionReport = CalculatorField(R.string.city_inspection_report, CITY_INSPECTION_REPORT)
        this.specialAssessmentsLevied = CalculatorField(R.string.special_assessments_levied, SPECIAL_ASSESSMENTS_LEVIED)
        this.specialAssessmentsCertified = CalculatorField(R.string.special_assessments_certified, SPECIAL_ASSESSMENTS_CERTIFIED)
        this.lienReleaseFees = CalculatorField(R.string.lien_release_fees, 138.0, LIEN_RELEASE_FEES)
        this.stateDeedTax = CalculatorField(R.string.state_deed_tax, STATE_DEED_TAX)
        this.resaleDisclosureDocuments = CalculatorField(R.string.resale_disclosure_documents, RESALE_DISCLOSURE_DOCS)
        this.duesCurrentLetter = CalculatorField(R.string.dues_current_letter, 0, DUES_CURRENT_LETTER)
        this.brokerCommission = addInputField(CalculatorField(R.string.broker_commission, 0, BROKER_COMMISSION), R.id.real_estate_commission)
        this.sellingBonus = CalculatorField(R.string.selling_bonus, SELLING_BONUS)
        this.sellerPaidClosingCosts = CalculatorField(R.string.seller_paid_closing_costs, SELLER_PAID_CLOSING_COSTS)
        this.miscBuyerFinancingFees = CalculatorField(R.string.misc_buyer_financing_fees, MISC_BUYER_FINANCING_FEES)
        this.titleSearch = CalculatorField(R.string.title_search, 400.00, TITLE_SEARCH)
        this.titleExam = CalculatorField(R.string.title_exam, TITLE_EXAM)
        this.titleSettlementFee = CalculatorField(R.string.title_settlement_fee, TITLE_SETTLEMENT_FEE)
        this.assessmentSearch = CalculatorField(R.string.assessment_search, 35.0, ASSESSMENT_SEARCH)
        this.recordingServiceFee = CalculatorField(R.string.recording_service_fee, 100.0, RECORDING_SERVICE_FEE)
        this.payoffHandling = CalculatorField(R.string.payoff_handling, 100.0, PAYOFF_HANDLING)
        this.estimatedSellingExpenses = CalculatorField(R.string.estimated_selling_expenses, ESTIMATED_SELLING_EXPENSES)

        // The total is keyed TOTAL_PROCEEDS and is the only field this class flags with isTotal.
        this.cashToOrFromSeller = CalculatorField(R.string.cash_to_from_seller, TOTAL_PROCEEDS)
        this.cashToOrFromSeller!!.isTotal = true
    }

    /**
     * Detailed maps to DETAILED_SELLER, otherwise QUICK_SELLER; the same flag picks the word used
     * in getFileName.
     */
    override fun getType(): CALC_TYPE
        = if (isDetailed) CALC_TYPE.DETAILED_SELLER else CALC_TYPE.QUICK_SELLER


    /**
     * Delegates to the base calculation only while stateDeedTaxRate is not dirty, so once that
     * field is marked dirty its current value is left untouched. The !! throws if the field is
     * null.
     */
    override fun calculateStateDeedTaxRate() {
        if (!stateDeedTaxRate!!.isDirty) {
            super.calculateStateDeedTaxRate()
        }
    }

    /**
     * Builds a default name only when the base returns null, then returns the value read back
     * through super.getFileName rather than the local string. For example, an unnamed quick sheet
     * gets "Net Sheet - Quick Seller " followed by the current date and time in the default
     * locale's short style.
     */
    override fun getFileName(context: Context): String? {
        if (super.getFileName(context) == null) {
            val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            setFileName("Net Sheet - " + (if (isDetailed) "Detailed" else "Quick") + " Seller " + dateFormat.format(Date()))
        }

        return super.getFileName(context)
    }
}
