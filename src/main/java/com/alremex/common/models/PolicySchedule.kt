package com.alremex.common.models

class PolicySchedule(val minInterval: Double, val maxInterval: Double, val rate: Double, fixedRate: Double) {
    /**
     * Never null here; an absent fixed rate shows as NaN instead.
     */
    val fixedRate: Double? = fixedRate

    // Without a fixed rate, fixedRate is NaN
    constructor(minInterval: Double, maxInterval: Double, rate: Double) : this(minInterval, maxInterval, rate, Double.NaN)
}
