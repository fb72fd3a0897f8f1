/*
 * Callback that writes each string it receives into the given TextView.
 */
package com.alremex.common.views

import android.widget.TextView

class FarmMapOnClick5(val tv1: TextView) : Function1<String, Unit> {
    override fun invoke(text: String) {
        tv1.text = text
    }
}
