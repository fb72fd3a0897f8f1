/*
 * Shows one farm report: it reads a report ID from its arguments, loads the cloud report and then
 * a FarmReportHelper for it, and binds the report and the fragment itself to the farm_report_view
 * layout. Loading is a chain of callbacks (report, then helper, then the last-updated date and
 * alert count), so report, helper and the bound data fill in over time and start as null. The
 * public action methods dereference report or helper with !!, so they need that chain to have
 * reached the matching step. Most exports are written to a file and shared through the helper, and
 * edits are saved back to the cloud report.
 */
package com.alremex.common.views

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.parse.SaveCallback
import com.alremex.common.Resource
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.utils.CoreFactUserManager
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.FarmReportHelper
import com.alremex.common.utils.FileHelper
import com.alremex.common.utils.KUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.services.CoreFact
import com.alremex.common.utils.services.ParseDotComService
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R
import com.alremex.propertyforcecore.databinding.FarmReportViewBinding
import java.io.IOException

class FarmReportFragment : BaseFragment() {
    /**
     * Set in onCreateView. The binding's farm and fragment variables are assigned only after the
     * last-updated date lookup succeeds.
     */
    internal var binding: FarmReportViewBinding? = null
    internal var report: CloudFarmReport? = null
    /**
     * Cached helper for report. It is set in the load chain or lazily by sharePdf, and
     * shareLabels, corefactClicked and exportAlerts all need it.
     */
    internal var helper: FarmReportHelper? = null
    /**
     * Turnover date text, set after the last-updated date lookup: the turnover_as_of string filled
     * with the date formatted by RepConstants.DATE_FORMAT.
     */
    var turnoverDateMessage: String? = null
        private set
    /**
     * Joins the area sales count and the turnover with " - ". Reading it throws if report is not
     * loaded yet or the fragment has no activity.
     */
    val turnoverMessage: String
        get() = report!!.getAreaSalesCount(activity!!) + " - " + report!!.getTurnover(activity!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This is the same reportId key that startFragment writes for the walking farm screens.
        val reportId = arguments!!.getString("reportId")

        binding = DataBindingUtil.inflate(inflater, R.layout.farm_report_view, container, false)
        // rootView is assigned before super.onCreateView, so it is already in place when the base
        // call runs.
        rootView = binding!!.root
        super.onCreateView(inflater, container, savedInstanceState)

        getMainActivity { context ->
            // Hide functions if not enabled
            val settings = Settings(context)
            if (!settings.isWalkingFarmEnabled) {
                binding!!.walkingFarmBar.visibility = View.GONE
            }

            if (!settings.isFarmSubscriptionRequired) {
                binding!!.corefactButton.visibility = View.GONE
                binding!!.corefactLine.visibility = View.GONE
            }

            // With DIRECTIONS_MSG_COUNT at 3, the toast shows while the stored count is 0, 1 or 2.
            // Each showing adds one, so it appears on the first three views.
            if (settings.farmDirectionsMsgCount < DIRECTIONS_MSG_COUNT) {
                Toast.makeText(context, R.string.directions_toast, Toast.LENGTH_SHORT).show()
                settings.incrementFarmDirectionsMsgCount()
            }

            // A blank or missing ID stops the load: only the error dialog and the log follow. The
            // settings-based hiding above and the icon tinting below still run.
            if (StringUtilities.isBlank(reportId)) {
                DialogUtils.getInstance().reportSystemError(context)
                logger!!.severe("No farm report ID passed to FarmReportFragment")
            } else {
                // The load chain fetches the report by ID, then its helper, then the date and
                // alert count side by side. A failure at any step logs and shows the system error
                // dialog.
                FarmReportHelper.getById(context, reportId!!, true, { cloudReport ->
                    report = cloudReport

                    cloudReport.setLastViewedDate()
                    ParseDotComService.saveWithRetry(cloudReport, context, SaveCallback { e ->
                        if (e != null) {
                            logger!!.severe("Unable to save last viewed date for farm report " + cloudReport.objectId)
                        }
                    })

                    FarmReportHelper.getInstance(report!!, context, { reportHelper ->
                        helper = reportHelper
                        val shareFarmLabels = settings.shareFarmLabels()
                        // The share-labels flag is cleared before sharing, so it triggers one
                        // automatic share even if that share fails.
                        settings.setShareFarmLabels(false)
                        if (shareFarmLabels) {
                            // shareLabels is called here because it needs helper, which was
                            // assigned just above.
                            shareLabels()
                        }

                        // Lookup and show the last updated date
                        cloudReport.getLastUpdatedDate(context, { date ->
                            turnoverDateMessage = String.format(context.getString(R.string.turnover_as_of), RepConstants.DATE_FORMAT.format(date))
                            cloudReport.setUpdatedDate(date!!)
                            // Binding is completed only after the date lookup, so
                            // turnoverDateMessage already has a value when the layout reads it
                            // through the fragment variable.
                            binding!!.farm = report
                            binding!!.fragment = this
                        }, { t ->
                            logger!!.severe("Error getting farm report date", t)
                            DialogUtils.getInstance().reportSystemError(context)
                        })

                        // Hide alert export buttons if there are none
                        cloudReport.getAlertCount(context, { count ->
                            if (count == 0) {
                                // A count of 0 hides both the export button and its divider line.
                                // Any other count leaves them as they are.
                                rootView!!.findViewById<View>(R.id.export_alerts_btn).visibility = View.GONE
                                rootView!!.findViewById<View>(R.id.export_alerts_line).visibility = View.GONE
                            }
                        }, { t ->
                            logger!!.severe("Error getting farm alert count", t)
                            DialogUtils.getInstance().reportSystemError(context)
                        })

                        // Update last viewed date
                        cloudReport.setLastViewedDate()
                        ParseDotComService.saveWithRetry(cloudReport, context, SaveCallback { e ->
                            if (e != null) {
                                logger!!.severe("Unable to save last viewed date for farm report " + cloudReport.objectId)
                            }
                        })

                        // Progress is hidden once the date and alert lookups have been started,
                        // not when they finish; their callbacks may arrive later.
                        context.hideProgress()
                    }, { t ->
                        logger!!.severe("Error in farm report", t)
                        DialogUtils.getInstance().reportSystemError(context)
                    })
                }, { t ->
                    logger!!.severe("Error fetching farm report", t)
                    DialogUtils.getInstance().reportSystemError(context)
                })
            }

            // The fast-facts icons are tinted whether or not a report ID was passed.
            Resource.tintImage(context, R.color.fast_facts_icon_color, rootView!!.findViewById(R.id.median_price_icon), rootView!!.findViewById(R.id.median_beds_icon),
                    rootView!!.findViewById(R.id.median_baths_icon), rootView!!.findViewById(R.id.median_sqft_icon), rootView!!.findViewById(R.id.occupied_icon))
        }

        return rootView!!
    }

