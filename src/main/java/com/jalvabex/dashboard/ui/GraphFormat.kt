package com.jalvabex.dashboard.ui

import com.jalvabex.Channel
import kotlin.math.abs

/**
 * Shared graph formatting: value strings (with the channel's own precision + unit), a compact duration for an x-axis in
 * seconds, and the [GAP_MS] constant.
 */
object GraphFormat {

    // Time gap between samples treated as a break in the recording.
    const val GAP_MS = 5_000L

    /**
     * With no decimals the value is truncated toward zero, not rounded: 2.9 shows as "2" and -2.9
     * as "-2".
     */
    fun value(v: Float, ch: Channel): String =
        if (ch.decimals > 0) String.format("%." + ch.decimals + "f", v) else v.toInt().toString()

    fun valueWithUnit(v: Float, ch: Channel): String = value(v, ch) + if (ch.unit.isEmpty()) "" else " ${ch.unit}"

    /** Compact span label: "30s", "5m", "1.5m". */
    fun time(secs: Int): String {
        val s = abs(secs)
        val body = when {
            s < 60 -> "${s}s"
            // Whole minutes drop the decimal: 120 gives "2m" and 90 gives "1.5m".
            s % 60 == 0 -> "${s / 60}m"
            else -> "%.1fm".format(s / 60.0)
        }
        // The sign is put back after formatting the magnitude, so -90 gives "-1.5m".
        return if (secs < 0) "-$body" else body
    }
}
