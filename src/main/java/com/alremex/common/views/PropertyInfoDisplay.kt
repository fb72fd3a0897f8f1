/*
 * Shows the profile screen for one Property, which arrives as a Parcels-wrapped argument, and
 * binds it to the property_view layout. Report sections are shown or hidden by boolean resources,
 * and the farm and order-title buttons by Settings. onClick routes taps either to a child fragment
 * that gets the same property through show, or to async work through PropertyInfoService,
 * GeocoderDelegate, EmailHelper and AddressUtils. From onStart, a local broadcast receiver listens
 * for PLAT_MAP_SAVED and records the saved plat map filename in property.mapData. onCreateView
 * must run first, since it sets property and rootView, which the other methods dereference with
 * !!.
 */
package com.alremex.common.views

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.florent37.viewtooltip.ViewTooltip
import com.google.gson.JsonObject
import com.alremex.common.Resource
import com.alremex.common.models.Property
import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.EmailHelper
import com.alremex.common.utils.FileHelper
import com.alremex.common.utils.OrderTitle
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.Settings
import com.alremex.common.utils.StringUtilities
import com.alremex.common.utils.logging.RemoteLogger
import com.alremex.common.utils.mapping.GeocoderDelegate
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R
import com.alremex.propertyforcecore.databinding.PropertyViewBinding

import java.io.IOException

import org.parceler.Parcels

/**
 * Needs arguments holding a Property under "com.alremex.common.propertyData"; every child screen
 * opened through show receives it under the same key.
 */
class PropertyInfoDisplay : BaseFragment(), View.OnClickListener {
	/**
	 * Set in onStart; onStop unregisters it and clears it.
	 */
	private var receiver: Receiver? = null
	/**
	 * Only set when the directions hint is shown in onStart; onStop closes it.
	 */
	private var tooltip: ViewTooltip.TooltipView? = null
	
	/**
	 * Unwrapped in onCreateView; setPlatMapFilename later overwrites its mapData with a local
	 * filename.
	 */
	internal var property: Property? = null
	
	/**
	 * Filled by setUpSections; shareButtonClicked reads it so the emailed PDF holds the same
	 * sections as the screen.
	 */
	internal var reportSections: Set<ReportSection>? = null
	
	enum class ReportSection {
		BASIC, COMP_SALES, TRANS_HISTORY, NEIGHBORS, PLAT_MAP
	}
	
	/**
	 * Recomputed on every read from the property's street address and unit, with tag "PF_" and no
	 * extra prefix or suffix.
	 */
	private val platMapFilename: String
		get() = getFilename(property!!, PLAT_MAP_FILE_TAG, null, null)
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Set here so that code running before onStart can log; onStart assigns it again from the
		// main activity.
		logger = RemoteLogger.Instance.getLogger(activity!!)
		
		val binding = DataBindingUtil.inflate<PropertyViewBinding>(inflater, R.layout.property_view, container, false)
		
		rootView = binding.root
		// arguments!! throws if the fragment was created without an arguments bundle.
		property = Parcels.unwrap<Property>(arguments!!.getParcelable("com.alremex.common.propertyData"))
		
		binding.property = property
		binding.fragment = this
		
		// Must follow the rootView assignment, because setVisibility looks the section views up in
		// rootView.
		setUpSections()
		
		tintTextDrawable(R.id.calculators_btn, R.color.accent, rootView)
		tintTextDrawable(R.id.map_btn, R.color.accent, rootView)
		tintTextDrawable(R.id.farm_btn, R.color.accent, rootView)
		tintTextDrawable(R.id.order_title_btn, R.color.accent, rootView)
		
		val activity = activity!!
		val settings = Settings(activity)
		
		if (!settings.isFarmEnabled) {
			val btn = rootView!!.findViewById<View>(R.id.farm_btn)
			btn.visibility = View.GONE
		}
		
