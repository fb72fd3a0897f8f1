/*
 * Dialog button handler that retries by showing the map's subscription prompt again for the same
 * activity.
 */
package com.alremex.common.views

import android.content.DialogInterface

class FarmMapPromptForSubscriptionCallback1Error1(val callback: PromptForSubscriptionCallback) : Function2<DialogInterface, Int, Unit> {
    override fun invoke(dialog: DialogInterface, which: Int) {
        callback.farmMap.promptForSubscription(callback.activity)
    }
}
