/*
 * Dialog button handler that leaves the subscription prompt by sending the activity home.
 */
package com.alremex.common.views

import android.content.DialogInterface

class FarmMapPromptForSubscriptionCallback1Error2(val callback: PromptForSubscriptionCallback) : Function2<DialogInterface, Int, Unit> {
    override fun invoke(dialog: DialogInterface, which: Int) {
        callback.activity.goHome()
    }
}