		// Hidden when no order-title email is configured, because orderTitleButtonClicked works by
		// sending an email.
		if (StringUtilities.isBlank(settings.orderTitleEmail))
		{
			val btn = rootView!!.findViewById<View>(R.id.order_title_btn)
			btn.visibility = View.GONE
		}
		
		return rootView
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		
		val addressBar = rootView!!.findViewById<View>(R.id.address_bar)
		val activity = activity!!
		addressBar.setBackgroundColor(Resource.getColor(activity, R.color.primary))
		rootView!!.findViewById<TextView>(R.id.address).setTextColor(Resource.getColor(activity, R.color.primaryTextContrast))
	}
	
	override fun onStart() {
		super.onStart()
		
		getMainActivity {
			
			logger = RemoteLogger.Instance.getLogger(it)
			logger!!.entering("PropertyInfoDisplay", "onCreate")
			
			// Replaces the shared companion FileHelper; platMapButtonClicked relies on it being
			// set before it shares a PDF map.
			fileHelper = FileHelper()
			
			receiver = Receiver()
			val bm = LocalBroadcastManager.getInstance(it)
			// The receiver listens for PLAT_MAP_SAVED from onStart on; it is unregistered in
			// setPlatMapFilename, once the plat map file is found, or in onStop.
			bm.registerReceiver(receiver!!, IntentFilter(PLAT_MAP_SAVED))
			
			val settings = Settings(it)
			
			// The hint appears on at most DIRECTIONS_MESSAGE_COUNT starts. With a limit of 3,
			// counts 0, 1 and 2 show it and increment the count; from 3 on, nothing is shown.
			if (settings.profileDirectionsMsgCount < DIRECTIONS_MESSAGE_COUNT) {
				val view = rootView!!.findViewById<View>(R.id.map_btn)
				tooltip = showTooltip(view, R.string.directions_toast)
				
				settings.incrementProfileDirectionsMsgCount()
			}
		}
	}
	
	override fun onResume() {
		super.onResume()
		// Hides any progress dialog still up, such as one left by sendPlatMap or
		// shareButtonClicked.
		DialogUtils.getInstance().hideProgress()
	}
	
	override fun onStop() {
		if (tooltip != null) tooltip!!.close()
		
		if (receiver != null) {
			LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(receiver!!)
			receiver = null
		}
		
		super.onStop()
	}
	
	private fun show(fragment: Fragment, bundle: Bundle = Bundle()) {
		// Adds the property to the caller's bundle, so extra keys such as "center" from
		// openFastFarm travel with it.
		bundle.putParcelable("com.alremex.common.propertyData", Parcels.wrap(property))
		replaceFragment(fragment, bundle)
	}
	
	/**
	 * Asks the service to email the plat map for the property's address, sending EAddressType.ZIP.
	 * Progress is shown before the call and hidden when a result arrives. A failed result shows
	 * its error message in a dialog.
	 */
	internal fun sendPlatMap() {
		getMainActivity { activity ->
			val dialogUtils = DialogUtils.getInstance()
			dialogUtils.showProgress(activity)
			
			PropertyInfoService.getInstance(activity) {
				it.getPlatMapDT(property!!.address, PropertyInfoService.EAddressType.ZIP, activity,
					{ result ->
						dialogUtils.hideProgress()
						
						if (result!!.isOK)
							Toast.makeText(activity, "The map will be delivered to your inbox", Toast.LENGTH_LONG).show()
						else {
							// Falls back to fixed text when the service returns no message.
							var msg = result.errorMessage
							msg = msg
								?: "There was an error retrieving the plat map"
							
							dialogUtils.showDialog(activity, msg)
						}
					},
					{ e ->
						logger!!.severe("Error getting plat map")
						dialogUtils.reportSystemError(activity)
					})
			}
		}
	}
	
	/**
	 * BASIC is collected in the set, but no view is toggled for it, so the basic section keeps its
	 * layout visibility.
	 */
	private fun setUpSections() {
		reportSections = getSections(activity!!)
		
		setVisibility(R.id.section_comp_sales, reportSections!!.contains(ReportSection.COMP_SALES))
		setVisibility(R.id.section_neighbors, reportSections!!.contains(ReportSection.NEIGHBORS))
		setVisibility(R.id.section_trans_history, reportSections!!.contains(ReportSection.TRANS_HISTORY))
		setVisibility(R.id.section_plat_map, reportSections!!.contains(ReportSection.PLAT_MAP))
	}
	
	private fun setVisibility(resourceId: Int, show: Boolean) {
		val group = rootView!!.findViewById<ViewGroup>(resourceId)
		group.visibility = if (show) View.VISIBLE else View.GONE
	}
	
	/**
	 * Runs on each PLAT_MAP_SAVED broadcast. Only when the file already exists does it store the
	 * name and stop listening, so broadcasts that arrive earlier leave the receiver registered.
	 */
	private fun setPlatMapFilename(context: Context) {
		logger!!.info("Checking if plat map data has been saved")
		val filename = platMapFilename
		
		val fileHelper = FileHelper()
		
		if (fileHelper.fileExists(filename, context)) {
			property!!.mapData = filename
			logger!!.info("File found, setting plat map data to filename " + property!!.mapData)
			
			val bm = LocalBroadcastManager.getInstance(context)
			bm.unregisterReceiver(receiver!!)
		}
	}
	
	override fun onClick(view: View) {
		// Tapping the address and tapping map_btn both open driving directions.
		when (view.id) {
			R.id.address -> mapButtonClicked()
			R.id.report_button_basic -> show(BasicPropertyReportDetailsFragment())
			R.id.report_button_trans_history -> show(BasicPropertyReportTransHistoryFragment())
			R.id.report_button_comp_sales -> show(BasicPropertyReportCompsFragment())
			R.id.report_button_neighbors -> show(BasicPropertyReportNeighborsFragment())
			R.id.calculators_btn -> show(CalcPITIFragment())
			R.id.report_button_plat_map -> platMapButtonClicked()
			R.id.order_title_btn -> orderTitleButtonClicked()
			R.id.shareBtn -> shareButtonClicked()
			R.id.map_btn -> mapButtonClicked()
			R.id.farm_btn -> openFastFarm()
		}
	}
	
	/**
	 * There are four outcomes. A DataTrace account confirms and then emails the map. Missing map
	 * data shows "unavailable". A PDF map is shared from the stored data. Any other map opens
	 * BasicPropertyReportPlatMapFragment.
	 */
	private fun platMapButtonClicked() {
		getMainActivity { activity ->
			if (Settings(activity).isDataTrace(activity)) {
				val agentEmail = Settings(activity).agentEmail
				
				// Ask the user to confirm they want the map sent to them
				val builder = AlertDialog.Builder(activity)
				builder.setTitle(R.string.send_map)
				
				val msg = getString(R.string.send_map_notice, agentEmail)
				builder.setMessage(msg)
				builder.setPositiveButton(android.R.string.ok) { _, _ -> sendPlatMap() }
				builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
				
				val dialog = builder.create()
				DialogUtils.setButtonTextColor(dialog)
				dialog.show()
			} else if (property!!.mapType == "NONE" || StringUtilities.isAnyBlank(property!!.mapType, property!!.mapEncoding, property!!.mapData)) {
				DialogUtils.getInstance().showDialog(activity, R.string.map_unavailable)
			} else {
				if (property!!.mapEncoding == "PDF") {
					// Built straight from the street address. For example, "12 Main St" gives
					// "map_12 Main St.pdf".
					val filename = "map_" + property!!.streetAddress + ".pdf"
					
					// fileHelper!! depends on the companion field set in onStart, or by
					// getFilename.
					fileHelper!!.shareFile(property!!.mapData!!, filename, "application/pdf", "View PDF document", activity) { e ->
						logger!!.severe("Error showing map", e)
						DialogUtils.getInstance().showDialog(activity, R.string.error_system)
					}
				} else {
					val bundle = Bundle()
					bundle.putParcelable("com.alremex.common.propertyData", Parcels.wrap(property))
					activity.replaceFragment(BasicPropertyReportPlatMapFragment(), bundle)
				}
			}
		}
	}
	
	
	private fun orderTitleButtonClicked() {
		getMainActivity { activity ->
			val message = OrderTitle.generateMessage(activity, property)
			
			activity.track("property_report", "order_title")
			EmailHelper(activity).sendEmail(message)
		}
	}
	
	private fun shareButtonClicked() {
		getMainActivity { activity ->
			activity.track("property_report", "share")
			
			if (property == null) {
				logger!!.severe("Attempt to send property email report with no property data")
			} else {
				activity.showProgress()
				
				val dialogUtils = DialogUtils.getInstance()
				
				// These three flags tell getProfilePdf which optional sections to include,
				// matching the sections shown on screen.
				val showComps = reportSections!!.contains(ReportSection.COMP_SALES)
				val showNeighbors = reportSections!!.contains(ReportSection.NEIGHBORS)
				val showHistory = reportSections!!.contains(ReportSection.TRANS_HISTORY)
				val subject = resources.getString(R.string.property_report_subject)
				
				PropertyInfoService.getInstance(activity) {
					it.getProfilePdf(property!!, activity, showComps, showNeighbors, showHistory,
						{ result ->
							if (result!!.isOK) {
								val fileHelper = FileHelper()
								// cleanFileName is applied to the street address plus ".pdf", and
								// the PDF bytes are saved under that name.
								val filename = fileHelper.cleanFileName(property!!.streetAddress + ".pdf")
								
								try {
									// A successful result is assumed to carry a body with non-null
									// pdfData.
									val data = result.body!!.pdfData!!
									fileHelper.saveFile(filename, data, true, activity)
								} catch (e: IOException) {
									logger!!.severe("Error saving plat map", e)
									activity.runOnUiThread { dialogUtils.reportSystemError(activity) }
									
									// Leaves only the success callback, so no email is built after
									// a failed save.
									return@getProfilePdf
								}
								
								// Attach the file and show the message
								val message = EmailHelper.MailMessage(activity)
								
								val au = AddressUtils.getInstance()
								val address = au.formatAddress(property!!.address, true)
								
								// The subject resource is a format string that takes the address
								// formatted by AddressUtils.
								message.subject = String.format(subject, address)
								message.body = "See attachment for property profile report"
								message.addAttachment(filename)
								message.chooserMessage = resources.getString(R.string.email_chooser_message_property)
								
								val helper = EmailHelper(activity)
								
								// Progress is hidden just before the email chooser opens, and only
								// on this success path.
								activity.hideProgress()
								helper.sendEmail(message)
							} else {
								val errMsg = result.errorMessage
								dialogUtils.showDialog(activity, errMsg!!)
							}
						},
						{ error ->
							logger!!.severe("Error getting profile PDF", error)
							dialogUtils.reportSystemError(activity)
						}
					)
				}
			}
		}
	}
	
	/**
	 * Tracking runs inside getMainActivity. The directions call runs outside it and uses the
	 * fragment's own activity.
	 */
	private fun mapButtonClicked() {
		getMainActivity { activity ->
			activity.track("property_report", "map_view_driving_directions")
		}
		
		val addressString = property!!.addressString
		
		val au = AddressUtils.getInstance()
		au.showDirections(addressString, activity!!)
	}
	
	private fun openFastFarm() {
		// When a latitude is present, both latitude and longitude strings are parsed as Double.
		// Otherwise the address is geocoded first.
		if (StringUtilities.isNotBlank(property!!.latitude)) {
			openFastFarm(property!!.latitude!!.toDouble(), property!!.longitude!!.toDouble())
		} else {
			getMainActivity { activity ->
				activity.showProgress()
				
				// Geocode to get the location
				GeocoderDelegate(activity).getFromAddress(property!!.address,
					{ result ->
						activity.hideProgress()
						openFastFarm(result!!.latitude, result.longitude)
					},
					{ e ->
						logger!!.severe("Error geocoding", e)
						DialogUtils.getInstance().reportSystemError(activity)
					}
				)
			}
		}
	}
	
	/**
	 * Passes the center as a JSON string. For example, lat 40.5 and lon -111.9 become
	 * {"lat":40.5,"lon":-111.9} under "center" for FarmMapCircle.
	 */
	internal fun openFastFarm(lat: Double, lon: Double) {
		val center = JsonObject()
		val bundle = Bundle()
		
		center.addProperty("lat", lat)
		center.addProperty("lon", lon)
		
		bundle.putString("center", center.toString())
		
		show(FarmMapCircle(), bundle)
	}
	
	/**
	 * An inner class, so that onReceive can reach the fragment's logger and setPlatMapFilename.
	 */
	private inner class Receiver : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			logger!!.info("Got plat map broadcast message")
			setPlatMapFilename(context)
		}
	}
	
	companion object {
		private val PLAT_MAP_FILE_TAG = "PF_"
		private val PLAT_MAP_SAVED = "PlatMapSaved"
		private val DIRECTIONS_MESSAGE_COUNT = 3
		/**
		 * Shared by all instances. It is set in onStart, or created lazily by getFilename.
		 */
		internal var fileHelper: FileHelper? = null
		
		/**
		 * Uses the same resource-driven section set as the screen, so the email report and the
		 * view agree.
		 */
		fun buildEmailReport(property: Property, context: Context, includeAddress: Boolean): String {
			val sections = getSections(context)
			
			return PropertyEmailReport.buildEmailReport(property, sections, includeAddress)
		}
		
		/**
		 * Each enabled boolean resource adds one section. If all five are false, the result is an
		 * empty set.
		 */
		private fun getSections(context: Context): Set<ReportSection> {
			val sections = HashSet<ReportSection>()
			val res = context.resources
			
			if (res.getBoolean(R.bool.rpt_section_basic_enabled)) sections.add(ReportSection.BASIC)
			if (res.getBoolean(R.bool.rpt_section_comp_sales_enabled)) sections.add(ReportSection.COMP_SALES)
			if (res.getBoolean(R.bool.rpt_section_trans_history_enabled)) sections.add(ReportSection.TRANS_HISTORY)
			if (res.getBoolean(R.bool.rpt_section_neighbors_enabled)) sections.add(ReportSection.NEIGHBORS)
			if (res.getBoolean(R.bool.rpt_section_plat_map_enabled)) sections.add(ReportSection.PLAT_MAP)
			
			return sections
		}
		
		/**
		 * The street address and unit are upper-cased in RepConstants.LOCALE and joined with "_".
		 * For example, "12 Main St" with unit "4b" gives "12 MAIN ST_4B", and an empty or null
		 * unit adds nothing. streetAddress must be non-null for address!!. The result goes through
		 * conditionFilename with the tag, then "_prefix" and the suffix are appended when given.
		 */
		private fun getFilename(propData: Property, fileTag: String, additionalFilePrefix: String?, suffix: String?): String {
			var address = propData.streetAddress?.toUpperCase(RepConstants.LOCALE)
			val unit = propData.unit?.toUpperCase(RepConstants.LOCALE)
			
			if (address != null && unit != null && unit.isNotEmpty()) address += "_$unit"
			if (fileHelper == null) fileHelper = FileHelper()
			
			var filename = fileHelper!!.conditionFilename(address!!, fileTag)
			if (additionalFilePrefix != null) filename += "_$additionalFilePrefix"
			if (suffix != null) filename += suffix
			
			return filename
		}
	}
}
