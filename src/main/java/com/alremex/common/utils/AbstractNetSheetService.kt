/*
 * Turns a buyer or seller net sheet form into a request body, posts it with Retrofit to the net
 * sheet service, and hands the parsed report back on the activity's UI thread. getNetSheet picks
 * the endpoint by the net sheet's type and builds the body with buyerBody or sellerBody. Both use
 * the shared helpers for the agent, address, escrow and fees. Text fields are sent only when the
 * user edited them, and percent fields are turned into percents. respond then decides between
 * success and failure.
 */
package com.alremex.common.utils

import android.content.Context

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.alremex.common.WebServiceException
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.AbstractNetsheetsBuyer
import com.alremex.common.models.AbstractNetsheetsSeller
import com.alremex.common.models.BuyerNetSheetBody
import com.alremex.common.models.CalculatorField
import com.alremex.common.models.NetSheetBody
import com.alremex.common.models.NetSheetResponse
import com.alremex.common.models.Netsheet
import com.alremex.common.models.NetsheetsBuyer
import com.alremex.common.models.NetsheetsSeller
import com.alremex.common.models.SellerNetSheetBody
import com.alremex.propertyforcecore.R

import java.text.SimpleDateFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Sends a buyer or seller net sheet to the net sheet calculation service and returns its report.
 * Subclasses may change how a reply is turned into the report (respond).
 */
abstract class AbstractNetSheetService(context: Context) {

    /**
     * agent() reads the agent's details from here each time a body is built.
     */
    private val settings = Settings(context)
    /**
     * The base URL comes from a string resource, and the web service proxy is created once per
     * instance.
     */
    private val service = RetrofitHelper.getRetrofit(context.getString(R.string.netsheet_service_url), context)
            .create(NetSheetWebService::class.java)

    /**
     * Paths are relative to the netsheet_service_url base URL.
     */
    private interface NetSheetWebService {
        @POST("api/v2/netsheet/buyer")
        fun getBuyerNetSheet(@Body body: BuyerNetSheetBody): Call<NetSheetResponse>

        @POST("api/v2/netsheet/seller")
        fun getSellerNetSheet(@Body body: SellerNetSheetBody): Call<NetSheetResponse>
    }

    /**
     * Body of an error reply (HTTP 400), e.g. {"code": "REPORT_ORT_ERROR_CITY_INVALID", "message": "..."}.
     */
    class ErrorResponse {
        @Expose
        @SerializedName("code")
        var code: String? = null

        @Expose
        @SerializedName("message")
        var message: String? = null
    }

    /**
     * Both callbacks run on the activity's UI thread.
     */
    fun getNetSheet(activity: MainActivity, netsheet: Netsheet, success: (NetSheetResponse) -> Unit,
                    failure: (Throwable) -> Unit) {
        // The buyer check comes first, and any other net sheet type throws on the caller's thread
        // before a request is sent.
        val call = when (netsheet) {
            is AbstractNetsheetsBuyer -> service.getBuyerNetSheet(buyerBody(netsheet))
            is AbstractNetsheetsSeller -> service.getSellerNetSheet(sellerBody(netsheet))
            else -> throw IllegalArgumentException("Not a buyer or seller net sheet: ${netsheet.javaClass.name}")
        }
        // Retrofit runs the request in the background, and each outcome is passed through
        // runOnUiThread before the caller's lambdas see it.
        call.enqueue(object : Callback<NetSheetResponse> {
            override fun onResponse(call: Call<NetSheetResponse>, response: Response<NetSheetResponse>) {
                activity.runOnUiThread { respond(response, success, failure) }
            }

            // Network errors and replies that cannot be parsed arrive here and reach failure as
            // they are, not as a WebServiceException.
            override fun onFailure(call: Call<NetSheetResponse>, t: Throwable) {
                activity.runOnUiThread { failure(t) }
            }
        })
    }

