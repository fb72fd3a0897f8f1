/*
 * Adapts Kotlin lambdas to the callback interfaces that Java-style APIs expect; each factory
 * returns an object whose single method passes its arguments on to the lambda unchanged.
 */
package com.alremex.common.utils

import android.content.DialogInterface

import com.alremex.common.GenericCallback

class KUtils {

    companion object {
        fun <T> callback(cb: (T) -> Unit): GenericCallback<T> {
            return object : GenericCallback<T> {
                override fun done(result: T) {
                    cb(result)
                }
            }
        }

        fun getDialogClickListener(listener: (DialogInterface, Int) -> Unit) : DialogInterface.OnClickListener {
            return DialogInterface.OnClickListener { dialogInterface, button ->
                listener(dialogInterface, button)
            }
        }
    }
}