    /**
     * Prompts with the report's current name. On a new name it stores the name on report and saves
     * in the background, then resets the walking farm tints without waiting for the save to
     * finish.
     */
    fun editReportName() {
        val context = activity!!
        val title = context.getString(R.string.edit_report_name_title)
        val report = this.report!!

        FarmReportHelper.editReportName(title, true, report.name, null, context, { newName ->
            this.report!!.name = newName
            this.report!!.saveInBackground(SaveCallback { e ->
                if (e != null) {
                    logger!!.severe("Error editing report name", e)
                    DialogUtils.getInstance().showDialog(context, "An error occurred - unable to save report")
                }
            })
            // Reset text color
            tintTextDrawable(R.id.walking_farm_map, R.color.menu_icon_color, rootView)
            tintTextDrawable(R.id.walking_farm_list, R.color.menu_icon_color, rootView)
        }, { t ->
            logger!!.severe("Error editing report name", t)
            DialogUtils.getInstance().showDialog(context, "An error occurred - unable to save report")
        })
    }

    /**
     * Asks the property info service for the farm label PDF and shares it. A result is used only
     * when it is non-null, carries no exception and its error is OK; every other case logs and
     * shows the same dialog.
     */
    fun shareLabels() {
        getMainActivity { context ->
            context.showProgress(R.string.generating_labels)
            PropertyInfoService.getInstance(context) { infoService ->
                infoService.getFarmLabelPdf(report!!, context, { result ->
                    context.hideProgress()
                    if (result == null) {
                        logger!!.severe("No result from PDF query")
                        DialogUtils.getInstance().showDialog(context, "Unable to retrieve mailing labels")
                    } else if (result.exception != null) {
                        logger!!.severe("Error in PDF query", result.exception)
                        DialogUtils.getInstance().showDialog(context, "Unable to retrieve mailing labels")
                    } else if (result.error != PropertyInfoService.ErrorCode.OK) {
                        logger!!.severe("Error in PDF query: " + result.errorMessage!!)
                        DialogUtils.getInstance().showDialog(context, "Unable to retrieve mailing labels")
                    } else {
                        try {
                            // The PDF is written under the report's pdfFilename and then shared by
                            // that same name. helper must already be set here.
                            val fileName = report!!.pdfFilename
                            FileHelper().saveFile(fileName, result.body!!.pdfData!!, true, context)
                            helper!!.shareFile(fileName, R.string.farm_report_email_subject, context as Activity)
                        } catch (e: IOException) {
                            logger!!.severe("Error sharing PDF", e)
                            DialogUtils.getInstance().showDialog(context, "Unable to send mailing labels")
                        }

                    }
                }, { t ->
                    logger!!.severe("Error in PDF query", t)
                    DialogUtils.getInstance().showDialog(context, "Unable to retrieve mailing labels")
                })
            }
        }
    }

