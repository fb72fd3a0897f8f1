/*
 * Shows a property's transaction history as one styled text block and requests a recorded document
 * when a linked document number is tapped. onCreateView inflates the layout and lets the base
 * class run, then, inside the getMainActivity callback, logs the screen, fills in the address and
 * builds the history text. displayTransactionHistory picks a foreclosure or transfer layout for
 * each transaction from its document type, and hands each document number to addDocumentNumber.
 * When linking is enabled, that number gets a ClickableSpan that calls getDocument, which uses
 * getDocsInProgress so that only one document request runs at a time.
 */
package com.alremex.common.views

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.alremex.common.Resource
import com.alremex.common.models.Property
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.PropertyDocumentSender
import com.alremex.common.utils.Settings
import com.alremex.common.utils.Toaster
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R

class BasicPropertyReportTransHistoryFragment: BasicPropertyReportFragment() {

    /**
     * Set when a document request starts and cleared in each outcome branch of getDocument
     * (missing identifier, offline, result, failure), so that repeated taps cannot start
     * overlapping requests.
     */
    private var getDocsInProgress = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // rootView is assigned before super runs. The base method is called only for its side
        // effects: its return value is ignored, and this fragment returns rootView itself.
        rootView = inflater.inflate(R.layout.report_basic_trans_history, container, false)

        super.onCreateView(inflater, container, savedInstanceState)

        getMainActivity { activity ->

            activity.track("property_report", "transaction_history")

            // property is force-unwrapped here, so it must be set before the view is created or
            // this line throws.
            rootView!!.findViewById<TextView>(R.id.address).text = AddressUtils().formatAddress(property!!.address)

            displayTransactionHistory(activity, property!!)
        }

