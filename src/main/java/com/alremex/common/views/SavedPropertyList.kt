/*
 * Lists the user's saved property reports, lets a swipe delete one and a tap open its stored data.
 * getPropertyData loads the reports and turns each into a row. It puts the row's Property in
 * propertyList at the same index and in propertyMap against its report. delete and propertyClicked
 * then treat list positions as propertyList indices. A progress dialog is shown when the view is
 * created and dismissed once loading succeeds or fails.
 */
package com.alremex.common.views

import android.location.Address
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.alremex.common.activities.MainActivity
import com.alremex.common.models.Property
import com.alremex.common.models.PropertyReport
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.RepConstants
import com.alremex.common.utils.services.PropertyInfoService
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class SavedPropertyList : PropertyList() {
    /**
     * Maps each shown Property back to the report it came from, so a swipe can delete the stored
     * report; keys use Property equality, so two reports with equal contents share one entry and
     * the later one wins.
     */
    private val propertyMap = HashMap<Property, PropertyReport>()

    private var propertyList: MutableList<Property>? = null

    private var progressDialog: DialogFragment? = null

    override fun getPropertyData(callback: (List<RecycleAdapter.Datum>) -> Unit) {
        val activity = activity!!
        PropertyReport.getReports(activity, {
            // Recreated on each successful load so its indices match the rows handed to callback;
            // an empty result leaves it empty and callback is never called.
            propertyList = mutableListOf()
            if (it.isEmpty()) {
                DialogUtils.getInstance().showDialog(activity, R.string.no_reports)
            } else {
                val list = mutableListOf<RecycleAdapter.Datum>()
                it.forEach {
                    val propertyFromRep = it.reportContent
                    // Row text is the property's toString plus its primary owner name, which must
                    // be non-null or the !! throws.
                    list.add(RecycleAdapter.Datum(propertyFromRep.toString(), propertyFromRep.primaryOwnerName!!))
                    propertyList!!.add(propertyFromRep)
                    propertyMap.put(propertyFromRep, it)
                }

                callback(list)
            }

            // Runs for both empty and non-empty results, so the dialog opened in onCreateView is
            // dismissed either way.
            hideProgress()
        }, {
            logger!!.severe("Error getting property reports", it)
            hideProgress()
            DialogUtils.getInstance().reportSystemError(activity)
        })
    }

    override fun onSwipe(position: Int) {
        delete(position)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        rootView!!.findViewById<TextView>(R.id.MultiplePropertyTxtVw).setText(R.string.previous_properties)

        showProgress()

        return rootView
    }

    override fun onResume() {
        super.onResume()

        val activity = activity as MainActivity?
        Toast.makeText(activity, R.string.swipe_delete, Toast.LENGTH_SHORT).show()

        activity!!.hideProgress()
        activity.track("previous_searches", "screen_view")
    }

    override fun showProgress() {
        val manager = (activity as androidx.fragment.app.FragmentActivity).supportFragmentManager
        progressDialog = DialogUtils.ProgressDialog()
        progressDialog!!.show(manager, "progress")
    }

    override fun hideProgress() {
        // Stays null if showProgress was never called, in which case there is nothing to dismiss.
        if (progressDialog != null) {
            // Dismissing after the activity has saved its state or been torn down can throw; those
            // errors are swallowed so cleanup cannot crash the screen.
            try {
                progressDialog!!.dismiss()
            } catch (e: IllegalStateException) {
                // dismiss failures are ignored
            } catch (e: NullPointerException) {
                // dismiss failures are ignored
            }
        }
    }

    private fun delete(position: Int) {
        // The same position is later removed from the adapter, keeping propertyList and the rows
        // in step; the row is removed even when the report lookup fails.
        val property = propertyList!!.removeAt(position)
        val report = propertyMap[property]
        if (report == null) {
            logger!!.severe("${property.addressString} not found in report map")
        }
        else {
            // Deletion runs asynchronously after the item is already gone locally; a failure is
            // only logged and the row is not restored.
            report.deleteInBackground {e ->
                if (e == null) {
                    logger!!.debug("Deleted property report ${report.objectId}")
                } else {
                    logger!!.severe("Error deleting property report ${report.objectId}")
                }
            }
        }

        listAdapter!!.delete(position)
    }

    private fun getItem(position: Int): Property {
        return propertyList!![position]
    }

    override fun propertyClicked(activity: MainActivity, position: Int) {
        val address = Address(RepConstants.LOCALE)
        val property = getItem(position)
        val streetAddressStr = property.streetAddress
        val unit = property.unit
        val city = property.city
        val state = property.state
        val zip = property.zip

        (if (unit == null || unit.isEmpty()) streetAddressStr else "$streetAddressStr $unit").let {
            address.setAddressLine(0, it)
        }
        address.locality = city
        address.adminArea = state
        address.postalCode = zip

        val type = PropertyInfoService.EAddressType.ZIP

        // Label joins city, state and zip, e.g. "Austin||TX|78701".
        activity.track("property_selection", "property_selected", "$city||$state|$zip", null)
        showProperty(address, type, property)
    }

    private fun showProperty(address: Address, addrType: PropertyInfoService.EAddressType, property: Property){
        val extras = Bundle()

        extras.putParcelable("com.alremex.common.propertyAddress",address) // Android Parcelable containing the address
        extras.putSerializable("com.alremex.common.addressType", addrType) // Enum of type of address passed
        extras.putParcelable("com.alremex.common.propertyData", Parcels.wrap(property)) // Parcelable containing the property
        // The stored property travels in full, so the display is told not to query the webservice
        // again.
        extras.putBoolean("com.alremex.common.queryWebservice", false) // No query to the webservice

        extras.putBoolean("com.alremex.common.preQuery", false) //Not a pre-query

        val propertyInfoDisplay = PropertyInfoDisplay()
        propertyInfoDisplay.arguments = extras

        (activity as MainActivity?)!!.replaceFragment(propertyInfoDisplay)
    }

}