    /**
     * A 2xx reply gives its report; any other reply a WebServiceException whose errorMessage is the
     * reply body (an ErrorResponse in JSON).
     */
    open fun respond(response: Response<NetSheetResponse>, callback: (data: NetSheetResponse) -> Unit,
                     failure: (error: Throwable) -> Unit) {
        // body() is null for a non-2xx reply, and a 2xx reply with no body also takes the failure
        // branch.
        val report = response.body()
        if (response.isSuccessful && report != null) {
            callback(report)
        } else {
            // string() reads the error stream and can throw. The catch passes that exception to
            // failure, so failure is still called exactly once. With no error body, the HTTP
            // status message is used.
            try {
                failure(WebServiceException(response.code(), response.errorBody()?.string() ?: response.message()))
            } catch (t: Exception) {
                failure(t)
            }
        }
    }

    private fun buyerBody(netsheet: AbstractNetsheetsBuyer): BuyerNetSheetBody {
        val body = BuyerNetSheetBody()
        val data = body.data
        // Price and down payment stay BigDecimal so the loan can be derived before toInt drops any
        // fraction.
        val price = netsheet.purchasePrice?.numericValue
        val downPayment = netsheet.downPayment?.numericValue
        data.agent = agent()
        data.address = address(netsheet)
        data.buyerNameOne = text(netsheet.nameOne)
        data.buyerNameTwo = text(netsheet.nameTwo)
        data.saleType = text(netsheet.saleType)
        // toInt truncates, e.g. 350000.75 is sent as 350000.
        data.purchasePrice = price?.toInt()
        data.downPayment = downPayment?.toInt()
        // The loan amount is not a form field; without one it is the price less the down payment
        data.loanAmount = (netsheet.loanAmount?.numericValue
                ?: if (price != null && downPayment != null) price.subtract(downPayment) else null)?.toInt()
        // E.g. a field holding 0.065 is sent as 6.5.
        data.interestRate = percent(netsheet.interestRate)
        data.closingDate = date(netsheet.closingDate)
        data.propertyTax = netsheet.propertyTax?.numericValue?.toDouble()
        // Only the NetsheetsBuyer subtype carries a seller credit; other buyer types leave
        // creditFromSeller unset. An unedited description is sent as "".
        if (netsheet is NetsheetsBuyer) {
            data.creditFromSeller = NetSheetBody.Credit(netsheet.creditFromSellerAmount?.numericValue?.toInt(),
                    text(netsheet.creditFromSellerDescription) ?: "")
        }
        data.escrowServices = escrowServices(netsheet)
        data.additionalFees = additionalFees(netsheet)
        return body
    }

    private fun sellerBody(netsheet: AbstractNetsheetsSeller): SellerNetSheetBody {
        val body = SellerNetSheetBody()
        val data = body.data
        data.agent = agent()
        data.address = address(netsheet)
        data.sellerNameOne = text(netsheet.nameOne)
        data.sellerNameTwo = text(netsheet.nameTwo)
        data.saleType = text(netsheet.saleType)
        // The seller form keeps its price in purchasePrice, which is sent as the selling price.
        data.sellingPrice = netsheet.purchasePrice?.numericValue?.toInt()
        data.closingDate = date(netsheet.closingDate)
        // Sent as the field's number without percent(), unlike the mortgage interest rates below.
        data.realEstateCommission = netsheet.brokerCommission?.numericValue?.toFloat()
        // Each payoff pairs its amount with its interest rate, converted by percent(). A payoff
        // with no amount is still sent, with a null amount.
        data.firstMortgagePayoff = body.FirstMortgagePayoff(netsheet.firstMortgagePayoff?.numericValue?.toInt(),
                percent(netsheet.firstMortgageInterestRate))
        data.secondMortgagePayoff = body.SecondMortgagePayoff(netsheet.secondMortgagePayoff?.numericValue?.toInt(),
                percent(netsheet.secondMortgageInterestRate))
        data.propertyTax = netsheet.propertyTax?.numericValue?.toDouble()
        // The buyer credit exists only on NetsheetsSeller. Other seller types leave creditToBuyer
        // unset.
        if (netsheet is NetsheetsSeller) {
            data.creditToBuyer = NetSheetBody.Credit(netsheet.creditToBuyerAmount?.numericValue?.toInt(),
                    text(netsheet.creditToBuyerDescription) ?: "")
        }
        data.escrowServices = escrowServices(netsheet)
        data.additionalFees = additionalFees(netsheet)
        return body
    }

