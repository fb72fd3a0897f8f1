/*
 * Callback that writes each string it receives into the given TextView.
 */
package com.alremex.common.views

import android.widget.TextView

class SetTextCallback(private val tv: TextView) : (String) -> Unit {
    override fun invoke(it: String) {
        tv.text = it
    }
}