    fun showWalkingFarmList() {
        startFragment(WalkingFarmList())
    }

    fun showWalkingFarmMap() {
        startFragment(WalkingFarmMap())
    }

    /**
     * Passes the report ID under reportId so the new fragment can load the same report. report
     * must already be loaded.
     */
    private fun startFragment(fragment: Fragment) {
        val bundle = Bundle()
        bundle.putString("reportId", report!!.objectId)
        getMainActivity { activity -> activity.replaceFragment(fragment, bundle) }
    }

    /**
     * Reuses the cached helper if there is one. Otherwise it builds a helper, caches it in the
     * field and then opens the PDF options.
     */
    fun sharePdf() {
        getMainActivity { activity ->
            if (helper == null) {
                FarmReportHelper.getInstance(report!!, activity, { helper ->
                    this.helper = helper
                    this.helper!!.openPdfOptions(activity)
                }, { t ->
                    logger!!.severe("Error getting farm report helper", t)
                    DialogUtils.getInstance().reportSystemError(activity)
                })
            } else {
                this.helper!!.openPdfOptions(activity)
            }
        }
    }

    fun shareCsv() {
        getMainActivity { context ->
            try {
                report!!.shareCsv(context)
            } catch (e: IOException) {
                logger!!.severe("Error generating CSV", e)
                DialogUtils.getInstance().showDialog(context, "An error occurred exporting the report")
            }
        }
    }

