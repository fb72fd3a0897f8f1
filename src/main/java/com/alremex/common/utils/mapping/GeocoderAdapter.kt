/*
 * Supplies geocoded address suggestions for an autocomplete dropdown. The filter, created once and
 * reused, looks up the typed text on the filter's worker thread, running at most one lookup per
 * 500 ms and formatting each Address into a string. publishResults then copies these strings into
 * the adapter's list on the UI thread. getCount, getItem and getView read that list to build
 * one-line dropdown rows.
 */
package com.alremex.common.utils.mapping

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.alremex.common.utils.AddressUtils
import com.alremex.common.utils.logging.RemoteLogger

import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date

class GeocoderAdapter(private val activity: Activity) : BaseAdapter(), Filterable {

    private val logger = RemoteLogger.Instance.getLogger(activity)
    private var geocoderFilter: GeocoderFilter? = null
    /**
     * Used only to reach the activity's UI thread from the filtering worker.
     */
    private val activityRef = WeakReference<Activity?>(activity)
    /**
     * Written only in publishResults; the other adapter methods read it.
     */
    private val addresses = ArrayList<String>()

    override fun getCount(): Int {
        return addresses.size
    }

    override fun getItem(position: Int): String {

        // An out-of-range position is logged as severe and shown as an empty row instead of
        // throwing.
        if (position >= addresses.size) {
            val e = IllegalStateException("Attempt to get address $position from a list with ${addresses.size} elements")
            e.fillInStackTrace()
            logger.severe("GeocoderAdapter error", e)

            return ""
        }

        return addresses[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var v: View? = convertView
        // Reuses a recycled row when one is given; the inflated layout's root is a TextView, which
        // the cast below relies on.
        if (v == null) {
            val layoutInflater = LayoutInflater.from(activity)
            v = layoutInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false)
        }

        val itemText = v as TextView

        itemText.text = getItem(position)
        return itemText
    }

    override fun getFilter(): Filter {

        // One filter per adapter, so the time of the last request carries over between filter
        // runs.
        if (geocoderFilter == null) {
            geocoderFilter = GeocoderFilter(activity)
        }

        return geocoderFilter!!
    }

    private inner class GeocoderFilter (context: Context) : Filter() {

        /**
         * Time in ms of the last lookup; 0 lets the first lookup run at once.
         */
        private var lastRequest : Long = 0
        private val addressUtils = AddressUtils.getInstance()
        private val geocodeService = MapBoxGeocodeService(context)

        override fun performFiltering(constraint: CharSequence?): FilterResults {

            val filterResults = FilterResults()

            // Empty or null text returns results with no values and a count of zero, so
            // publishResults keeps the list and invalidates the dropdown.
            if (TextUtils.isEmpty(constraint)) {
                return filterResults
            }

            // Example: a last lookup at 1000 and now at 1200 give a delta of 200, so the thread
            // sleeps 300 ms and records about 1500.
            val now = Date().time
            val delta = now - lastRequest
            // Requests within 500 ms of the last one wait until 500 ms have passed, so the latest
            // text is still looked up.
            if (delta < 500) {
                Thread.sleep(500 - delta)
                lastRequest = Date().time
            }
            else {
                lastRequest = now
            }

            val found = ArrayList<String>()
            try {
                // At most 5 results. The list is replaced only after the lookup succeeds, so an
                // IOException keeps the old suggestions.
                val lookupAddresses = geocodeService.getFromName(constraint.toString(), 5)
                for (address in lookupAddresses) {
                    found.add(addressUtils.formatAddress(address, true))
                }
            }
            catch (e : IOException) {
                e.printStackTrace()
                return filterResults
            }

            // Hands over a new list; the adapter's list is replaced on the UI thread.
            filterResults.values = found
            filterResults.count = found.size

            activityRef.get().let { activity ->
                activity?.runOnUiThread {
                    this@GeocoderAdapter.notifyDataSetChanged()
                }
            }

            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            try {
                // Empty and failed lookups report zero, which invalidates the
                // dropdown.
                val found = results?.values as? List<*>
                if (found != null) {
                    addresses.clear()
                    addresses.addAll(found.filterIsInstance<String>())
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            } catch (e: Exception) {
                logger.warning("Error updating autocomplete address view", e)
            }
        }
    }
}
