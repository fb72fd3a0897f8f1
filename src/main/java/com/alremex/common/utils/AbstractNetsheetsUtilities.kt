/*
 * Prices title insurance policies and prorates property taxes for buyer and seller netsheets, and
 * moves values between Android input views and calculator fields. Lender, refinance and
 * junior-lien premiums come from fixed brackets, either passed to PolicyCalculator or looked up
 * directly. Owner and homeowner premiums and tax proration go through a per-state calculator
 * chosen by the netsheet's state abbreviation, California or Minnesota only. Each state calculator
 * turns a closing date into a signed day count and hands it to the shared calculatePropertyTax,
 * which divides the annual tax by that state's year length. The state calculator's tax methods
 * then store the result back into the netsheet's propertyTax field, while subclasses supply the
 * buyer and seller field lists.
 */
package com.alremex.common.utils

import android.content.Context
import android.util.Log
import android.widget.EditText
import android.widget.TextView
import com.alremex.common.models.AbstractNetsheetsBuyer
import com.alremex.common.models.AbstractNetsheetsSeller
import com.alremex.common.models.CALC_TYPE
import com.alremex.common.models.CalculatorField
import com.alremex.common.models.CalculatorsCommon
import com.alremex.common.models.PolicyCalculator
import com.alremex.common.models.PolicySchedule
import com.alremex.common.models.State
import com.alremex.propertyforcecore.R
import java.math.BigDecimal
import org.joda.time.Days
import org.joda.time.LocalDate
import org.joda.time.MonthDay

abstract class AbstractNetsheetsUtilities {

    /**
     * The four policy values are read only by the California calculator, and daysInYear only by
     * getDailyPercentageRate; tax proration uses each state calculator's own year length instead.
     */
    companion object {
        /* Number of days in a calendar year */
        private val daysInYear = BigDecimal("365")
        //Owners policy minimum
        private var OWNERS_POLICY_MIN = 100.0
        //cost to add on to owners policy
        private var OWNERS_POLICY_ADDITIONAL_COST = 100.0
        //Homeowners policy minimum
        private var HOMEOWNERS_POLICY_MIN = 110.0
        //cost to add on to homeowners policy
        private var HOMEOWNERS_POLICY_ADDITIONAL_COST = 100.0
    }

    /**
     * The brackets run contiguously from 0 to 1,000,000, each starting where the previous one
     * ends; the third value is the rate PolicyCalculator receives with the mortgage amount.
     */
    private fun getLendersPolicySchedule(): ArrayList<PolicySchedule> {

        val policySchedule = ArrayList<PolicySchedule>()
        policySchedule.add(PolicySchedule(0.0, 150000.0, 3.0))
        policySchedule.add(PolicySchedule(150000.0, 300000.0, 2.5))
        policySchedule.add(PolicySchedule(300000.0, 500000.0, 2.25))
        policySchedule.add(PolicySchedule(500000.0, 1000000.0, 2.0))
        return policySchedule
    }

    /**
     * These brackets span the same 0 to 1,000,000 range as the lender brackets; only the
     * California calculator reads them.
     */
    private fun getOwnersPolicySchedule(): ArrayList<PolicySchedule> {

        val policySchedule = ArrayList<PolicySchedule>()
        policySchedule.add(PolicySchedule(0.0, 150000.0, 3.5))
        policySchedule.add(PolicySchedule(150000.0, 300000.0, 2.75))
        policySchedule.add(PolicySchedule(300000.0, 1000000.0, 2.0))
        return policySchedule
    }

    /**
     * Each rate is 1.1 times the matching owner rate (3.5 → 3.85, 2.75 → 3.025, 2.0 → 2.2); only
     * the California calculator reads these brackets.
     */
    private fun getHomeOwnersPolicySchedule(): ArrayList<PolicySchedule> {

        val policySchedule = ArrayList<PolicySchedule>()
        policySchedule.add(PolicySchedule(0.0, 150000.0, 3.85))
        policySchedule.add(PolicySchedule(150000.0, 300000.0, 3.025))
        policySchedule.add(PolicySchedule(300000.0, 1000000.0, 2.2))
        return policySchedule
    }

