/*
 * Function object that does nothing when invoked and holds no state.
 */
package com.alremex.common.views

object WalkingFarmDetailOnStopCallback : () -> Unit {
    override fun invoke() {
    }
}
