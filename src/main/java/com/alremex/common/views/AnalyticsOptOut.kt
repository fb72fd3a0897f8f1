/*
 * Lets the user switch analytics tracking on or off. The switch starts on when the stored opt-out
 * flag is off. Pressing done stores the inverse of the switch, tracks the change and goes back.
 * The fragment registers itself as the main activity's click listener in onStart and unregisters
 * in onStop, so clicks reach onClick only while it is started.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import com.alremex.common.utils.Analytics
import com.alremex.common.utils.Settings
import com.alremex.propertyforcecore.R

class AnalyticsOptOut : BaseFragment(), View.OnClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.analytics, container, false)
        val s = rootView!!.findViewById(R.id.ga_switch) as Switch
        s.isChecked = !Settings(activity!!).isGaOptOut
        return rootView
    }

    override fun onStart() {
        getMainActivity { activity ->
            activity.registerClickListener(this)
            Analytics.track("analytics_opt_out", "screen_view", activity)
        }
        super.onStart()
    }

    override fun onStop() {
        getMainActivity { activity ->
            activity.unregisterClickListener(this)
        }
        super.onStop()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.doneButton -> {
                val s = rootView!!.findViewById(R.id.ga_switch) as Switch
                val checked = s.isChecked
                getMainActivity {
                    Settings(it).isGaOptOut = !checked
                    Analytics.track("analytics_opt_out", "button_press", "opt-out-change", null, it)
                    it.onBackPressed()
                }
            }
        }
    }
}