    /**
     * An account ID of null or 0 counts as not linked and starts the login flow. Otherwise it
     * uploads helper's cloudFarm: an ok response records a tracked event and shows a success
     * toast, and any other response shows a toast asking to retry.
     */
    fun corefactClicked() {
        getMainActivity { context ->
            if (Settings(context).corefactAccountId == null || Settings(context).corefactAccountId == 0) {
                CoreFactUserManager().logIn(context)
            } else {
                context.showProgress()
                CoreFact.getInstance(context).uploadFarm(context, helper!!.cloudFarm, { response ->
                    var message: String? = null
                    context.hideProgress()
                    if (response.ok()) {
                        context.track("corefact", "cf_upload_farmreportview")
                        message = "Uploaded farm report"
                    } else {
                        message = "There was an error uploading the farm report. Please try again later or contact support."
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }, { t ->
                    logger!!.severe("CoreFact error", t)
                    DialogUtils.getInstance().reportSystemError(context)
                })
            }
        }
    }

    /**
     * Builds a CSV of the farm's alerts and shares it. Each row has seven columns matching the
     * header, and fields holding a comma, quote or line break are quoted. Uses helper, so it needs the report helper to be
     * loaded.
     */
    fun exportAlerts() {
        getMainActivity { context ->
            context.showProgress()

            // helper must be loaded. Its cloudFarm supplies both the alerts and the properties
            // they refer to.
            val cloudFarm = helper!!.cloudFarm
            cloudFarm.getAlerts(false, context, { alerts ->
                val csv = StringBuilder()
                // Rows end with the platform line separator, so line endings differ by platform.
                val LINE_SEPARATOR = System.getProperty("line.separator")

                // Header
                csv.append("Alert Date")
                csv.append(",")
                csv.append("Type")
                csv.append(",")
                csv.append("Address")
                csv.append(",")
                csv.append("City / State")
                csv.append(",")
                csv.append("ZIP")
                csv.append(",")
                csv.append("Owner Name")
                csv.append(",")
                csv.append("Owner Name 2")
                csv.append(LINE_SEPARATOR)

                for (alert in alerts) {
                    // Each alert's propertyNumber must match a property in this farm, since the !!
                    // below throws otherwise.
                    val property = cloudFarm.getProperty(alert.propertyNumber)
                    csv.append(alert.dateString)
                    csv.append(",")
                    csv.append(alert.displayType)
                    csv.append(",")
                    // Free-text fields go through csvField so that commas or quotes inside them do
                    // not shift the columns.
                    csv.append(csvField(property!!.getStreetAddress(true)))
                    csv.append(",")
                    csv.append(csvField(property!!.cityState))
                    csv.append(",")
                    csv.append(property!!.postalCode)
                    csv.append(",")
                    csv.append(csvField(property!!.getOwner()))
                    csv.append(",")
                    csv.append(csvField(property!!.getOwner2()))
                    csv.append(LINE_SEPARATOR)
                }

                try {
                    // The file name written here must be the same one shared on the next line.
                    FileHelper().saveFile("alerts.csv", csv.toString(), false, context)
                    helper!!.shareFile("alerts.csv", R.string.alert_export_email_subject, context as Activity)
                    context.track("walking_farm", "alerts_exported")
                    context.hideProgress()
                } catch (e: IOException) {
                    DialogUtils.getInstance().reportSystemError(context)
                    logger!!.severe("Error exporting alerts", e)
                }
            }, { t ->
                DialogUtils.getInstance().reportSystemError(context)
                logger!!.severe("Error getting alerts", t)
            })

        }
    }

    /**
     * Confirms a flip of the alert setting: the dialog text says off when alerts are on and on
     * when they are off. On confirm the flag is flipped and saved. The controls change only after
     * the save succeeds, so a failed save leaves them showing the old state.
     */
    fun toggleAlerts() {
        getMainActivity { context ->
            val dialogUtils = DialogUtils.getInstance()
            val alertStatus = report!!.hasFarmAlerts()

            dialogUtils.showDialog(context,
                    String.format(getString(R.string.toggle_alerts_text), if (alertStatus) "off" else "on"),
                    getString(R.string.toggle_alerts_title_on),
                    KUtils.getDialogClickListener { _, _ ->
                        dialogUtils.showProgress(context)
                        report!!.setHasAlerts(!alertStatus)
                        report!!.saveInBackground(SaveCallback {
                            e ->
                            context.hideProgress()
                            if (e == null) {
                                toggleAlertControls(!alertStatus)
                            } else {
                                logger!!.severe("Error saving farm report", e)
                                dialogUtils.reportSystemError(context)
                            }
                        })
                    })
        }
    }

    /**
     * True gives alerts_on text with a green status icon. False gives alerts_off with red.
     */
    internal fun toggleAlertControls(hasAlerts: Boolean) {
        binding!!.toggleAlertsBtn.setText(if (hasAlerts) R.string.alerts_on else R.string.alerts_off)
        val color = resources.getColor(if (hasAlerts) android.R.color.holo_green_light else android.R.color.holo_red_light)
        binding!!.alertStatus.setColorFilter(color)
    }

    /**
     * Text holding a comma, quote, CR or LF is wrapped in quotes with inner quotes doubled, so
     * Smith, "Jr" becomes "Smith, ""Jr""". Other text passes through unchanged. A null value
     * becomes the text null through Kotlin's toString.
     */
    private fun csvField(value: Any?): String {
        val text = value.toString()
        return if (text.contains(',') || text.contains('"') || text.contains('\n') || text.contains('\r')) "\"" + text.replace("\"", "\"\"") + "\"" else text
    }

    companion object {
        /**
         * How many times the directions toast is shown. It is a var in the companion, so a change
         * affects every instance.
         */
        var DIRECTIONS_MSG_COUNT = 3
    }
}
