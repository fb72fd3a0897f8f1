/*
 * Keeps a list of alerts and passes it to FarmAlert.setRead when invoked.
 */
package com.alremex.common.views

import com.alremex.common.models.FarmAlert

class WalkingFarmDetailMarkRead(private val unread : List<FarmAlert>) : (() -> Unit) {
    override fun invoke() {
        FarmAlert.setRead(unread)
    }
}
