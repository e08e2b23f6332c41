package com.jalvabex.dashboard.drive

/**
 * Rescales a raw throttle reading to 0-100 % using the min/max observed so
 * far. The span is treated as at least [TYPICAL_SPAN] points above the
 * minimum, so a narrow early range isn't stretched to the extremes.
 */
class ThrottleScale {

    private var minSeen = Double.NaN
    private var maxSeen = Double.NaN

    fun rescale(raw: Double): Double {
        // The first reading sets both bounds, so it maps to 0.
        minSeen = if (minSeen.isNaN()) raw else minOf(minSeen, raw)
        maxSeen = if (maxSeen.isNaN()) raw else maxOf(maxSeen, raw)
        // For example, min 15 and max 40 give hi 80, so raw 40 maps to 25 / 65 ≈ 38 %.
        val hi = maxOf(maxSeen, minSeen + TYPICAL_SPAN)
        return (((raw - minSeen) / (hi - minSeen)) * 100.0).coerceIn(0.0, 100.0)
    }

    private companion object {
        const val TYPICAL_SPAN = 65.0
    }
}