    /**
     * Every bracket has a zero rate and a fourth value that computeJrLienLenderPolicy reads as
     * fixedRate and returns as the whole premium.
     */
    internal fun getJuniorLienSchedule(): ArrayList<PolicySchedule> {

        val policySchedule = ArrayList<PolicySchedule>()
        policySchedule.add(PolicySchedule(0.0, 75000.0, 0.0, 112.5))
        policySchedule.add(PolicySchedule(75000.0, 100000.0, 0.0, 150.0))
        policySchedule.add(PolicySchedule(100000.0, 125000.0, 0.0, 187.5))
        policySchedule.add(PolicySchedule(125000.0, 1000000.0, 0.0, 225.0))
        return policySchedule
    }

    /**
     * The first bracket carries a fixed value of 100 with a zero rate, while the others carry only
     * rates; computeRefinancePolicy passes all four to PolicyCalculator.
     */
    internal fun getRefinanceSchedule(): ArrayList<PolicySchedule> {

        val policySchedule = ArrayList<PolicySchedule>()
        policySchedule.add(PolicySchedule(0.0, 50000.0, 0.0, 100.0))
        policySchedule.add(PolicySchedule(50000.0, 250000.0, 2.0))
        policySchedule.add(PolicySchedule(250000.0, 500000.0, 1.25))
        policySchedule.add(PolicySchedule(500000.0, 1000000.0, 1.0))
        return policySchedule
    }

    fun getNetsheetFields(netsheet: CalculatorsCommon): ArrayList<CalculatorField> {

        val ret: ArrayList<CalculatorField>
        // Only the two buyer types get buyer fields; every other type, including the title
        // estimate types, falls through to the seller list.
        when (netsheet.type) {
            CALC_TYPE.DETAILED_BUYER, CALC_TYPE.QUICK_BUYER ->
                ret = getBuyerNetsheetFields()

            else ->
                ret = getSellerNetsheetFields()
        }
        return ret
    }


    protected abstract fun getBuyerNetsheetFields(): ArrayList<CalculatorField>

    protected abstract fun getSellerNetsheetFields(): ArrayList<CalculatorField>


    // these are stored in string resources title_settlement_fees
    fun getTitleSettlementFees(context: Context): HashMap<CALC_TYPE, BigDecimal> {

        val ret = HashMap<CALC_TYPE, BigDecimal>()
        // The array must hold at least five entries in this order, each a plain decimal string; a
        // shorter array throws an index exception and a non-numeric entry throws
        // NumberFormatException.
        val fees = context.resources.getStringArray(R.array.title_settlement_fees)
        ret.put(CALC_TYPE.TITLE_ESTIMATE_LOAN, BigDecimal(fees[0]))
        ret.put(CALC_TYPE.TITLE_ESTIMATE_CASH, BigDecimal(fees[1]))
        ret.put(CALC_TYPE.TITLE_ESTIMATE_SELLER, BigDecimal(fees[2]))
        ret.put(CALC_TYPE.TITLE_ESTIMATE_REFI, BigDecimal(fees[3]))
        ret.put(CALC_TYPE.TITLE_ESTIMATE_JRLIEN, BigDecimal(fees[4]))
        return ret
    }


    /* ========================================================== */
    /************************ POLICIES ***************************/
    /* ========================================================== */
    fun computeLendersPolicy(mortgage: BigDecimal): BigDecimal {


        // compareTo ignores scale, so 0 and 0.00 both return zero without building a calculator;
        // any non-zero amount, negative included, is priced.
        if (mortgage.compareTo(BigDecimal.ZERO) == 0)
            return BigDecimal.ZERO

        val calculator = PolicyCalculator(0.0, 1000000.0, 1000.0, 0.0, mortgage.toDouble(),
                this.getLendersPolicySchedule())
        val lenders = BigDecimal(calculator.calculate())
        // A non-zero mortgage never pays less than 100: a computed 80 comes back as 100.
        val min = BigDecimal("100")
        return if (lenders.compareTo(min) < 0) min else lenders
    }

