/*
 * Shows a finished estimate report and lets the user email it as a PDF. On view creation, the
 * fragment reads the estimate type from its arguments and picks a renderer for it. It then draws
 * the report into the inflated layout, applies branding and records a view event. The main button
 * opens the send dialog when the device is online. The nested dialog checks the typed address and
 * passes it to the main activity's sendPdf, while the fragment's own sendPdf drives the renderer
 * and reports success or failure.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.alremex.common.Resource
import com.alremex.common.activities.MainActivity
import com.alremex.common.controllers.EstimateRenderer
import com.alremex.common.controllers.NetsheetsEstimateRenderer
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.Toaster
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.propertyforcecore.R

class EstimateResultFragment : BaseFragment(), View.OnClickListener {
    /**
     * Set in onCreateView and dereferenced by sendPdf, so a send relies on the view having been
     * created first.
     */
    private var renderer: EstimateRenderer? = null
    private var type: EstimateType? = null

    /**
     * Each type maps to the tracking category for its report events: the two calculator types
     * share one category and the two netsheet types share another.
     */
    enum class EstimateType {

        PITI {
            override fun getTrackingCategory(): String {
                return "calculators"
            }
        },
        AFFORDABILITY {
            override fun getTrackingCategory(): String {
                return "calculators"
            }
        },
        BUYER_NETSHEET {
            override fun getTrackingCategory(): String {
                return "netsheets"
            }
        },
        SELLER_NETSHEET {
            override fun getTrackingCategory(): String {
                return "netsheets"
            }
        };

        abstract fun getTrackingCategory(): String

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.estimate_results, container, false)
        getMainActivity {

            logger = RemoteLogger.Instance.getLogger(it)

            // The same bundle is handed to the renderer, which reads the estimate data from it.
            val args = arguments!!
            val typeString = args.getString("type")
            if (typeString == null) {
                logger!!.severe("Must pass type to estimate result fragment")
            } else {
                // valueOf throws IllegalArgumentException unless the string matches a constant
                // name exactly, so "piti" fails where "PITI" succeeds.
                type = EstimateType.valueOf(typeString)
            }
            // Netsheet types get the netsheet renderer, and every other type falls through to the
            // generic EstimateRenderer below.
            if (type == EstimateType.BUYER_NETSHEET || type == EstimateType.SELLER_NETSHEET) {
                renderer = NetsheetsEstimateRenderer(args, it)
            }
            if (renderer == null) {
                renderer = EstimateRenderer(args, it)
            }

            renderer!!.renderEstimate(view)
            Resource.setBranding(view, it)
            // The event name is the lowercased type string plus a suffix, so PITI records
            // "piti_report_view" under "calculators".
            it.track(type!!.getTrackingCategory(), typeString!!.toLowerCase() + "_report_view")
        }
        val btn = view.findViewById<Button>(R.id.mainBtn)
        btn.text = getString(R.string.send)
        btn.setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        if (v.id == R.id.mainBtn) {
            startPdfSend()
        }
    }

    private fun startPdfSend() {
        val activity = activity!!

        // The connectivity check comes before the dialog, so no address is asked for while
        // offline.
        if (AppUtils.getInstance(activity).isOnline(activity)) {
            val dialogFragment = SendReportDialogFragment()
            dialogFragment.show(activity.supportFragmentManager, "pdf")
        } else {
            Toast.makeText(activity, getString(R.string.error_network), Toast.LENGTH_SHORT).show()
        }
    }

    fun sendPdf(email: String) {
        // Progress is shown before the renderer's send, and each of the two callbacks hides it
        // again.
        showProgress()
        getMainActivity { activity ->
            renderer!!.sendPdf(email, activity, {
                hideProgress()
                Toaster.toast(activity, R.string.send_pdf_success, Toast.LENGTH_SHORT).show()
                // SELLER_NETSHEET, for example, records "seller_netsheet_report_share" under
                // "netsheets".
                activity.track(type!!.getTrackingCategory(), type!!.name.toLowerCase() + "_report_share")
            }, {
                hideProgress()
                Toast.makeText(activity, R.string.send_pdf_error, Toast.LENGTH_SHORT).show()
                logger!!.severe("Error sending pdf report", it)
            })
        }
    }

    class SendReportDialogFragment : DialogFragment() {
        private var aView: View? = null
        private var alertDialog: AlertDialog? = null
        /**
         * Makes the show listener install the button colour and click handler only on the first
         * show.
         */
        private var alertReady = false

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val mainActivity = activity as MainActivity?
            val builder = AlertDialog.Builder(mainActivity)
            val inflater = activity!!.layoutInflater
            aView = inflater.inflate(R.layout.dialog_send_report, null)
            builder.setView(aView)

            val email = aView!!.findViewById<EditText>(R.id.email)
            // Left empty because the show listener later replaces this button's click handler,
            // which stops a click from always dismissing the dialog.
            builder.setPositiveButton(android.R.string.ok, { dialog, id ->
                // don't worry about making dialog visible or invisible - this is taken care of in OnShow listener, below
            })
            builder.setNegativeButton(android.R.string.cancel, { dialog, id -> })

            alertDialog = builder.create()
            // ok button is created when dialog is created
            val emailHelper = EmailHelper(activity!!)

            alertDialog!!.setOnShowListener { dialog ->
                if (!alertReady) {
                    DialogUtils.setButtonTextColorFromListener(alertDialog!!)
                    alertReady = true
                    // With the button's own listener replaced, the dialog stays open on bad input
                    // and is dismissed only after both checks pass.
                    alertDialog!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { view ->
                        val emailError = aView!!.findViewById<TextView>(R.id.email_error)

                        // The format check below runs only when the field is not empty, so at most
                        // one error message is written per click.
                        var errorOccurred = validateNotEmpty(email, emailError, R.string.error_email_missing, activity)
                        val emailAddress = email.text.toString()

                        if (!errorOccurred) {
                            if (!emailHelper.validEmail(emailAddress)) {
                                errorOccurred = true
                                emailError.text = activity!!.getString(R.string.error_email_invalid)
                                emailError.visibility = View.VISIBLE
                            }
                        }
                        if (!errorOccurred) {
                            alertDialog!!.dismiss()
                            // The address goes to the host activity, and the cast at the top of
                            // this method fails unless that activity is a MainActivity.
                            mainActivity!!.sendPdf(emailAddress)
                        }
                    }
                }
            }

            return alertDialog!!
        }

        override fun onStart() {
            super.onStart()
            val color = Resource.getColor(activity!!, R.color.accent)
            val dialog = dialog as AlertDialog
            // getButton returns null for a button that was never set; this dialog sets no neutral
            // button, so ?. skips it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
        }

        /**
         * Returns true when the field is empty and then writes errorMessage into errorText and
         * shows it; non-empty text hides errorText instead. A null errorText only skips the
         * display.
         */
        private fun validateNotEmpty(value: EditText, errorText: TextView?, errorMessage: Int, context: Context?): Boolean {
            var errorOccurred = false
            if (StringUtilities.isEmpty(value.text.toString())) {
                errorOccurred = true
                if (errorText != null) {
                    errorText.text = context!!.resources.getString(errorMessage)
                    errorText.visibility = View.VISIBLE
                }
            } else if (errorText != null) errorText.visibility = View.GONE
            return errorOccurred
        }

    }
}
