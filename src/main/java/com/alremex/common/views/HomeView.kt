/*
 * Home map screen built on CurrentLocationMap that adds farm buttons and can report the camera
 * position as JSON. It inflates its layout, registers itself as the activity's click listener, and
 * shows or hides the farm controls according to the farm setting. Clicks it does not handle go to
 * the superclass, and a tracking event is sent on each resume.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.gson.JsonObject
import com.alremex.common.utils.Settings
import com.alremex.propertyforcecore.R

class HomeView : CurrentLocationMap() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Assigned before the superclass onCreateView runs, so rootView already holds this layout
        // during that call.
        rootView = inflater.inflate(R.layout.home, container, false)
        super.onCreateView(inflater, container, savedInstanceState)

        getMainActivity { activity -> activity.registerClickListener(this) }
        enableFarm()
        Toast.makeText(activity, R.string.map_marker_instructions, Toast.LENGTH_SHORT).show()

        return rootView!!
    }

    override fun onResume() {
        super.onResume()

        getMainActivity { activity -> activity.track("search", "all_map_ui_view") }
    }

    override fun onClick(v: View) {
        getMainActivity { activity ->
            if (v.id == R.id.new_farm_btn) {
                FarmMap.openFarmMap(activity)
            } else if (v.id == R.id.saved_farms_btn) {
                activity.replaceFragment(FarmReportList())
            } else {
                super.onClick(v)
            }
        }
    }

    override fun tintEditText(): Boolean {
        return false
    }

    // tint the farm buttons when farming is enabled, otherwise hide the farm controls
    fun enableFarm() {
        if (rootView == null) return

        // When farming is enabled, both farm buttons get the accent tint; otherwise the label and
        // both buttons are set to GONE so they take no space.
        if (Settings(this.activity!!).isFarmEnabled) {
            BaseFragment.tintTextDrawable(R.id.new_farm_btn, R.color.accent, rootView)
            BaseFragment.tintTextDrawable(R.id.saved_farms_btn, R.color.accent, rootView)
        } else {
            val tvFarmLabel = rootView!!.findViewById<View>(R.id.walking_farm_label)
            tvFarmLabel.visibility = View.GONE
            val newFarmButton = rootView!!.findViewById<View>(R.id.new_farm_btn)
            newFarmButton.visibility = View.GONE

            val farmButton = rootView!!.findViewById<View>(R.id.saved_farms_btn)
            farmButton.visibility = View.GONE
        }
    }

    /**
     * Passes null to the callback until the location is determined; otherwise a camera target at
     * latitude 40.7 and longitude -74.0 with zoom 12 gives an object with lat 40.7, lon -74.0 and
     * zoom 12.
     */
    fun getMapState(callback: (mapState: JsonObject?) -> Unit) {
        getCamera { cp ->
            if (isLocationDetermined) {
                val lat = cp.target.latitude
                val lon = cp.target.longitude
                val state = JsonObject()
                state.addProperty("lat", lat)
                state.addProperty("lon", lon)
                state.addProperty("zoom", cp.zoom)
                callback.invoke(state)
            } else {
                callback.invoke(null)
            }
        }
    }

    override fun dropMarkerOnStartup(): Boolean {
        return true
    }
}
