/*
 * Builds an HTML message listing farm alerts, one item per alert as "displayType on dateString",
 * and shows it in a dialog whose click runs afterClick. On Android N and later the items form a ul
 * list; before N, each item is a bullet paragraph.
 */
package com.alremex.common.views

import android.content.Context
import android.os.Build

import com.alremex.common.models.FarmAlert
import com.alremex.common.utils.DialogUtils
import com.alremex.common.utils.KUtils
import com.alremex.propertyforcecore.R

// used to display farm alerts; the message is built as an html list

object FarmAlertDialog {
    /**
     * Reset at the start of each showFarmAlertNotice call and read by getListItem, so the items
     * match that call's wrapper.
     */
    private var preNougat = false
    fun showFarmAlertNotice(alertList: List<FarmAlert>, context: Context, afterClick: () -> Unit) {
        preNougat = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        val title = context.getString(R.string.farm_alert_title)
        val sb = StringBuilder()
        sb.append("We're showing the following updates to this property:")
        if (!preNougat) sb.append("<ul>")
        for (alert in alertList) {
            sb.append(getListItem(alert.displayType + " on " + alert.dateString))
        }
        if (!preNougat) sb.append("</ul>")
        DialogUtils.getInstance().showDialog(context, sb.toString(), title, KUtils.getDialogClickListener { _, _ -> afterClick() })
    }

    private fun getListItem(content: String): String {
        return if (preNougat) "<p>\u2022 $content</p>" else "<li>$content</li>"
    }
}
