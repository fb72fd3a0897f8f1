/*
 * Runnable that, when run, sets the held view's background to the white color taken from the held
 * Resources.
 */
package com.alremex.common.views

import android.content.res.Resources
import android.view.View

class WalkingFarmDetailBackgroundRunnable(private val layout : View,
                                                  private val resources: Resources) : Runnable {
    override fun run() {
        layout.setBackgroundColor(resources.getColor(android.R.color.white))
    }

}
