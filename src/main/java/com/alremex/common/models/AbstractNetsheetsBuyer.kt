/*
 * Models a buyer's net sheet as a set of calculator fields for price, financing, fees, title costs
 * and the closing total. init builds every field after the base class has set up its own, and
 * wires only some of them to input views through addInputField. Each field starts as null, so init
 * must run before calculateNewLoanAmount, hasMortgage or getType-dependent logic touches them, or
 * the !! calls throw. The isDetailed flag, set by the detailed constructor, chooses both the
 * reported calculator type and how hasMortgage decides.
 */
package com.alremex.common.models

import android.content.Context

import com.alremex.propertyforcecore.R

import java.math.BigDecimal
import java.text.DateFormat
import java.util.Date

abstract class AbstractNetsheetsBuyer : Netsheet {
    /**
     * Every field below stays null until init assigns it.
     */
    var downPayment: CalculatorField? = null
    var earnestMoney: CalculatorField? = null
    var interestRate: CalculatorField? = null
    var mortgageLength: CalculatorField? = null
    var loanOriginationFee: CalculatorField? = null
    var appraisalFee: CalculatorField? = null
    var creditReport: CalculatorField? = null
    var taxServiceFee: CalculatorField? = null
    var floodDetermination: CalculatorField? = null
    var recordingFees: CalculatorField? = null
    var mortgageRegistrationTax: CalculatorField? = null
    var hoaMoveInOrTransferFees: CalculatorField? = null
    var brokerRetainCommission: CalculatorField? = null
    var titleSettlementFee: CalculatorField? = null
    var titleExaminationFee: CalculatorField? = null
    var armEndorsement: CalculatorField? = null
    var lendersPolicy: CalculatorField? = null
    var ownersPolicy: CalculatorField? = null
    var sellerPaidClosingCosts: CalculatorField? = null
    var lessEstimatedCredits: CalculatorField? = null
    var estimatedBuyingExpenses: CalculatorField? = null
    var cashToOrFromBuyer: CalculatorField? = null
    var loanAmount: CalculatorField? = null

    constructor(detailed: Boolean, context: Context) : super(context) {
        isDetailed = detailed
    }

    constructor() : super()

    override fun init(context: Context) {
        super.init(context)
        // Runs after super.init, which is expected to have created the name fields. The two fields
        // get buyer-specific keys.
        nameOne!!.fieldName = "buyerNameOne"
        nameTwo!!.fieldName = "buyerNameTwo"
        purchasePrice = addInputField(CalculatorField(R.string.purchase_price, "purchasePrice"), R.id.purchase_price)
        downPayment = addInputField(CalculatorField(R.string.down_payment, "downPayment"), R.id.down_pmt_amt)
        // Earnest money and the later fields are created without addInputField, so no input view
        // is linked to them here.
        earnestMoney = CalculatorField(R.string.earnest_money, "earnestMoney")
        interestRate = addInputField(CalculatorField(
            R.string.interest_rate_percent,
            "percent",
            "interestRate"
        ), R.id.interest_rate)
        mortgageLength = addInputField(CalculatorField(
            R.string.mortgageLength,
            "integer",
            "mortgageTerm"
        ), -1)
        loanAmount = CalculatorField(R.string.loan_amount, "mortgageAmount")
        // Several fee fields are built with a fixed figure, such as 1800.0 here.
        loanOriginationFee =
            CalculatorField(R.string.loan_origination_fee, 1800.0, "loanOriginationFee")
        appraisalFee = CalculatorField(R.string.appraisal_fee, 500.0, "appraisalFee")
        creditReport = CalculatorField(R.string.credit_report, 50.0, "creditReportFee")
        taxServiceFee = CalculatorField(R.string.tax_service_fee, 100.0, "taxServiceFee")
        floodDetermination =
            CalculatorField(R.string.flood_determination, 30.0, "floodDeterminationFee")
        recordingFees = CalculatorField(R.string.recording_fees, 92.0, "recordingFee")
        mortgageRegistrationTax =
            CalculatorField(R.string.mortgage_registration_tax, "mortgageRegistrationTax")
        hoaMoveInOrTransferFees = CalculatorField(R.string.hoa_move_in_or_transfer_fees, "hoaMoveInXferFees")
        brokerRetainCommission =
            CalculatorField(R.string.broker_commission, "brokerCommission")
        titleSettlementFee =
            CalculatorField(R.string.title_settlement_fee, 390.0, "titleSettlementFee")
        titleExaminationFee =
            CalculatorField(R.string.title_examination_fee, 470.0, "titleExaminationFee")
        armEndorsement = CalculatorField(R.string.arm_endorsement, "armEndorsement")
        lendersPolicy = CalculatorField(R.string.lender_title_insurance, "lendersInsuranceAmount")
        ownersPolicy = CalculatorField(R.string.owners_policy, "titleInsuranceAmount")
        sellerPaidClosingCosts = CalculatorField(R.string.seller_paid_closing_costs, "sellerPaidClosingCosts")
        lessEstimatedCredits = CalculatorField(R.string.less_estimated_credits, "lessEstimatedCredits")
        // The only field built with a null key.
        estimatedBuyingExpenses = CalculatorField(R.string.label_estimated_buying_expenses, null)
        cashToOrFromBuyer = CalculatorField(R.string.amount_due_at_closing, "totalExpenses")
        // Marked as the total, so the amount due at closing is treated differently from the line
        // items.
        cashToOrFromBuyer!!.isTotal = true
    }

    override fun getType(): CALC_TYPE {
        return if (isDetailed) CALC_TYPE.DETAILED_BUYER else CALC_TYPE.QUICK_BUYER
    }

    // Keeps loan amount and down payment consistent with the purchase price,
    // deriving whichever one the user did not edit.
    fun calculateNewLoanAmount() {
        // A dirty down payment wins when both fields were edited. When neither was edited, nothing
        // changes.
        if (downPayment!!.isDirty) {
            val newLoanAmount =
                purchasePrice!!.getNumericValue()!!.subtract(downPayment!!.getNumericValue())
            // Price 300000 and down 60000 store a loan of 240000. A down payment of 350000 gives
            // -50000, so the loan keeps its old value.
            if (newLoanAmount.compareTo(BigDecimal.ZERO) > 0) {
                loanAmount!!.setValue(newLoanAmount)
            }
        } else if (loanAmount!!.isDirty) {
            // Price 300000 and loan 270000 set the down payment to 30000. The difference is stored
            // without a sign check.
            downPayment!!.setValue(purchasePrice!!.getNumericValue()!!.subtract(loanAmount!!.getNumericValue()))
        }
    }

    fun hasMortgage(): Boolean {
        // Detailed sheets test the loan amount directly. Quick sheets infer a loan when the down
        // payment is below the price, so price 300000 with down 300000 returns false.
        return if (isDetailed) {
            loanAmount!!.numericValue!!.compareTo(BigDecimal.ZERO) > 0
        } else {
            downPayment!!.numericValue!!.compareTo(purchasePrice!!.numericValue) < 0
        }
    }

    public override fun getFileName(context: Context): String? {
        // A name is built only when none is set yet. Because setFileName stores it, later calls
        // keep the first timestamp, for example "Net Sheet - Quick Buyer" followed by the short
        // date and time.
        if (super.getFileName(context) == null) {
            val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            setFileName(
                "Net Sheet - " + (if (isDetailed) "Detailed" else "Quick") + " Buyer " + df.format(
                    Date()
                )
            )
        }
        return super.getFileName(context)
    }
}
