package com.jalvabex.dashboard.ui

/**
 * A smoothly animated number: each [set] hands the new target to a [ValueDriver], and [onFrame]
 * receives the drawn value on every animation frame.
 */
class Ticker(private val onFrame: (Float) -> Unit) {
    /**
     * Each driver frame reports the driver's current value.
     */
    private val driver = ValueDriver { onFrame(current()) }
    private fun current(): Float = driver.value

    fun set(v: Double) {
        // There is no jump on the first set, so the first value animates up from 0.
        driver.animateTo(v.toFloat())
    }
}