    fun computeOwnersPolicy(netsheet: AbstractNetsheetsBuyer): BigDecimal {


        // The netsheet's state must be California or Minnesota, or getStateCalculator throws
        // IllegalArgumentException. purchasePrice and lendersPolicy must both be set, so
        // lendersPolicy has to be filled before this runs; a positive lender premium is credited
        // by the state calculator.
        val calculator = this.getStateCalculator(netsheet)
        val purchase = netsheet.purchasePrice!!.numericValue
        val lenders = netsheet.lendersPolicy!!.numericValue
        return calculator.calculateOwnersPolicy(purchase,
                lenders)
    }

    fun computeHomeownersPolicy(netsheet: AbstractNetsheetsBuyer): BigDecimal {


        // Same preconditions as computeOwnersPolicy: a supported state and both purchasePrice and
        // lendersPolicy already set.
        val calculator = this.getStateCalculator(netsheet)
        val purchase = netsheet.purchasePrice!!.numericValue
        val lenders = netsheet.lendersPolicy!!.numericValue
        return calculator.calculateHomeownersPolicy(purchase,
                lenders)
    }

    fun computeRefinancePolicy(mortagageAmount: BigDecimal): BigDecimal {

        val mort = mortagageAmount.toDouble()
        // Unlike the lender policy, no zero check or minimum is applied, so the result is exactly
        // what PolicyCalculator returns; the brackets are taken from a new NetsheetsUtilities
        // instance.
        val calculator = PolicyCalculator(0.0, 1000000.0, 1000.0, 0.0, mort, NetsheetsUtilities().getRefinanceSchedule())

        val policyPrice = calculator.calculate()

        return BigDecimal(policyPrice)
    }

    fun computeJrLienLenderPolicy(mortgageAmount: BigDecimal): BigDecimal {

        val jrLienSchedule = NetsheetsUtilities().getJuniorLienSchedule()
        val mort = mortgageAmount.toDouble()
        var ret: BigDecimal? = null
        // The scan uses half-open brackets [min, max): both 75,000 and 80,000 yield 150. Negative
        // amounts and anything at or above 1,000,000 match nothing and reach the exception below.
        for (seg in jrLienSchedule) {
            if (mort >= seg.minInterval && mort < seg.maxInterval) {
                ret = BigDecimal(seg.fixedRate!!)
                break
            }
        }
        if (ret == null) {
            throw IllegalStateException("No Jr Lien schedule found for mortgage amount $mortgageAmount")
        }
        return ret
    }

    fun getDailyPercentageRate(aprField: CalculatorField): BigDecimal {

        // Setting scale 12 first makes the division by 365 keep 12 places; for example, 7.3
        // becomes 0.020000000000, in the same units as the field.
        return aprField.numericValue.setScale(12, RepConstants.ROUNDING_MODE_INTERNAL).divide(daysInYear, RepConstants.ROUNDING_MODE_INTERNAL)
    }

    /****************  PROPERTY TAXES ******************/
    private fun getStateCalculator(netsheet: CalculatorsCommon): StateCalculator {

        // A new calculator is built on every call, chosen only by the two-letter abbreviation. A
        // null state throws NullPointerException, and any other state throws
        // IllegalArgumentException, which propagates out of every policy and tax method that uses
        // this.
        val state: State = netsheet.state!!
        return when (state.abbreviation) {
            "CA" -> // California
                CaliforniaStateCalculator()

            "MN" -> // Minnesota
                MinnesotaStateCalculator()


            else -> throw IllegalArgumentException("Property tax calculations are not implemented for " + netsheet.state!!.name)
        }
    }

    /**
     * The tax methods write into the netsheet's propertyTax field instead of returning a value,
     * and getDaysInYear supplies the divisor calculatePropertyTax uses to turn an annual amount
     * into a daily one.
     */
    private interface StateCalculator {
        fun calculatePropertyTaxSeller(netsheet: AbstractNetsheetsSeller, context: Context)

        fun calculatePropertyTaxBuyer(netsheet: AbstractNetsheetsBuyer)

        fun calculateHomeownersPolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal): BigDecimal

