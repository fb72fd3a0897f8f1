/*
 * Shows the calculators menu and, when its buttons are tapped, opens the PITI or affordability
 * calculator through MainActivity.replaceFragment. Each start of the fragment records a screen
 * view.
 */
package com.alremex.common.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alremex.common.activities.MainActivity

class CalculatorsMenu : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(com.alremex.propertyforcecore.R.layout.calculators_menu, container, false)

        val main = activity as MainActivity?
        var v = rootView!!.findViewById<View>(com.alremex.propertyforcecore.R.id.piti_btn)
        // Each button is wired only if the layout contains it, so a layout may leave either one
        // out.
        if (v != null) {
            v.setOnClickListener { main!!.replaceFragment(CalcPITIFragment()) }
        }
        v = rootView!!.findViewById(com.alremex.propertyforcecore.R.id.affordability_btn)
        if (v != null) {
            v.setOnClickListener { main!!.replaceFragment(CalcAffordabilityFragment()) }
        }

        return rootView
    }

    override fun onStart() {
        super.onStart()
        val main = activity as MainActivity?
        main!!.track("calculators", "screen_view")
    }


}
