/*
 * Shows the farm-credits count in the map's credits TextView when the resource flag enables it and
 * Settings reports BlackKnight. Otherwise it hides progress and the view at once. In the enabled
 * case the count is fetched asynchronously, and CreditsSuccessHandler or CreditsErrorHandler
 * updates the same view.
 */
package com.alremex.common.views

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.alremex.common.activities.MainActivity
import com.alremex.common.utils.AppUtils
import com.alremex.common.utils.Settings
import com.alremex.common.utils.services.BlackKnightInfoService
import com.alremex.propertyforcecore.R
import android.widget.TextView

class ShowCreditsAction(val farmMap: FarmMap) : (MainActivity) -> Unit {

    override fun invoke(mainActivity: MainActivity) {
        val context = mainActivity as Context
        AppUtils.getInstance(context).logCurrentMethod(ShowCreditsMarker())

        // The map's rootView must already exist; a null value throws here.
        val rootView = farmMap.rootView!!
        val creditsTxt = rootView.findViewById<TextView>(R.id.creditsTxt)

        if (!farmMap.resources.getBoolean(R.bool.show_farm_credits) || !Settings(context).isBlackKnight(context)) {
            mainActivity.hideProgress()
            creditsTxt.visibility = View.GONE
        } else {
            val bkis = BlackKnightInfoService.getInstance(context)
            bkis.getFarmCredits(mainActivity as FragmentActivity,
                CreditsSuccessHandler(creditsTxt),
                CreditsErrorHandler(this, creditsTxt)
            )
        }
    }
}
