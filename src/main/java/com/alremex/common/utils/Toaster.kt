package com.alremex.common.utils

import android.content.Context
import android.widget.Toast

import androidx.annotation.StringRes

/**
 * Builds a toast from a string resource; the caller shows it.
 */
object Toaster {
    @JvmStatic
    fun toast(context: Context?, @StringRes resId: Int, duration: Int): Toast = Toast.makeText(context, resId, duration)
}