    private fun agent(): NetSheetBody.Agent {
        val agent = NetSheetBody.Agent()
        agent.name = settings.agentName
        agent.company = settings.agentCompany
        agent.phone = settings.agentPhone
        agent.email = settings.agentEmail
        return agent
    }

    private fun address(netsheet: Netsheet): NetSheetBody.Address {
        val address = NetSheetBody.Address()
        address.lineOne = text(netsheet.addressLineOne)
        address.lineTwo = text(netsheet.addressLineTwo)
        address.city = text(netsheet.city)
        address.zip = text(netsheet.zip)
        // State and county are read from the chosen objects rather than through text(), so they
        // are sent whenever set, even if the field was never edited.
        address.stateName = netsheet.state?.name
        address.stateAbbreviation = netsheet.state?.abbreviation
        address.county = netsheet.county?.name
        return address
    }

    /**
     * Old Republic when that company was chosen, else the other company with its cost; the
     * location is the state, the escrow county and the escrow city.
     */
    private fun escrowServices(netsheet: Netsheet): NetSheetBody.EscrowServices {
        val escrow = NetSheetBody.EscrowServices()
        val company = text(netsheet.escrowCompany)
        // Exact string match: an unedited company gives null, so isOldRepublic is false and no
        // other company is set.
        escrow.isOldRepublic = company == OLD_REPUBLIC
        // E.g. "Acme Escrow" with a cost of 1200 sends other("Acme Escrow", 1200). Old Republic or
        // an unedited company sends no other.
        if (company != null && !escrow.isOldRepublic) {
            escrow.other = NetSheetBody.Other(company, netsheet.escrowCost?.numericValue?.toInt())
        }
        // The escrow county is chosen from the counties of the net sheet's state
        val state = netsheet.state
        // With no state chosen the location is built empty, but the escrow county and city are
        // still filled in.
        val location = if (state != null) NetSheetBody.Location(state) else NetSheetBody.Location()
        location.county = netsheet.escrowCounty?.name
        location.city = text(netsheet.escrowCity)
        escrow.location = location
        return escrow
    }

    /**
     * A null expense list gives an empty fee list. A missing label is sent as "", and a missing
     * value as null.
     */
    private fun additionalFees(netsheet: Netsheet): MutableList<NetSheetBody.AdditionalFee> =
            (netsheet.additionalExpenses ?: emptyList()).map {
                NetSheetBody.AdditionalFee(it.label ?: "", it.value?.toInt())
            }.toMutableList()

    /**
     * The text of a field the user filled in, else null.
     */
    private fun text(field: CalculatorField?): String? =
            if (field != null && field.isDirty) field.getValue(false) else null

    /**
     * Percent fields hold fractions (0.065); the service takes percents (6.5).
     */
    private fun percent(field: CalculatorField?): Double? =
            field?.numericValue?.multiply(RepConstants.ONE_HUNDRED)?.toDouble()

    /**
     * A new formatter is made on every call, so no SimpleDateFormat instance is shared. An unset
     * date gives null.
     */
    private fun date(field: CalculatorField?): String? =
            field?.dateValue?.let { SimpleDateFormat(DATE_PATTERN, RepConstants.LOCALE).format(it) }

    companion object {
        /**
         * Compared to the escrow company text exactly, case and spaces included.
         */
        private const val OLD_REPUBLIC = "Old Republic Title"
        private const val DATE_PATTERN = "yyyy-MM-dd"
    }
}