        return rootView
    }

    private fun displayTransactionHistory(context: Context, property: Property) {

        val transactionHistory = property.transactionHistory

        val stringBuilder = SpannableStringBuilder()

        val noTransHistoryString = context.resources.getString(R.string.no_transaction_history)

        // A null or empty list produces only the "no transaction history" string, and no links.
        if (transactionHistory == null || transactionHistory.size == 0) {

            stringBuilder.append(noTransHistoryString)

        } else {

            // Document numbers become links only for providers that can deliver documents
            val settings = Settings(context)
            // Links appear only when one of the two providers is active and the document_links
            // bool resource is also true; otherwise document numbers are plain text.
            val linkDocs = (settings.isBlackKnight(context) || settings.isDataTrace(context)) && Resource.getBoolean(
                context,
                R.bool.document_links
            )

            for (trans in transactionHistory!!) {

                val docType = trans.documentType
                val recordingDate = trans.recordingDate

                // docType is force-unwrapped, so a null type throws. Matching is case-sensitive
                // substring matching: "Notice of Default" contains "Default" and takes the default
                // branch at 89, while "Notice of Trustee Sale" shows the auction fields instead.
                if (docType!!.contains("Notice") || docType.contains("Default") || docType.contains("Foreclosure")) {

                    // The heading gets two spans, bold and red, so foreclosure entries stand out
                    // from ordinary transfers.
                    addText(stringBuilder, "Foreclosure Record\n", StyleSpan(Typeface.BOLD), ForegroundColorSpan(Color.RED))

                    addText(stringBuilder, "- Recording Date: ", StyleSpan(Typeface.BOLD))
                    // Kotlin string templates render a null field as the text "null" rather than
                    // skipping the line.
                    addText(stringBuilder, "$recordingDate\n")

                    addText(stringBuilder, "- Document #: ", StyleSpan(Typeface.BOLD))
                    addDocumentNumber(trans, stringBuilder, property, linkDocs)

                    if (docType.contains("Default")) {

                        addText(stringBuilder, "- Beneficiary Name: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.beneficiaryName}\n")

                        addText(stringBuilder, "- Trustor Names: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.trustorNames}\n")

                        addText(stringBuilder, "- Trustee Name: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.trusteeName}\n")

                        addText(stringBuilder, "- TS#: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.tsNum}\n")

                        addText(stringBuilder, "- Loan Date: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.loanDate}\n")

                        addText(stringBuilder, "- Loan Doc: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.loanDoc}\n")

                        addText(stringBuilder, "- Loan Amount: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.loanAmount}\n")

                    } else {

                        addText(stringBuilder, "- Document Type: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.documentType}\n")

                        addText(stringBuilder, "- Auction Location: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.auctionLocation}\n")

                        addText(stringBuilder, "- Auction Date/Time: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.auctionDateTime}\n")

                        addText(stringBuilder, "- Min. Bid Amount: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.minBidAmount}\n")
                    }

                } else {

                    // Types containing "Intra" get a "Partial Transfer" heading with buyer
                    // vesting. Other transfers have no heading line and start directly at
                    // Recording Date.
                    if (docType.contains("Intra")) {

                        addText(stringBuilder, "Partial Transfer\n- Buyer Vesting: ", StyleSpan(Typeface.BOLD))
                        addText(stringBuilder, "${trans.buyerVesting}\n")
                    }

                    addText(stringBuilder, "- Recording Date: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "$recordingDate\n")

                    addText(stringBuilder, "- Document Type: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "${trans.documentType}\n")

                    addText(stringBuilder, "- Price: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "${trans.price}\n")

                    addText(stringBuilder, "- Document Number: ", StyleSpan(Typeface.BOLD))
                    // Document Number is the only field written through addDocumentNumber, because
                    // it may become a link.
                    addDocumentNumber(trans, stringBuilder, property, linkDocs)

                    addText(stringBuilder, "- First TD: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "${trans.firstTd}\n")

                    addText(stringBuilder, "- Type of Sale: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "${trans.typeOfSale}\n")

                    addText(stringBuilder, "- Buyer Name: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "${trans.buyerName}\n")

                    addText(stringBuilder, "- Seller Name: ", StyleSpan(Typeface.BOLD))
                    addText(stringBuilder, "${trans.sellerName}\n")
                }

                // Two newlines after each entry's last line leave a blank gap between
                // transactions.
                addText(stringBuilder, "\n\n")
            }
        }

        val transHistoryView = rootView!!.findViewById<TextView>(R.id.trans_history)
        transHistoryView.text = stringBuilder
        // Without LinkMovementMethod, the TextView would not send taps to the ClickableSpans, and
        // document numbers would not respond.
        transHistoryView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun addDocumentNumber(trans: Property.TransactionHistory, stringBuilder: SpannableStringBuilder, property: Property, linkDocs: Boolean) {

        val documentNumber = trans.documentNumber

        // A null or empty number still writes a newline, so the next label starts on its own line.
        if (documentNumber != null && documentNumber.isNotEmpty()) {

            if (linkDocs) {

                // The anonymous span captures this property and transaction, so a tap requests
                // exactly the document on that line.
                addText(stringBuilder, "$documentNumber\n", object: ClickableSpan() {
                    override fun onClick(view: View) {
                        getDocument(property, trans)
                    }
                })

            } else {

                addText(stringBuilder, "$documentNumber\n")
            }

        } else {

            addText(stringBuilder, "\n")
        }
    }

    private fun getDocument(propData: Property, transactionHistory: Property.TransactionHistory) {

        // A tap while a request is pending is dropped silently rather than queued.
        if (getDocsInProgress)
            return

        getDocsInProgress = true

        getMainActivity { activity ->

            val dialogUtils = DialogUtils.getInstance()

            val context = activity as Context

            // With DataTrace active, a request requires the transaction's cmtIdentifier, which is
            // checked before any network work.
            val dataTrace = (Settings(context)).isDataTrace(context)

            val apn = propData.apn
            val fips = propData.fips
            val recordingDate = transactionHistory.recordingDate
            val documentNumber = transactionHistory.documentNumber

            // Logs the recording date, document number, APN and FIPS of the requested document.
            logger!!.info("getDocument $recordingDate, $documentNumber, $apn, $fips")

            if (dataTrace) {

                if (transactionHistory.cmtIdentifier == null) {

                    activity.hideProgress()
                    getDocsInProgress = false

                    dialogUtils.showDialog(context, R.string.error_cmt_id)

                    return@getMainActivity
                }

                val cmtIdentifier = transactionHistory.cmtIdentifier

                // This second check also rejects an empty identifier. Both failure paths hide
                // progress, clear the flag and show the same error dialog.
                if (cmtIdentifier == null || cmtIdentifier.isEmpty()) {
                    activity.hideProgress()
                    getDocsInProgress = false

                    dialogUtils.showDialog(context, R.string.error_cmt_id)

                    return@getMainActivity
                }
            }

            val online = AppUtils.getInstance(context).isOnline(context)

            // While offline, no request is sent. The flag is cleared so that a later tap can
            // retry.
            if (!online) {

                val errorMsg = resources.getString(R.string.error_network)

                getDocsInProgress = false
                dialogUtils.showDialog(context, errorMsg)

            } else {

                val propertyDocumentSender = PropertyDocumentSender()

                // The two lambdas are the result callback and the failure callback. Each one
                // resets getDocsInProgress, so a new tap is allowed once either has run.
                propertyDocumentSender.sendDocument(
                    activity as FragmentActivity,
                    property!!,
                    transactionHistory,
                    {res ->
                        activity.hideProgress()
                        getDocsInProgress = false
                        // A null result clears the flag and hides progress but shows nothing to
                        // the user.
                        if (res != null) {
                            // OK shows a success toast. EXPIRED_PASSWORD shows nothing here. Any
                            // other error code shows the service's message, force-unwrapped, so a
                            // null message throws.
                            if (res.error == PropertyInfoService.ErrorCode.OK) {
                                Toaster.toast(activity, R.string.document_success, 0).show()
                            } else if (res.error != PropertyInfoService.ErrorCode.EXPIRED_PASSWORD) {
                                // "No Credits" is still shown to the user in the dialog below, but
                                // it is not logged as a severe error.
                                if ("No Credits" != res.errorMessage) {
                                    logger!!.severe("Error retrieving property document: " + res.errorMessage!!)
                                }
                                dialogUtils.showDialog(activity, res.errorMessage!!)
                            }
                        }
                },
                { th ->
                    getDocsInProgress = false
                    // A thrown error is logged with its details, and the user sees only the
                    // generic system error string.
                    logger!!.severe("Error retrieving property document: $th")
                    dialogUtils.showDialog(activity, R.string.error_system)
                })
            }
        }
    }
}
