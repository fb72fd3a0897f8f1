/*
 * Computes a policy premium: the base plus a charge from each schedule the amount exceeds. A
 * schedule's fixedRate is used unless it is NaN. Amounts above the maximum give NaN, and totals
 * below the minimum are raised to it.
 */
package com.alremex.common.models

import java.util.ArrayList
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

class PolicyCalculator(
    private val minimum: Double,
    private val maximum: Double,
    private val interval: Double,
    private val base: Double,
    private val policyAmount: Double,
    private val schedules: ArrayList<PolicySchedule>
) {
    fun calculate(): Double {
        if (policyAmount > maximum)
            return Double.NaN

        var premium = base
        for (i in schedules.indices) {
            if (policyAmount > schedules[i].minInterval) {
                if (!java.lang.Double.isNaN(schedules[i].fixedRate!!)) {
                    premium += schedules[i].fixedRate!!
                } else {
                    // The amount is rounded up to whole intervals. For example, with amount 2500
                    // and interval 1000 this gives 3000. Capped at maxInterval 5000 and less
                    // minInterval 1000, that is 2 intervals, and times rate 2 it adds 4.
                    val steps = ceil(policyAmount / interval)
                    premium += floor((min(steps * interval, schedules[i].maxInterval) - schedules[i].minInterval) / interval) * schedules[i].rate
                }
            }
        }

        if (premium < minimum)
            premium = minimum

        return premium
    }
}
