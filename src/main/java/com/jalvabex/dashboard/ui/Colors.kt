/*
 * Helpers for packed ARGB ints that blend channel by channel, replace alpha, darken toward black
 * and sample multi-stop ramps; darken and ramp both build on lerp.
 */
package com.jalvabex.dashboard.ui

import android.graphics.Color

internal object Colors {

    /** Linear blend between two packed ARGB colors. */
    fun lerp(from: Int, to: Int, t: Float): Int {
        // t is clamped and each channel is truncated, so blending red from 0 to 255 at 0.5 gives
        // 127.
        val k = t.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * k).toInt(),
            (Color.red(from) + (Color.red(to) - Color.red(from)) * k).toInt(),
            (Color.green(from) + (Color.green(to) - Color.green(from)) * k).toInt(),
            (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * k).toInt(),
        )
    }

    fun alpha(color: Int, a: Int): Int =
        Color.argb(a.coerceIn(0, 255), Color.red(color), Color.green(color), Color.blue(color))

    /** Multiply toward black; 1.0 is identity, 0.0 is opaque black. */
    fun darken(color: Int, factor: Float): Int = lerp(color, 0xFF000000.toInt(), 1f - factor)

    /** Sample a multi-stop ramp at t in [0,1]. */
    fun ramp(stops: IntArray, t: Float): Int {
        if (stops.isEmpty()) return Color.GRAY
        if (stops.size == 1) return stops[0]
        // With three stops, t=0.75 gives x=1.5, so i=1 and the color is halfway between stops 1
        // and 2.
        val x = t.coerceIn(0f, 1f) * (stops.size - 1)
        // Capping i keeps stops[i + 1] in range; t=1 gives x=2, i=1 and fraction 1, which returns
        // the last stop.
        val i = x.toInt().coerceAtMost(stops.size - 2)
        return lerp(stops[i], stops[i + 1], x - i)
    }
}