        fun calculateOwnersPolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal): BigDecimal

        fun getDaysInYear(): Int
    }

    /**
     * Calculations for California
     */
    private inner class CaliforniaStateCalculator : StateCalculator {

        // NOTE:  all Dates are assumed to be at end of day (i.e. - meaning they are charged 30 days years 360 days per year)
        // thus due date of Nov 1 is really due on 30 days from Nov 1 which is Nov 30, and due date of Feb 1 is really due
        // Jan 31
        internal val DAYS_IN_MONTH = 30
        //Tax is due November 1 and February 1, but is effective the beginning of July and January, respectively
        private val PERIOD_1_BEGIN = MonthDay(7, 1)
        /**
         * Only month and day are kept, and getDays places them in the closing year. Period 1
         * begins in July with its credit window ending November 1; period 2 begins in January with
         * its window ending February 1.
         */
        private val PERIOD_1_DUE = MonthDay(11, 1)
        private val PERIOD_2_BEGIN = MonthDay(1, 1)
        private val PERIOD_2_DUE = MonthDay(2, 1)

        override fun calculatePropertyTaxSeller(netsheet: AbstractNetsheetsSeller, context: Context) {

            // The Context is unused here. calculateTax reads the tax field's user entry or default
            // rate before setValue overwrites it with the prorated amount.
            val close = LocalDate(netsheet.closingDate!!.dateValue)
            val taxLiability = calculateTax(netsheet, close, false)
            netsheet.propertyTax!!.setValue(taxLiability)
        }

        override fun calculatePropertyTaxBuyer(netsheet: AbstractNetsheetsBuyer) {

            // This matches the seller path except that the buyer flag reverses the sign rule
            // inside getDays.
            val close = LocalDate(netsheet.closingDate!!.dateValue)
            val taxLiability = calculateTax(netsheet, close, true)
            netsheet.propertyTax!!.setValue(taxLiability)
        }

        override fun calculateOwnersPolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal): BigDecimal {

            val calculator = PolicyCalculator(0.0, 1000000.0, 1000.0, 0.0, purchasePrice.toDouble(), this@AbstractNetsheetsUtilities.getOwnersPolicySchedule())

            var ownersPrice = calculator.calculate()
            // With a positive lender premium, that premium is subtracted and 100 added, so 900
            // with a 300 lender policy becomes 700, before the 100 floor applies. A NaN result
            // skips both steps and reaches BigDecimal(Double), which throws NumberFormatException.
            if (!ownersPrice.isNaN()) {
                if (lendersPolicy.compareTo(BigDecimal.ZERO) > 0) {
                    ownersPrice = ownersPrice - lendersPolicy.toDouble() + OWNERS_POLICY_ADDITIONAL_COST
                }
                if (ownersPrice < OWNERS_POLICY_MIN)
                    ownersPrice = OWNERS_POLICY_MIN
            }
            return BigDecimal(ownersPrice)
        }

        override fun calculateHomeownersPolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal): BigDecimal {

            val calculator = PolicyCalculator(0.0, 1000000.0, 1000.0, 0.0, purchasePrice.toDouble(), this@AbstractNetsheetsUtilities.getHomeOwnersPolicySchedule())
            var homePrice = calculator.calculate()
            if (homePrice != Double.NaN) {
                // The credit works as in the owner policy: 500 with a 300 lender policy becomes
                // 300. The 110 floor is applied after the credit.
                if (lendersPolicy.compareTo(BigDecimal.ZERO) > 0) {
                    homePrice = homePrice - lendersPolicy.toDouble() + HOMEOWNERS_POLICY_ADDITIONAL_COST
                }
                if (homePrice < HOMEOWNERS_POLICY_MIN) {
                    homePrice = HOMEOWNERS_POLICY_MIN
                }
            }
            return BigDecimal(homePrice)
        }

        private fun calculateTax(netsheet: CalculatorsCommon, close: LocalDate, buyer: Boolean): BigDecimal {

            // The sign of the day count carries straight through to the returned tax amount.
            val days = getDays(close, buyer)
            return this@AbstractNetsheetsUtilities.calculatePropertyTax(netsheet, days)
        }

        fun getDays(close: LocalDate, buyer: Boolean): Int {

            // Both period starts are built in the closing year, so the day count depends only on
            // the month and day of closing.
            val period1Begin = LocalDate(close.year, PERIOD_1_BEGIN.monthOfYear, PERIOD_1_BEGIN.dayOfMonth)
            val period2Begin = LocalDate(close.year, PERIOD_2_BEGIN.monthOfYear, PERIOD_2_BEGIN.dayOfMonth)
            // Determine if tax is due or owed.  The timeframe is different for buy versus sell,
            // in the case that 'buyer' is passed in
            var buyerPeriodEnd: LocalDate
            var creditPeriodBegin: LocalDate
            var creditPeriodEnd: LocalDate
            // Before July 1, the buyer period ends June 30 and the credit window runs from January
            // 1 to February 1. From July 1 on, the buyer period ends December 31 and the window
            // runs from July 1 to November 1.
            if (close.isBefore(period1Begin)) {
                buyerPeriodEnd = period1Begin.minusDays(1)

                creditPeriodBegin = period2Begin
                creditPeriodEnd = LocalDate(close.year, PERIOD_2_DUE.monthOfYear, PERIOD_2_DUE.dayOfMonth)

            } else {
                // add year to get proper year, and then subtract one more day since next period2Begin belongs to next year
                val tmpPeriod2Begin = period2Begin.plusYears(1)
                // January 1 of the following year minus one day gives December 31 of the closing
                // year.
                buyerPeriodEnd = LocalDate(tmpPeriod2Begin.year, period2Begin.monthOfYear, period2Begin.dayOfMonth).minusDays(1)

                creditPeriodBegin = period1Begin
                creditPeriodEnd = LocalDate(close.year, PERIOD_1_DUE.monthOfYear, PERIOD_1_DUE.dayOfMonth)
            }

            // the day count is negated when closing before the due date matches the buyer flag
            val seller = !(close.isBefore(creditPeriodEnd) != buyer)

            // now account for partial / whole months
            // figure out whose we are dealing with:  either seller owes buyer, or buyer owes seller
            var totDays: Int      // total days
            // seller is true when closing-before-window-end equals the buyer flag, and then the
            // count is negated. Example: a buyer closing Sep 15 gets 2 whole months from July 1
            // (9−7−1, plus one for the month start), so 60 + 14 = 74, returned as −74.
            if (close.isBefore(creditPeriodEnd)) {
                // seller owes buyer
                var months = this.getWholeMonths(creditPeriodBegin, close)
                totDays = months * DAYS_IN_MONTH
                totDays += close.dayOfMonth - 1

            } else {
                // buyer owes seller
                val months = this.getWholeMonths(close, buyerPeriodEnd)
                totDays = months * DAYS_IN_MONTH
                val partialDays = DAYS_IN_MONTH - close.dayOfMonth
                // Days left in a 30-day month plus the closing day itself, with day 31 clamped to
                // 1. A seller closing Dec 10 gets 0 months and 20 + 1 = 21, returned as −21; a Mar
                // 10 closing gets 3 months to June 30, so 90 + 21 = 111.
                totDays += ((if (partialDays < 0) 0 else partialDays) + 1)
            }

            return if (seller) totDays * -1 else totDays
        }

        private fun getWholeMonths(begin: LocalDate, end: LocalDate): Int {

            // Only month fields are compared once the dates differ, ignoring years; getDays always
            // passes dates from the same year. The count is the months strictly between, plus one
            // if begin is a first day or end is a last day, never below zero: July 1 to Sep 15
            // gives 2.
            if (begin.year == end.year && begin.monthOfYear == end.monthOfYear) {
                return 0
            }
            var ret = end.monthOfYear - begin.monthOfYear - 1
            if (begin == begin.dayOfMonth().withMinimumValue() || end == end.dayOfMonth().withMaximumValue()) {
                ret += 1
            }
            return if (ret < 0) 0 else ret
        }


        override fun getDaysInYear(): Int {
            // A 360-day year matches the 30-day months, so an annual tax of 3,600 prorates at 10
            // per day.
            return 360
        }

    } // end CaliforniaStateCalculator class


    /**
     * Calculations for Minnesota state
     */
    private inner class MinnesotaStateCalculator : StateCalculator {


        // return no prorations during these timeframes
        private val FREE_PERIOD_1_BEGIN = MonthDay(5, 15)
        /**
         * Both windows include their end dates, because isZeroTax widens them by a day on each
         * side before its strict comparisons; closings inside a window get no proration.
         */
        private val FREE_PERIOD_1_END = MonthDay(6, 30)
        private val FREE_PERIOD_2_BEGIN = MonthDay(10, 15)
        private val FREE_PERIOD_2_END = MonthDay(12, 31)

        override fun calculatePropertyTaxSeller(netsheet: AbstractNetsheetsSeller, context: Context) {

            val close = LocalDate(netsheet.closingDate!!.dateValue)
            // A closing inside a zero-tax window stores 0 and returns before the tax field is
            // read.
            if (isZeroTax(close)) {
                netsheet.propertyTax!!.setValue(0)
                return
            }

            val today = AppUtils.getInstance(context).applicationDate
            // Days.daysBetween counts from the application date to closing and turns negative once
            // closing has passed; no 30-day month rounding is applied in Minnesota.
            val days = Days.daysBetween(today, close)
            val totDays = days.days

            Log.d("PropertyTax", totDays.toString() + " days between today " + today + " and closing date " + close + " (minus one day)")
            netsheet.propertyTax!!.setValue(this@AbstractNetsheetsUtilities.calculatePropertyTax(netsheet, totDays))
        }

        override fun calculatePropertyTaxBuyer(netsheet: AbstractNetsheetsBuyer) {


            val close = LocalDate(netsheet.closingDate!!.dateValue)
            if (isZeroTax(close)) {
                netsheet.propertyTax!!.setValue(0)
                return
            }
            // find next free period
            val nextPeriod: LocalDate
            // Zero-window closings have already returned, so the else branch only sees July 1 to
            // October 14 and counts to October 15. Earlier closings count to May 15 of the same
            // year: March 1 gives 75 days in a non-leap year.
            if (close.isBefore(LocalDate(close.year, FREE_PERIOD_1_BEGIN.monthOfYear, FREE_PERIOD_1_BEGIN.dayOfMonth))) {
                nextPeriod = this.getDate(close, FREE_PERIOD_1_BEGIN, 0)
            } else {
                nextPeriod = this.getDate(close, FREE_PERIOD_2_BEGIN, 0)
            }
            val days = Days.daysBetween(close, nextPeriod)
            val totDays = days.days
            netsheet.propertyTax!!.setValue(this@AbstractNetsheetsUtilities.calculatePropertyTax(netsheet, totDays))
        }

        override fun calculateOwnersPolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal): BigDecimal {

            val policy = ArrayList<PolicyBucket>()
            // Buckets are (min, max, rate, flat, minimum). Each flat equals the full premium of
            // the buckets below it: 525 = 150,000 × .0035, and 937.5 = 525 + 150,000 × .00275.
            policy.add(PolicyBucket("0", "150000", ".0035", "0", "100"))
            policy.add(PolicyBucket("150000", "300000", ".00275", "525", "0"))
            policy.add(PolicyBucket("300000", "1000000", ".002", "937.5", "0"))
            return this.calculatePolicy(purchasePrice, lendersPolicy, policy)
        }

        override fun calculateHomeownersPolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal): BigDecimal {

            // The flats again accumulate the lower buckets at these rates: 577.5 = 150,000 ×
            // .00385, and 1031.25 = 577.5 + 150,000 × .003025.
            val policy = ArrayList<PolicyBucket>()
            policy.add(PolicyBucket("0", "150000", ".00385", "0", "110"))
            policy.add(PolicyBucket("150000", "300000", ".003025", "577.5", "0"))
            policy.add(PolicyBucket("300000", "1000000", ".0022", "1031.25", "0"))
            return this.calculatePolicy(purchasePrice, lendersPolicy, policy)
        }

        internal fun calculatePolicy(purchasePrice: BigDecimal, lendersPolicy: BigDecimal, policy: List<PolicyBucket>): BigDecimal {

            for (bucket in policy) {
                // The bucket is picked by the exact price (min exclusive, max inclusive), but the
                // rate applies to the price rounded up to a thousand. For the owner policy,
                // 200,500 rounds to 201,000, giving 51,000 × .00275 + 525 = 665.25.
                if (purchasePrice <= bucket.rangeMax && purchasePrice > bucket.rangeMin) {
                    var ret = roundUpThousands(purchasePrice).subtract(bucket.rangeMin).multiply(bucket.rate).add(bucket.flat)
                    // The bucket minimum is applied before the lender credit (lender premium
                    // subtracted, 100 added), so a positive lender premium can take the result
                    // below that minimum.
                    if (ret.compareTo(bucket.minimum) < 0) ret = bucket.minimum
                    if (lendersPolicy > BigDecimal.ZERO) {
                        ret = ret.subtract(lendersPolicy).add(BigDecimal("100"))
                    }
                    return ret
                }
            }
            // Prices of zero or less, or above 1,000,000, fall through every bucket and price at
            // zero after logging.
            Log.e("Netsheets", "No policy found for price $purchasePrice")
            return BigDecimal.ZERO
        }

        private fun roundUpThousands(amt: BigDecimal): BigDecimal {

            val thousand = BigDecimal("1000")
            // Only a positive remainder rounds up, so exact thousands stay as they are and
            // negative amounts, whose remainder is negative, come back unchanged.
            val remainder = amt.remainder(thousand)
            if (remainder > BigDecimal.ZERO) {
                return amt.subtract(remainder).add(thousand)
            }
            return amt
        }

        private fun isZeroTax(close: LocalDate): Boolean {

            // Moving each begin back a day and each end forward a day makes the strict
            // isAfter/isBefore checks inclusive, so May 15, June 30, Oct 15 and Dec 31 all count
            // as zero-tax.
            val nextPeriod1Begin = getDate(close, FREE_PERIOD_1_BEGIN, -1)
            val nextPeriod1End = getDate(close, FREE_PERIOD_1_END, 1)
            val nextPeriod2Begin = getDate(close, FREE_PERIOD_2_BEGIN, -1)
            val nextPeriod2End = getDate(close, FREE_PERIOD_2_END, 1)

            return close.isAfter(nextPeriod1Begin) && close.isBefore(nextPeriod1End) || close.isAfter(nextPeriod2Begin) && close.isBefore(nextPeriod2End)
        }

        private fun getDate(year: LocalDate, monthDay: MonthDay, addDays: Int): LocalDate {
            // Places the month and day in the year of the given date, then shifts by addDays,
            // which may be negative.
            return LocalDate(year.year, monthDay.monthOfYear, monthDay.dayOfMonth).plusDays(addDays)
        }

        override fun getDaysInYear(): Int {
            return 365
        }

        /**
         * Values arrive as strings, so rates such as .003025 stay exact decimals.
         */
        private inner class PolicyBucket(min: String, max: String, percentRate: String, flatRate: String, minAmt: String) {
            internal val rangeMin: BigDecimal = BigDecimal(min)
            internal val rangeMax: BigDecimal = BigDecimal(max)
            internal val rate: BigDecimal = BigDecimal(percentRate)
            internal val flat: BigDecimal = BigDecimal(flatRate)
            internal val minimum: BigDecimal = BigDecimal(minAmt)
        }
    }

    private fun calculatePropertyTax(netsheet: CalculatorsCommon, days: Int): BigDecimal {

        // get annual amount - either user-entered or calculated on default state rate
        val purchase = netsheet.purchasePrice!!.numericValue
        // Both purchasePrice and propertyTax must be non-null. The tax field is read here before
        // any caller overwrites it with the prorated result.
        val taxField = netsheet.propertyTax!!
        var annualAmt: BigDecimal? = null

        // A field the user edited supplies the annual amount through getCurrencyValue against the
        // purchase price. Otherwise the default value is used as a rate times price, and a missing
        // default makes the whole proration zero.
        if (taxField.isDirty) {
            annualAmt = taxField.getCurrencyValue(purchase)
        } else {
            val rate = taxField.defaultValue
            if (rate == null)
                return BigDecimal.ZERO

            annualAmt = BigDecimal(rate).setScale(6, RepConstants.ROUNDING_MODE_INTERNAL).multiply(purchase)
        }


        // The calculator is fetched again because the divisor depends on the state: 360 for
        // California, 365 for Minnesota.
        val calculator = this.getStateCalculator(netsheet)

        // The daily amount keeps six decimals, and only the final product is cut to two. Example:
        // in Minnesota an annual 3,650 gives 10 per day, so 75 days yields 750.00; a negative day
        // count gives a negative amount.
        val daily = annualAmt!!.setScale(6, RepConstants.ROUNDING_MODE_INTERNAL).divide(BigDecimal(calculator.getDaysInYear()), RepConstants.ROUNDING_MODE_INTERNAL)

        Log.d("NetsheetsUtilities", "Annual property tax amount: $annualAmt, daily: $daily")
        return daily.multiply(BigDecimal(days)).setScale(2, RepConstants.ROUNDING_MODE_INTERNAL)
    }


    /* ===============================================================================================================*/
    /* ****************************** FIELD RETRIEVAL FROM LAYOUT SECTION ******************************************** */
    /* ===============================================================================================================*/
    fun setTextField(field: CalculatorField, input: EditText?) {
        // A missing view leaves the field untouched; otherwise the text is copied as-is, even when
        // it is empty.
        if (input == null)
            return
        field.value = input.text.toString()
    }

    fun setNumericField(field: CalculatorField, input: EditText?) {
        if (input == null)
            return
        val str = input.text.toString()
        // Empty text keeps the previous value; non-empty text is passed through
        // cleanCurrencyString before it is stored.
        if (str.length > 0) {
            field.value = StringUtilities.cleanCurrencyString(str)
        }
    }

    fun setPercentageField(field: CalculatorField, input: EditText?) {
        if (input == null)
            return
        val str = input.text.toString()
        // If the cleaned text is not a valid decimal, the BigDecimal constructor throws
        // NumberFormatException.
        if (str.length > 0)
            field.setPercentFromInput(BigDecimal(StringUtilities.cleanCurrencyString(str)))
    }

    fun setDateField(field: CalculatorField, input: EditText?, fallBackToHint: Boolean) {
        if (input == null)
            return
        val str = input.text.toString()
        if (str.length > 0)
            field.setDateValue(str)
        else if (fallBackToHint) {
            // Reached only with empty text and fallBackToHint set; an empty hint leaves the field
            // unchanged.
            val hint = input.hint.toString()
            if (hint.length > 0)
                field.setDateValue(hint)
        }
    }

    fun getNumericField(input: TextView?): BigDecimal? {

        // A missing view returns null while empty text returns zero, so callers can tell the two
        // apart; non-numeric cleaned text throws NumberFormatException.
        if (input == null)
            return null

        val str = input.text.toString()
        if (str.length > 0) {
            val cleaned = StringUtilities.cleanCurrencyString(str)
            return BigDecimal(cleaned)
        }
        return BigDecimal.ZERO
    }

    fun getAdditionalExpensesFields(netsheet: CalculatorsCommon,
                                    labelId: Int,
                                    total: Boolean): List<CalculatorField>  {

        // Rows are built in order: an optional header (only for a positive labelId), one row per
        // expense, then an optional total row flagged with setIsTotal.
        val rows = ArrayList<CalculatorField>()

        var tot = BigDecimal.ZERO

        if (labelId > 0) {
            rows.add(CalculatorField(labelId))
        }

        // additionalExpenses must be non-null; an empty list with total set still yields a single
        // total row of zero.
        for (expense in netsheet.additionalExpenses!!) {
            rows.add(CalculatorField(expense.label, expense.value, null))
            tot = tot.add(expense.value)
        }

        if (total) {
            val totField = CalculatorField(R.string.total, tot, null)
            totField.setIsTotal(true)
            rows.add(totField)
        }

        return rows
    }
}
