package com.jalvabex.dashboard

import android.content.SharedPreferences

/**
 * Dial ranges for the speed and tach gauges, read from prefs; the redline is
 * capped at the tach maximum.
 */
class GaugeRanges(
    val speedMax: Float,
    val tachMax: Float,
    val redlineRpm: Float,
) {
    companion object {
        /**
         * The redline is capped at the tach maximum. For example, tach_max 7000 with redline_rpm
         * 7500 gives a redline of 7000.
         */
        fun from(prefs: SharedPreferences) = GaugeRanges(
            speedMax = prefs.getInt("speed_max", 240).toFloat(),
            tachMax = prefs.getInt("tach_max", 8000).toFloat(),
            redlineRpm = prefs.getInt("redline_rpm", 6500).toFloat()
                .coerceAtMost(prefs.getInt("tach_max", 8000).toFloat()),
        )
    }
}
