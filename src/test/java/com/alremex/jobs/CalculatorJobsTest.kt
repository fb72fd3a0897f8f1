/*
 * Exercises the mortgage calculators and net sheets in two ways under Robolectric. The first tests
 * drive the app like a user through a Device helper: each onboards an account, opens a job from
 * the drawer, types, picks and taps by view id, then checks the screen text and, for mailed
 * estimates, a local stub outbox read over HTTP. The later tests call MortgageInfo,
 * CalculatorField, DownPaymentCalculator and NetSheetService directly, and most reuse the same
 * inputs (6 % rate, 3,600 yearly tax, 1,200 yearly insurance), so the amounts checked in the job
 * tests can be traced from them.
 */
package com.alremex.jobs

import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.alremex.common.WebServiceException
import com.alremex.common.models.CALC_TYPE
import com.alremex.common.models.CalculatorField
import com.alremex.common.models.MortgageInfo
import com.alremex.common.models.NetSheetResponse
import com.alremex.common.utils.AbstractNetSheetService
import com.alremex.common.utils.DownPaymentCalculator
import com.alremex.common.utils.NetSheetService
import com.alremex.propertyforcecore.R
import com.alremex.start.Device
import com.alremex.start.onboard
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.ResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import java.math.BigDecimal
import java.net.URL
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CalculatorJobsTest {
    /**
     * A getter, so each use fetches the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The subjects and attachments of the stub outbox's messages to this address. */
    private fun mailsTo(address: String): List<String> {
        // Reads the whole outbox on each call; an address with no messages yields an empty list.
        val messages = JSONObject(URL("http://127.0.0.1:8089/outbox").readText()).getJSONArray("messages")
        // The match is on the text of the recipient array, so a partial address such as the
        // refused one in estimateResultMailedAsPdf would also match mail sent to any longer
        // address containing it.
        return (0 until messages.length()).map { messages.getJSONObject(it) }
            .filter { it.getJSONArray("to").toString().contains(address) }
            .map { it.getString("subject") + " " + it.getJSONArray("attachments") }
    }

    /**
     * Fills the PITI form with a fixed 6 % rate, 3,600 yearly tax and 1,200 yearly insurance
     * around the given price and down payment.
     */
    private fun Device.fillPiti(price: String, down: String) = type("purchase_price", price).type("down_pmt", down)
        .type("interest_rate", "6").type("propertyTaxAmt", "3600").type("insurance_amt", "1200")

    /**
     * The county is picked only after the pause that follows the state, since the county list
     * depends on the state chosen.
     */
    private fun Device.pickPlace(state: String, county: String) = pick("state_spinner", state).settle(2000).pick("county_spinner", county).settle(1000)

    // ---- the jobs, from the launcher ----

    @Test
    fun pitiFromTheDrawerAndFromAPropertyProfile() {
        // The nanoTime suffix gives every run a fresh account address.
        val d = Device().onboard(email = "calc.piti.${System.nanoTime()}@example.com")
        d.drawer("piti").tap("mainBtn")
        assertTrue(d.text().contains("PITI calculator"))
        // Tapping the button on the empty form shows the required-field error on the price instead
        // of results.
        assertEquals("This field is required", (d.find("purchase_price") as EditText).error)

        // 20 is under 100, so it is read as 20 %: 60,000 down and a 240,000 loan.
        d.fillPiti("300000", "20").tap("mainBtn")
        val twenty = d.text()
        assertTrue(twenty, twenty.contains("Payment Results"))
        // 240,000 at 6 % over 30 years is 1,438.92 a month, shown in whole dollars (rounded up)
        for (s in listOf("\$300,000", "\$60,000", "30 years", "\$1,439", "\$300", "\$100.00", "\$1,839")) assertTrue(s, twenty.contains(s))

        // an amount of 100 or more is a down payment amount: 30,000 is 10 %, so PMI is charged
        d.back().fillPiti("300000", "30000").tap("mainBtn")
        val ten = d.text()
        for (s in listOf("\$30,000", "\$1,619", "\$113", "\$2,132")) assertTrue(s + "\n" + ten, ten.contains(s))
        // at 0 % the loan is repaid evenly: 270,000 over 360 months is 750 a month
        d.back().fillPiti("300000", "30000").type("interest_rate", "0").tap("mainBtn")
        assertTrue(d.text(), d.text().contains("\$750"))

        // Opening the calculators from a property profile prefills the tax from that property
        // instead of a typed amount.
        d.drawer("search_address").type("street_address", "4101 Oak Hollow Dr").type("city_zip", "95628")
            .tap("EnterAddressSubmitBtn").settle(2000).tap("calculators_btn")
        assertEquals("11124.00", (d.find("propertyTaxAmt") as EditText).text.toString())
    }

    @Test
    fun affordabilityFromTheDrawer() {
        val d = Device().onboard(email = "calc.afford.${System.nanoTime()}@example.com")
        d.drawer("affordability").tap("mainBtn")
        assertEquals("This field is required", (d.find("monthly_pmt") as EditText).error)
        assertTrue(d.text().contains("Affordability calculator"))

        d.type("monthly_pmt", "2500").type("down_pmt_amt", "60000").type("interest_rate", "6")
            .type("propertyTaxAmt", "3600").type("insurance_amt", "1200").tap("mainBtn")
        // Traced: price 387,502.14 less 60,000 leaves a 327,502.14 loan, above 80 %, so PMI is 0.5
        // % of it a year, 136.46 a month; 1,963.54 + 300 + 100 + 136.46 = 2,500.00.
        val result = d.text()
        // the price whose payment (P&I + tax + insurance + PMI on a loan above 80 %) is 2,500
        for (s in listOf("Affordability Results", "\$327,502.14", "\$387,502.14", "\$1,963.54", "\$300.00", "\$100.00", "\$136.46", "\$2,500.00"))
            assertTrue(s + "\n" + result, result.contains(s))
    }

    @Test
    fun estimateResultMailedAsPdf() {
        val d = Device().onboard(email = "calc.pdf@example.com")
        // The second mainBtn tap, on the results, opens the email prompt that android:button1
        // confirms.
        d.drawer("piti").fillPiti("300000", "20").tap("mainBtn").tap("mainBtn")
        d.type("email", "calc.pdf.to@").tap("android:button1")
        assertTrue(d.text().contains("Please enter a valid email address."))
        // The refused address produces no mail.
        assertTrue(mailsTo("calc.pdf.to@").isEmpty())

        // A fresh address keeps mail from earlier runs out of the comparison, so the list holds
        // exactly this one message.
        val to = "calc.pdf.${System.nanoTime()}@example.com"
        d.type("email", to).tap("android:button1").settle(2000)
        assertEquals(listOf("Payment Results [\"estimate.pdf\"]"), mailsTo(to))
    }

    @Test
    fun buyerNetSheet() {
        val d = Device().onboard(email = "calc.buyer@example.com")
        d.drawer("buyer_net_sheet")
        val states = d.find("state_spinner") as Spinner
        // the active states seeded in the Parse server, after the placeholder
        assertEquals(listOf("Select", "Arizona", "California", "Hawaii", "Nevada", "Oregon", "Washington"),
            (0 until states.count).map { states.getItemAtPosition(it).toString() })
        d.pickPlace("California", "Sacramento")
        val counties = d.find("county_spinner") as Spinner
        assertEquals(11, counties.count)
        // a state with fewer counties starts at "Select", not at the last state's county position
        d.pick("state_spinner", "Hawaii").settle(2000)
        assertEquals("Select", counties.selectedItem)
        // California and Sacramento are picked again so the rest of the sheet uses them.
        d.pickPlace("California", "Sacramento")

        d.type("nameOne", "Bea Buyer").type("addressLineOne", "4101 Oak Hollow Dr").type("zip", "95628")
        // Price 500,000 less 100,000 down gives the 400,000 loan read back below.
        d.keyIn("purchase_price", "500000").keyIn("down_pmt_amt", "100000").type("interest_rate", "6.5").type("propertyTaxAmt", "6000")
        assertEquals("\$400,000", (d.find("loan_amt") as TextView).text.toString())
        d.tap("nextPageBtn")
        // Leaving the city empty raises the required-field error once Next is tapped.
        assertEquals("This field is required", (d.find("city") as EditText).error)
        d.type("city", "Fair Oaks")

        // A single 450 fee makes the fee total 450.00.
        d.tap("fees_btn").type("name", "Home warranty").type("fee", "450").tap("done")
        assertEquals("\$450.00", (d.find("fee_total") as TextView).text.toString())

        // A price of 10,000,001 is refused with the price-limit message.
        d.keyIn("purchase_price", "10000001").tap("nextPageBtn")
        assertTrue(d.text().contains("Net sheets are limited to a price of"))
        // Back returns to the form, where restoring 500,000 lets the sheet be produced.
        d.back().keyIn("purchase_price", "500000").tap("nextPageBtn").tap("mainBtn").settle(2000)
        val sheet = d.text()
        // the interest prepaid runs to the end of the closing month (30 days from today), so the total goes with the date
        val prepaid = java.math.BigDecimal(Regex("Prepaid interest \\(\\d+ days\\)\n\\$([\\d,.]+)").find(sheet)!!.groupValues[1].replace(",", ""))
        // The rest of the closing costs is fixed at 9,815.00, so the expected total is that plus
        // the prepaid interest, formatted as the sheet shows it.
        val total = java.text.DecimalFormat("$#,##0.00").format(java.math.BigDecimal("9815.00") + prepaid)
        for (s in listOf("Buyer's Estimated Closing Costs", "Bea Buyer", "4101 Oak Hollow Dr Fair Oaks CA 95628", "Loan amount", "\$400,000.00",
                "Home warranty", "\$450.00", "Total estimated closing costs", total, "Cash needed to close"))
            assertTrue(s + "\n" + sheet, sheet.contains(s))

        val to = "calc.buyer.${System.nanoTime()}@example.com"
        // As with the PDF estimate, a fresh address isolates this run's mail.
        d.tap("mainBtn").type("email", to).tap("android:button1").settle(2000)
        assertEquals(listOf("Buyer's Estimated Closing Costs [\"estimate.pdf\"]"), mailsTo(to))
    }

    @Test
    fun sellerNetSheet() {
        val d = Device().onboard(email = "calc.seller.${System.nanoTime()}@example.com")
        d.drawer("seller_net_sheet").pickPlace("California", "Sacramento")
        d.type("nameOne", "Sam Seller").type("city", "Fair Oaks").type("zip", "95628").type("real_estate_commission", "5")
            .type("firstMortgagePayoff", "250000").type("firstMortgageInterestRate", "4")
        // a zero price passes the form but the service refuses it with a code the app has no message for
        d.type("purchase_price", "0").tap("nextPageBtn").tap("mainBtn").settle(2000)
        assertTrue(d.text().contains("A system error occurred. Please try again."))
        // Two backs return from the error to the form so the price can be replaced.
        d.back().back().type("purchase_price", "600000").tap("nextPageBtn").tap("mainBtn").settle(2000)
        val sheet = d.text()
        // 5 % of the 600,000 price gives the 30,000.00 commission; the payoff line shows the
        // 250,000 entered.
        for (s in listOf("Seller's Estimated Net Proceeds", "Real estate commission (5%)", "\$30,000.00", "First mortgage payoff",
                "\$250,000.00", "Estimated net proceeds", "\$316,043.08"))
            assertTrue(s + "\n" + sheet, sheet.contains(s))
    }

    @Test
    fun calculatorsMenuOpensEitherCalculator() {
        val d = Device().onboard(email = "calc.menu.${System.nanoTime()}@example.com")
        // The calculators menu offers both calculators, and back returns to it.
        d.drawer("calculators").tap("piti_btn")
        assertTrue(d.text().contains("PITI calculator"))
        d.back().tap("affordability_btn")
        assertTrue(d.text().contains("Affordability calculator"))
    }

    // ---- the rules they rest on ----

    private fun piti(price: Int, down: (MortgageInfo) -> Unit): MortgageInfo {
        // Builds a PITI calculation at the given price, lets the caller set the down payment,
        // fixes rate, insurance and tax, then calculates.
        val m = MortgageInfo(CALC_TYPE.PITI, app)
        m.purchasePrice!!.setValue(BigDecimal(price))
        down(m)
        m.interestRate.setPercentFromInput(BigDecimal("6"))
        m.yearlyInsurance.setValue(BigDecimal("1200"))
        m.propertyTax!!.setValue(BigDecimal("3600"))
        m.calculate(app)
        return m
    }

    /**
     * Rounds half up to two places and drops exponent notation, so amounts compare as plain
     * strings such as 1438.92.
     */
    private fun cents(f: CalculatorField) = f.numericValue.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()

    @Test
    fun mortgagePaymentWithDownPaymentAsPercentOrAmountAndPmi() {
        val byPercent = piti(300000) { it.setDownPaymentPercent(BigDecimal("0.20")) }
        assertEquals("60000.00", byPercent.downPayment.numericValue.setScale(2).toPlainString())
        // 240,000 at 6 % over 360 months gives 1,438.92 P&I; tax is 3,600 / 12 = 300; PMI is 0
        // because the loan is exactly 80 % of the price.
        assertEquals("1438.92", cents(byPercent.monthlyPrincipalAndInterest))
        assertEquals("300.00", cents(byPercent.propertyTax!!))
        assertEquals("0.00", cents(byPercent.monthlyPMI))
        // 1,438.92 + 300 + 100 = 1,838.92, and the total is stored rounded up to 1,839.00.
        assertEquals("1839.00", cents(byPercent.totalMonthlyPayment))

        // The same 60,000 given as an amount produces the same payment as 20 %.
        val byAmount = piti(300000) { it.downPayment.setValue(BigDecimal("60000")) }
        assertEquals("1438.92", cents(byAmount.monthlyPrincipalAndInterest))

        // 10 % down leaves a loan above 80 % of the price: PMI is 0.5 % of the loan a year
        val pmi = piti(300000) { it.downPayment.setValue(BigDecimal("30000")) }
        assertEquals("1618.79", cents(pmi.monthlyPrincipalAndInterest))
        assertEquals("112.50", cents(pmi.monthlyPMI))
        // 1,618.79 + 300 + 100 + 112.50 = 2,131.29, rounded up to whole dollars.
        assertEquals("2132.00", cents(pmi.totalMonthlyPayment))

        // A 400,000 down payment against a 300,000 price must throw an IllegalArgumentException
        // that mentions the down payment.
        try {
            piti(300000) { it.downPayment.setValue(BigDecimal("400000")) }
            fail("a down payment above the price is refused")
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!.contains("down payment"))
        }
    }

    @Test
    fun affordabilityIsThePriceWhosePaymentIsGiven() {
        // Works backward from a total monthly payment and a down payment to the price.
        fun afford(payment: String, down: String) = MortgageInfo(CALC_TYPE.AFFORDABILITY, app).apply {
            totalMonthlyPayment.setValue(BigDecimal(payment))
            downPayment.setValue(BigDecimal(down))
            interestRate.setPercentFromInput(BigDecimal("6"))
            yearlyInsurance.setValue(BigDecimal("1200"))
            propertyTax!!.setValue(BigDecimal("3600"))
            calculate(app)
        }
        // without PMI the loan would be above 80 % of the price, with PMI below it: the largest loan
        // without PMI (80 %) is taken, and the payment comes out under the one given
        val capped = afford("2000", "65000")
        assertEquals("325000.00", cents(capped.purchasePrice!!))
        assertEquals("1558.83", cents(capped.monthlyPrincipalAndInterest))
        assertEquals("0.00", cents(capped.monthlyPMI))
        assertEquals("1958.83", cents(capped.totalMonthlyPayment))

        // a large down payment keeps the loan under 80 %: no PMI, all of the rest goes to P&I
        val noPmi = afford("2000", "200000")
        assertEquals("0.00", cents(noPmi.monthlyPMI))
        assertEquals("1600.00", cents(noPmi.monthlyPrincipalAndInterest))
        // 2,000 − 300 − 100 leaves 1,600 for P&I, which carries a 266,866.58 loan at 6 % over 30
        // years; plus 200,000 down gives 466,866.58.
        assertEquals("466866.58", cents(noPmi.purchasePrice!!))
        assertEquals("2000.00", cents(noPmi.totalMonthlyPayment))
    }

    @Test
    fun loanAmountIsPriceLessDownPayment() {
        // The calculator watches both fields and writes price minus down payment into the loan
        // view.
        val price = EditText(app)
        val down = EditText(app)
        val loan = TextView(app)
        val calculator = DownPaymentCalculator(price, down, loan)
        price.addTextChangedListener(calculator)
        down.addTextChangedListener(calculator)
        // With no down payment yet the loan equals the price; the dollar sign and comma are parsed
        // away.
        price.setText("\$300,000")
        assertEquals("\$300,000", loan.text.toString())
        down.setText("60,000.40")
        // 300,000 − 60,000.40 = 239,999.60, shown in whole dollars as 240,000.
        assertEquals("\$240,000", loan.text.toString())
        price.setText("")
        // An empty price clears the loan text.
        assertEquals("", loan.text.toString())
    }

    @Test
    fun calculatorFieldParsing() {
        val money = CalculatorField(R.string.purchase_price, "test.money")
        money.setValue("\$1,234.50")
        assertEquals(BigDecimal("1234.50"), money.numericValue)
        assertTrue(money.isDirty)
        // An empty string leaves the previous value in place, while text that is no number sets
        // zero.
        money.setValue("")
        assertEquals(BigDecimal("1234.50"), money.numericValue)
        money.setValue("n/a")
        assertEquals(BigDecimal("0"), money.numericValue)

        val rate = CalculatorField(R.string.interest_rate, CalculatorField.FieldType.PERCENT, 0, "test.rate")
        rate.setValue("7.5%")
        // A percent field stores a fraction at six places: 7.5 % becomes 0.075000.
        assertEquals(BigDecimal("0.075000"), rate.numericValue)
        rate.setPercentFromInput(BigDecimal("6"))
        assertEquals(BigDecimal("0.060000"), rate.numericValue)
        try { rate.setValue("-"); fail("a percent that is no number is refused") } catch (e: NumberFormatException) { }

        val years = CalculatorField(R.string.mortgageLength, CalculatorField.FieldType.INTEGER, 30, "test.years")
        years.setValue("15")
        assertEquals(BigDecimal("15"), years.numericValue)

        // the tax field takes an amount above 100 and a percent up to 100
        val tax = MortgageInfo(CALC_TYPE.PITI, app).propertyTax!!
        tax.setValue("\$3,600")
        assertEquals(CalculatorField.FieldType.CURRENCY, tax.type)
        // As an amount, the tax ignores the price passed in.
        assertEquals(BigDecimal("3600"), tax.getCurrencyValue(BigDecimal("300000")))
        tax.setValue("1.2")
        assertEquals(CalculatorField.FieldType.PERCENT, tax.type)
        // 1.2 is at most 100, so the field switches to percent: 0.012 × 300,000 = 3,600 as a
        // currency value.
        assertEquals(BigDecimal("0.012000"), tax.getPercentValue(BigDecimal("300000")))
        assertEquals(BigDecimal("3600.000000"), tax.getCurrencyValue(BigDecimal("300000")))

        val closing = CalculatorField(R.string.purchase_price, Date(), "test.date")
        closing.setValue("Jan 16, 2027")
        assertEquals(java.util.GregorianCalendar(2027, 0, 16).time, closing.dateValue)
        // A date field parses month-day-year text into the matching calendar day, and text it
        // cannot read throws.
        try { closing.setValue("someday"); fail("an unreadable date is refused") } catch (e: IllegalArgumentException) { }
    }

    @Test
    fun netSheetServiceErrorsCarryTheirCode() {
        val service = NetSheetService(app)
        var error: Throwable? = null
        val body = """{"code":"REPORT_ORT_ERROR_CITY_INVALID","message":"Choose the city of the escrow office"}"""
        // A 400 reply's JSON body is carried intact as the exception's errorMessage, so the code
        // and message can be parsed back out.
        service.respond(Response.error(400, ResponseBody.create(MediaType.parse("application/json"), body)), { fail("no report") }, { error = it })
        val e = error as WebServiceException
        val parsed = Gson().fromJson(e.errorMessage, AbstractNetSheetService.ErrorResponse::class.java)
        assertEquals("REPORT_ORT_ERROR_CITY_INVALID", parsed.code)
        assertEquals("Choose the city of the escrow office", parsed.message)

        // a 2xx reply without a report is an error too; one with a report is the result
        error = null
        service.respond(Response.success<NetSheetResponse>(null), { fail("no report") }, { error = it })
        assertTrue(error is WebServiceException)
        var report: NetSheetResponse? = null
        val sheet = Gson().fromJson("{}", NetSheetResponse::class.java)
        service.respond(Response.success(sheet), { report = it }, { fail(it.toString()) })
        // The same instance is handed on, not a copy.
        assertTrue(report === sheet)
    }
}
