/*
 * Shows a farm report's alerts grouped by alert type in a RecyclerView, with one row per type
 * holding an icon, the type's display name and one clickable line per alert. onCreateView unwraps
 * the report from the "cloudReport" argument, calls setShowFarmAlertSummary and saveEventually on
 * it, and builds the adapter inside getMainActivity. It then fetches the alerts asynchronously and
 * passes them to displayAlerts. ItemBinder fills each row's columns as the adapter binds them.
 * Tapping an alert line opens the property detail and "done" opens the report, both carrying the
 * report's objectId as "reportId".
 */
package com.alremex.common.views

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alremex.common.models.CloudFarmReport
import com.alremex.common.models.FarmAlert
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.RepConstants
import com.alremex.propertyforcecore.R
import org.parceler.Parcels

class FarmAlertList : BaseFragment() {

    private var adapter: RecycleAdapter? = null
    private var cloudFarm: CloudFarmReport? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.farm_alert_list, container, false)
        // The arguments must hold a "cloudReport" parcelable; without it the non-null assertions
        // here and below throw.
        cloudFarm = Parcels.unwrap(arguments!!.getParcelable("cloudReport"))
        cloudFarm!!.setShowFarmAlertSummary()
        cloudFarm!!.saveEventually()
        rootView!!.findViewById<TextView>(R.id.report_name).text = cloudFarm!!.name
        rootView!!.findViewById<TextView>(R.id.report_date).text = RepConstants.DATE_FORMAT.format(cloudFarm!!.reportDate)
        rootView!!.findViewById<View>(R.id.done).setOnClickListener { showReport() }

        val alertList = rootView!!.findViewById<RecyclerView>(R.id.alert_list)

        // The adapter is only assigned inside this callback, and getAlerts is started after build,
        // so displayAlerts always finds the adapter set.
        getMainActivity { activity ->
            activity.track("walking_farm", "alert_summary")

            val builder = RecyclerViewBuilder(activity, alertList)
            builder.setViewIds(R.id.icon, android.R.id.text1, R.id.alert_container)
                    .setLayoutResource(R.layout.farm_alert_list_item)
                    .setItemBinder(ItemBinder())
            adapter = builder.build()
            // On failure the error is logged and shown to the user, and the list stays empty.
            cloudFarm!!.getAlerts(true, activity, { alerts ->
                displayAlerts(alerts)
            }, { e ->
                logger!!.severe("Error getting farm alerts", e)
                DialogUtils.getInstance().reportSystemError(activity)
            })
        }

        return rootView!!
    }

    /**
     * Builds rows in the order each type first appears: alerts of types [A, B, A] give row A with
     * two alerts, then row B with one. Every alert needs a non-null type, or the assertion below
     * throws.
     */
    fun displayAlerts(alerts: List<FarmAlert>) {
        val data = ArrayList<RecycleAdapter.Datum>()
        val groups = LinkedHashMap<String, MutableList<FarmAlert>?>()

        // Reserve an entry per alert type so groups keep the order in which types first appear
        for (a in alerts) {
            if (!groups.containsKey(a.type)) {
                groups[a.type!!] = null
            }
        }

        for (a in alerts) {
            // Each pass copies the current group, appends the alert and stores the copy, so the
            // reserved null entry becomes a list on that type's first alert.
            var group = groups[a.type]?.toMutableList() ?: ArrayList()
            group.add(a)
            groups[a.type!!] = group
        }

        // One row per type: icon, display name, and the alerts of that type
        for ((key, value) in groups) {
            val icon = AlertType.getIcon(key)
            // The value is never null or empty here, because every reserved key received at least
            // the alert that reserved it; the row label comes from that first alert. The three
            // Datum values line up with the three view ids given to setViewIds.
            data += RecycleAdapter.Datum(icon, value!![0].displayType!!, value)
        }

        adapter!!.setData(data)
        // The fetch callback can arrive after the fragment has detached, so the progress dialog is
        // only hidden while an activity is attached.
        if (activity != null) {
            DialogUtils.getInstance().hideProgress()
        }
    }


    fun showProperty(propertyNumber: Int) {
        val arguments = Bundle()
        arguments.putInt("propertyNumber", propertyNumber)

        val propertyDetail = WalkingFarmDetail()
        startFragment(propertyDetail, arguments)
    }

    private fun showReport() {
        startFragment(FarmReportFragment(), null)
    }

    /**
     * Adds "reportId" to the given bundle, or to a new one when it is null, so the caller's bundle
     * is changed in place.
     */
    private fun startFragment(frag: Fragment, bundle: Bundle?) {
        getMainActivity {
            var b = bundle
            if (b == null) {
                b = Bundle()
            }
            b.putString("reportId", cloudFarm!!.objectId)
            it.replaceFragment(frag, b)
        }
    }

    inner class ItemBinder : RecycleAdapter.ItemBinder {
        override fun bindView(view: View, dataItem: Any, row: Int, column: Int): Boolean {
            // Column numbers follow the order of setViewIds: 0 is the icon, 2 is the alert
            // container, and any other column returns false.
            if (column == 0) {
                (view as ImageView).setImageResource(dataItem as Int)
                tintImage(view, R.color.accent)
                return true
            }
            else if (column == 2) {
                val layout = view as LinearLayout
                // Rows are recycled, so earlier alert lines are removed before one TextView per
                // alert is added.
                layout.removeAllViews()
                val context = activity!!
                val homesTextView = StringBuilder()
                val color = context.resources.getColor(android.R.color.black)

                val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(AppUtils.convertDpToPixel(10f, context), AppUtils.convertDpToPixel(8f, context), 0, 0)

                val alerts = dataItem as List<FarmAlert>
                var i = 0
                val len = alerts.size
                while (i < len) {
                    val a = alerts[i]
                    val propertyNumber = a.propertyNumber
                    // Each alert's propertyNumber must resolve to a property of this report.
                    val streetAddress = cloudFarm!!.getProperty(propertyNumber).getStreetAddress(true)

                    if (homesTextView.length > 0) {
                        homesTextView.append(System.lineSeparator())
                    }
                    homesTextView.append(streetAddress)
                    homesTextView.append(" - ")
                    homesTextView.append(a.dateString)

                    // Foreclosure alerts extend the line from "street - date" to "street - date,
                    // type" when their data holds a "Foreclosure Type" entry.
                    if (a.type == "foreclosure") {
                        // The last "Foreclosure Type" found in the alert data wins
                        var foreclosureType: String? = null
                        for (e in a.data!!) {
                            val o = e.asJsonObject
                            if (o.has("Foreclosure Type")) {
                                val type = o["Foreclosure Type"]
                                foreclosureType = type.asString
                            }
                        }
                        foreclosureType?.let { type ->
                            homesTextView.append(", ")
                            homesTextView.append(type)
                        }
                    }

                    val text = SpannableString(homesTextView.toString())
                    val view = TextView(context)
                    view.layoutParams = params
                    view.setTextColor(color)
                    view.setText(text, TextView.BufferType.SPANNABLE)
                    // Clears the builder so the next alert starts its own text.
                    homesTextView.setLength(0)
                    // propertyNumber is captured per iteration, so each line opens its own
                    // property.
                    view.setOnClickListener { showProperty(propertyNumber) }
                    layout.addView(view)
                    i++
                }

                return true
            }

            return false
        }
    }
}
