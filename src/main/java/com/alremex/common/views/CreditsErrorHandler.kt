/*
 * Logs a failed farm-credits fetch and hides the credits text so no empty or stale count stays on
 * screen.
 */
package com.alremex.common.views

import android.view.View
import android.widget.TextView

class CreditsErrorHandler(private val outer: ShowCreditsAction, private val tv: TextView) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        outer.farmMap.logger.severe("Error getting farm credits", error)
        tv.visibility = View.GONE
    }
}
